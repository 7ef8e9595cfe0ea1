-- Tables used by the SQL of 009_datamanager (za/co/galdafen/datamanager/strings.properties).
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

-- DataSet.GetIdForPractice reads the practice's data set (same table as 003's schema.sql).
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

-- Per-practice database: the tables read by 012_common (za/co/galdafen/reports/common/strings.properties
-- and AgeAnalysisSubReport). account, bill, tran and allocation are the client's money tables, defined
-- the same way in 001_za za/co/galdafen/data/sql/money.sql (the client's columns; a bill's outstanding
-- amount is the sum of its allocations that are not cancelled). doctor as in 001_za's practice.sql.
CREATE TABLE IF NOT EXISTS account (
    accountid bigint PRIMARY KEY,
    accname   varchar(100),
    addrline1 varchar(100),
    addrline2 varchar(100),
    city      varchar(100),
    postcode  varchar(10),
    email     varchar(100),
    telno     varchar(30),
    cellno    varchar(30),
    faxno     varchar(30),
    filingref varchar(30),
    vatregno  varchar(30)
);

CREATE TABLE IF NOT EXISTS doctor (
    doctorid bigint PRIMARY KEY,
    name     varchar(100)
);

CREATE SEQUENCE IF NOT EXISTS bill_seq;
CREATE TABLE IF NOT EXISTS bill (
    billno                  bigint PRIMARY KEY DEFAULT nextval('bill_seq'),
    practiceid              bigint NOT NULL,
    accountid               bigint NOT NULL,
    patientid               bigint,
    createdate              timestamp,
    billingdate             timestamp,
    doctorid                bigint,
    refdoctorid             bigint,
    code_no                 varchar(10),
    proclist                varchar(20),
    chargerate              varchar(20),
    totalprice              numeric(14,2) NOT NULL DEFAULT 0,
    totalwriteoff           numeric(14,2) NOT NULL DEFAULT 0,
    totalmedaiddiscount     numeric(14,2) NOT NULL DEFAULT 0,
    totallevies             numeric(14,2) NOT NULL DEFAULT 0,
    diagnosis1              varchar(20),
    diagnosis2              varchar(20),
    diagnosis3              varchar(20),
    diagnosis4              varchar(20),
    authno                  varchar(50),
    totalmedaidcontribution numeric(14,2) NOT NULL DEFAULT 0,
    status                  integer NOT NULL DEFAULT 0,
    unitlist                varchar(20)
);

CREATE TABLE IF NOT EXISTS tran (
    tranid        bigint PRIMARY KEY,
    practiceid    bigint NOT NULL,
    accountid     bigint,
    trandate      timestamp NOT NULL,
    trantype      integer NOT NULL,
    subtype       integer NOT NULL DEFAULT 0,
    amount        numeric(14,2) NOT NULL DEFAULT 0,
    vat           numeric(14,2),
    medaidamount  numeric(14,2) NOT NULL DEFAULT 0,
    patientamount numeric(14,2) NOT NULL DEFAULT 0,
    refno         varchar(50),
    cancelled     boolean NOT NULL DEFAULT false,
    linkid        bigint,
    notes         text,
    reftype       integer
);

CREATE TABLE IF NOT EXISTS allocation (
    allocid       bigserial PRIMARY KEY,
    tranid        bigint NOT NULL,
    billno        bigint NOT NULL,
    itemno        integer NOT NULL,
    amount        numeric(14,2) NOT NULL DEFAULT 0,
    vat           numeric(14,2),
    medaidamount  numeric(14,2) NOT NULL DEFAULT 0,
    patientamount numeric(14,2) NOT NULL DEFAULT 0,
    allocdate     timestamp NOT NULL DEFAULT now(),
    cancelled     boolean NOT NULL DEFAULT false,
    userid        bigint
);
