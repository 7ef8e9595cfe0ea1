-- Practice database, supply: medicines and materials, scripts and dispensing, stock (items,
-- movements, goods received and transfer notes, suppliers, stock takes), reminder texts and message
-- templates. The SQL that reads these tables is in za/co/galdafen/data/strings.properties and
-- za/co/galdafen/stock/strings.properties. Applied after practice.sql and money.sql, before
-- seed.sql. PostgreSQL; every statement may be run again.
-- Defined by files that run before (setup/datacenter.sh's order): ifnull() and the search tables
-- medicinenames, l_medicinenames and materialnames that the core.search builders fill from med007 in
-- services/sql/schema.sql; the reminders themselves (Reminder.*, sent by the
-- DataCenter's SendRemindersCommand), table reminder, in datacenter/sql/reminders.sql.

-- ---- Medicines and materials ------------------------------------------------------------------
-- The medicine price file (MED007: the name the code and the search builders use). Materials are
-- the rows with mat 1 or 2. Columns in the order Medicine.readFromArray reads them.
CREATE TABLE IF NOT EXISTS med007 (
    code           varchar(20) PRIMARY KEY,
    name           varchar(100) NOT NULL,
    pres           varchar(10),
    dosage         varchar(20),
    dosage_desc    varchar(20),
    volume         varchar(20),
    vol_desc       varchar(20),
    disp_qty       numeric(12,3) NOT NULL DEFAULT 1,
    disp_unit      varchar(10),
    pack_size      numeric(12,3) NOT NULL DEFAULT 1,
    pack_unit      varchar(10),
    cost_price     numeric(12,3) NOT NULL DEFAULT 0,
    nappi          varchar(10),
    nappi_suffix   varchar(5),
    schedule       integer NOT NULL DEFAULT 0,
    gen_id         varchar(20),
    manufacturer   varchar(20),
    atc_code       varchar(20),
    disc           varchar(10) NOT NULL DEFAULT '',
    vol_pack_flag  integer NOT NULL DEFAULT 0,
    sep            numeric(12,3),
    dispensing_fee numeric(12,3),
    vat_code       varchar(5),
    ref_price      numeric(12,3),
    mat            char(1) NOT NULL DEFAULT '0',
    markup         integer NOT NULL DEFAULT 0,
    add_pdf        integer NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS med007_name ON med007 (name);
CREATE INDEX IF NOT EXISTS med007_nappi ON med007 (nappi);
CREATE INDEX IF NOT EXISTS med007_gen_id ON med007 (gen_id);

-- Medicine.GetReferencePrice: reference price of a medicine per price flag
CREATE TABLE IF NOT EXISTS medicine_reference_price (
    code  varchar(20) NOT NULL,
    flag  varchar(10) NOT NULL,
    price numeric(12,3),
    PRIMARY KEY (code, flag)
);

-- Presentation codes (TAB, CAP, ...): description and the verb of the dosage label
CREATE TABLE IF NOT EXISTS presentation (
    pres        varchar(10) PRIMARY KEY,
    description varchar(100),
    usage_verb  varchar(20)
);

-- Favourite materials (Material.AddToFavourites; the code uses FAV_MAT / CODE)
CREATE TABLE IF NOT EXISTS fav_mat (
    code varchar(20) PRIMARY KEY
);

-- ---- Scripts ------------------------------------------------------------------------------------
-- Script.* (the code uses SCRIPT / SCRIPTNO)
CREATE TABLE IF NOT EXISTS script (
    scriptno      varchar(20) PRIMARY KEY,
    authcode      varchar(50),
    chronic       boolean NOT NULL DEFAULT false,
    dispense      boolean NOT NULL DEFAULT true
);

-- ScriptItem.*: one row a medicine of a script
CREATE TABLE IF NOT EXISTS script_item (
    scriptno            varchar(20) NOT NULL,
    itemno              integer NOT NULL,
    code                varchar(20) NOT NULL,
    dosage_instructions text,
    dosage_desc         text,
    quantity            numeric(12,3) NOT NULL DEFAULT 0,
    default_price       numeric(12,3),
    price               numeric(12,3),
    medaid_price        numeric(12,3),
    write_off           numeric(12,3),
    substitution        boolean NOT NULL DEFAULT true,
    repeats             integer NOT NULL DEFAULT 0,
    of_repeats          integer NOT NULL DEFAULT 0,
    original_scriptno   varchar(20),
    vat                 numeric(12,3),
    PRIMARY KEY (scriptno, itemno)
);

CREATE TABLE IF NOT EXISTS script_item_diagnosis (
    scriptno  varchar(20) NOT NULL,
    itemno    integer NOT NULL,
    diagnosis varchar(20),
    PRIMARY KEY (scriptno, itemno)
);

-- ---- Stock --------------------------------------------------------------------------------------
-- Stock items (StockItem.*; the code uses STOCK / STOCKCODE)
CREATE TABLE IF NOT EXISTS stock (
    stockcode     varchar(20) PRIMARY KEY,
    description   varchar(200),
    price         numeric(12,3),
    minstocklevel numeric(12,3) NOT NULL DEFAULT 0,
    maxstocklevel numeric(12,3) NOT NULL DEFAULT 0
);

-- Reasons of stock adjustments: the fixed reason list of Set Stock and Stock Adjustment (lookup
-- STOCK_ADJ_REASON, columns DESCRIPTION, ID) and StockTransaction.GetReasonDesc. No screen fills
-- it: the reasons are seeded here; 0 is the one Set Stock starts a row with.
CREATE TABLE IF NOT EXISTS stock_adj_reason (
    id          integer PRIMARY KEY,
    description varchar(100) NOT NULL
);
INSERT INTO stock_adj_reason (id, description) VALUES
    (0, 'STOCK COUNT'), (1, 'DAMAGED'), (2, 'EXPIRED'), (3, 'LOST OR STOLEN'), (4, 'RETURNED TO SUPPLIER'), (5, 'OWN USE')
    ON CONFLICT (id) DO NOTHING;

-- Every stock movement; the quantity on hand is the sum of quantity per stock code. Columns in
-- the order StockTransaction.readFromArray reads them. type: 0 adjustment, 1 received, 2 sold,
-- 3 stock take, 4 sale reversed, 5 transfer.
CREATE SEQUENCE IF NOT EXISTS stocktran_seq;
CREATE TABLE IF NOT EXISTS stocktran (
    stocktranid   bigint PRIMARY KEY DEFAULT nextval('stocktran_seq'),
    stockcode     varchar(20) NOT NULL,
    type          integer NOT NULL,
    packquantity  numeric(12,3),
    quantity      numeric(12,3) NOT NULL DEFAULT 0,
    price         numeric(12,3),
    minstocklevel numeric(12,3),
    maxstocklevel numeric(12,3),
    batchnumber   varchar(50),
    expirydate    timestamp,
    reference     varchar(50),
    lineno        integer,
    dateadded     timestamp NOT NULL DEFAULT now(),
    practiceid    bigint,
    staffid       bigint,
    reason        integer
);
CREATE INDEX IF NOT EXISTS stocktran_stockcode ON stocktran (stockcode);
CREATE INDEX IF NOT EXISTS stocktran_reference ON stocktran (reference);

-- Suppliers (Supplier.*)
CREATE SEQUENCE IF NOT EXISTS supplier_seq;
CREATE TABLE IF NOT EXISTS supplier (
    supplierid bigint PRIMARY KEY DEFAULT nextval('supplier_seq'),
    name       varchar(100) NOT NULL,
    regno      varchar(50),
    addr1      varchar(100),
    addr2      varchar(100),
    city       varchar(100),
    postcode   varchar(10),
    email      varchar(100),
    phone      varchar(30),
    cell       varchar(30),
    fax        varchar(30)
);

-- Goods received notes (GoodsRecievedNote; the code uses GOODS_IN_NOTE / GRNNUMBER); the lines are
-- stocktran rows of type 1 whose reference is the GRN number.
CREATE TABLE IF NOT EXISTS goods_in_note (
    grnnumber   varchar(50) PRIMARY KEY,
    supplierid  bigint,
    goodsindate timestamp,
    amount      numeric(12,3)
);

-- GRNs saved but not yet received, with their lines (same columns as stocktran)
CREATE TABLE IF NOT EXISTS pending_goods_in_note (
    grnnumber   varchar(50) PRIMARY KEY,
    supplierid  bigint,
    goodsindate timestamp,
    amount      numeric(12,3)
);
CREATE SEQUENCE IF NOT EXISTS pending_grn_items_seq;
CREATE TABLE IF NOT EXISTS pending_grn_items (
    itemid        bigint PRIMARY KEY DEFAULT nextval('pending_grn_items_seq'),
    grnnumber     varchar(50) NOT NULL,
    stockcode     varchar(20) NOT NULL,
    type          integer NOT NULL,
    packquantity  numeric(12,3),
    quantity      numeric(12,3),
    price         numeric(12,3),
    minstocklevel numeric(12,3),
    maxstocklevel numeric(12,3),
    batchnumber   varchar(50),
    expirydate    timestamp,
    reference     varchar(50),
    lineno        integer,
    dateadded     timestamp,
    practiceid    bigint,
    staffid       bigint,
    reason        integer
);

-- Transfer notes (GoodsTransferNote; TRANSFER_NOTE / TRANSFER_NO); lines are stocktran rows of type 5
CREATE TABLE IF NOT EXISTS transfer_note (
    transfer_no  bigint PRIMARY KEY,
    supplierid   bigint,
    transferdate timestamp,
    amount       numeric(12,3)
);

-- The current stock take (StockTake, StockTakeLineItem; STOCK_TAKE / STOCKCODE)
CREATE TABLE IF NOT EXISTS stock_take (
    stockcode varchar(20) PRIMARY KEY,
    packs     numeric(12,3),
    loose     numeric(12,3),
    quantity  numeric(12,3) NOT NULL DEFAULT 0,
    actual    numeric(12,3),
    variance  numeric(12,3)
);

-- ---- Scripts of a patient and repeats ---------------------------------------------------------
-- PatientScripts.*: the scripts written for a patient (billing.PatientScript); deleted marks a
-- script the user removed from the list, profileno the patient's dispensing profile number.
CREATE TABLE IF NOT EXISTS patient_scripts (
    patientid    bigint NOT NULL,
    scriptno     varchar(20) NOT NULL,
    scriptdate   timestamp,
    repeats      integer,
    allergies    text,
    requirements text,
    doctorid     bigint,
    diagnosis    varchar(20),
    patientname  varchar(200),
    deleted      boolean NOT NULL DEFAULT false,
    profileno    varchar(50),
    PRIMARY KEY (patientid, scriptno)
);
CREATE INDEX IF NOT EXISTS patient_scripts_scriptno ON patient_scripts (scriptno);

-- RepeatScriptItem.*: repeats of a script (dispensing.ScriptBillItem; the code uses REPEAT_SCRIPT /
-- SCRIPTNO): the repeat last dispensed of maxrepeats, days between repeats, date last written
CREATE TABLE IF NOT EXISTS repeat_script (
    scriptno   varchar(20) PRIMARY KEY,
    maxrepeats integer NOT NULL DEFAULT 0,
    repeatno   integer NOT NULL DEFAULT 0,
    frequency  integer NOT NULL DEFAULT 0,
    scriptdate timestamp
);

-- ---- Dispensing fees and an option's medicine rules -------------------------------------------
-- DispensingFee.GetAll: the fee bands per fee code (dispensing.DispensingFee). A fee code is named
-- by an option's dispensing rule (option_dispensing_rule.ethical_fee_code, consumable_fee_code,
-- ethical_materials_fee_code) or, when it names none, by the defaults EthicalFeeCode (ETHICAL),
-- ConsumableFeeCode (CONSUMABLE) and EthicalMaterialsFeeCode (ETHMAT) of data/strings.properties.
-- A band applies to the schedules start_schedule..end_schedule and prices start_price..end_price;
-- calc_type D, S or another letter picks the formula, cap limits the fee. The bands come with the
-- medicine price file; a code with no band gives no fee.
CREATE TABLE IF NOT EXISTS dispensing_fee (
    fee_code       varchar(10) NOT NULL,
    tier_code      varchar(10) NOT NULL,
    start_schedule integer NOT NULL DEFAULT 0,
    end_schedule   integer NOT NULL DEFAULT 9,
    start_price    numeric(12,3) NOT NULL DEFAULT 0,
    end_price      numeric(12,3) NOT NULL DEFAULT 99999.99,
    fixed_fee      numeric(12,3) NOT NULL DEFAULT 0,
    markup         numeric(8,3) NOT NULL DEFAULT 0,
    calc_type      char(1) NOT NULL DEFAULT 'S',
    cap            numeric(12,3) NOT NULL DEFAULT 99999.99,
    prof_fee       boolean NOT NULL DEFAULT true,
    level          char(1) NOT NULL DEFAULT ' ',
    PRIMARY KEY (fee_code, tier_code)
);

-- Medicines an option pays only within its formulary, per benefit type (10 acute, 11 chronic)
CREATE TABLE IF NOT EXISTS option_formulary (
    code_no      varchar(10) NOT NULL,
    benefit_type varchar(20) NOT NULL,
    code         varchar(20) NOT NULL,
    PRIMARY KEY (code_no, benefit_type, code)
);

-- Co-payments of an option on a medicine per benefit type: an amount or n%
-- (DispensingRule.GetItemCoPayment, medicalaids.MedicineCoPayment)
CREATE TABLE IF NOT EXISTS medicine_copayment (
    code_no      varchar(10) NOT NULL,
    benefit_type varchar(20) NOT NULL,
    code         varchar(20) NOT NULL,
    copayment    varchar(20) NOT NULL,
    PRIMARY KEY (code_no, benefit_type, code)
);

-- Exclusions (medicalaids.MedicineExclusion): a named list of medicines an option excludes for a
-- benefit type
CREATE TABLE IF NOT EXISTS medicine_exclusion (
    excl_code   varchar(20) PRIMARY KEY,
    description varchar(200)
);
CREATE TABLE IF NOT EXISTS medicine_exclusion_item (
    excl_code varchar(20) NOT NULL,
    code      varchar(20) NOT NULL,
    PRIMARY KEY (excl_code, code)
);
CREATE TABLE IF NOT EXISTS option_medicine_exclusion (
    code_no      varchar(10) NOT NULL,
    benefit_type varchar(20) NOT NULL,
    excl_code    varchar(20) NOT NULL,
    PRIMARY KEY (code_no, benefit_type, excl_code)
);

-- MIMS pharmacological classification (patient.Mims): a code and its four levels
CREATE TABLE IF NOT EXISTS mims (
    mims_code varchar(20) PRIMARY KEY,
    level1    varchar(100) NOT NULL DEFAULT '',
    level2    varchar(100) NOT NULL DEFAULT '',
    level3    varchar(100) NOT NULL DEFAULT '',
    level4    varchar(100) NOT NULL DEFAULT ''
);

-- ---- Messages, printers, reminder texts -------------------------------------------------------
-- Message templates (messaging.MessageTemplate, messaging.ui.AbstractMessageTemplateProvider): one a
-- source (practice), service (email, sms) and template key (document type); template is the message
-- as JSON. message_template_key describes the keys (TemplateProvider.GetTemplateKeyDescription).
CREATE SEQUENCE IF NOT EXISTS message_template_seq;
CREATE TABLE IF NOT EXISTS message_template (
    id           bigint PRIMARY KEY DEFAULT nextval('message_template_seq'),
    source_id    bigint NOT NULL,
    service_id   varchar(40) NOT NULL,
    template_key varchar(100) NOT NULL,
    view_key     varchar(200),
    template     text,
    UNIQUE (source_id, service_id, template_key)
);
CREATE TABLE IF NOT EXISTS message_template_key (
    template_key varchar(100) PRIMARY KEY,
    description  varchar(200) NOT NULL
);

-- Line printers (printing.linedocument.LinePrinter); graphics and barcodes are 0 or 1
CREATE SEQUENCE IF NOT EXISTS line_printer_seq;
CREATE TABLE IF NOT EXISTS line_printer (
    id            bigint PRIMARY KEY DEFAULT nextval('line_printer_seq'),
    printername   varchar(200) NOT NULL,
    emulationtype varchar(20),
    graphicsyn    smallint NOT NULL DEFAULT 0,
    barcodesyn    smallint NOT NULL DEFAULT 0
);

-- The default reminder message (administration.DefaultMessagePanel; one row) and the common
-- messages offered when recording a reminder (reminders.ui.RecordReminderPanel). Texts are stored
-- escaped as the client writes them (SQLUtils.escapeString).
CREATE TABLE IF NOT EXISTS reminder_default (
    message text NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS reminder_messages_seq;
CREATE TABLE IF NOT EXISTS reminder_messages (
    id      bigint PRIMARY KEY DEFAULT nextval('reminder_messages_seq'),
    message text NOT NULL
);
