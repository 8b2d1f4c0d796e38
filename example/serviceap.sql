-- Example data of the service-capability cards, loaded after example/data.sql (centre 100, groups 1001 and 1002).
-- Five companies served by centre 100: 301-303 with tasks, 304 with open tasks only, 305 with none.
insert into bos_org (id, number, name, "fisscc") values (301, 'C01', '上海分公司', '0'), (302, 'C02', '北京分公司', '0'),
    (303, 'C03', '广州分公司', '0'), (304, 'C04', '成都分公司', '0'), (305, 'C05', '沈阳分公司', '0');
insert into bos_org_bizrelation (viewtype, fromorg, toorg) values ('12', 301, 100), ('12', 302, 100), ('12', 303, 100),
    ('12', 304, 100), ('12', 305, 100);
insert into bos_user (id, "number", "name") values (101, 'U101', '张三'), (102, 'U102', '李四');
insert into t_tk_taskbill (fid, fnumber, fname, fssccenterid) values (501, 'B01', '差旅报销单', 100), (502, 'B02', '费用报销单', 100);
-- the light-app id the share needs, on the root organisation
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'yzj-demo');

-- Completed tasks, m months from this month (0 = this month): created 09:00 and received 10:00 on the 1st, completed
-- the next day. State '4' = rejected, expirestate '2' = overdue (resttime in hours), q > 0 = a quality task.
insert into t_tk_taskhistory (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, fstate, fexpirestate,
    fcoefficient, fcostwaittime, fresttime, fqualitysamplelibraryid, fsourcetaskid, ftaskcreatetime, freceivetime,
    fcompletetime)
select id, ssc, g, o, b, p, s, e, c, w, r, q, id, dateadd(hour, 9, d), dateadd(hour, 10, d), dateadd(hour, 34, d)
from (select v.*, dateadd(month, m, date_trunc(month, current_date)) as d from (values
    (1, 0, 100, 1001, 301, 501, 101, '3', '0', 2, 4, null, 0),
    (2, 0, 100, 1001, 301, 501, 101, '4', '2', 1, 6, -10, 0),
    (3, 0, 100, 1002, 301, 502, 102, '3', '0', 1, 2, null, 0),
    (4, 0, 100, 1001, 302, 501, 101, '4', '2', 1.5, 8, -30, 0),
    (5, 0, 100, 1002, 302, 502, 102, '3', '0', 1, 3, null, 0),
    (6, 0, 100, 1001, 303, 502, 101, '3', '2', 1, 5, -100, 0),
    (11, -1, 100, 1001, 301, 501, 101, '4', '0', 1, 10, null, 0),
    (12, -1, 100, 1002, 302, 502, 102, '3', '2', 1, 6, -60, 0),
    (13, -1, 100, 1001, 301, 502, 101, '3', '0', 1, 2, null, 0),
    (17, -1, 100, 1002, 303, 502, 102, '3', '0', 1, 4, null, 0),
    (14, -2, 100, 1001, 301, 501, 101, '4', '0', 1, 3, null, 0),
    (15, -4, 100, 1002, 303, 502, 102, '3', '0', 1, 7, null, 0),
    (16, -7, 100, 1001, 302, 501, 101, '3', '0', 1, 5, null, 0),
    (90, 0, 100, 1001, 301, 501, 101, '4', '2', 1, 9, -10, 1),
    (95, 0, 200, 2001, 301, 501, 103, '4', '2', 1, 9, -10, 0)
) as v(id, m, ssc, g, o, b, p, s, e, c, w, r, q));

-- Open tasks received this month.
insert into t_tk_task (fid, fsscid, fusergroup, forgid, fbilltypeid, fpersonid, fstate, fexpirestate, fcoefficient,
    fresttime, ftaskcreatetime, freceivetime)
select id, 100, g, o, b, p, '13', e, 1, r, dateadd(hour, 9, date_trunc(month, current_date)),
    dateadd(hour, 10, date_trunc(month, current_date))
from (values (21, 1002, 304, 501, 102, '2', -200), (22, 1001, 301, 502, 101, '0', null),
    (23, 1002, 303, 501, 102, '2', -500)) as v(id, g, o, b, p, e, r);

-- Tasks 1 and 3 (twice) and 12 were sent back to scan again; task 5 only changed to another state.
insert into task_statechangehis (id, jobid, newjobstate) values (1, 1, '2'), (2, 3, '2'), (3, 3, '2'), (4, 5, '1'),
    (5, 12, '2');
insert into t_tk_withdrawal (fid, fnumber, fname) values (1, 'W01', '附件缺失'), (2, 'W02', '金额不符'), (3, 'W03', '票据不合规');
insert into t_tk_withdrawal_unpass (fid, ftaskid, fwithdrawalid) values (1, 2, 1), (2, 2, 2), (3, 4, 1), (4, 11, 3);
