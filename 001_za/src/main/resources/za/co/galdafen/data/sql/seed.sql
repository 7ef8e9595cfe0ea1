-- Seed rows of a new practice database (after practice.sql): practice 1 (active), a general
-- practitioner practice type with its procedure list, one doctor and the administrator
-- (user name ADMIN, as the logon dialog upper-cases what is typed, password admin, stored as the
-- MD5 digest User.logon compares). The practice type is Practice.TYPE_GP, "14".
-- Every statement may be run again.

INSERT INTO practicegroup (practiceid, name, type, number, vatnumber, active)
    VALUES (1, 'Practice 1', '14', '0000001', NULL, true)
    ON CONFLICT (practiceid) DO NOTHING;

INSERT INTO practice_type (type_code, name, discipline, proc_list, price_list, charge_rate_id,
        anaesthetic_modifier_code, anaesthetic_multiplier, referral_required, default_consultation_code, supported)
    VALUES ('14', 'General Practitioner', '014', 'STD', 'STD', 'STD', '0023', 1.0, false, '0190', true)
    ON CONFLICT (type_code) DO NOTHING;

INSERT INTO procedure (code, proclist_code, description, type) VALUES
    ('0190', 'STD', 'New and established patient: consultation of moderate complexity', 1),
    ('0191', 'STD', 'New and established patient: consultation of moderate to high complexity', 1),
    ('0192', 'STD', 'New and established patient: consultation of high complexity', 1),
    ('0146', 'STD', 'Hospital follow-up visit', 1)
    ON CONFLICT (proclist_code, code) DO NOTHING;

-- The system charge rate every practice prices from (Practice.getDefaultChargeRate, and the default medical aid and
-- private rates Practice.read gives): STANDARD* on the standard procedure list of the practice type's discipline
INSERT INTO charge_rate (code, parent_code, markup, user_defined, description, practiceid, discipline, proclist)
    SELECT 'STANDARD*', NULL, 1, false, 'Standard', NULL, '014', 'STD'
    WHERE NOT EXISTS (SELECT 1 FROM charge_rate WHERE code = 'STANDARD*' AND practiceid IS NULL AND discipline = '014');

INSERT INTO practice_type_procedure (type_code, kind, procedure_code, sequence) VALUES
    ('14', 'C', '0190', 1), ('14', 'C', '0191', 2), ('14', 'C', '0192', 3), ('14', 'H', '0146', 1)
    ON CONFLICT (type_code, kind, procedure_code) DO NOTHING;

INSERT INTO doctor (doctorid, practiceid, mpnumber, surname, initials, practiceno, deleted, name)
    VALUES (1, 1, 'MP0000001', 'Doctor', 'A', '0000001', false, 'A Doctor')
    ON CONFLICT (doctorid) DO NOTHING;
SELECT setval('doctor_seq', greatest((SELECT max(doctorid) FROM doctor), 1));
INSERT INTO doctorqualifications (doctorid, qualifications) VALUES (1, 'MBChB')
    ON CONFLICT (doctorid) DO NOTHING;
INSERT INTO dispensingdoctor (doctorid, dispensing) VALUES (1, 'N')
    ON CONFLICT (doctorid) DO NOTHING;

INSERT INTO users (username, fullname, password, practiceid, administrator, active)
    SELECT 'ADMIN', 'Administrator', decode(md5('admin'), 'hex'), 1, true, true
    WHERE NOT EXISTS (SELECT 1 FROM users WHERE practiceid = 1 AND username = 'ADMIN');

-- The funders the code names by code (data/strings.properties Option.PrivateOptionCode,
-- Option.WCAOptionCode, Scheme.RandMutualIOD): private patients, workmen's compensation and the
-- Rand Mutual injury-on-duty scheme
INSERT INTO sch007 (code_s, name, type, remark_code, workmans_comp, road_accident, company, insurance_medical, private) VALUES
    ('PRIVATE', 'Private', NULL, NULL, false, false, false, false, true),
    ('COID', 'Compensation Commissioner', NULL, NULL, true, false, false, false, false),
    ('RMA', 'Rand Mutual Assurance', NULL, NULL, true, false, false, false, false)
    ON CONFLICT (code_s) DO NOTHING;
INSERT INTO plan007 (code_p, code_s, name) VALUES
    ('PRIVATE', 'PRIVATE', 'Private'), ('COID', 'COID', 'Compensation Commissioner'), ('RMA', 'RMA', 'Rand Mutual Assurance')
    ON CONFLICT (code_p) DO NOTHING;
INSERT INTO opt007 (code_no, code_p, name, balance_billing) VALUES
    ('PRIVATE', 'PRIVATE', 'Private', true), ('COID', 'COID', 'Compensation Commissioner', false), ('RMA', 'RMA', 'Rand Mutual Assurance', false)
    ON CONFLICT (code_no) DO NOTHING;

-- Patients registered with a practice (Practice.isRegistered counts REGISTEREDPATIENT rows by
-- PATIENTID): the members of the practice's accounts (money.sql's accountmember and accountinfo,
-- hence here, after money.sql).
CREATE OR REPLACE VIEW registeredpatient AS
    SELECT m.patientid, i.practiceid
    FROM accountmember m JOIN accountinfo i ON i.accountid = m.accountid;

-- Simple lookup lists: titles (at most 5 upper-case characters), genders, languages (at most 10
-- upper-case characters) and credit card types
INSERT INTO titles (f0) SELECT t FROM unnest(ARRAY['MR', 'MRS', 'MS', 'MISS', 'DR', 'PROF', 'ADV', 'REV']) t
    WHERE NOT EXISTS (SELECT 1 FROM titles WHERE f0 = t);
INSERT INTO genders (f0) SELECT g FROM unnest(ARRAY['M', 'F']) g
    WHERE NOT EXISTS (SELECT 1 FROM genders WHERE f0 = g);
INSERT INTO languages (f0) SELECT l FROM unnest(ARRAY['ENGLISH', 'AFRIKAANS', 'ZULU', 'XHOSA', 'SOTHO', 'TSWANA',
        'PEDI', 'VENDA', 'TSONGA', 'SWATI', 'NDEBELE']) l
    WHERE NOT EXISTS (SELECT 1 FROM languages WHERE f0 = l);
INSERT INTO cardtypes (f0, f1) SELECT c.name, c.code
    FROM (VALUES ('VISA', 1), ('MASTERCARD', 2), ('AMERICAN EXPRESS', 3), ('DINERS CLUB', 4)) AS c (name, code)
    WHERE NOT EXISTS (SELECT 1 FROM cardtypes WHERE f1 = c.code);
