-- The product's own SQL tables: only the tables and columns its SQL statements name. Table t_sca_X stores entity sca_X:
-- field f is column f + f, and a reference field f is column f + f + id, of domain BASEDATA (the id of the record it refers to).
CREATE DOMAIN IF NOT EXISTS BASEDATA AS BIGINT;
CREATE TABLE t_sca_autocalclog (fid BIGINT PRIMARY KEY, fbiztype VARCHAR, forderentryid BIGINT, fmanuorgid BASEDATA,
  forderno VARCHAR, forderentryseq INT, fsyncdate TIMESTAMP, fstatus VARCHAR, flastexecdate TIMESTAMP, ftrytimes INT,
  forgid BASEDATA, fcostaccountid BASEDATA, fexeclog VARCHAR, foperatorid BASEDATA, foperdate TIMESTAMP);
CREATE TABLE t_sca_salorderstdcalclog (fid BIGINT PRIMARY KEY, forgid BASEDATA, fmanuorgid BASEDATA, fcosttypeid BASEDATA,
  ftargetcosttypeid BASEDATA, fsyncdate TIMESTAMP, fsalorderno VARCHAR, fsalorderseq INT, fsalorderentryid BIGINT,
  fmaterialid BASEDATA, fauxptyid BASEDATA, fconfiguredcodeid BASEDATA, ftracknumberid BASEDATA, fsalorderaudittime TIMESTAMP,
  foperationtype VARCHAR, fstatus VARCHAR, flastexecdate TIMESTAMP, ftrytimes INT, fexeclog VARCHAR, foperatorid BASEDATA,
  foperdate TIMESTAMP);
CREATE TABLE t_sca_plancostcalcresult (fid BIGINT PRIMARY KEY, fmaterialid BASEDATA);
