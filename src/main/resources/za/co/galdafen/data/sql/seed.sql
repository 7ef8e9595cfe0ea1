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
-- A procedure, also billed as an anaesthetic (its units under discipline 010)
INSERT INTO procedure (code, proclist_code, description, type) VALUES
    ('0307', 'STD', 'Excision of a benign skin lesion', 0)
    ON CONFLICT (proclist_code, code) DO NOTHING;

-- The system charge rate every practice prices from (Practice.getDefaultChargeRate, and the default medical aid and
-- private rates Practice.read gives): STANDARD* on the standard procedure list of the practice type's discipline
INSERT INTO charge_rate (code, parent_code, markup, user_defined, description, practiceid, discipline, proclist)
    SELECT 'STANDARD*', NULL, 1, false, 'Standard', NULL, '014', 'STD'
    WHERE NOT EXISTS (SELECT 1 FROM charge_rate WHERE code = 'STANDARD*' AND practiceid IS NULL AND discipline = '014');

-- Tariff (unit value) codes (Administrator > Prices > Compare Chargerates lists them,
-- ChargeRate.getAllUnitValueCodes), the units of the seeded procedures under the GP discipline
-- (anaesthetics under 010, AnaestheticProcedure) and the rand value of one unit under STANDARD* at
-- each place of service (PlaceOfService ordinals: rooms, hospital, day clinic): Procedure.getPrice
INSERT INTO unit_code (code, description, sama, coid) VALUES
    ('GP', 'General practitioner', 25, 25),
    ('ANA', 'Anaesthetic', 30, 30)
    ON CONFLICT (code) DO NOTHING;
INSERT INTO procedure_units (discipline, proclist_code, code, unit_code, units) VALUES
    ('014', 'STD', '0190', 'GP', 18), ('014', 'STD', '0191', 'GP', 27), ('014', 'STD', '0192', 'GP', 36),
    ('014', 'STD', '0146', 'GP', 15), ('014', 'STD', '0307', 'GP', 20), ('010', 'STD', '0307', 'ANA', 4)
    ON CONFLICT (discipline, proclist_code, code, eff_date) DO NOTHING;
INSERT INTO charge_rate_unit (charge_rate_id, code, value, practiceid, discipline, pos)
    SELECT r.charge_rate_id, u.code, u.value, NULL, '014', p.pos
    FROM charge_rate r, (VALUES ('GP', 25.0), ('ANA', 30.0)) AS u (code, value), generate_series(0, 2) AS p (pos)
    WHERE r.code = 'STANDARD*' AND r.practiceid IS NULL AND r.discipline = '014'
      AND NOT EXISTS (SELECT 1 FROM charge_rate_unit c WHERE c.charge_rate_id = r.charge_rate_id AND c.code = u.code AND c.pos = p.pos);

-- The charge rate of workmen's-compensation bills (Bill.getDefaultChargeRate, ProcedureRule: COID*), one
-- unit of each tariff code worth its compensation value (unit_code.coid) at each place of service; a
-- rate of its own, its parent itself as ChargeRate.write stores such a rate
INSERT INTO charge_rate (code, parent_code, markup, user_defined, description, practiceid, discipline, proclist)
    SELECT 'COID*', 'COID*', 1, false, 'Compensation Commissioner', NULL, '014', 'STD'
    WHERE NOT EXISTS (SELECT 1 FROM charge_rate WHERE code = 'COID*' AND practiceid IS NULL AND discipline = '014');
INSERT INTO charge_rate_unit (charge_rate_id, code, value, practiceid, discipline, pos)
    SELECT r.charge_rate_id, u.code, u.coid, NULL, '014', p.pos
    FROM charge_rate r, unit_code u, generate_series(0, 2) AS p (pos)
    WHERE r.code = 'COID*' AND r.practiceid IS NULL AND r.discipline = '014' AND u.coid IS NOT NULL
      AND NOT EXISTS (SELECT 1 FROM charge_rate_unit c WHERE c.charge_rate_id = r.charge_rate_id AND c.code = u.code AND c.pos = p.pos);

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
-- An ordinary medical-aid scheme with its plan and option, and the road accident fund
INSERT INTO sch007 (code_s, name, road_accident) VALUES
    ('MAS', 'Medical Aid Scheme', false), ('RAF', 'Road Accident Fund', true)
    ON CONFLICT (code_s) DO NOTHING;
INSERT INTO plan007 (code_p, code_s, name) VALUES
    ('MASP', 'MAS', 'Standard Plan'), ('RAF', 'RAF', 'Road Accident Fund')
    ON CONFLICT (code_p) DO NOTHING;
INSERT INTO opt007 (code_no, code_p, name) VALUES
    ('MASO', 'MASP', 'Standard Option'), ('RAF', 'RAF', 'Road Accident Fund')
    ON CONFLICT (code_no) DO NOTHING;
-- A company that pays its employees' accounts and an insurer's medical cover, the funders whose
-- bills take company or insurance details (Bill.getAdditionalDetails)
INSERT INTO sch007 (code_s, name, company, insurance_medical) VALUES
    ('COMPANY', 'Company Account', true, false), ('INSURE', 'Insurance Medical', false, true)
    ON CONFLICT (code_s) DO NOTHING;
INSERT INTO plan007 (code_p, code_s, name) VALUES
    ('COMPANY', 'COMPANY', 'Company Account'), ('INSURE', 'INSURE', 'Insurance Medical')
    ON CONFLICT (code_p) DO NOTHING;
INSERT INTO opt007 (code_no, code_p, name) VALUES
    ('COMPANY', 'COMPANY', 'Company Account'), ('INSURE', 'INSURE', 'Insurance Medical')
    ON CONFLICT (code_no) DO NOTHING;
-- The option's rules, so that it pays for a GP's consultations and procedures (ConsultationRule,
-- ProcedureRule) and for acute (10) and chronic (11) medicines (DispensingRule), without levies;
-- workmen's compensation (Option.WCAOptionCode) pays for a GP's consultations and procedures too
INSERT INTO option_service_rule (code_no, servicing) VALUES ('MASO', 'GP Consults and Procedures'), ('COID', 'GP Consults and Procedures')
    ON CONFLICT (code_no, servicing) DO NOTHING;
INSERT INTO option_dispensing_rule (code_no, benefit_type, script_fee1, script_fee2, non_provider_levy) VALUES
    ('MASO', '10', '0', '0', '0'), ('MASO', '11', '0', '0', '0')
    ON CONFLICT (code_no, benefit_type) DO NOTHING;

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
-- Cities with their post codes (ui.CityLookup: an address takes its city and post code from this list)
INSERT INTO city (name, post_code) SELECT c.name, c.code
    FROM (VALUES ('ARCADIA', '0083'), ('PRETORIA', '0002'), ('JOHANNESBURG', '2001'), ('CAPE TOWN', '8001'),
        ('DURBAN', '4001')) AS c (name, code)
    WHERE NOT EXISTS (SELECT 1 FROM city WHERE name = c.name AND post_code = c.code);

-- ICD-10 diagnoses (billing.Diagnosis; a bill needs a primary diagnosis)
INSERT INTO diagnosis (code, subcode, description) VALUES
    ('J06.9', '', 'Acute upper respiratory infection, unspecified'),
    ('I10', '', 'Essential (primary) hypertension'),
    ('E11.9', '', 'Type 2 diabetes mellitus without complications'),
    ('K52.9', '', 'Noninfective gastroenteritis and colitis, unspecified'),
    ('M54.5', '', 'Low back pain')
    ON CONFLICT (code, subcode) DO NOTHING;

-- Medicines (MED007): two of one generic group, a chronic one and one without a schedule
-- (consumable); and two materials (mat 1). cost_price is the price of disp_qty units.
INSERT INTO med007 (code, name, pres, dosage, dosage_desc, volume, vol_desc, disp_qty, pack_size, cost_price,
        nappi, nappi_suffix, schedule, gen_id, mat) VALUES
    ('M0001', 'AMOXICILLIN', 'CAP', '500', 'MG', NULL, NULL, 15, 15, 45, '700101', '001', 4, 'G0001', '0'),
    ('M0002', 'AMOXIL', 'CAP', '500', 'MG', NULL, NULL, 15, 15, 85, '700102', '001', 4, 'G0001', '0'),
    ('M0003', 'AMLODIPINE', 'TAB', '5', 'MG', NULL, NULL, 30, 30, 60, '700103', '001', 3, 'G0002', '0'),
    ('M0004', 'PARACETAMOL', 'TAB', '500', 'MG', NULL, NULL, 20, 20, 12, '700104', '001', 0, 'G0003', '0'),
    ('M0005', 'GAUZE SWAB', NULL, NULL, NULL, '10', 'CM', 100, 100, 50, '700105', '001', 0, NULL, '1'),
    ('M0006', 'SYRINGE', NULL, NULL, NULL, '5', 'ML', 1, 100, 2, '700106', '001', 0, NULL, '1')
    ON CONFLICT (code) DO NOTHING;
-- Their names in the search tables, as core.search.MedicineNameBuilder and MaterialNamesBuilder build them
INSERT INTO l_medicinenames
    SELECT TRIM(TRIM(TRIM(TRIM(TRIM(NAME || ' ' || IFNULL(DOSAGE, '')) || ' ' || IFNULL(DOSAGE_DESC, '')) || ' ' || IFNULL(VOLUME, '')) || ' ' || IFNULL(VOL_DESC, '')) || ' ' || IFNULL(PRES, '')), NAPPI || NAPPI_SUFFIX AS NAPPI, CODE FROM MED007 m
    WHERE NOT EXISTS (SELECT 1 FROM l_medicinenames l WHERE l.code = m.code);
INSERT INTO medicinenames
    SELECT DISTINCT RTRIM(NAME) FROM MED007 m WHERE NOT EXISTS (SELECT 1 FROM medicinenames n WHERE n.name = RTRIM(m.name));
INSERT INTO materialnames
    SELECT RTRIM(NAME) || RTRIM(' ' || IFNULL(DOSAGE, '') || IFNULL(DOSAGE_DESC, '')) || RTRIM(' ' || IFNULL(VOLUME, '') || IFNULL(VOL_DESC, '')) || RTRIM(' ' || IFNULL(PRES, '')), CODE FROM MED007 m
    WHERE MAT IN ('1', '2') AND NOT EXISTS (SELECT 1 FROM materialnames n WHERE n.code = m.code);

-- Modifiers of the procedure list (billing.Modifier: type 1 keeps the percentage of the price that its
-- amount for the item's position gives, the dearest item first; type 0 adds a percentage)
INSERT INTO modifier (code, proclist, description, type, usage, amt1, amt2, amt3, amt4, amt5)
    SELECT m.code, 'STD', m.description, m.type, 'P', m.amt1, m.amt2, m.amt3, m.amt4, m.amt5
    FROM (VALUES ('0005', 'Multiple procedures under the same anaesthetic', 1, 100.0, 75.0, 50.0, 50.0, 50.0),
                 ('0011', 'Emergency procedure after hours', 0, 25.0, 25.0, 25.0, 25.0, 25.0))
        AS m (code, description, type, amt1, amt2, amt3, amt4, amt5)
    WHERE NOT EXISTS (SELECT 1 FROM modifier x WHERE x.code = m.code AND x.proclist = 'STD');

-- Dosage abbreviations (dispensing.Terminology)
INSERT INTO terminology (abbreviation, description, afrikaans_description) VALUES
    ('OD', 'once a day', 'een keer per dag'),
    ('BD', 'twice a day', 'twee keer per dag'),
    ('TDS', 'three times a day', 'drie keer per dag'),
    ('QID', 'four times a day', 'vier keer per dag'),
    ('PRN', 'when necessary', 'wanneer nodig')
    ON CONFLICT (abbreviation) DO NOTHING;

-- Dispensing fee bands of the default fee codes (data/strings.properties EthicalFeeCode,
-- ConsumableFeeCode, EthicalMaterialsFeeCode): a percentage of the price (calc_type S), capped
INSERT INTO dispensing_fee (fee_code, tier_code, start_schedule, end_schedule, start_price, end_price, fixed_fee, markup, calc_type, cap) VALUES
    ('ETHICAL', '1', 1, 9, 0, 100, 0, 16, 'S', 16),
    ('ETHICAL', '2', 1, 9, 100.001, 99999.99, 0, 16, 'S', 30),
    ('CONSUMABLE', '1', 0, 9, 0, 99999.99, 0, 10, 'S', 20),
    ('ETHMAT', '1', 0, 9, 0, 99999.99, 0, 10, 'S', 20)
    ON CONFLICT (fee_code, tier_code) DO NOTHING;
