-- 表结构与初始数据，首次启动时由 MainLauncher 执行；种子用户的密码均为 123456
CREATE TABLE `user` (
    id VARCHAR(32) PRIMARY KEY, loginname VARCHAR(50) UNIQUE, username VARCHAR(50), password VARCHAR(100), salt VARCHAR(50),
    sex VARCHAR(4), mobile VARCHAR(20), email VARCHAR(100), idcard VARCHAR(20), birthday DATE, bankNumber VARCHAR(40),
    unitid VARCHAR(32), unitname VARCHAR(100), unionid VARCHAR(32), unionname VARCHAR(100), userState VARCHAR(20), personType VARCHAR(20),
    schoolTime VARCHAR(20), workDate VARCHAR(20), aidFundMember INT DEFAULT 0, aidFundMemberJoinTime DATETIME, aidFundMemberQuitTime DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE VIEW sys_user AS SELECT u.*, u.bankNumber AS bank_number FROM `user` u;

CREATE TABLE user_history (historyId VARCHAR(32) PRIMARY KEY, id VARCHAR(32), loginname VARCHAR(50), username VARCHAR(50), unitid VARCHAR(32), unitname VARCHAR(100), unionid VARCHAR(32), unionname VARCHAR(100), userState VARCHAR(20), personType VARCHAR(20), changeTime DATETIME, changeType INT) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_union (id VARCHAR(32) PRIMARY KEY, unionname VARCHAR(100), unioncode VARCHAR(20)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_unit (id VARCHAR(32) PRIMARY KEY, name VARCHAR(100), unionid VARCHAR(32)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_dict (id VARCHAR(32) PRIMARY KEY, parentId VARCHAR(32), code VARCHAR(50), name VARCHAR(50), location INT) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_role (id VARCHAR(32) PRIMARY KEY, code VARCHAR(50), name VARCHAR(50)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_user_role (userId VARCHAR(32), roleId VARCHAR(32), PRIMARY KEY (userId, roleId));

CREATE TABLE sys_menu (id VARCHAR(32) PRIMARY KEY, name VARCHAR(50), href VARCHAR(200), icon VARCHAR(50), permission VARCHAR(100)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_role_menu (roleId VARCHAR(32), menuId VARCHAR(32), PRIMARY KEY (roleId, menuId));

CREATE TABLE sys_signature (id VARCHAR(32) PRIMARY KEY, `data` MEDIUMTEXT);

CREATE TABLE sys_file (id VARCHAR(32) PRIMARY KEY, name VARCHAR(200), path VARCHAR(500)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE audit (id VARCHAR(32) PRIMARY KEY, loginname VARCHAR(50), username VARCHAR(50), auditTime DATETIME, auditOpinion VARCHAR(500), auditSign MEDIUMTEXT) DEFAULT CHARSET = utf8mb4;

CREATE TABLE audit_state (stateId INT PRIMARY KEY, stateName VARCHAR(50), stateColor VARCHAR(20)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE state (state_id INT PRIMARY KEY, state_name VARCHAR(50), state_color VARCHAR(20)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE aid_fund_member_audit_record (
    id VARCHAR(32) PRIMARY KEY, userId VARCHAR(32), stateId INT, isJoin TINYINT(1), source INT, applyTime DATETIME, applySign VARCHAR(32),
    comeSchoolDate VARCHAR(20), workDate VARCHAR(20), unionAuditId VARCHAR(32), retirementAuditId VARCHAR(32), fundAuditId VARCHAR(32),
    userName VARCHAR(50), loginName VARCHAR(50), sex VARCHAR(4), mobile VARCHAR(20), unitId VARCHAR(32), unitName VARCHAR(100),
    unionId VARCHAR(32), unionName VARCHAR(100), createdBy VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE aid_fund_member_pay (id VARCHAR(32) PRIMARY KEY, userId VARCHAR(32), `year` INT, money DOUBLE, payed TINYINT(1) DEFAULT 0);

CREATE TABLE aid_fund_history_member (id VARCHAR(32) PRIMARY KEY, userId VARCHAR(32), `year` INT);

CREATE TABLE medicalaid_disease_type (id VARCHAR(32) PRIMARY KEY, typeCode VARCHAR(20), typeName VARCHAR(100)) DEFAULT CHARSET = utf8mb4;

CREATE TABLE medicalaid_user_year (id VARCHAR(32) PRIMARY KEY, user_id VARCHAR(32), disease_type_code VARCHAR(20), `year` VARCHAR(32), disease_diagnosis VARCHAR(1000), total DOUBLE) DEFAULT CHARSET = utf8mb4;

CREATE TABLE medicalaid (
    id VARCHAR(32) PRIMARY KEY, user_id VARCHAR(32), user_name VARCHAR(50), unit_name VARCHAR(100), mobile VARCHAR(20), bank_account VARCHAR(40),
    on_job TINYINT(1), type INT, `year` INT, state_id INT, apply_time DATETIME, invoice_num VARCHAR(100), hospital_time VARCHAR(100),
    disease_diagnosis VARCHAR(500), disease_type_code VARCHAR(20),
    total_medical_expenses DOUBLE, overall_fund_payment DOUBLE, individual_pay DOUBLE, overall_individual_pay DOUBLE, deductible DOUBLE, materials DOUBLE, insured_amount DOUBLE, already_total_medical_expenses DOUBLE, already_overall_fund_payment DOUBLE, total_grant DOUBLE,
    medicalaid_user_year_id VARCHAR(32), files_invoice TEXT, files_medical_certificate TEXT, files_medicare_settlement TEXT, files_summary_discharge TEXT,
    applicant_signature VARCHAR(32),
    unit_reviewer VARCHAR(32), unit_review_time VARCHAR(32), unit_review_idea VARCHAR(500), unit_review_signature VARCHAR(32),
    retirement_reviewer VARCHAR(32), retirement_review_time VARCHAR(32), retirement_review_idea VARCHAR(500), retirement_review_signature VARCHAR(32),
    opc_reviewer VARCHAR(32), opc_review_time VARCHAR(32), opc_review_idea VARCHAR(500), opc_review_signature VARCHAR(32),
    accountant_reviewer VARCHAR(32), accountant_review_time VARCHAR(32), accountant_review_idea VARCHAR(500), accountant_review_signature VARCHAR(32),
    vice_chairman_reviewer VARCHAR(32), vice_chairman_review_time VARCHAR(32), vice_chairman_review_idea VARCHAR(500), vice_chairman_review_signature VARCHAR(32),
    chairman_reviewer VARCHAR(32), chairman_review_time VARCHAR(32), chairman_review_idea VARCHAR(500), chairman_review_signature VARCHAR(32),
    cashier_reviewer VARCHAR(32), cashier_review_time VARCHAR(32), cashier_review_idea VARCHAR(500), cashier_review_signature VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

INSERT INTO sys_union VALUES ('un01', '机关分工会', '01'), ('un02', '文学院分工会', '02'), ('un05', '离退休分工会', '05');

INSERT INTO sys_unit VALUES ('001001', '党政办公室', 'un01'), ('002001', '文学院', 'un02'), ('005001', '离退休干部处', 'un05');

INSERT INTO sys_dict VALUES ('d1', NULL, 'UserState', '人员状态', 1), ('d11', 'd1', '在职', '在职', 1), ('d12', 'd1', '退休', '退休', 2), ('d2', NULL, 'UserType', '人员类别', 2), ('d21', 'd2', '教学', '教学人员', 1), ('d22', 'd2', '管理', '管理人员', 2), ('d23', 'd2', '工勤', '工勤人员', 3);

INSERT INTO audit_state VALUES (3000, '待部门工会审核', '#1e90ff'), (3010, '待离退休干部处审核', '#1e90ff'), (3013, '离退休干部处未通过', '#dc143c'), (3015, '部门工会未通过', '#dc143c'), (3020, '待基金会审核', '#1e90ff'), (3025, '基金会未通过', '#dc143c'), (3030, '审核通过', '#2e8b57');

INSERT INTO state VALUES (90, '草稿', '#808080'), (100, '待部门工会主席审核', '#1e90ff'), (150, '部门工会未通过', '#dc143c'), (155, '待离退休审核', '#1e90ff'), (156, '离退休未通过', '#dc143c'), (200, '待综合门诊部审核', '#1e90ff'), (250, '门诊部未通过', '#dc143c'), (300, '待工会会计审核', '#1e90ff'), (350, '会计未通过', '#dc143c'), (400, '待工会副主席审核', '#1e90ff'), (450, '副主席未通过', '#dc143c'), (500, '待工会主席审核', '#1e90ff'), (550, '主席未通过', '#dc143c'), (600, '待财务出纳', '#ff8c00'), (700, '已发放', '#2e8b57');

INSERT INTO medicalaid_disease_type VALUES ('dt_a', 'A', '普通疾病'), ('dt_b', 'B', '恶性肿瘤'), ('dt_c', 'C', '器官移植'), ('dt_d', 'D', '尿毒症透析');

INSERT INTO sys_role VALUES ('r_staff', 'staff', '教职工'), ('r_sysadmin', 'sysadmin', '系统管理员'), ('r_H04', 'H04', '部门工会主席'), ('r_H06', 'H06', '部门工会委员'), ('r_gh01', 'gh01', '部门工会干事'), ('r_ltxgbc', 'ltxgbc', '离退休干部处'), ('r_HZ', 'HZ', '基金会'), ('r_A06', 'A06', '工会办公室'), ('r_opc', 'opc', '综合门诊部'), ('r_xghkj', 'xghkj', '工会会计'), ('r_wyh01', 'wyh01', '工会委员'), ('r_wyh02', 'wyh02', '工会主席'), ('r_wyh03', 'wyh03', '工会副主席'), ('r_xghcn', 'xghcn', '财务出纳');

INSERT INTO sys_menu VALUES ('m01', '首页', '/platform/aid/dashboard', 'icon-home', 'aid.dashboard'),
    ('m02', '会员申请', '/platform/aid/fund/apply', 'icon-apply', 'aid.fund.apply'),
    ('m03', '部门工会审核', '/platform/aidfund/sub', 'icon-sub', 'aidfund.sub'),
    ('m04', '离退休干部审核', '/platform/aidfund/retirement', 'icon-retirement', 'aidfund.retirement'),
    ('m05', '基金会审核', '/platform/aidfund/foundation', 'icon-foundation', 'aidfund.foundation'),
    ('m06', '批量加入', '/platform/aidfund/batchjoin', 'icon-batch', 'aidfund.batchjoin'),
    ('m07', '变更记录', '/platform/aidfund/changeRecord', 'icon-record', 'aidfund.changeRecord'),
    ('m08', '会员管理', '/platform/aid/fund/manage', 'icon-manage', 'aid.fund.manage'),
    ('m09', '缴费名单', '/platform/aidfund/pay', 'icon-pay', 'aidfund.pay'),
    ('m10', '历史会员台账', '/platform/aidfund/historyledger', 'icon-ledger', 'aidfund.historyledger'),
    ('m11', '住院医疗补助申请', '/platform/fw/medicalAid/common/apply', 'icon-common', 'fw.medicalAid.common.apply'),
    ('m12', '特殊门诊补助申请', '/platform/fw/medicalAid/special/apply', 'icon-special', 'fw.medicalAid.special.apply'),
    ('m13', '重大疾病补助', '/platform/fw/medicalAid/serious/apply', 'icon-serious', 'fw.medicalAid.serious.apply'),
    ('m14', '部门工会主席审核', '/platform/fw/medicalAid/unit/review', 'icon-unit', 'fw.medicalAid.review.unit'),
    ('m15', '离退休审核', '/platform/fw/medicalAid/retirement', 'icon-ret', 'fw.medicalAid.retirement'),
    ('m16', '综合门诊部审核', '/platform/fw/medicalAid/opc/review', 'icon-opc', 'fw.medicalAid.review.opc'),
    ('m17', '工会会计审核', '/platform/fw/medicalAid/acc/review', 'icon-acc', 'fw.medicalAid.review.acc'),
    ('m18', '工会副主席审核', '/platform/fw/medicalAid/vcr/review', 'icon-vcr', 'fw.medicalAid.review.vcr'),
    ('m19', '工会主席审核', '/platform/fw/medicalAid/cr/review', 'icon-cr', 'fw.medicalAid.review.cr'),
    ('m20', '财务出纳', '/platform/fw/medicalAid/car/review', 'icon-car', 'fw.medicalAid.review.car'),
    ('m21', '补助汇总', '/platform/fw/medicalAid/collect', 'icon-collect', 'fw.medicalAid.collect'),
    ('m22', '疾病类型', '/platform/fw/medicalAid/disease/type', 'icon-type', 'medicalAid.disease.type');

INSERT INTO sys_role_menu VALUES ('r_staff', 'm01'), ('r_staff', 'm02'), ('r_staff', 'm11'), ('r_staff', 'm12'), ('r_staff', 'm21'),
    ('r_sysadmin', 'm01'),
    ('r_sysadmin', 'm02'),
    ('r_sysadmin', 'm11'),
    ('r_sysadmin', 'm12'),
    ('r_sysadmin', 'm21'),
    ('r_sysadmin', 'm03'),
    ('r_sysadmin', 'm04'),
    ('r_sysadmin', 'm05'),
    ('r_sysadmin', 'm06'),
    ('r_sysadmin', 'm07'),
    ('r_sysadmin', 'm08'),
    ('r_sysadmin', 'm09'),
    ('r_sysadmin', 'm10'),
    ('r_sysadmin', 'm13'),
    ('r_sysadmin', 'm14'),
    ('r_sysadmin', 'm15'),
    ('r_sysadmin', 'm16'),
    ('r_sysadmin', 'm17'),
    ('r_sysadmin', 'm18'),
    ('r_sysadmin', 'm19'),
    ('r_sysadmin', 'm20'),
    ('r_sysadmin', 'm22'),
    ('r_H04', 'm01'),
    ('r_H04', 'm02'),
    ('r_H04', 'm11'),
    ('r_H04', 'm12'),
    ('r_H04', 'm21'),
    ('r_H04', 'm14'),
    ('r_H04', 'm06'),
    ('r_H04', 'm07'),
    ('r_H04', 'm08'),
    ('r_H06', 'm01'),
    ('r_H06', 'm02'),
    ('r_H06', 'm11'),
    ('r_H06', 'm12'),
    ('r_H06', 'm21'),
    ('r_H06', 'm03'),
    ('r_H06', 'm07'),
    ('r_gh01', 'm01'),
    ('r_gh01', 'm02'),
    ('r_gh01', 'm11'),
    ('r_gh01', 'm12'),
    ('r_gh01', 'm21'),
    ('r_gh01', 'm03'),
    ('r_gh01', 'm14'),
    ('r_gh01', 'm07'),
    ('r_ltxgbc', 'm01'),
    ('r_ltxgbc', 'm02'),
    ('r_ltxgbc', 'm11'),
    ('r_ltxgbc', 'm12'),
    ('r_ltxgbc', 'm21'),
    ('r_ltxgbc', 'm04'),
    ('r_ltxgbc', 'm06'),
    ('r_ltxgbc', 'm15'),
    ('r_ltxgbc', 'm07'),
    ('r_HZ', 'm01'),
    ('r_HZ', 'm02'),
    ('r_HZ', 'm11'),
    ('r_HZ', 'm12'),
    ('r_HZ', 'm21'),
    ('r_HZ', 'm05'),
    ('r_HZ', 'm06'),
    ('r_HZ', 'm08'),
    ('r_HZ', 'm09'),
    ('r_HZ', 'm10'),
    ('r_HZ', 'm07'),
    ('r_A06', 'm01'),
    ('r_A06', 'm02'),
    ('r_A06', 'm11'),
    ('r_A06', 'm12'),
    ('r_A06', 'm21'),
    ('r_A06', 'm08'),
    ('r_A06', 'm09'),
    ('r_A06', 'm10'),
    ('r_opc', 'm01'),
    ('r_opc', 'm02'),
    ('r_opc', 'm11'),
    ('r_opc', 'm12'),
    ('r_opc', 'm21'),
    ('r_opc', 'm16'),
    ('r_opc', 'm22'),
    ('r_xghkj', 'm01'),
    ('r_xghkj', 'm02'),
    ('r_xghkj', 'm11'),
    ('r_xghkj', 'm12'),
    ('r_xghkj', 'm21'),
    ('r_xghkj', 'm17'),
    ('r_xghkj', 'm13'),
    ('r_wyh01', 'm01'),
    ('r_wyh01', 'm02'),
    ('r_wyh01', 'm11'),
    ('r_wyh01', 'm12'),
    ('r_wyh01', 'm21'),
    ('r_wyh02', 'm01'),
    ('r_wyh02', 'm02'),
    ('r_wyh02', 'm11'),
    ('r_wyh02', 'm12'),
    ('r_wyh02', 'm21'),
    ('r_wyh02', 'm19'),
    ('r_wyh03', 'm01'),
    ('r_wyh03', 'm02'),
    ('r_wyh03', 'm11'),
    ('r_wyh03', 'm12'),
    ('r_wyh03', 'm21'),
    ('r_wyh03', 'm18'),
    ('r_xghcn', 'm01'),
    ('r_xghcn', 'm02'),
    ('r_xghcn', 'm11'),
    ('r_xghcn', 'm12'),
    ('r_xghcn', 'm21'),
    ('r_xghcn', 'm20');

INSERT INTO `user` VALUES
    ('u_admin', 'admin', '管理员', 'ac0e7d037817094e9e0b4441f9bae3209d67b02fa484917065f71b16109a1a78', 'admin', '男', '13900000000', 'admin@example.edu', '110101197001010000', '1960-05-01', '6222000000000000', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_h04', 'h04', '张主席', 'a6d89af193ded87e926779d888b18acc749f0f60911b1959a9e05ecb5f180340', 'h04', '女', '13900000001', 'h04@example.edu', '110101197001010001', '1961-05-01', '6222000000000001', '002001', '文学院', 'un02', '文学院分工会', '在职', '教学', NULL, NULL, 0, NULL, NULL),
    ('u_h06', 'h06', '李委员', 'f9397fa6b49ed19eb75d530d87cf40962a2c4d6bea1a8a82c7764efaaf7c917f', 'h06', '男', '13900000002', 'h06@example.edu', '110101197001010002', '1962-05-01', '6222000000000002', '002001', '文学院', 'un02', '文学院分工会', '在职', '教学', NULL, NULL, 0, NULL, NULL),
    ('u_gh01', 'gh01', '王干事', 'b5f99095abef911444e74c1688cad305a46404d80912860e9231b2da80dfae5e', 'gh01', '女', '13900000003', 'gh01@example.edu', '110101197001010003', '1963-05-01', '6222000000000003', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_ltxgbc', 'ltxgbc', '赵处长', '046703c9c3655ec37432e619b338e6be88a13bff910829eefc3be99bebbeaf1f', 'ltxgbc', '男', '13900000004', 'ltxgbc@example.edu', '110101197001010004', '1964-05-01', '6222000000000004', '005001', '离退休干部处', 'un05', '离退休分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_hz', 'hz', '钱会长', '60261177df429b8494794ebbd3cfae74c413cbf54517a3725dbd3ab7a80a67a2', 'hz', '女', '13900000005', 'hz@example.edu', '110101197001010005', '1965-05-01', '6222000000000005', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_a06', 'a06', '孙主任', 'f1272d25cafb1d4399f949209bfbb550e3bd862771b8614f2de57fe3f2a3d23c', 'a06', '男', '13900000006', 'a06@example.edu', '110101197001010006', '1966-05-01', '6222000000000006', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_opc', 'opc', '周医生', 'a24675c62953c37ff12fcce9355a618299aacdc4c6505e069850fc423f6784b9', 'opc', '女', '13900000007', 'opc@example.edu', '110101197001010007', '1967-05-01', '6222000000000007', '001001', '党政办公室', 'un01', '机关分工会', '在职', '工勤', NULL, NULL, 0, NULL, NULL),
    ('u_xghkj', 'xghkj', '吴会计', '4cccafa7be199d097e0a959307400bdf77164c7fb53def995e5518092542185f', 'xghkj', '男', '13900000008', 'xghkj@example.edu', '110101197001010008', '1968-05-01', '6222000000000008', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_wyh01', 'wyh01', '郑委员', '8a01fb4f230be2455def8ba3bee255d4d10511e8b48c502d607dba57c6b12de6', 'wyh01', '女', '13900000009', 'wyh01@example.edu', '110101197001010009', '1969-05-01', '6222000000000009', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_wyh02', 'wyh02', '冯主席', 'ee004679a53e321a642811a84aeb281cbc8a4cb8affab46ca6e2b5602a6daa7c', 'wyh02', '男', '13900000010', 'wyh02@example.edu', '110101197001010010', '1970-05-01', '6222000000000010', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_wyh03', 'wyh03', '陈副主席', 'dcc6ceaefdc6033b15166b24d13b5188ea08c78a65674fc90fd554769a9bfc64', 'wyh03', '女', '13900000011', 'wyh03@example.edu', '110101197001010011', '1971-05-01', '6222000000000011', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_xghcn', 'xghcn', '褚出纳', '3c4dcf69e4d0a2203caca1f006c405afe5c3671d933f5b027b740a008d491950', 'xghcn', '男', '13900000012', 'xghcn@example.edu', '110101197001010012', '1972-05-01', '6222000000000012', '001001', '党政办公室', 'un01', '机关分工会', '在职', '管理', NULL, NULL, 0, NULL, NULL),
    ('u_t1001', 't1001', '卫老师', '4bf1af8c40732ad9e359b39038dc51523eb193b2bc33930f344683bfea16e48d', 't1001', '女', '13900000013', 't1001@example.edu', '110101197001010013', '1973-05-01', '6222000000000013', '002001', '文学院', 'un02', '文学院分工会', '在职', '教学', NULL, NULL, 1, '2023-03-01', NULL),
    ('u_t1002', 't1002', '蒋老师', '3c4c1a656768de5755febeb50b0e9a19dda8145fbe26a467f3afb264339a8c33', 't1002', '男', '13900000014', 't1002@example.edu', '110101197001010014', '1974-05-01', '6222000000000014', '002001', '文学院', 'un02', '文学院分工会', '在职', '教学', NULL, NULL, 1, NOW(), NULL),
    ('u_t1003', 't1003', '沈老师', 'da724c5d48b1be51a405875abbbe3ac70e7c45fefa18bbe18419b386ba835a70', 't1003', '女', '13900000015', 't1003@example.edu', '110101197001010015', '1975-05-01', '6222000000000015', '002001', '文学院', 'un02', '文学院分工会', '在职', '教学', NULL, NULL, 0, NULL, NULL),
    ('u_r5001', 'r5001', '韩老师', '3ad4ca0362fdc7a8cba151b21834e8e23f26d7faf8fc3dbd1200c810ce0e699b', 'r5001', '男', '13900000016', 'r5001@example.edu', '110101197001010016', '1976-05-01', '6222000000000016', '005001', '离退休干部处', 'un05', '离退休分工会', '退休', '教学', NULL, NULL, 1, '2020-09-01', NULL),
    ('u_r5002', 'r5002', '杨老师', '0eee511afc65914738ce8d78087ab3a783f1bb904e13808fa77a9244be55b93d', 'r5002', '女', '13900000017', 'r5002@example.edu', '110101197001010017', '1977-05-01', '6222000000000017', '005001', '离退休干部处', 'un05', '离退休分工会', '退休', '管理', NULL, NULL, 0, NULL, NULL);

INSERT INTO sys_user_role VALUES ('u_t1001', 'r_staff'), ('u_t1002', 'r_staff'), ('u_t1003', 'r_staff'), ('u_r5001', 'r_staff'), ('u_r5002', 'r_staff'), ('u_admin', 'r_sysadmin'), ('u_h04', 'r_H04'), ('u_h06', 'r_H06'), ('u_gh01', 'r_gh01'), ('u_ltxgbc', 'r_ltxgbc'), ('u_hz', 'r_HZ'), ('u_a06', 'r_A06'), ('u_opc', 'r_opc'), ('u_xghkj', 'r_xghkj'), ('u_wyh01', 'r_wyh01'), ('u_wyh02', 'r_wyh02'), ('u_wyh03', 'r_wyh03'), ('u_xghcn', 'r_xghcn');
