-- ECP SMS gateway database (enterOracleDSDBA), H2 in MODE=Oracle; safe to run again
CREATE SCHEMA IF NOT EXISTS SMS;
CREATE TABLE IF NOT EXISTS SMS.sms_send(id NUMBER(10) PRIMARY KEY, mobile VARCHAR2(50), content VARCHAR2(4000),
 priority NUMBER(3) DEFAULT 1, plan_time VARCHAR2(19), result VARCHAR2(2) DEFAULT '0', send_time VARCHAR2(19));
