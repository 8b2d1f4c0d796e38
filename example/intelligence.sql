-- Example data of the automation cards (load after example/data.sql): centre 100's task bills, its completed
-- tasks of this month, last month and the same month last year, their quality checks, rectifications, check
-- items, a robot group with its distribution rules, and the share app id.
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'yzj-app');
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid, fisrobots) values (1003, 'robots', '机器人组', 100, true);
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (5001, 'B01', '差旅报销单', 100),
    (5002, 'B02', '费用报销单', 100), (5003, 'B03', '付款申请单', 100);
-- tasks (pool type 2): 101-105 this month, 106-108 last month, 109 the same month last year
insert into t_tk_taskhistory (fid, fsscid, fusergroup, fbilltypeid, fpersonid, fpooltype, fautoprocess, fcostwaittime,
    fcompletetime) values
    (101, 100, 1003, 5001, null, '2', true, 0.5, current_date), (102, 100, 1003, 5001, null, '2', true, 0.5, current_date),
    (103, 100, 1001, 5001, 101, '2', false, 4, current_date), (104, 100, 1002, 5002, 102, '2', false, 6, current_date),
    (105, 100, 1003, 5002, null, '2', true, 1, current_date),
    (106, 100, 1003, 5001, null, '2', true, 0.5, dateadd(month, -1, current_date)),
    (107, 100, 1001, 5002, 101, '2', false, 5, dateadd(month, -1, current_date)),
    (108, 100, 1002, 5002, 102, '2', false, 3, dateadd(month, -1, current_date)),
    (109, 100, 1001, 5001, 101, '2', false, 2, dateadd(year, -1, current_date));
-- quality checks of audited tasks: library 7001 is intelligent, 7002 common; result '0' is unqualified
insert into t_tk_checksamplelibrary (fid, fissmart) values (7001, '1'), (7002, '0');
insert into t_tk_taskhistory (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, fqualityresult, ftaskcreatetime,
    fcompletetime) values
    (201, 100, 7001, 101, '1', current_date, current_date), (202, 100, 7002, 103, '0', current_date, current_date),
    (203, 100, 7002, 104, '1', current_date, current_date),
    (204, 100, 7002, 107, '0', dateadd(month, -1, current_date), dateadd(month, -1, current_date)),
    (205, 100, 7001, 106, '0', dateadd(month, -1, current_date), dateadd(month, -1, current_date));
insert into t_tk_task (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid) values (301, 100, 7001, 102);
insert into task_qualitymessagerecord (id, qualitycheck, handlemethod) values (1, 202, '1'), (2, 205, '1'), (3, 203, '0');
-- check items: entries 6001, 6002 of bill 5001, 6003 of 5002, 6004 of 5003 (none configured)
insert into t_tk_taskbillentry (fid, fchildpkid) values (5001, 6001), (5001, 6002), (5002, 6003), (5003, 6004);
insert into t_tk_idischemaconf (fid, fbasedataid) values (6001, 7501), (6002, 7502), (6003, 7501);
insert into t_tk_articheckpointconfig (fid, fbasedataid) values (6001, 7601), (6002, 7602), (6003, 7601), (6003, 7603);
insert into idi_schema (id, rule_tag) values
    (7501, '{"area":[{"decision":[{"enabled":true,"matchType":"amount"},{"enabled":false,"matchType":"date"},
        {"enabled":true,"matchType":"invoice","invoiceConfig":{"duplicate":true,"buyerTaxCode":true,"customList":[{},{}]}}]}]}'),
    (7502, '{"area":[{"decision":[{"enabled":true,"matchType":"date"}]}]}');
insert into task_checkpoint (id, "number", "name") values (7601, 'C01', '发票抬头是否正确'), (7602, 'C02', '附件是否齐全'),
    (7603, 'C03', '审批意见是否完整');
-- distribution rules: 8001 feeds the robot group, 8002 a manual group
insert into t_tk_tasktype (fid, fname) values (9001, '审核任务');
insert into t_tk_disrule (fid, fssccenterid, ftasktypeid) values (8001, 100, 9001), (8002, 100, 9001);
insert into t_tk_disruleentry (fid, fbilltypeid, ffilterrule, fremark) values (8001, 5001, '金额 < 5000', '小额差旅自动审核'),
    (8001, 5002, '金额 < 1000', '小额费用自动审核'), (8002, 5001, '金额 >= 5000', '大额差旅人工审核');
insert into t_tk_disruleusergroup (fid, fusergroupid) values (8001, 1003), (8002, 1001);
