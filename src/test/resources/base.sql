-- Test data shared by the tests: a root, two centres (100 and 200) and a company (300); user 100 is a super user,
-- 101 leads group 1001 of centre 100, 102 is a member of 1001 and leads 1002, 104 has no permission.
insert into bos_org (id, number, name, "fisscc") values (1, 'G', '集团', '0'), (100, 'SSC01', '华东共享中心', '1'),
    (200, 'SSC02', '华南共享中心', '1'), (300, 'C01', '华东公司', '0');
insert into perm_superuser (userid) values (100);
insert into perm_userperm (userid, formid, permitem, org) values (101, 'ssc_index_m', '47150e89000000ac', 100),
    (101, 'ssc_index_m', '47150e89000000ac', 200), (102, 'ssc_index_m', '47150e89000000ac', 100);
insert into bos_appparameter (appid, orgid, paramkey, paramvalue, valuetype) values
    ('83bfebc8000020ac', 200, 'usegrouptl', 'true', 'boolean');
insert into t_tk_usergroup (fid, fnumber, fname, fcreateorgid) values (1001, 'G01', '应付组', 100),
    (1002, 'G02', '费用组', 100), (2001, 'G03', '总账组', 200);
insert into t_tk_usergroupentry (fid, fuserid, fteamleader) values (1001, 101, true), (1001, 102, false),
    (1002, 102, true), (2001, 103, true);
