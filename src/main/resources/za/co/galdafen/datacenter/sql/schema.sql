-- Tables the DataCenter's own SQL uses (the job queue, the proxy's notification processor).
-- PostgreSQL; every statement may be run again.
-- The other objects the DataCenter's SQL reaches are defined beside the code that owns them:
-- notifications, next_notification_seq and event_history in
-- za/co/galdafen/services/sql/schema.sql, galdafen_nextnumber() in
-- za/co/galdafen/datamanager/sql/schema.sql.

-- Shared database "galdafen": the persistent job queue (DefaultJobManager, JobLoader).
CREATE TABLE IF NOT EXISTS public.jobs (
  id character varying(64) NOT NULL,
  "name" character varying(50) NOT NULL,
  priority integer NOT NULL,
  payload bytea NOT NULL,
  created timestamp with time zone DEFAULT current_timestamp,
  CONSTRAINT pk_jobs PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS public.invalid_jobs (
  id character varying(64) NOT NULL,
  "name" character varying(50) NOT NULL,
  priority integer NOT NULL,
  payload bytea NOT NULL,
  created timestamp with time zone DEFAULT current_timestamp,
  CONSTRAINT pk_invalid_jobs PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS public.downloads (
  id bigserial NOT NULL,
  "type" character varying(20) NOT NULL,
  ref character varying(45) NOT NULL
);

-- Practice databases: the practices hosted in the database; NotificationProcessor asks the central
-- server for the notifications of each active one. The client's Practice.AddToGroup /
-- Practice.UpdateGroup write id, name, type, number and VAT number.
CREATE TABLE IF NOT EXISTS public.practicegroup (
  practiceid bigint NOT NULL,
  "name" character varying(100),
  "type" character varying(20),
  "number" character varying(20),
  vatnumber character varying(20),
  active boolean NOT NULL DEFAULT true,
  CONSTRAINT pk_practicegroup PRIMARY KEY (practiceid)
);
