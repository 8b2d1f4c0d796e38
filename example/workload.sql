-- Workload example, loaded after example/data.sql (the tests load it after base.sql): users, companies and bills of
-- centre 100, its tasks and today's work calendars. Group 1001 has 3 pending tasks of 101 and 2 of 102, group 1002
-- one of 102 received today and one received last month; task 9 is a quality task and counts nowhere. History: 11
-- received and completed today, 12 received last month and completed today. Centre 100 works today, 102 is on leave.
insert into bos_user (id, "number", "name") values (101, 'U101', '张三'), (102, 'U102', '李四');
insert into bos_org (id, number, name, "fisscc") values (301, 'C02', '华北公司', '0'), (302, 'C03', '华南公司', '0');
insert into bos_org_bizrelation (viewtype, fromorg, toorg) values ('12', 301, 100), ('12', 302, 100);
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (1, 'B01', '费用报销单', 100),
    (2, 'B02', '付款申请单', 100), (3, 'B03', '借款单', 100);
insert into t_tk_task (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, fpooltype, fqualitysamplelibraryid,
    freceivetime) values
    (1, 100, 1001, 301, 1, 101, '1', 0, current_date), (2, 100, 1001, 301, 1, 101, '1', 0, current_date),
    (3, 100, 1001, 302, 2, 101, '1', 0, current_date), (4, 100, 1001, 301, 1, 102, '1', 0, current_date),
    (5, 100, 1001, 301, 2, 102, '1', 0, current_date), (6, 100, 1002, 301, 1, 102, '1', 0, current_date),
    (7, 100, 1002, 301, 1, 102, '1', 0, dateadd(month, -1, current_date)),
    (9, 100, 1001, 301, 1, 101, '1', 7, current_date);
insert into t_tk_taskhistory (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, fpooltype, freceivetime,
    fcompletetime) values
    (11, 100, 1001, 301, 1, 101, '1', current_date, current_date),
    (12, 100, 1001, 301, 1, 102, '1', dateadd(month, -1, current_date), current_date);
insert into ssc_workcalendar_center (id, "dateentry.ssc", "dateentry.date", "dateentry.datetype") values
    (1, 100, current_date, 'workdate');
insert into ssc_workcalendar_employee (id, "dateentry.user", "dateentry.date", "dateentry.datetype") values
    (1, 102, current_date, 'restdate');
-- the light app cards are shared to
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'app01');
