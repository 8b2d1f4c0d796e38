-- Efficiency tests (after base.sql): groups 1003 and 1004 of centre 100 and 105 in 1002, the members' names and
-- pictures, the share app, and completed tasks of centre 100 this month (today), last month and two months ago.
-- Task 3 has coefficient 0 (counted as 1); task 9 is not completed and task 10 is a quality task.
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid) values (1003, 'G04', '稽核组', 100), (1004, 'G05', '资金组', 100);
insert into t_tk_usergroupentry (fid, fuserid, fteamleader) values (1002, 105, false), (1003, 106, true),
    (1004, 107, true), (1004, 108, false);
insert into bos_user (id, "number", "name", picturefield) values (101, 'U101', '张三', 'p101'), (102, 'U102', '李四', 'p102'),
    (103, 'U103', '王五', 'p103'), (105, 'U105', '赵六', 'p105'), (106, 'U106', '孙七', 'p106'), (107, 'U107', '周八', 'p107'),
    (108, 'U108', '吴九', 'p108');
insert into bos_appparameter (appid, orgid, paramkey, paramvalue) values ('83bfebc8000020ac', 1, 'ssc_yzj_appid', 'yzj');
insert into t_tk_taskhistory (fid, fsscid, fusergroup, fpersonid, fpooltype, fexpirestate, fcoefficient,
    fqualitysamplelibraryid, fcompletetime) values
    (1, 100, 1001, 101, '2', '0', 2, 0, current_date), (2, 100, 1001, 101, '2', '2', 1.5, 0, current_date),
    (3, 100, 1001, 102, '2', '0', 0, 0, current_date), (4, 100, 1002, 102, '2', '0', 3, 0, current_date),
    (5, 100, 1002, 102, '2', '2', 1, 0, current_date), (6, 100, 1003, 106, '2', '2', 5, 0, current_date),
    (7, 100, 1003, 106, '2', '0', 1, 0, current_date), (8, 100, 1004, 107, '2', '2', 1, 0, current_date),
    (9, 100, 1001, 101, '1', '0', 1, 0, current_date), (10, 100, 1001, 101, '2', '0', 1, 7, current_date),
    (11, 100, 1001, 101, '2', '0', 4, 0, dateadd(month, -1, current_date)),
    (12, 100, 1002, 102, '2', '2', 2, 0, dateadd(month, -1, current_date)),
    (13, 100, 1003, 106, '2', '0', 1, 0, dateadd(month, -1, current_date)),
    (14, 100, 1001, 102, '2', '0', 2, 0, dateadd(month, -2, current_date));
