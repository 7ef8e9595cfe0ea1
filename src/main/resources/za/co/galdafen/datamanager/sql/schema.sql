-- Tables used by the SQL of the data manager (za/co/galdafen/datamanager/strings.properties).
-- PostgreSQL, shared database "galdafen"; every statement can be run again.

-- ConnectionManager.getNextNumber ("Pg_GetParameter"): the next value of the named sequence,
-- which is created on first use.
CREATE OR REPLACE FUNCTION galdafen_nextnumber(seqname text) RETURNS bigint AS $$
BEGIN
    IF to_regclass(seqname) IS NULL THEN
        EXECUTE 'CREATE SEQUENCE IF NOT EXISTS ' || quote_ident(seqname);
    END IF;
    RETURN nextval(seqname::regclass);
END
$$ LANGUAGE plpgsql;

-- NextNumberGenerator: a table name without a schema is taken from schema "galdafen"; any such
-- table holds one row per key sequence with the last number handed out.
CREATE SCHEMA IF NOT EXISTS galdafen;

CREATE TABLE IF NOT EXISTS galdafen.nextnumber (
    keysequence varchar(100) PRIMARY KEY,
    lastnumber  bigint NOT NULL
);

-- Data sources (database schemas) by type, and the data sets that group them.
CREATE TABLE IF NOT EXISTS datasourcetype (
    prefix      varchar(10) PRIMARY KEY,
    description varchar(100),
    global      boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS datasourcetype_dep (
    dependent_type varchar(10) NOT NULL,
    type           varchar(10) NOT NULL,
    PRIMARY KEY (dependent_type, type)
);

CREATE TABLE IF NOT EXISTS datasource (
    schemaname varchar(63) PRIMARY KEY,
    type       varchar(10) NOT NULL,
    name       varchar(100)
);

CREATE TABLE IF NOT EXISTS dataset (
    id   varchar(3) PRIMARY KEY,
    name varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS dataset_datasource (
    dataset_id varchar(3) NOT NULL,
    schemaname varchar(63) NOT NULL,
    PRIMARY KEY (dataset_id, schemaname)
);

-- DataSet.GetIdForPractice reads the practice's data set; so does core.practice
-- (core/data/strings.properties Practice.*).
CREATE TABLE IF NOT EXISTS practice (
    id              bigint PRIMARY KEY,
    bhf_number      varchar(20),
    name            varchar(100),
    practice_type   varchar(10),
    language        varchar(10),
    uuid            varchar(40),
    dataset_id      varchar(40),
    organisation_id bigint
);
