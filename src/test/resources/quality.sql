-- Quality tests (on base.sql): source tasks of centre 100, their quality tasks ('0' = unqualified) and failed checks.
-- This month (all on its first day): 2 of 4 unqualified, group 1001 2 of 3, group 1002 0 of 1, one open quality task;
-- last month 1 of 3. Group 1001 gets member 104, group 1003 has no member and no task.
insert into bos_org (id, number, name, "fisscc") values (301, 'C02', '江苏公司', '0');
insert into bos_org_bizrelation (viewtype, fromorg, toorg) values ('12', 300, 100), ('12', 301, 100);
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'yzj01');
insert into bos_user (id, "number", "name") values (101, '101', '张三'), (102, '102', '李四'), (104, '104', '赵六');
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid) values (1003, 'G04', '资金组', 100);
insert into t_tk_usergroupentry (fid, fuserid) values (1001, 104);
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (501, 'B01', '付款单', 100), (502, 'B02', '报销单', 100);
insert into t_tk_taskhistory (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, ftaskcreatetime) values
    (1, 100, 1001, 300, 501, 101, date_trunc('month', current_date)),
    (2, 100, 1001, 301, 502, 101, date_trunc('month', current_date)),
    (3, 100, 1001, 300, 502, 102, date_trunc('month', current_date)),
    (4, 100, 1002, 301, 502, 102, date_trunc('month', current_date)),
    (5, 100, 1001, 300, 501, 101, dateadd(month, -1, date_trunc('month', current_date))),
    (6, 100, 1002, 301, 502, 102, dateadd(month, -1, date_trunc('month', current_date))),
    (7, 100, 1002, 301, 502, 102, dateadd(month, -1, date_trunc('month', current_date)));
insert into t_tk_taskhistory (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, fqualityresult, ftaskcreatetime) values
    (9001, 100, 1, 1, '0', dateadd(hour, 9, date_trunc('month', current_date))),
    (9002, 100, 1, 2, '1', dateadd(hour, 9, date_trunc('month', current_date))),
    (9003, 100, 1, 3, '0', dateadd(hour, 9, date_trunc('month', current_date))),
    (9004, 100, 1, 4, '1', dateadd(hour, 9, date_trunc('month', current_date))),
    (9005, 100, 1, 5, '0', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9006, 100, 1, 6, '1', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9007, 100, 1, 7, '1', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date))));
insert into t_tk_task (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, ftaskcreatetime) values
    (9101, 100, 1, 1, dateadd(hour, 10, date_trunc('month', current_date)));
insert into task_checkingpoint (id, "number", "name") values (11, 'P11', '附件不全'), (12, 'P12', '金额不符'),
    (13, 'P13', '审批缺失'), (14, 'P14', '发票过期');
-- 9001 fails point 11 in two messages and 12; 9003 fails 11, 13, 14 and passes 12; 9002 passed, its record is ignored
insert into task_qualitymessagerecord (id, point, qualitycheck, ischeckok, "entryentity.messagetype") values
    (1, 11, 9001, false, '1'), (1, 11, 9001, false, '2'), (2, 12, 9001, false, '1'), (3, 11, 9003, false, '1'),
    (4, 13, 9003, false, '1'), (5, 14, 9003, false, '1'), (6, 12, 9003, true, '1'), (7, 13, 9002, false, '1');
-- user 100 warns at 40% for the centre and at 10% for group 1002 (0% this month)
insert into t_bas_userparameter (fuserid, fformid, fextend, fdata) values (100, 'ssc_index_m', 'SSC_UK_WARNINGValue',
    '{"ssc_unqualified_trend_m,100,-1":"40,1,19700101","ssc_unqualified_trend_m,100,1002":"10,1,19700101"}');
