-- Practice database, money tables (applied after practice.sql): accounts, bills and their items,
-- transactions and their allocations to bill items, and the audit trails. PostgreSQL; every
-- statement may be run again. Column names follow the names the client's code uses literally
-- (BILL.ACCOUNTID, B.CODE_NO, BILL_INFO.VENUE_ID, ACCOUNTINFO.ACCOUNTID, table tran keyed by tranid).
-- The account, bill, tran and allocation tables serve the common reports (reports.common) too.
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
-- VAT is kept to three decimals, as the code computes it (Utils.getVAT(amount, 3), Practice.getVat).
CREATE TABLE IF NOT EXISTS tran (
    tranid        bigint PRIMARY KEY,
    practiceid    bigint NOT NULL,
    accountid     bigint,
    trandate      timestamp NOT NULL,
    trantype      integer NOT NULL,
    subtype       integer NOT NULL DEFAULT 0,
    amount        numeric(14,2) NOT NULL DEFAULT 0,
    vat           numeric(14,3),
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
    vat           numeric(14,3),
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

-- Claims (claims.Claim, MedicalAidClaim, CreditCardClaim). type: 0 medical aid, 1 credit card;
-- status: 0 unsent, 1 submitted, 2 sent to switch, 3 initial response, 4 confirmed, -1 rejected,
-- -2 reversal pending, -3 reversed, -4 not supported. billno is -9223372036854775808 when there is
-- no bill (Long.MIN_VALUE, as the code writes it). changed: the claim row was written by the client.
CREATE TABLE IF NOT EXISTS claim (
    claimid       bigserial PRIMARY KEY,
    practiceid    bigint NOT NULL,
    accountid     bigint,
    billno        bigint,
    medaidno      varchar(30),
    dependantno   varchar(10),
    type          integer NOT NULL DEFAULT 0,
    claimdate     timestamp,
    initialamount numeric(14,2) NOT NULL DEFAULT 0,
    amount        numeric(14,2) NOT NULL DEFAULT 0,
    vat           numeric(14,2),
    status        integer NOT NULL DEFAULT 0,
    changed       boolean NOT NULL DEFAULT true
);
CREATE INDEX IF NOT EXISTS claim_bill ON claim (billno);
CREATE INDEX IF NOT EXISTS claim_status ON claim (practiceid, status);
-- the date of the account's last claim (Claim.UpdateLastClaimed)
ALTER TABLE accountinfo ADD COLUMN IF NOT EXISTS lastclaimed timestamp;

-- The slip and card of a credit card claim (CCClaim.Insert)
CREATE TABLE IF NOT EXISTS ccclaim (
    claimid    bigint PRIMARY KEY,
    slipno     varchar(30),
    cardtype   integer,
    cardno     varchar(30),
    expirydate timestamp
);

-- Responses to a claim (ClaimResponseDetails.Insert); processed is false for confirmations and
-- rejections until they are allocated (ClaimResponseDetails.UpdateProcessed)
CREATE TABLE IF NOT EXISTS claimresponse (
    id           bigserial PRIMARY KEY,
    claimid      bigint NOT NULL,
    version      smallint,
    practiceid   bigint,
    status       integer NOT NULL DEFAULT 0,
    responsedate timestamp,
    totalbenefit numeric(14,2),
    discount     numeric(14,2),
    levies       numeric(14,2),
    processed    boolean NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS claimresponse_claim ON claimresponse (claimid);

-- The latest response of each claimed line (ClaimResponseDetails.LineItemInsert)
CREATE TABLE IF NOT EXISTS claimresponseline (
    claimid       bigint NOT NULL,
    itemno        integer NOT NULL,
    status        integer,
    statustext    varchar(200),
    expected      numeric(14,2),
    tariff        numeric(14,2),
    paytoprovider numeric(14,2),
    paytomember   numeric(14,2),
    PRIMARY KEY (claimid, itemno)
);

-- Messages of a claim response or reversal; itemno is null for the claim's own messages
CREATE TABLE IF NOT EXISTS claimresponsemessage (
    id           bigserial PRIMARY KEY,
    claimid      bigint NOT NULL,
    responsedate timestamp,
    itemno       integer,
    message      text
);
CREATE INDEX IF NOT EXISTS claimresponsemessage_claim ON claimresponsemessage (claimid);

-- The claim's reference numbers at the switch and at the funder (Claim.GetReferences)
CREATE TABLE IF NOT EXISTS claimreference (
    claimid   bigint PRIMARY KEY,
    switchref varchar(50),
    funderref varchar(50)
);

-- Reversals of claims (claims.Reversal); status: ReversalResponseDetails status
CREATE TABLE IF NOT EXISTS claimreversal (
    claimid      bigint PRIMARY KEY,
    status       integer NOT NULL DEFAULT 0,
    reversaldate timestamp,
    userid       bigint
);

-- A change of the amount on claim of an account (account.ui.OnClaimChanged)
CREATE TABLE IF NOT EXISTS claimchanged (
    id            bigserial PRIMARY KEY,
    accountid     bigint,
    changedate    timestamp,
    originalclaim numeric(14,2),
    userid        bigint
);

-- Payment batches: medical aid remittances and receipt batches (payments.PaymentBatch). batch_type:
-- PaymentBatch.Type ordinal; administrator: the description (the paying administrator); rcpt_no:
-- the reference number. The batch id is the practice's next remittance number.
CREATE TABLE IF NOT EXISTS remit_batch (
    practice_id      bigint NOT NULL,
    batch_id         bigint NOT NULL,
    remit_date       timestamp,
    create_date      timestamp,
    rcpt_no          varchar(50),
    total            numeric(14,2) NOT NULL DEFAULT 0,
    check_total      numeric(14,2),
    closed           boolean NOT NULL DEFAULT false,
    administrator    varchar(255),
    reversal_date    timestamp,
    user_id          bigint,
    link_id          varchar(50),
    system_generated boolean NOT NULL DEFAULT false,
    funder_ref       varchar(50),
    batch_type       integer NOT NULL DEFAULT 0,
    PRIMARY KEY (practice_id, batch_id)
);

-- The lines of a payment batch (payments.PaymentBatchItem); debit_id: the bill, item_no: its item;
-- tran_id: the payment transaction, -1 for none
CREATE TABLE IF NOT EXISTS payment_batch_item (
    pmt_item_id        bigserial PRIMARY KEY,
    batch_id           bigint,
    account_id         bigint,
    debit_id           bigint,
    item_no            integer,
    description        varchar(255),
    amount             numeric(14,2),
    ma_amount          numeric(14,2),
    patient_amount     numeric(14,2),
    writeoff_amount    numeric(14,2),
    suspense_amount    numeric(14,2),
    closed             boolean NOT NULL DEFAULT false,
    balance_to_patient boolean NOT NULL DEFAULT false,
    reversed_date      timestamp,
    tran_id            bigint NOT NULL DEFAULT -1,
    user_id            bigint,
    system_generated   boolean NOT NULL DEFAULT false,
    ignored            boolean NOT NULL DEFAULT false,
    comments           text,
    isparent           boolean,
    custom_split       boolean
);
CREATE INDEX IF NOT EXISTS payment_batch_item_batch ON payment_batch_item (batch_id);
CREATE INDEX IF NOT EXISTS payment_batch_item_tran ON payment_batch_item (tran_id);

-- Typed links of a batch line to other records (PaymentBatchItem.InsertLink/GetAllLinks)
CREATE TABLE IF NOT EXISTS payment_batch_item_link (
    pmt_item_id bigint NOT NULL,
    link_type   varchar(50) NOT NULL,
    link_value  varchar(100) NOT NULL
);
CREATE INDEX IF NOT EXISTS payment_batch_item_link_item ON payment_batch_item_link (pmt_item_id);

-- Further transactions a batch line made (BatchTransactionLink); batch_type e.g. REMITTANCE
CREATE TABLE IF NOT EXISTS batch_transaction_link (
    batch_type  varchar(30) NOT NULL,
    pmt_item_id bigint NOT NULL,
    tran_id     bigint NOT NULL,
    PRIMARY KEY (batch_type, pmt_item_id, tran_id)
);

-- Bank details of a payment batch (payments.PaymentInfo)
CREATE TABLE IF NOT EXISTS payment_info (
    batch_id    bigint NOT NULL,
    batch_type  integer NOT NULL,
    payment_ref varchar(50),
    account_no  varchar(30),
    branch_code varchar(20),
    bank_name   varchar(100),
    PRIMARY KEY (batch_id, batch_type)
);

-- Whether a table exists (payments.ui.ViewRemittanceStep asks for public.transaction)
CREATE OR REPLACE FUNCTION public.table_exists(schema_name text, table_name text) RETURNS boolean
    LANGUAGE sql STABLE AS
    'SELECT EXISTS (SELECT 1 FROM information_schema.tables WHERE table_schema = $1 AND table_name = $2)';

-- Accounts whose notes are added automatically (Account.PutAutoNotes/GetAutoNotes/DeleteAutoNotes)
CREATE TABLE IF NOT EXISTS accountautonotes (
    accountid bigint PRIMARY KEY
);

-- The note printed on an account's statements (Account.GetStatementNotes/WriteStatementNotes)
CREATE TABLE IF NOT EXISTS accountstatementnotes (
    accountid bigint PRIMARY KEY,
    notes     text
);

-- An account's default charge rate in a practice (Account.GetChargeRate/InsertChargeRate)
CREATE TABLE IF NOT EXISTS accountchargerate (
    practiceid bigint NOT NULL,
    accountid  bigint NOT NULL,
    chargerate varchar(20),
    PRIMARY KEY (practiceid, accountid)
);

-- Billing macros (billing.Macro) and their items (billing.MacroItem; parentno -1 for a top item,
-- type: MacroItem.Type ordinal, extrainfo: the item's extra bytes)
CREATE TABLE IF NOT EXISTS macro (
    macroid bigserial PRIMARY KEY,
    name    varchar(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS macroitem (
    macroid     bigint NOT NULL REFERENCES macro (macroid) ON DELETE CASCADE,
    itemno      integer NOT NULL,
    parentno    integer NOT NULL DEFAULT -1,
    type        integer NOT NULL,
    code        varchar(20),
    description varchar(200),
    quantity    double precision,
    extrainfo   bytea,
    siblingid   integer NOT NULL DEFAULT 0,
    linkeditem  boolean NOT NULL DEFAULT false,
    PRIMARY KEY (macroid, itemno)
);

-- Workmen's compensation claims (billing.WorkmansCompAClaim; the code checks WCACLAIM by CLAIMID)
-- and the bills made on them (WCABillDetails)
CREATE TABLE IF NOT EXISTS wcaclaim (
    claimid           bigserial PRIMARY KEY,
    claimref          varchar(50),
    patientid         bigint NOT NULL,
    employerid        bigint,
    employeeid        varchar(50),
    dateofaccident    timestamp,
    detailsofaccident text
);
CREATE INDEX IF NOT EXISTS wcaclaim_patient ON wcaclaim (patientid);
CREATE TABLE IF NOT EXISTS wcalink (
    billno  bigint PRIMARY KEY,
    claimid bigint NOT NULL
);

-- Road accident fund claims (billing.RoadAccidentFundClaim; RAFCLAIM by CLAIMID) and their bills
CREATE TABLE IF NOT EXISTS rafclaim (
    claimid         bigserial PRIMARY KEY,
    claimref        varchar(50),
    patientid       bigint NOT NULL,
    legalrepid      bigint,
    docketno        varchar(50),
    dateofaccident  timestamp,
    detailsofinjury text,
    policestation   varchar(100)
);
CREATE INDEX IF NOT EXISTS rafclaim_patient ON rafclaim (patientid);
CREATE TABLE IF NOT EXISTS raflink (
    billno  bigint PRIMARY KEY,
    claimid bigint NOT NULL
);

-- The employee details of a bill to a company (billing.CompanyBillDetails; COMPANY by COMPANYID,
-- the bill number)
CREATE TABLE IF NOT EXISTS company (
    companyid    bigint PRIMARY KEY,
    patientid    bigint,
    employeename varchar(100),
    employeeid   varchar(50),
    patientdob   timestamp,
    employeeidno varchar(30)
);

-- The insured of a bill to an insurer (billing.InsuranceMedical; INSURANCE_MEDICAL by MEDICALID,
-- the bill number)
CREATE TABLE IF NOT EXISTS insurance_medical (
    medicalid        bigint PRIMARY KEY,
    patientid        bigint,
    insuredname      varchar(100),
    dateofbirth      timestamp,
    identificationno varchar(30),
    policyid         varchar(50),
    broker           varchar(100)
);

-- Admin fees a practice charges (billing.UserAdminFee)
CREATE TABLE IF NOT EXISTS useradminfee (
    code        varchar(20) PRIMARY KEY,
    description varchar(200),
    amount      numeric(14,2) NOT NULL DEFAULT 0,
    active      boolean NOT NULL DEFAULT true
);

-- The admin fees making up a fee bill item (billing.FeeSubItem)
CREATE TABLE IF NOT EXISTS feesubitem (
    billno       bigint NOT NULL,
    itemno       integer NOT NULL,
    suborder     integer NOT NULL,
    code         varchar(20),
    price        numeric(14,2),
    vat          numeric(14,2),
    feereduction numeric(14,2),
    PRIMARY KEY (billno, itemno, suborder)
);

-- The procedure, units, duration and times of an anaesthetic item (AnaestheticBillItem.Insert/GetProcedureDetails)
CREATE TABLE IF NOT EXISTS anaestheticbillitem (
    billno    bigint NOT NULL,
    itemno    integer NOT NULL,
    code      varchar(20),
    units     double precision,
    price     numeric(14,2),
    duration  integer,
    starttime time,
    endtime   time,
    PRIMARY KEY (billno, itemno),
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);

-- The modifiers added to the price of a procedure item (ProcedureBillItem.WriteModifier/GetPriceModifiers)
CREATE TABLE IF NOT EXISTS pricemodifier (
    billno             bigint NOT NULL,
    itemno             integer NOT NULL,
    code               varchar(20) NOT NULL,
    description        varchar(200),
    price              numeric(14,2),
    medaidcontribution numeric(14,2),
    starttime          timestamp,
    endtime            timestamp,
    duration           integer,
    siblingid          integer NOT NULL DEFAULT 0,
    FOREIGN KEY (billno, itemno) REFERENCES billitem (billno, itemno) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS pricemodifier_item ON pricemodifier (billno, itemno);

-- Seed: the default venue of each place of service (PlaceOfService ROOMS, HOSPITAL, DAY_CLINIC) for
-- practice 1; a bill needs a known, active venue (BillHeaderPanel validation)
INSERT INTO venue (practiceid, name, active, pos, system_venue)
    SELECT 1, v.name, true, v.pos, true FROM (VALUES ('Rooms', 0), ('Hospital', 1), ('Day Clinic', 2)) AS v (name, pos)
    WHERE NOT EXISTS (SELECT 1 FROM venue WHERE practiceid = 1 AND pos = v.pos AND system_venue);
