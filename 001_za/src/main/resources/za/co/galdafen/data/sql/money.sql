-- Practice database, money tables (applied after practice.sql): accounts, bills and their items,
-- transactions and their allocations to bill items, and the audit trails. PostgreSQL; every
-- statement may be run again. Column names follow the names the client's code uses literally
-- (BILL.ACCOUNTID, B.CODE_NO, BILL_INFO.VENUE_ID, ACCOUNTINFO.ACCOUNTID, table tran keyed by tranid).
-- The same account, bill and tran tables serve 012_common's reports (009_datamanager's
-- datamanager/sql/schema.sql creates them with this definition).
--
-- Money model: a transaction (tran) is one debit or credit on an account; its amount is spread over
-- bill items by allocation rows (amount = medaidamount + patientamount). A bill item's outstanding
-- balance is the sum of its allocations that are not cancelled: the bill's own transaction allocates
-- the charged amount, payments, write-offs and journals allocate negative amounts. A de-allocation
-- marks the allocation cancelled and adds a cancelled opposing row, so sums leave both out.

-- Accounts (account.Account). The account number is the key.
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
ALTER TABLE account ADD COLUMN IF NOT EXISTS addrline1 varchar(100);
ALTER TABLE account ADD COLUMN IF NOT EXISTS addrline2 varchar(100);
ALTER TABLE account ADD COLUMN IF NOT EXISTS city varchar(100);
ALTER TABLE account ADD COLUMN IF NOT EXISTS postcode varchar(10);
ALTER TABLE account ADD COLUMN IF NOT EXISTS email varchar(100);
ALTER TABLE account ADD COLUMN IF NOT EXISTS telno varchar(30);
ALTER TABLE account ADD COLUMN IF NOT EXISTS cellno varchar(30);
ALTER TABLE account ADD COLUMN IF NOT EXISTS faxno varchar(30);
ALTER TABLE account ADD COLUMN IF NOT EXISTS filingref varchar(30);
ALTER TABLE account ADD COLUMN IF NOT EXISTS vatregno varchar(30);
CREATE INDEX IF NOT EXISTS account_filingref ON account (filingref);

-- Per-practice account settings (Account.GetInfo/InsertInfo/UpdateInfo): status (handed over,
-- bad debt, suspended ...), statements printed, consultation fee, account type and code.
CREATE TABLE IF NOT EXISTS accountinfo (
    accountid        bigint NOT NULL,
    practiceid       bigint NOT NULL,
    status           smallint NOT NULL DEFAULT 0,
    printstatements  boolean NOT NULL DEFAULT true,
    lastinterestdate timestamp,
    consultationfee  double precision,
    type             integer NOT NULL DEFAULT 0,
    consultationcode varchar(10),
    PRIMARY KEY (accountid, practiceid)
);

-- The patients of an account (Account.AddMember/DeleteMember/RemoveMembers/GetMembers); a
-- patient belongs to one account.
CREATE TABLE IF NOT EXISTS accountmember (
    patientid bigint PRIMARY KEY,
    accountid bigint NOT NULL
);
CREATE INDEX IF NOT EXISTS accountmember_account ON accountmember (accountid);

-- Bills (billing.Bill). status: 0 new, 1 unclaimed, 2 claimed, negative reversed.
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
ALTER TABLE bill ALTER COLUMN billno SET DEFAULT nextval('bill_seq');
ALTER TABLE bill ADD COLUMN IF NOT EXISTS patientid bigint;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS createdate timestamp;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS refdoctorid bigint;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS code_no varchar(10);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS proclist varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS chargerate varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS totalwriteoff numeric(14,2) NOT NULL DEFAULT 0;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS totalmedaiddiscount numeric(14,2) NOT NULL DEFAULT 0;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS totallevies numeric(14,2) NOT NULL DEFAULT 0;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS diagnosis1 varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS diagnosis2 varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS diagnosis3 varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS diagnosis4 varchar(20);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS authno varchar(50);
ALTER TABLE bill ADD COLUMN IF NOT EXISTS totalmedaidcontribution numeric(14,2) NOT NULL DEFAULT 0;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS status integer NOT NULL DEFAULT 0;
ALTER TABLE bill ADD COLUMN IF NOT EXISTS unitlist varchar(20);
CREATE INDEX IF NOT EXISTS bill_account ON bill (accountid, practiceid);
CREATE INDEX IF NOT EXISTS bill_patient ON bill (patientid);

-- Bill items (BillItem.Insert); type: 0 consultation, 1 procedure, 2 anaesthetic, 3 material,
-- 4 acute script, 5 chronic script, 6 modifier, 7 fee, 8 debit note, 9 interest.
-- medaidcontribution holds the medical aid contribution plus the discount.
CREATE TABLE IF NOT EXISTS billitem (
    billno             bigint NOT NULL REFERENCES bill (billno) ON DELETE CASCADE,
    itemno             integer NOT NULL,
    type               integer NOT NULL,
    description        varchar(200),
    code               varchar(20),
    defaultprice       numeric(14,2),
    price              numeric(14,2),
    quantity           double precision,
    writeoff           numeric(14,2),
    medaidcontribution numeric(14,2),
    discount           numeric(14,2),
    authno             varchar(50),
    siblingid          integer NOT NULL DEFAULT 0,
    PRIMARY KEY (billno, itemno)
);

CREATE TABLE IF NOT EXISTS billitemdiagnosis (
    billno    bigint NOT NULL,
    itemno    integer NOT NULL,
    diagnosis varchar(20) NOT NULL,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- Place of service (PlaceOfService ordinal), operator and venue of a bill (BillInfo.Insert/Update)
CREATE TABLE IF NOT EXISTS bill_info (
    billno         bigint PRIMARY KEY,
    placeofservice integer NOT NULL DEFAULT 0,
    operator_id    bigint,
    venue_id       bigint
);

-- Bill comments, a modified-UTF-8 string as DataOutputStream.writeUTF writes it
CREATE TABLE IF NOT EXISTS billcomments (
    billno   bigint PRIMARY KEY,
    comments bytea
);

-- Transactions (data.Transaction); trantype: 0 bill, 1 write-off, 2 payment, 3 adjustment, 4 fee,
-- 5 journal; reftype: Transaction.RefType ordinal; linkid: a linked (reversed/reversing) tranid.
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
CREATE INDEX IF NOT EXISTS tran_account ON tran (accountid, practiceid);

-- Allocations of transactions to bill items (Transaction.AllocateToBillItem and Allocation.*)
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
CREATE INDEX IF NOT EXISTS allocation_item ON allocation (billno, itemno);
CREATE INDEX IF NOT EXISTS allocation_tran ON allocation (tranid);

-- Every change to an allocation (AllocationAudit, key Allocation.Audit); action I, U or D;
-- reftype: Allocation.AllocationRefType ordinal
CREATE TABLE IF NOT EXISTS allocationaudit (
    id          bigserial PRIMARY KEY,
    action      char(1) NOT NULL,
    allocid     bigint,
    srcid       bigint,
    userid      bigint,
    reftype     integer,
    refid       bigint,
    amount      numeric(14,2),
    maamount    numeric(14,2),
    plamount    numeric(14,2),
    oldamount   numeric(14,2),
    oldmaamount numeric(14,2),
    oldplamount numeric(14,2),
    newamount   numeric(14,2),
    newmaamount numeric(14,2),
    newplamount numeric(14,2),
    auditdate   timestamp NOT NULL DEFAULT now()
);

-- Inserts and updates of transactions (Audit.Insert); action 0 insert, 1 update
CREATE TABLE IF NOT EXISTS audit (
    id        bigserial PRIMARY KEY,
    audittype integer NOT NULL,
    auditdate timestamp NOT NULL,
    userid    bigint,
    refid     bigint,
    action    integer NOT NULL,
    tablename varchar(50)
);

-- The script of a script bill item and its medical aid / patient split (ScriptBillItem.*)
CREATE TABLE IF NOT EXISTS scriptbillitem (
    billno        bigint NOT NULL,
    itemno        integer NOT NULL,
    scriptno      varchar(20),
    contributions numeric(14,2),
    patientdue    numeric(14,2),
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- Times of a procedure item (ProcedureBillItem.Insert/Get)
CREATE TABLE IF NOT EXISTS procedurebillitem (
    billno    bigint NOT NULL,
    itemno    integer NOT NULL,
    starttime time,
    endtime   time,
    duration  integer,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- A billable modifier item and the procedure item (parentno) it modifies (ModifierBillItem.Write);
-- thirdparty: referring doctor id, -1 for none
CREATE TABLE IF NOT EXISTS modifierbillitem (
    billno     bigint NOT NULL,
    itemno     integer NOT NULL,
    parentno   integer NOT NULL,
    starttime  time,
    endtime    time,
    duration   integer,
    thirdparty bigint,
    units      double precision,
    siblingid  integer NOT NULL DEFAULT 0,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- A body-mass-index modifier item (BMIModifierBillItem.Write)
CREATE TABLE IF NOT EXISTS bmimodifierbillitem (
    billno   bigint NOT NULL,
    itemno   integer NOT NULL,
    parentno integer NOT NULL,
    weight   double precision,
    height   double precision,
    bmi      double precision,
    units    double precision,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- The material of a material item (MaterialBillItem.Insert/GetMaterial)
CREATE TABLE IF NOT EXISTS materialbillitem (
    billno       bigint NOT NULL,
    itemno       integer NOT NULL,
    materialcode varchar(20) NOT NULL,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- Receipts of patient payments (payments.Receipt); account and bill -1 when none
CREATE TABLE IF NOT EXISTS receipts (
    id          bigserial PRIMARY KEY,
    practiceid  bigint NOT NULL,
    accountid   bigint,
    billno      bigint,
    receiptno   varchar(30) NOT NULL,
    receiptdate timestamp,
    chequeno    varchar(30)
);
CREATE INDEX IF NOT EXISTS receipts_receiptno ON receipts (receiptno, practiceid);
