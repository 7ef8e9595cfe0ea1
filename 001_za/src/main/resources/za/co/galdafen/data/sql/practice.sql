-- Practice database: the tables the client's SQL uses (za/co/galdafen/data/strings.properties and
-- za/co/galdafen/cache/strings.properties). PostgreSQL; every statement may be run again.
-- Tables also defined beside other parts' code are created here with the same definition
-- (003_galdafen services/sql/schema.sql: notifications, procedure, practice_type,
-- practice_type_procedure; 005_datacenter datacenter/sql/schema.sql: practicegroup;
-- 009_datamanager datamanager/sql/schema.sql: doctor, galdafen_nextnumber), so that this file
-- runs before or after them; the client's extra columns are added with ADD COLUMN IF NOT EXISTS.

-- CacheManager.getNextNumber ("Pg_GetParameter"): the next value of the named sequence,
-- created on first use (same function as in 009_datamanager).
CREATE OR REPLACE FUNCTION galdafen_nextnumber(seqname text) RETURNS bigint AS $$
BEGIN
    IF to_regclass(seqname) IS NULL THEN
        EXECUTE 'CREATE SEQUENCE IF NOT EXISTS ' || quote_ident(seqname);
    END IF;
    RETURN nextval(seqname::regclass);
END
$$ LANGUAGE plpgsql;

-- CacheManager.getParameter / setParameter
CREATE TABLE IF NOT EXISTS parameters (
    name  varchar(100) PRIMARY KEY,
    value text
);

-- Practices hosted in this database (Practice.IsActive, Practice.AddToGroup/UpdateGroup)
CREATE TABLE IF NOT EXISTS practicegroup (
  practiceid bigint NOT NULL,
  "name" character varying(100),
  "type" character varying(20),
  "number" character varying(20),
  vatnumber character varying(20),
  active boolean NOT NULL DEFAULT true,
  CONSTRAINT pk_practicegroup PRIMARY KEY (practiceid)
);

-- Users (User.*); password is the MD5 digest of the password's UTF-8 bytes
CREATE TABLE IF NOT EXISTS users (
    userid        bigserial PRIMARY KEY,
    username      varchar(50) NOT NULL,
    fullname      varchar(100),
    password      bytea,
    practiceid    bigint NOT NULL,
    administrator boolean NOT NULL DEFAULT false,
    active        boolean NOT NULL DEFAULT true
);
CREATE UNIQUE INDEX IF NOT EXISTS users_practice_username ON users (practiceid, username);

-- Doctors of the practice (Practice.GetDoctors, Doctor.*)
CREATE SEQUENCE IF NOT EXISTS doctor_seq;
CREATE TABLE IF NOT EXISTS doctor (
    doctorid bigint PRIMARY KEY,
    name     varchar(100)
);
ALTER TABLE doctor ALTER COLUMN doctorid SET DEFAULT nextval('doctor_seq');
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS practiceid bigint;
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS mpnumber varchar(20);
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS surname varchar(100);
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS initials varchar(10);
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS practiceno varchar(20);
ALTER TABLE doctor ADD COLUMN IF NOT EXISTS deleted boolean NOT NULL DEFAULT false;

CREATE TABLE IF NOT EXISTS doctorqualifications (
    doctorid       bigint PRIMARY KEY,
    qualifications varchar(200)
);

-- dispensing: Y or N
CREATE TABLE IF NOT EXISTS dispensingdoctor (
    doctorid   bigint PRIMARY KEY,
    dispensing char(1) NOT NULL DEFAULT 'N'
);

-- Practice types and their procedure lists (PracticeType.*, Procedures.Exist)
CREATE TABLE IF NOT EXISTS practice_type (
    type_code                 varchar(10) PRIMARY KEY,
    name                      varchar(100) NOT NULL,
    discipline                varchar(10),
    proc_list                 varchar(20),
    price_list                varchar(20),
    charge_rate_id            varchar(20),
    anaesthetic_modifier_code varchar(10),
    anaesthetic_multiplier    double precision,
    referral_required         boolean NOT NULL DEFAULT false,
    default_consultation_code varchar(10),
    supported                 boolean NOT NULL DEFAULT true
);

-- kind: C = standard consultation code, H = standard hospital visit
CREATE TABLE IF NOT EXISTS practice_type_procedure (
    type_code      varchar(10) NOT NULL,
    kind           char(1) NOT NULL,
    procedure_code varchar(10) NOT NULL,
    sequence       integer NOT NULL DEFAULT 0,
    PRIMARY KEY (type_code, kind, procedure_code)
);

-- PracticeType.GetDefaultMaterialCode: the default material code of a discipline per category
CREATE TABLE IF NOT EXISTS practice_type_material (
    discipline    varchar(10) NOT NULL,
    category      varchar(20) NOT NULL,
    material_code varchar(20) NOT NULL,
    PRIMARY KEY (discipline, category)
);

CREATE TABLE IF NOT EXISTS procedure (
    code          varchar(10) NOT NULL,
    proclist_code varchar(20) NOT NULL,
    description   text,
    PRIMARY KEY (proclist_code, code)
);

-- Notifications (notifications.Notification; the DataCenter proxy inserts them too)
CREATE SEQUENCE IF NOT EXISTS next_notification_seq;

CREATE TABLE IF NOT EXISTS notifications (
    practiceid       bigint,
    localid          bigint PRIMARY KEY DEFAULT nextval('next_notification_seq'),
    notificationid   bigint,
    priority         integer,
    parms            bytea,
    classname        varchar(200),
    notificationdate timestamp,
    description      text,
    read             boolean NOT NULL DEFAULT false,
    authid           bigint
);

-- Scheduled reports a practice waits for (ScheduledReports.GetMissed); lastrundate is set when a
-- report has run
CREATE TABLE IF NOT EXISTS scheduledreports (
    id          bigserial PRIMARY KEY,
    practiceid  bigint NOT NULL,
    description varchar(200) NOT NULL,
    lastrundate timestamp,
    active      boolean NOT NULL DEFAULT true
);

-- A character parameter as the client writes it for PostgreSQL (an octal escape such as \115,
-- core.old.SQLUtils.valueToParam(engine, char)) back to the character; \000 is no character.
CREATE OR REPLACE FUNCTION octal_char(t text) RETURNS char(1) LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN t ~ '^\\[0-7]{3}$'
                THEN CASE WHEN substr(t, 2) = '000' THEN NULL
                          ELSE chr(substr(t, 2, 1)::int * 64 + substr(t, 3, 1)::int * 8 + substr(t, 4, 1)::int) END
                ELSE t END
$$;

-- Patients (Patient.*; the code also names the table "Patient" with key column PATIENTID)
CREATE SEQUENCE IF NOT EXISTS patient_seq;
CREATE TABLE IF NOT EXISTS patient (
    patientid   bigint PRIMARY KEY DEFAULT nextval('patient_seq'),
    dateofbirth date,
    idnumber    varchar(20),
    surname     varchar(100) NOT NULL,
    fullnames   varchar(200),
    initials    varchar(10),
    title       varchar(20),
    gender      char(1),
    language    varchar(20)
);
CREATE INDEX IF NOT EXISTS patient_surname ON patient (upper(surname));
