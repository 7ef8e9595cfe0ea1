-- Practice database: the tables the client's SQL uses (za/co/galdafen/data/strings.properties and
-- za/co/galdafen/cache/strings.properties). PostgreSQL; every statement may be run again.
-- Runs after the files of the parts below the client, in setup/datacenter.sh's order:
-- datamanager/sql/schema.sql (galdafen_nextnumber(), which CacheManager.getNextNumber
-- "Pg_GetParameter" calls), services/sql/schema.sql (practice_type,
-- practice_type_procedure, procedure, procedure_alias, diagnosis, notifications, surnames, city,
-- event_history), datacenter/sql/schema.sql (practicegroup) and reminders.sql
-- (reminder). The tables defined there are not defined again here; where the client needs more
-- columns, they are added with ADD COLUMN IF NOT EXISTS.

-- CacheManager.getParameter / setParameter
CREATE TABLE IF NOT EXISTS parameters (
    name  varchar(100) PRIMARY KEY,
    value text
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

-- Doctors of the practice (Practice.GetDoctors, Doctor.*; the common reports read doctorid, name)
CREATE SEQUENCE IF NOT EXISTS doctor_seq;
CREATE TABLE IF NOT EXISTS doctor (
    doctorid   bigint PRIMARY KEY DEFAULT nextval('doctor_seq'),
    name       varchar(100),
    practiceid bigint,
    mpnumber   varchar(20),
    surname    varchar(100),
    initials   varchar(10),
    practiceno varchar(20),
    deleted    boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS doctorqualifications (
    doctorid       bigint PRIMARY KEY,
    qualifications varchar(200)
);

-- dispensing: Y or N
CREATE TABLE IF NOT EXISTS dispensingdoctor (
    doctorid   bigint PRIMARY KEY,
    dispensing char(1) NOT NULL DEFAULT 'N'
);

-- Practice types and their procedure lists (PracticeType.*, Procedures.Exist): practice_type,
-- practice_type_procedure and procedure are in services/sql/schema.sql.
-- PracticeType.GetDefaultMaterialCode: the default material code of a discipline per category
CREATE TABLE IF NOT EXISTS practice_type_material (
    discipline    varchar(10) NOT NULL,
    category      varchar(20) NOT NULL,
    material_code varchar(20) NOT NULL,
    PRIMARY KEY (discipline, category)
);

-- Notifications (notifications.Notification): table notifications of services/sql/schema.sql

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
-- rebuilds it from patient. Table surnames of services/sql/schema.sql.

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

-- Cities and postal codes (common.City): table city of services/sql/schema.sql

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

-- ---- ICD-10 diagnoses (billing.Diagnosis) -------------------------------------------------------
-- Table diagnosis of services/sql/schema.sql (core.search.DiagnosisIndexBuilder reads
-- code, subcode, description, long_description); code holds the full ICD-10 code (J45.9). The columns
-- the client adds and reads: parent code, the flags valid as primary, injury, external cause, dagger,
-- asterisk, clinical use, morphology, the gender the code is limited to (M/F, NULL any) and the dates.
ALTER TABLE diagnosis ALTER COLUMN subcode SET DEFAULT '';
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS parent varchar(10);
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS valid_primary boolean NOT NULL DEFAULT true;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS injury boolean NOT NULL DEFAULT false;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS external_cause boolean NOT NULL DEFAULT false;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS dagger boolean NOT NULL DEFAULT false;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS asterisk boolean NOT NULL DEFAULT false;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS clinical_use boolean NOT NULL DEFAULT true;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS morphology boolean NOT NULL DEFAULT false;
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS gender char(1);
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS eff_date date NOT NULL DEFAULT '1900-01-01';
ALTER TABLE diagnosis ADD COLUMN IF NOT EXISTS disc_date date;
-- Condition codes a diagnosis belongs to (Diagnosis.getDiagnosisConditionCode)
CREATE TABLE IF NOT EXISTS diagnosis_condition (
    diagnosis_code varchar(10) NOT NULL,
    condition_code varchar(20) NOT NULL,
    PRIMARY KEY (diagnosis_code, condition_code)
);
-- The practice's own search words for a diagnosis (AddKeyToDiagAliasDialog adds code, word)
CREATE TABLE IF NOT EXISTS user_diag_alias (
    code varchar(10) NOT NULL,
    word varchar(100) NOT NULL
);

-- ---- Procedures, their units and prices -------------------------------------------------------------
-- data.Procedure (table procedure of services/sql/schema.sql) adds type (0 procedure,
-- 1 consultation), section, time based, duration required, usage (P procedure, A anaesthetic)
ALTER TABLE procedure ADD COLUMN IF NOT EXISTS type integer NOT NULL DEFAULT 0;
ALTER TABLE procedure ADD COLUMN IF NOT EXISTS section_id integer NOT NULL DEFAULT -1;
ALTER TABLE procedure ADD COLUMN IF NOT EXISTS time_based boolean NOT NULL DEFAULT false;
ALTER TABLE procedure ADD COLUMN IF NOT EXISTS duration_required boolean NOT NULL DEFAULT false;
ALTER TABLE procedure ADD COLUMN IF NOT EXISTS usage char(1) NOT NULL DEFAULT 'P';
-- Sections of a procedure list (Procedure.Section); parent_id -1: top level
CREATE TABLE IF NOT EXISTS procedure_section (
    proclist_code varchar(20) NOT NULL,
    section_id    integer NOT NULL,
    parent_id     integer NOT NULL DEFAULT -1,
    description   varchar(200),
    PRIMARY KEY (proclist_code, section_id)
);
-- The search words of procedures, procedure_alias, are rebuilt by core.search (services/sql/schema.sql)
-- Tariff (unit value) codes and their published values (practice.UnitRate, ChargeRate's unit codes).
-- F: a fixed price, one unit worth 1 (user procedures price themselves in units of F).
CREATE TABLE IF NOT EXISTS unit_code (
    code        varchar(10) PRIMARY KEY,
    description varchar(100),
    sama double precision, coid double precision, disc double precision,
    a double precision, b double precision, c double precision, d double precision,
    e double precision, f double precision, g double precision, h double precision,
    hpcmp double precision, bepmed double precision, premai double precision,
    premao double precision, prembi double precision, prembo double precision,
    eff_date    date NOT NULL DEFAULT '1970-01-01',
    disc_date   date NOT NULL DEFAULT '9999-12-31'
);
-- A practice's own unit rates RATE1..RATE5 per tariff code (UnitRate.Get/Insert/Update)
CREATE TABLE IF NOT EXISTS unit_rate (
    practiceid bigint NOT NULL,
    code       varchar(10) NOT NULL,
    rate1 double precision, rate2 double precision, rate3 double precision,
    rate4 double precision, rate5 double precision,
    PRIMARY KEY (practiceid, code)
);
-- The units of a procedure per discipline: the tariff code priced from, professional and technical
-- component units, plain units, or for time-based procedures the maximum units, the interval in
-- minutes and the units of the first five intervals
CREATE TABLE IF NOT EXISTS procedure_units (
    discipline       varchar(10) NOT NULL,
    proclist_code    varchar(20) NOT NULL,
    code             varchar(10) NOT NULL,
    unit_code        varchar(10) NOT NULL,
    pc_units         double precision NOT NULL DEFAULT 0,
    tc_units         double precision NOT NULL DEFAULT 0,
    units            double precision NOT NULL DEFAULT 0,
    max_units        double precision,
    interval_minutes integer,
    units1 double precision, units2 double precision, units3 double precision,
    units4 double precision, units5 double precision,
    eff_date         date NOT NULL DEFAULT '1970-01-01',
    disc_date        date NOT NULL DEFAULT '9999-12-31',
    PRIMARY KEY (discipline, proclist_code, code, eff_date)
);
-- Charge rates (billing.ChargeRate): a rate per code, practice (NULL: the system rates) and
-- discipline; markup is a multiplier (1.15 = 15%); pos the place of service its markup is for
-- (NULL: all). A deleted rate gets a discontinue date.
CREATE TABLE IF NOT EXISTS charge_rate (
    charge_rate_id bigserial PRIMARY KEY,
    code           varchar(20) NOT NULL,
    eff_date       date NOT NULL DEFAULT '1970-01-01',
    disc_date      date NOT NULL DEFAULT '9999-12-31',
    parent_code    varchar(20),
    markup         double precision NOT NULL DEFAULT 1,
    user_defined   boolean NOT NULL DEFAULT false,
    description    varchar(100),
    practiceid     bigint,
    discipline     varchar(10),
    proclist       varchar(20),
    pos            integer
);
-- The value of one unit of a tariff code under a charge rate, per place of service
CREATE TABLE IF NOT EXISTS charge_rate_unit (
    charge_rate_id bigint NOT NULL,
    code           varchar(10) NOT NULL,
    value          double precision,
    eff_date       date NOT NULL DEFAULT '1970-01-01',
    disc_date      date NOT NULL DEFAULT '9999-12-31',
    practiceid     bigint,
    discipline     varchar(10),
    pos            integer NOT NULL
);
CREATE INDEX IF NOT EXISTS charge_rate_unit_rate ON charge_rate_unit (charge_rate_id, pos);
-- Procedures the practice defines itself (billing.UserProcedure); unit_code F, so the price is the
-- number of fixed-price units
CREATE TABLE IF NOT EXISTS user_procedure (
    code              varchar(10) NOT NULL,
    type              integer NOT NULL DEFAULT 0,
    name              varchar(200) NOT NULL,
    proclist          varchar(20) NOT NULL,
    section_id        integer,
    time_based        boolean NOT NULL DEFAULT false,
    duration_required boolean NOT NULL DEFAULT false,
    usage             char(1),
    unit_code         varchar(10) NOT NULL DEFAULT 'F',
    price             double precision,
    PRIMARY KEY (code, proclist)
);
-- A practice's fixed procedure prices, for all funders (scheme, plan and option NULL) or one scheme,
-- plan or option (billing.ProcedurePrice)
CREATE TABLE IF NOT EXISTS procedure_price (
    practiceid     bigint NOT NULL,
    code_s         varchar(10),
    code_p         varchar(10),
    code_no        varchar(10),
    procedure_code varchar(10) NOT NULL,
    proclist       varchar(20) NOT NULL,
    chargerate     varchar(20) NOT NULL,
    price          double precision
);
-- A practice's own description of a procedure, for all funders (funder NULL) or one scheme, plan or
-- option code (data.UserDescriptionAlias)
CREATE TABLE IF NOT EXISTS user_proc_description (
    practiceid  bigint NOT NULL,
    proclist    varchar(20) NOT NULL,
    code        varchar(10) NOT NULL,
    description varchar(200),
    funder      varchar(10)
);
-- Practice search groups of procedures (billing.SearchGroup)
CREATE TABLE IF NOT EXISTS search_group (
    name     varchar(100) NOT NULL,
    code     varchar(10) NOT NULL,
    proclist varchar(20) NOT NULL,
    type     integer NOT NULL DEFAULT 0
);
-- Per funder and procedure: flags (billing.ProcFlag)
CREATE TABLE IF NOT EXISTS proc_flag (
    funder_id varchar(10) NOT NULL,
    proc      varchar(10) NOT NULL,
    fid       varchar(20) NOT NULL,
    value     boolean NOT NULL DEFAULT false
);

-- ---- Medical-aid settings and rules of a practice ---------------------------------------------------
-- Settings for all funders (scheme, plan, option NULL), a scheme, a plan or an option
-- (medicalaids.MedicalAidSettings)
CREATE TABLE IF NOT EXISTS medical_aid_settings (
    practiceid                bigint NOT NULL,
    code_s                    varchar(10),
    code_p                    varchar(10),
    code_no                   varchar(10),
    default_consultation_code varchar(10),
    consultation_price        double precision,
    hospital_visit_price      double precision,
    min_dispensing_markup     double precision,
    procedure_markup          double precision,
    admin_fee                 double precision,
    preferred_provider        boolean NOT NULL DEFAULT false,
    use_82_prefix             boolean NOT NULL DEFAULT false,
    default_material_code     varchar(20)
);
-- The charge rate a practice uses per funder level (medicalaids.MedAidChargeRateSettings)
CREATE TABLE IF NOT EXISTS med_aid_charge_rate_settings (
    practiceid bigint NOT NULL,
    code_s     varchar(10),
    code_p     varchar(10),
    code_no    varchar(10),
    chargerate varchar(20)
);
-- An option's rule for a kind of service (Option.Hospital, Option.GPConsultsandProcedures,
-- Option.SpecialistConsultsandProcedures): two levies (amount or n%), which items are levied
-- (C consultations, I injections, P procedures; empty all), preferred provider, the levy when not a
-- preferred provider, remark code, material discount (billing.ServicesRule)
CREATE TABLE IF NOT EXISTS option_service_rule (
    code_no            varchar(10) NOT NULL,
    servicing          varchar(60) NOT NULL,
    levy1              varchar(20) NOT NULL DEFAULT '0',
    levy2              varchar(20) NOT NULL DEFAULT '0',
    levy_control       varchar(10) NOT NULL DEFAULT '',
    description        varchar(200),
    preferred_provider boolean NOT NULL DEFAULT false,
    non_provider_levy  varchar(20) NOT NULL DEFAULT '0',
    rem1_code          varchar(10),
    material_discount  varchar(20),
    PRIMARY KEY (code_no, servicing)
);
-- An option's dispensing rule per benefit type (dispensing.DispensingRule); levies and fees are an
-- amount or n%
CREATE TABLE IF NOT EXISTS option_dispensing_rule (
    code_no                    varchar(10) NOT NULL,
    benefit_type               varchar(20) NOT NULL,
    discount                   varchar(20) NOT NULL DEFAULT '',
    levy1 varchar(20) NOT NULL DEFAULT '0', levy2 varchar(20) NOT NULL DEFAULT '0',
    levy3 varchar(20) NOT NULL DEFAULT '0',
    item_levy1 varchar(20) NOT NULL DEFAULT '0', item_levy2 varchar(20) NOT NULL DEFAULT '0',
    max_levy                   double precision,
    min_levy                   double precision,
    levy_after_discount        boolean NOT NULL DEFAULT false,
    prof_fee1 varchar(20) NOT NULL DEFAULT '', prof_fee2 varchar(20) NOT NULL DEFAULT '',
    script_fee1 varchar(20) NOT NULL DEFAULT '', script_fee2 varchar(20) NOT NULL DEFAULT '',
    settlement_discount        varchar(20) NOT NULL DEFAULT '',
    description                varchar(200),
    remark_code                varchar(10),
    preferred_provider         boolean NOT NULL DEFAULT false,
    non_provider_levy          varchar(20) NOT NULL DEFAULT '',
    apply_copayments           boolean NOT NULL DEFAULT false,
    ethical_fee_code           varchar(10),
    consumable_fee_code        varchar(10),
    ethical_materials_fee_code varchar(10),
    reference_price_list       varchar(20),
    rem1_code                  varchar(10),
    rem2_code                  varchar(10),
    PRIMARY KEY (code_no, benefit_type)
);
-- Capitation: contracts, the settings tying a funder to a contract, contract rules, cap lists and
-- their procedures (administration.CapitationContract, MedAidContractSetting, billing.ContractRule,
-- CapList, CapProcedure)
CREATE TABLE IF NOT EXISTS capitation_contract (
    contract_code varchar(20) NOT NULL,
    contract_name varchar(100),
    funder_id     varchar(10),
    discipline    varchar(10)
);
CREATE TABLE IF NOT EXISTS med_aid_contract_settings (
    funder_id     varchar(10) NOT NULL,
    contract_code varchar(20) NOT NULL,
    discipline    varchar(10) NOT NULL,
    eff_date      date,
    disc_date     date
);
CREATE TABLE IF NOT EXISTS contract_rule (
    contract_code   varchar(20) NOT NULL,
    funder_id       varchar(10) NOT NULL,
    pos             integer NOT NULL,
    proc_group      smallint NOT NULL,
    price           double precision,
    cap_list_code   varchar(20),
    fee_for_service boolean NOT NULL DEFAULT false,
    charge_rate_id  bigint,
    eff_date        date NOT NULL DEFAULT '1970-01-01',
    disc_date       date NOT NULL DEFAULT '9999-12-31',
    discipline      varchar(10)
);
CREATE TABLE IF NOT EXISTS cap_list (
    cap_list_code varchar(20) NOT NULL,
    proclist      varchar(20) NOT NULL,
    description   varchar(200),
    eff_date      date NOT NULL DEFAULT '1970-01-01',
    disc_date     date NOT NULL DEFAULT '9999-12-31'
);
CREATE TABLE IF NOT EXISTS cap_procedure (
    cap_list_code varchar(20) NOT NULL,
    proc_id       varchar(10) NOT NULL,
    eff_date      date NOT NULL DEFAULT '1970-01-01',
    disc_date     date NOT NULL DEFAULT '9999-12-31'
);
-- Scheme contact details: as published (scheme_info) and as the practice changed them (scheme_user)
-- (medicalaids.SchemeInfo)
CREATE TABLE IF NOT EXISTS scheme_info (
    code_s             varchar(10) PRIMARY KEY,
    administrator      varchar(100),
    administrator_code varchar(20),
    address1           varchar(100),
    address2           varchar(100),
    tel                varchar(30),
    fax                varchar(30),
    email              varchar(100),
    website            varchar(100)
);
CREATE TABLE IF NOT EXISTS scheme_user (
    code_s   varchar(10) PRIMARY KEY,
    address1 varchar(100),
    address2 varchar(100),
    tel      varchar(30),
    fax      varchar(30),
    email    varchar(100),
    website  varchar(100)
);
-- Legal representatives (billing.LegalRepresentative)
CREATE TABLE IF NOT EXISTS legal_representative (
    id       bigserial PRIMARY KEY,
    name     varchar(100) NOT NULL,
    addr1    varchar(100),
    addr2    varchar(100),
    city     varchar(100),
    postcode varchar(10),
    tel      varchar(30),
    cell     varchar(30),
    fax      varchar(30),
    email    varchar(100)
);
-- Locations (billing.Location)
CREATE TABLE IF NOT EXISTS location (
    location_id bigserial PRIMARY KEY,
    code        varchar(20),
    description varchar(100),
    pos_code    varchar(10)
);
-- Account types (account.AccountTypes); 0 is no type (accountinfo.type defaults to it)
CREATE TABLE IF NOT EXISTS account_type (
    code        integer PRIMARY KEY,
    description varchar(100) NOT NULL
);

-- ---- SMS batches (messaging.SmsBatch); batchdate in epoch milliseconds, status -1 unsent, 0 queued,
-- 1 sent ----------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS sms_batch (
    id         bigserial PRIMARY KEY,
    message    text,
    batchdate  bigint,
    practiceid bigint,
    dataset    varchar(40),
    status     integer NOT NULL DEFAULT -1
);
CREATE TABLE IF NOT EXISTS sms_batch_account (
    batch_id  bigint NOT NULL,
    accountid bigint NOT NULL,
    sent      boolean NOT NULL DEFAULT false
);

-- ---- Saved report settings (reporting.GaldaFenSettingDetailsRepository, GaldaFenSettingsRepository):
-- userid -1 for the organisation ----------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS report_setting_details (
    setting_key bigserial PRIMARY KEY,
    description varchar(200),
    type        varchar(100),
    subtype     varchar(100),
    userid      bigint
);
CREATE TABLE IF NOT EXISTS report_setting (
    setting_key bigint NOT NULL,
    name        varchar(200) NOT NULL,
    value       text
);

-- Event history (reporting.ClientEventHistory): table event_history of services/sql/schema.sql

-- ---- Service requests sent to the DataCenter and their responses (service.ServiceManagerImpl), and
-- which funders (schemes when scheme is true) a service is included for or excluded from -------------
CREATE TABLE IF NOT EXISTS service_request (
    id           bigint PRIMARY KEY,
    service_name varchar(100),
    key          varchar(100),
    xml          text,
    funder_id    varchar(20),
    status       integer,
    request_date timestamp NOT NULL DEFAULT now(),
    userid       bigint
);
CREATE TABLE IF NOT EXISTS service_response (
    response_id   bigserial PRIMARY KEY,
    request_id    bigint,
    service_name  varchar(100),
    xml           text,
    response_date timestamp,
    status        integer,
    status_text   text
);
CREATE TABLE IF NOT EXISTS service_funder (
    service_name varchar(100) NOT NULL,
    funder_id    varchar(20) NOT NULL,
    included     boolean NOT NULL DEFAULT true,
    scheme       boolean NOT NULL DEFAULT false
);

-- ---- Documents (document.AbstractDocument, AbstractDocumentItem); ids from next_doc_id_seq ---------
CREATE SEQUENCE IF NOT EXISTS next_doc_id_seq;
CREATE TABLE IF NOT EXISTS document (
    doc_id bigint PRIMARY KEY, ext_ref_id bigint, type smallint, subtype smallint, batch_id bigint,
    ref_no varchar(50), practiceid bigint, patientid bigint, accountid bigint, description varchar(200),
    doctorid bigint, refdoctorid bigint, loc_id bigint, pos_code varchar(10), auth_num varchar(50),
    tran_date timestamp, diag_code1 varchar(10), diag_code2 varchar(10), diag_code3 varchar(10),
    diag_code4 varchar(10), pricing_code_no varchar(10), claiming_code_no varchar(10),
    item_count smallint, proclist varchar(20), price_list varchar(20), chargerate varchar(20),
    amount double precision, vat double precision, levy double precision, medaid_amount double precision,
    medaid_vat double precision, patient_amount double precision, patient_vat double precision,
    claimable boolean, chargeable boolean, status integer, userid bigint, third_party_claim boolean,
    create_date timestamp, comments text, exam_id bigint, shift_code bigint, datasource_id varchar(40),
    link_id bigint, expiry_date timestamp, venue_id bigint
);
CREATE TABLE IF NOT EXISTS document_item (
    doc_item_id bigint, ext_ref_id bigint, doc_id bigint NOT NULL, item_no integer, parent_id bigint,
    doc_type integer, doc_item_type integer, doc_item_subtype integer, code varchar(20),
    description varchar(200), auth_num varchar(50), units double precision, quantity double precision,
    quantity_uom smallint, amount double precision, vat double precision, levy double precision,
    medaid_amount double precision, medaid_vat double precision, fee_reduction double precision,
    patient_amount double precision, patient_vat double precision, std_price double precision,
    write_off_amount double precision, cancelled boolean, diag_code1 varchar(10), diag_code2 varchar(10),
    start_time timestamp, end_time timestamp, duration integer, mod_total double precision,
    mod_cont double precision, sibling_id integer, team_member_id bigint, chronic boolean,
    dispensed boolean, total_repeats integer, repeat_no integer, repeat_duration integer,
    script_number varchar(30), medicine_code varchar(20), instructions text, billable boolean,
    claimable boolean, chargeable boolean, status integer, capitation boolean, height double precision,
    weight double precision, bmi double precision, code_so varchar(20), userid bigint,
    create_date timestamp, dr_cr smallint, datasource_id varchar(40)
);
CREATE INDEX IF NOT EXISTS document_item_doc ON document_item (doc_id);

-- ---- Funder prices, standard consultations and modifiers (billing.ProcedureRule, ConsultationRule, Modifier) ---------
-- A funder's price of a procedure per procedure list, charge rate, practice type and place of service: for an option
-- (code_no), a plan (code_p, code_no NULL), a scheme (code_s only) or every funder (all three NULL); the procedure
-- price and the anaesthetic price (Procedure.ProcedureUsage order)
CREATE TABLE IF NOT EXISTS optcons (
    code_s            varchar(10),
    code_p            varchar(10),
    code_no           varchar(10),
    proclist          varchar(20) NOT NULL,
    code              varchar(10) NOT NULL,
    chargerate        varchar(20) NOT NULL,
    practice_type     varchar(10) NOT NULL,
    pos               integer NOT NULL DEFAULT 0,
    price             double precision,
    anaesthetic_price double precision,
    eff_date          date NOT NULL DEFAULT '1970-01-01',
    disc_date         date NOT NULL DEFAULT '9999-12-31'
);
CREATE INDEX IF NOT EXISTS optcons_code ON optcons (proclist, code, chargerate);
-- The standard price of a consultation code per discipline and its procedure group (contract rules)
CREATE TABLE IF NOT EXISTS consultations (
    discipline varchar(10) NOT NULL,
    code       varchar(10) NOT NULL,
    proc_group smallint NOT NULL DEFAULT 0,
    price      double precision,
    eff_date   date NOT NULL DEFAULT '1970-01-01',
    disc_date  date NOT NULL DEFAULT '9999-12-31'
);
-- Procedure modifiers per procedure list (billing.Modifier): type 0 percentage, 1 reduction, 2 units, 3 amount; usage
-- P procedure, A anaesthetic, * any; an amount per position of the item in the selection (amt5 serves later items)
CREATE TABLE IF NOT EXISTS modifier (
    code         varchar(10) NOT NULL,
    proclist     varchar(20) NOT NULL,
    description  varchar(200),
    type         integer NOT NULL DEFAULT 0,
    usage        char(1) NOT NULL DEFAULT 'P',
    billable     boolean NOT NULL DEFAULT false,
    single       boolean NOT NULL DEFAULT false,
    third_party  boolean NOT NULL DEFAULT false,
    has_duration boolean NOT NULL DEFAULT false,
    bmi          boolean NOT NULL DEFAULT false,
    amt1 double precision, amt2 double precision, amt3 double precision, amt4 double precision, amt5 double precision,
    eff_date     date NOT NULL DEFAULT '1970-01-01',
    disc_date    date NOT NULL DEFAULT '9999-12-31'
);

-- Simple lookup lists (ui.SimpleLookupTableModel reads "SELECT * FROM <list>"; column 0 is shown and
-- typed, the last column is the key): patient titles, genders (M/F, GenderDocument) and languages
-- (PersonalDetailsPanel), credit card types with their integer code (CreditCardDetails,
-- CreditCardDetailsEntryPanel)
CREATE TABLE IF NOT EXISTS titles (
    f0 varchar(20)
);
CREATE TABLE IF NOT EXISTS genders (
    f0 varchar(10)
);
CREATE TABLE IF NOT EXISTS languages (
    f0 varchar(30)
);
CREATE TABLE IF NOT EXISTS cardtypes (
    f0 varchar(50),
    f1 integer
);
