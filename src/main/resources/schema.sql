create table t_hrcs_activitynodeconf (fid bigint primary key, fnodenumber varchar(100), fsetting varchar(4000));
create table t_hrcs_subbsifield (fpkid bigint auto_increment primary key, fid bigint, fbasedataid bigint);
