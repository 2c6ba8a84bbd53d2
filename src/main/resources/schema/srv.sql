-- SMS relay's own database (jboss/EnterCRM/bin/srvdb.properties): clients allowed to send through sendSMS
CREATE TABLE IF NOT EXISTS smsnoconfigure(clientid varchar(50) PRIMARY KEY, pwd varchar(100), no varchar(20), replyurl varchar(500));
