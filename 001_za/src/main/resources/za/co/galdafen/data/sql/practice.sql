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

-- Surnames search list: Patient.write adds each saved surname (CacheManager.exists/addToCache on
-- column F0, the name CacheManager gives the columns of its cached lists); core.search.SurnamesBuilder
-- rebuilds it from patient (same definition in 003_galdafen services/sql/schema.sql)
CREATE TABLE IF NOT EXISTS surnames (
    f0 varchar(100)
);

-- A patient's telephone numbers, e-mail, residential and postal address (patient.ContactDetails;
-- PatientsForAddress filters on POSTAL1, POSTAL2, POSTALCITY, POSTALCODE)
CREATE TABLE IF NOT EXISTS contactdetails (
    patientid  bigint PRIMARY KEY,
    hometel    varchar(30),
    worktel    varchar(30),
    cell       varchar(30),
    fax        varchar(30),
    email      varchar(100),
    addrline1  varchar(100),
    addrline2  varchar(100),
    city       varchar(100),
    postcode   varchar(10),
    postal1    varchar(100),
    postal2    varchar(100),
    postalcity varchar(100),
    postalcode varchar(10)
);

-- Employers (billing.Employer)
CREATE TABLE IF NOT EXISTS employer (
    employerid bigserial PRIMARY KEY,
    name       varchar(100) NOT NULL,
    regno      varchar(30),
    addr1      varchar(100),
    addr2      varchar(100),
    city       varchar(100),
    postcode   varchar(10),
    email      varchar(100),
    tel        varchar(30),
    cell       varchar(30),
    fax        varchar(30),
    vatno      varchar(30)
);

-- Next of kin, occupation and employer of a patient (patient.ExtendedContactDetails)
CREATE TABLE IF NOT EXISTS extendedcontactdetails (
    patientid   bigint PRIMARY KEY,
    kin         varchar(100),
    kintel      varchar(30),
    kinaddr1    varchar(100),
    kinaddr2    varchar(100),
    kincity     varchar(100),
    kinpostcode varchar(10),
    occupation  varchar(100),
    employerid  bigint
);

-- Referring doctors (practice.ReferringDoctor; the code checks REFDOCTOR by DOCTORID and MPNO) and
-- the one referring doctor of a patient (REFERRINGDOCTORLINK by PATIENTID; no doctor: NULL)
CREATE SEQUENCE IF NOT EXISTS refdoctor_seq;
CREATE TABLE IF NOT EXISTS refdoctor (
    doctorid   bigint PRIMARY KEY DEFAULT nextval('refdoctor_seq'),
    mpno       varchar(20) NOT NULL,
    name       varchar(100) NOT NULL,
    practiceno varchar(20)
);
CREATE TABLE IF NOT EXISTS referringdoctorlink (
    patientid bigint PRIMARY KEY,
    doctorid  bigint
);

-- Medical aids: schemes (SCH007), their plans (PLAN007) and options (OPT007), as the reports join
-- them (O.CODE_NO, O.CODE_P = P.CODE_P, P.CODE_S = S.CODE_S, S.NAME). type 'C' = capitation scheme.
CREATE TABLE IF NOT EXISTS sch007 (
    code_s            varchar(10) PRIMARY KEY,
    name              varchar(100) NOT NULL,
    type              char(1),
    remark_code       varchar(10),
    workmans_comp     boolean NOT NULL DEFAULT false,
    road_accident     boolean NOT NULL DEFAULT false,
    company           boolean NOT NULL DEFAULT false,
    insurance_medical boolean NOT NULL DEFAULT false,
    private           boolean NOT NULL DEFAULT false,
    active            boolean NOT NULL DEFAULT true
);
CREATE TABLE IF NOT EXISTS plan007 (
    code_p varchar(10) PRIMARY KEY,
    code_s varchar(10) NOT NULL,
    name   varchar(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS opt007 (
    code_no         varchar(10) PRIMARY KEY,
    code_p          varchar(10) NOT NULL,
    name            varchar(100) NOT NULL,
    balance_billing boolean NOT NULL DEFAULT false,
    mainmemberno    varchar(4)
);
-- Discontinued options and their replacement (medicalaids.Option.getDiscOptionReplacement)
CREATE TABLE IF NOT EXISTS sopt007 (
    code_o  varchar(10) PRIMARY KEY,
    code_no varchar(10) NOT NULL
);
-- Membership number prefixes that identify a plan and option of a scheme (Scheme.GetPrefixes)
CREATE TABLE IF NOT EXISTS schemeprefix (
    code_s  varchar(10) NOT NULL,
    prefix  varchar(20) NOT NULL,
    code_p  varchar(10) NOT NULL,
    code_no varchar(10) NOT NULL,
    PRIMARY KEY (code_s, prefix)
);
-- Per scheme and discipline: the procedure list priced from, its unit list and the default charge rate
CREATE TABLE IF NOT EXISTS schemediscipline (
    code_s              varchar(10) NOT NULL,
    discipline          varchar(10) NOT NULL,
    procedure_list      varchar(20),
    procedure_unit_list varchar(20),
    default_charge_rate varchar(20),
    PRIMARY KEY (code_s, discipline)
);
-- Scheme remarks (Remark.Get)
CREATE TABLE IF NOT EXISTS remark (
    code varchar(10) PRIMARY KEY,
    text text
);

-- Medical aid memberships (patient.MedicalAidMembership): the member number on a plan and option,
-- the main member and the dependants with their dependant numbers
CREATE TABLE IF NOT EXISTS medicalaidmembership (
    membershipid bigserial PRIMARY KEY,
    memberno     varchar(30),
    code_p       varchar(10),
    code_no      varchar(10),
    mainmember   bigint
);
CREATE TABLE IF NOT EXISTS dependant (
    membershipid bigint NOT NULL,
    patientid    bigint NOT NULL,
    dependantno  varchar(4),
    PRIMARY KEY (membershipid, patientid)
);
CREATE INDEX IF NOT EXISTS dependant_patient ON dependant (patientid);

-- Cities and postal codes (common.City; same definition in 003_galdafen services/sql/schema.sql)
CREATE TABLE IF NOT EXISTS city (
    name      varchar(100) NOT NULL,
    post_code varchar(10) NOT NULL,
    PRIMARY KEY (name, post_code)
);

-- Venues where a practice works (billing.Venue); pos is the PlaceOfService ordinal, system_venue
-- marks the default venue of a place of service
CREATE SEQUENCE IF NOT EXISTS venue_seq;
CREATE TABLE IF NOT EXISTS venue (
    venue_id     bigint PRIMARY KEY DEFAULT nextval('venue_seq'),
    practiceid   bigint NOT NULL,
    name         varchar(100) NOT NULL,
    active       boolean NOT NULL DEFAULT true,
    pos          integer NOT NULL DEFAULT 0,
    image        varchar(200),
    system_venue boolean NOT NULL DEFAULT false
);

-- Operators (billing.Operator)
CREATE SEQUENCE IF NOT EXISTS operator_seq;
CREATE TABLE IF NOT EXISTS operator (
    operator_id bigint PRIMARY KEY DEFAULT nextval('operator_seq'),
    practiceid bigint NOT NULL,
    name       varchar(100) NOT NULL,
    active     boolean NOT NULL DEFAULT true
);

-- Dispensing terminology (dispensing.Terminology; addToCache inserts abbreviation, description)
CREATE TABLE IF NOT EXISTS terminology (
    abbreviation          varchar(20) PRIMARY KEY,
    description           varchar(200),
    afrikaans_description varchar(200)
);
