-- Quality example (load after data.sql): source tasks of centre 100 in t_tk_taskhistory, their quality tasks
-- (completed: t_tk_taskhistory, open: t_tk_task), the checking points that failed, and a saved rate warning.
insert into bos_org (id, number, name, "fisscc") values (300, 'C01', '华东公司', '0'), (301, 'C02', '江苏公司', '0');
insert into bos_org_bizrelation (viewtype, fromorg, toorg) values ('12', 300, 100), ('12', 301, 100);
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'yzj01');
insert into bos_user (id, "number", "name") values (100, 'U100', '管理员'), (101, '101', '张三'), (102, '102', '李四'),
    (104, '104', '赵六');
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid) values (1003, 'G04', '资金组', 100);
insert into t_tk_usergroupentry (fid, fuserid) values (1001, 104);
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (501, 'B01', '付款单', 100), (502, 'B02', '报销单', 100);
-- source tasks: 1-6 this month, 7-10 last month, 11-12 three months ago
insert into t_tk_taskhistory (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, ftaskcreatetime) values
    (1, 100, 1001, 300, 501, 101, dateadd(hour, 8, date_trunc('month', current_date))),
    (2, 100, 1001, 300, 501, 101, dateadd(hour, 8, date_trunc('month', current_date))),
    (3, 100, 1001, 300, 502, 102, dateadd(hour, 8, date_trunc('month', current_date))),
    (4, 100, 1001, 301, 502, 101, dateadd(hour, 8, date_trunc('month', current_date))),
    (5, 100, 1002, 301, 501, 102, dateadd(hour, 8, date_trunc('month', current_date))),
    (6, 100, 1002, 301, 502, 102, dateadd(hour, 8, date_trunc('month', current_date))),
    (7, 100, 1001, 300, 501, 101, dateadd(month, -1, date_trunc('month', current_date))),
    (8, 100, 1001, 300, 501, 102, dateadd(month, -1, date_trunc('month', current_date))),
    (9, 100, 1002, 301, 502, 102, dateadd(month, -1, date_trunc('month', current_date))),
    (10, 100, 1002, 301, 502, 102, dateadd(month, -1, date_trunc('month', current_date))),
    (11, 100, 1001, 300, 501, 101, dateadd(month, -3, date_trunc('month', current_date))),
    (12, 100, 1002, 301, 502, 102, dateadd(month, -3, date_trunc('month', current_date)));
-- completed quality tasks (fqualityresult '0' = unqualified): this month 3 of 6, last month 1 of 4, 3 months ago 1 of 2
insert into t_tk_taskhistory (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, fqualityresult, ftaskcreatetime) values
    (9001, 100, 1, 1, '0', dateadd(hour, 9, date_trunc('month', current_date))),
    (9002, 100, 1, 2, '0', dateadd(hour, 9, date_trunc('month', current_date))),
    (9003, 100, 1, 3, '1', dateadd(hour, 9, date_trunc('month', current_date))),
    (9004, 100, 1, 4, '1', dateadd(hour, 9, date_trunc('month', current_date))),
    (9005, 100, 1, 5, '0', dateadd(hour, 9, date_trunc('month', current_date))),
    (9006, 100, 1, 6, '1', dateadd(hour, 9, date_trunc('month', current_date))),
    (9007, 100, 1, 7, '0', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9008, 100, 1, 8, '1', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9009, 100, 1, 9, '1', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9010, 100, 1, 10, '1', dateadd(hour, 9, dateadd(month, -1, date_trunc('month', current_date)))),
    (9011, 100, 1, 11, '1', dateadd(hour, 9, dateadd(month, -3, date_trunc('month', current_date)))),
    (9012, 100, 1, 12, '0', dateadd(hour, 9, dateadd(month, -3, date_trunc('month', current_date))));
-- open quality tasks of this month
insert into t_tk_task (fid, fsscid, fqualitysamplelibraryid, fsourcetaskid, ftaskcreatetime) values
    (9101, 100, 1, 1, dateadd(hour, 10, date_trunc('month', current_date))),
    (9102, 100, 1, 5, dateadd(hour, 10, date_trunc('month', current_date)));
insert into task_checkingpoint (id, "number", "name") values (11, 'P11', '附件不全'), (12, 'P12', '金额不符'),
    (13, 'P13', '审批缺失'), (14, 'P14', '发票过期'), (15, 'P15', '科目错误');
-- failed checks of this month's unqualified tasks (9001 fails 11 twice); a passed check of 9005 and of 9003
insert into task_qualitymessagerecord (id, point, qualitycheck, ischeckok, "entryentity.messagetype") values
    (1, 11, 9001, false, '1'), (1, 11, 9001, false, '2'), (2, 12, 9001, false, '1'), (3, 11, 9002, false, '1'),
    (4, 13, 9002, false, '1'), (5, 12, 9005, false, '1'), (6, 14, 9005, false, '1'), (7, 15, 9005, false, '1'),
    (8, 13, 9005, true, '1'), (9, 11, 9003, true, '1');
-- user 100 warns at 40% for the whole centre, notice on, never sent
insert into t_bas_userparameter (fuserid, fformid, fextend, fdata) values
    (100, 'ssc_index_m', 'SSC_UK_WARNINGValue', '{"ssc_unqualified_trend_m,100,-1":"40,1,19700101"}');
