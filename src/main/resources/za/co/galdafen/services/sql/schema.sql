-- Tables used by the SQL of the core (za/co/galdafen/core/data/strings.properties and the
-- core.search builders) and the services (za/co/galdafen/services/strings.properties,
-- services.history.EventHistory). PostgreSQL; every statement can be run again.

-- IFNULL as used by the search-table builders (core.search.MedicineNameBuilder/MaterialNamesBuilder)
-- and the client's statement run (reporting.AccountStatementRunPanel, IFNULL(I.STATUS, 0) on a
-- smallint): the two values of any types with a common type
DROP FUNCTION IF EXISTS ifnull(anyelement, anyelement);
CREATE OR REPLACE FUNCTION ifnull(anycompatible, anycompatible) RETURNS anycompatible
    AS 'SELECT COALESCE($1, $2)' LANGUAGE sql IMMUTABLE;

-- Shared data (core.practice, core.common, core.preferences); table practice is defined in
-- za/co/galdafen/datamanager/sql/schema.sql, which runs first.
CREATE TABLE IF NOT EXISTS organisation (
    id          bigserial PRIMARY KEY,
    name        varchar(100) NOT NULL,
    customer_id bigint
);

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

CREATE TABLE IF NOT EXISTS bank (
    name varchar(100) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS card_type (
    id   integer PRIMARY KEY,
    name varchar(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS city (
    name      varchar(100) NOT NULL,
    post_code varchar(10) NOT NULL,
    PRIMARY KEY (name, post_code)
);

CREATE TABLE IF NOT EXISTS preference_definition (
    node_name     varchar(200) PRIMARY KEY,
    parent_name   varchar(200),
    display_name  varchar(100),
    description   text,
    key_hyperlink varchar(200),
    type          varchar(20),
    sequence      integer NOT NULL DEFAULT 0
);

-- Notifications (core.notifications.Notification; also written by the DataCenter proxy, which takes
-- the local id from next_notification_seq and inserts the first nine columns in this order)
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

-- Search tables rebuilt by core.search.*Builder, and the tables they read
CREATE TABLE IF NOT EXISTS diagnosis (
    code             varchar(10) NOT NULL,
    subcode          varchar(10) NOT NULL,
    description      text,
    long_description text,
    PRIMARY KEY (code, subcode)
);

CREATE TABLE IF NOT EXISTS diag_alias (
    word    varchar(100) NOT NULL,
    code    varchar(10) NOT NULL,
    subcode varchar(10) NOT NULL
);
CREATE INDEX IF NOT EXISTS diag_alias_word ON diag_alias (word);

CREATE TABLE IF NOT EXISTS procedure (
    code          varchar(10) NOT NULL,
    proclist_code varchar(20) NOT NULL,
    description   text,
    PRIMARY KEY (proclist_code, code)
);

CREATE TABLE IF NOT EXISTS procedure_alias (
    word     varchar(100) NOT NULL,
    code     varchar(10) NOT NULL,
    proclist varchar(20) NOT NULL
);
CREATE INDEX IF NOT EXISTS procedure_alias_word ON procedure_alias (word);

-- column F0: CacheManager names the columns of its cached lists F0, F1, ... (Patient.write)
CREATE TABLE IF NOT EXISTS surnames (
    f0 varchar(100)
);

CREATE TABLE IF NOT EXISTS medicinenames (
    name varchar(200)
);

CREATE TABLE IF NOT EXISTS l_medicinenames (
    name  varchar(400),
    nappi varchar(20),
    code  varchar(20)
);

CREATE TABLE IF NOT EXISTS materialnames (
    name varchar(400),
    code varchar(20)
);

-- Messaging (services.messaging.*SQLRepository, ResetMessages)
CREATE TABLE IF NOT EXISTS mailbox_folder (
    folder_id   varchar(20) PRIMARY KEY,
    folder_name varchar(100)
);
INSERT INTO mailbox_folder (folder_id, folder_name) VALUES ('outbox', 'Outbox'), ('sent', 'Sent')
    ON CONFLICT (folder_id) DO NOTHING;

CREATE TABLE IF NOT EXISTS mailbox (
    message_id   uuid PRIMARY KEY,
    source_id    bigint,
    service_id   varchar(50),
    created_date timestamp,
    sent_date    timestamp,
    message      bytea,
    subject      text,
    folder_id    varchar(20),
    sending      boolean NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS mailbox_folder_id ON mailbox (folder_id);

CREATE TABLE IF NOT EXISTS message_contact (
    message_contact_id bigserial PRIMARY KEY,
    message_id         uuid,
    contact_type       varchar(50),
    contact_id         bigint,
    contact_address    text,
    contact_name       text
);
CREATE INDEX IF NOT EXISTS message_contact_message_id ON message_contact (message_id);

-- Event history (services.history.EventHistory)
CREATE TABLE IF NOT EXISTS public.event_history (
    event_id     bigserial PRIMARY KEY,
    event_type   varchar(100),
    contact_type varchar(50),
    contact_id   bigint,
    accountid    bigint,
    amount       double precision,
    userid       bigint,
    action       varchar(50),
    practiceid   bigint,
    recipients   text,
    linkkey      bigint,
    notes        text,
    event_date   timestamp NOT NULL DEFAULT now()
);
CREATE INDEX IF NOT EXISTS event_history_type_link ON public.event_history (event_type, linkkey);

CREATE TABLE IF NOT EXISTS message_event (
    event_id   bigint NOT NULL,
    message_id uuid NOT NULL,
    PRIMARY KEY (event_id, message_id)
);
CREATE INDEX IF NOT EXISTS message_event_message_id ON message_event (message_id);
