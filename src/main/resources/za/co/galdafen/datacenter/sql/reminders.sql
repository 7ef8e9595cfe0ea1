-- Reminders of a practice database: recorded by the client (reminders.Reminder, its Reminder.* SQL)
-- and sent by the DataCenter's monitor command 12 (datacenter.impl.SendRemindersCommand), which
-- sends those that are active, not closed, due (senddate) and not yet sent (lastsentdate), and
-- then sets lastsentdate. Columns in the order Reminder.readFromArray reads them.
-- PostgreSQL; every statement may be run again.
CREATE SEQUENCE IF NOT EXISTS reminder_seq;

CREATE TABLE IF NOT EXISTS reminder (
  id bigint NOT NULL DEFAULT nextval('reminder_seq'),
  practiceid bigint NOT NULL,
  linkid bigint NOT NULL,
  senddate timestamp NOT NULL,
  "interval" integer NOT NULL DEFAULT 1,
  maxrepeats integer NOT NULL DEFAULT 0,
  sms boolean NOT NULL DEFAULT false,
  email boolean NOT NULL DEFAULT false,
  message text,
  note text,
  active boolean NOT NULL DEFAULT true,
  contacttype integer NOT NULL DEFAULT 0,
  userid bigint,
  closeddate timestamp,
  smsdatetimeeventid character varying(64),
  lastsentdate timestamp,
  isaccount boolean NOT NULL DEFAULT false,
  CONSTRAINT pk_reminder PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS reminder_link ON reminder (practiceid, isaccount, linkid);
