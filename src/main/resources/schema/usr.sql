-- User/document database (usrDBA), H2 in MODE=MSSQLServer; safe to run again
CREATE TABLE IF NOT EXISTS ta_stfcod(c_stfnum varchar(50) PRIMARY KEY, c_stfnam varchar(100), c_ex2 varchar(200));
CREATE TABLE IF NOT EXISTS tbi_docinf(c_docid varchar(50) PRIMARY KEY, c_docnam varchar(200), c_ex2 varchar(200), c_datetime1 timestamp);
