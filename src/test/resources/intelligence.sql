-- Automation cards of centre 100 (after base.sql). Bills 5001-5003; pool-2 tasks 11-14 this month (11, 12 auto),
-- 15-18 last month (15 auto), 19 another pool; quality checks 21-23 of 11, 13, 14 and 31 still in the pool;
-- check items per bill entry; a robot group 1003 whose rule covers 5001 and 5002, and a manual group's rule.
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'app1');
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid, fisrobots) values (1003, 'robots', '机器人组', 100, true);
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (5001, 'B01', '差旅报销单', 100),
    (5002, 'B02', '费用报销单', 100), (5003, 'B03', '付款申请单', 100);
insert into t_tk_taskhistory (fid, fsscid, fusergroup, fbilltypeid, fpersonid, fpooltype, fautoprocess, fcostwaittime,
    fcompletetime) values
    (11, 100, 1003, 5001, null, '2', true, 0.5, current_date), (12, 100, 1003, 5001, null, '2', true, 0.5, current_date),
    (13, 100, 1001, 5001, 101, '2', false, 4, current_date), (14, 100, 1002, 5002, 102, '2', false, 6, current_date),
    (15, 100, 1003, 5001, null, '2', true, 1, dateadd(month, -1, current_date)),
    (16, 100, 1001, 5002, 101, '2', false, 3, dateadd(month, -1, current_date)),
    (17, 100, 1001, 5002, 101, '2', false, 5, dateadd(month, -1, current_date)),
    (18, 100, 1002, 5002, 102, '2', false, 4, dateadd(month, -1, current_date)),
    (19, 100, 1003, 5001, null, '0', true, 1, current_date);
insert into t_tk_checksamplelibrary (fid, fissmart) values (7001, '1'), (7002, '0');
insert into t_tk_taskhistory (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, fqualityresult, fcompletetime) values
    (21, 100, 7001, 11, '0', current_date), (22, 100, 7002, 13, '1', current_date), (23, 100, 7002, 14, '0', current_date);
insert into t_tk_task (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid) values (31, 100, 7001, 12);
insert into task_qualitymessagerecord (id, qualitycheck, handlemethod) values (1, 21, '1'), (2, 23, '0');
-- scheme 7501 counts 4 (one rule, a disabled one, an invoice rule with two flags and one custom rule); 7502 does not
-- parse and counts 0
insert into t_tk_taskbillentry (fid, fchildpkid) values (5001, 6001), (5001, 6002), (5002, 6003), (5003, 6004);
insert into t_tk_idischemaconf (fid, fbasedataid) values (6001, 7501), (6002, 7502), (6003, 7501);
insert into t_tk_articheckpointconfig (fid, fbasedataid) values (6001, 7601), (6003, 7601), (6003, 7602);
insert into idi_schema (id, rule_tag) values (7501, '{"area":[{"decision":[{"enabled":true,"matchType":"amount"},
    {"enabled":false},{"enabled":true,"matchType":"invoice","invoiceConfig":{"duplicate":true,"crossOneYear":true,
    "customList":[{}]}}]}]}'), (7502, '{"area":');
insert into task_checkpoint (id, "number", "name") values (7601, 'C01', '发票抬头是否正确'), (7602, 'C02', '附件是否齐全');
insert into t_tk_tasktype (fid, fname) values (9001, '审核任务');
insert into t_tk_disrule (fid, fssccenterid, ftasktypeid) values (8001, 100, 9001), (8002, 100, 9001);
insert into t_tk_disruleentry (fid, fbilltypeid, ffilterrule, fremark) values (8001, 5001, '金额 < 5000', '小额自动'),
    (8001, 5002, '金额 < 1000', '小额费用'), (8002, 5001, '金额 >= 5000', '大额人工');
insert into t_tk_disruleusergroup (fid, fusergroupid) values (8001, 1003), (8002, 1001);
