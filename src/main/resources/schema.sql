-- The product's own SQL tables: only the tables and columns its SQL statements name.
CREATE TABLE t_sca_autocalclog (fid BIGINT PRIMARY KEY, fbiztype VARCHAR, forderentryid BIGINT, fmanuorgid BIGINT,
  forderno VARCHAR, forderentryseq INT, fsyncdate TIMESTAMP, fstatus VARCHAR, flastexecdate TIMESTAMP, ftrytimes INT,
  forgid BIGINT, fcostaccountid BIGINT, fexeclog VARCHAR, foperatorid BIGINT, foperdate TIMESTAMP);
CREATE TABLE t_sca_salorderstdcalclog (fid BIGINT PRIMARY KEY, forgid BIGINT, fmanuorgid BIGINT, fcosttypeid BIGINT,
  ftargetcosttypeid BIGINT, fsyncdate TIMESTAMP, fsalorderno VARCHAR, fsalorderseq INT, fsalorderentryid BIGINT,
  fmaterialid BIGINT, fauxptyid BIGINT, fconfiguredcodeid BIGINT, ftracknumberid BIGINT, fsalorderaudittime TIMESTAMP,
  foperationtype VARCHAR, fstatus VARCHAR, flastexecdate TIMESTAMP, ftrytimes INT, fexeclog VARCHAR, foperatorid BIGINT,
  foperdate TIMESTAMP);
CREATE TABLE t_sca_plancostcalcresult (fmaterialid BIGINT);
CREATE TABLE t_sca_costrecovryentry (fentryid BIGINT, ftreepath VARCHAR);
CREATE TABLE t_sca_halfprdhideentry (fentryid BIGINT, ftreepath VARCHAR);
