package garnolia;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import melvavik.DocInfSesBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;

public class MsgSesEJBBean {
    DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    String strCommonIP = "";
    String strCommonUser = "";

    //获取收件箱中最近的6封邮件
    public Hashtable getMailNotSetandRead(String tenantID, String user, String mailadd) {
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        Connection conn = null;
        //邮件地址连接
        String[] mailaddrs = String.valueOf(mailadd).split(";", -1);
        String c_mailadd = mailaddPlaceholders(mailaddrs);
        try {
            DocInfSesBean docInfSes = new DocInfSesBean();
            if (tenantID.equals(""))
                tenantID = "DBA";
            conn = manager.getConnection("enter", tenantID);
            String strSelect = "select top 6 * from ts_mail where c_user = '" + Utils.pasteStr(user)
                + "'  and c_mailadd in " + "(" + c_mailadd + ") and c_folder = '收件箱' and c_delflg != '1' order"
                + " by c_senddate desc";
            PreparedStatement statement = conn.prepareStatement(strSelect);
            for (int i = 0; i < mailaddrs.length; i++) {
                statement.setString(i + 1, mailaddrs[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                v.add(resultSet.getString("c_user"));
                v.add(resultSet.getString("c_mailadd"));
                v.add(resultSet.getString("c_folder"));
                v.add(resultSet.getString("c_id"));
                v.add(resultSet.getString("c_from"));
                v.add(resultSet.getString("c_copycc"));
                v.add(resultSet.getString("c_subject"));
                String bodyid = (resultSet.getString("c_bodyid") == null) ? "" : resultSet.getString("c_bodyid").trim();
                String strBody = "";
                if (bodyid.equals("")) {
                    strBody = (resultSet.getString("c_body") == null) ? "" : resultSet.getString("c_body").trim();
                } else {
                    strBody = docInfSes.getMailbodyByBodyid(tenantID, bodyid);
                }
                v.add(strBody);
                v.add(resultSet.getString("c_filenam"));
                v.add(resultSet.getString("c_size"));
                v.add(resultSet.getString("c_secretflg"));
                v.add(resultSet.getString("c_senddate"));
                v.add(resultSet.getString("c_readflg"));
                v.add(resultSet.getString("c_audflg"));
            }
            resultSet.close();
            statement.close();
        } catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", ex.getMessage());
        } finally {
            try {
                if (conn != null)
                    manager.freeConnection("enter" + tenantID, conn);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        map.put("getMaiLstAllEx", v);
        return map;
    }

    //获取收件箱中前num封邮件,并缓存分页查询条件
    public Hashtable getMailNotSetandRead(String tenantID, String user, String mailadd, int num) {
        Map<Object, Object> cacheMap = new HashMap<Object, Object>();
        StringBuilder cacheStrWhere = new StringBuilder();
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        //邮件地址连接
        String[] mailaddrs = String.valueOf(mailadd).split(";", -1);
        String c_mailadd = mailaddLiterals(mailaddrs);
        Connection conn = null;
        String strSelect = "";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            DocInfSesBean docInfSes = new DocInfSesBean();
            docInfSes.setService(tenantID, this.strCommonIP, this.strCommonUser);
            if (tenantID.equals(""))
                tenantID = "DBA";
            conn = manager.getConnection("enter", tenantID);
            strSelect = "set rowcount " + num + " select * from ts_mail where c_user = '" + Utils.pasteStr(user) + "' and c_mailadd in " + "(" + mailaddPlaceholders(mailaddrs) + ") and c_folder = '收件箱' and c_delflg != '1' order by c_senddate desc " + " set rowcount 0 ";
            //缓存分页查询条件
            cacheStrWhere.append("from ts_mail as a where c_user = '" + Utils.pasteStr(user) + "' and c_mailadd in " + "(" + c_mailadd + ") and c_folder = '收件箱' and c_delflg != '1' order by c_senddate desc  ");
            cacheMap.put("strWhere", cacheStrWhere.toString());
            cacheMap.put("pageIndex", "1");
            cacheMap.put("userId", user);
            cacheMap.put("strType", 1);
            cacheMap.put("tenantID", tenantID);
            docInfSes.setMailUpDn(cacheMap);
            statement = conn.prepareStatement(strSelect);
            for (int i = 0; i < mailaddrs.length; i++) {
                statement.setString(i + 1, mailaddrs[i]);
            }
            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                v.add(resultSet.getString("c_user"));
                v.add(resultSet.getString("c_mailadd"));
                v.add(resultSet.getString("c_folder"));
                v.add(resultSet.getString("c_id"));
                v.add(resultSet.getString("c_from"));
                v.add(resultSet.getString("c_copycc"));
                v.add(resultSet.getString("c_subject"));
                String bodyid = (resultSet.getString("c_bodyid") == null) ? "" : resultSet.getString("c_bodyid").trim();
                String strBody = "";
                if (bodyid.equals("")) {
                    strBody = (resultSet.getString("c_body") == null) ? "" : resultSet.getString("c_body").trim();
                } else {
                    strBody = docInfSes.getMailbodyByBodyid(tenantID, bodyid);
                }
                v.add(strBody);
                v.add(resultSet.getString("c_filenam"));
                v.add(resultSet.getString("c_size"));
                v.add(resultSet.getString("c_secretflg"));
                v.add(resultSet.getString("c_senddate"));
                v.add(resultSet.getString("c_readflg"));
                v.add(resultSet.getString("c_audflg"));
            }
        } catch (Exception ex) {
            System.out.println("error in MsgSesEJBBean-->getMailNotSetandRead,sql:" + strSelect);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", ex.getMessage());
        } finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
                if (conn != null)
                    manager.freeConnection("enter" + tenantID, conn);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        map.put("getMaiLstAllEx", v);
        return map;
    }

    public Hashtable getMailNotSetandReadCount(String tenantID, String user, String mailadd, int num) {
        Map<Object, Object> cacheMap = new HashMap<Object, Object>();
        StringBuilder cacheStrWhere = new StringBuilder();
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        //邮件地址连接
        String[] mailaddrs = String.valueOf(mailadd).split(";", -1);
        String c_mailadd = mailaddPlaceholders(mailaddrs);
        Connection conn = null;
        String strSelect = "";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        int count = 0;
        try {
            DocInfSesBean docInfSes = new DocInfSesBean();
            docInfSes.setService(tenantID, this.strCommonIP, this.strCommonUser);
            if (tenantID.equals(""))
                tenantID = "DBA";
            conn = manager.getConnection("enter", tenantID);
            strSelect = "select count(1) from ts_mail where c_user = '" + Utils.pasteStr(user) + "' and c_mailadd in " + "(" + c_mailadd + ") and c_folder = '收件箱' and c_delflg != '1' ";
            statement = conn.prepareStatement(strSelect);
            for (int i = 0; i < mailaddrs.length; i++) {
                statement.setString(i + 1, mailaddrs[i]);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                count = resultSet.getInt(1);
            }
        } catch (Exception ex) {
            System.out.println("error in MsgSesEJBBean-->getMailNotSetandRead,sql:" + strSelect);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", ex.getMessage());
        } finally {
            try {
                if (resultSet != null)
                    resultSet.close();
                if (statement != null)
                    statement.close();
                if (conn != null)
                    manager.freeConnection("enter" + tenantID, conn);
            } catch (Exception e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getMailNotSetandRead", e.getMessage());
                throw new EJBException(e.getMessage());
            }
        }
        map.put("getMaiLstAllEx", v);
        map.put("count", count);
        return map;
    }

    public void setUnlockDoc(String tenantID, String usrid) {
        if (tenantID.equals(""))
            tenantID = "DBA";
        DBManipulation1 dbManipulation = null;
        try {
            dbManipulation = new DBManipulation1("usr", tenantID);
            String strSql = "update tbi_docinf set c_ex2='',c_datetime1=null where c_ex2='" + Utils.pasteStr(usrid) + "'";
            dbManipulation.execUpdate(strSql);
        } catch (Exception e) {
            log.writeLog("ERROR", "", "", "MsgSesEJBBean", "setUnlockDoc", e.getMessage());
        } finally {
            try {
                dbManipulation.disConnect();
            } catch (Exception e) {}
        }
    }

    private static String mailaddPlaceholders(String[] addrs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addrs.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    private static String mailaddLiterals(String[] addrs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addrs.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("'").append(Utils.pasteStr(addrs[i])).append("'");
        }
        return sb.toString();
    }

    //短信息内部函数,当进行消息发送时此函数执行,发送短信息
    private boolean sendMobileMsg(String tenantID, String instrStfcod, String strStfnam, String inStrMobileTel, String inStrMsg) {
        if (tenantID.equals(""))
            tenantID = "DBA";
        if (inStrMobileTel != null && !"".equals(inStrMobileTel)) {
            try {
                OptSesEJBBean optSesEJB = new OptSesEJBBean();
                String corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
                corpmsgispnoself = ((corpmsgispnoself == null) ? "" : corpmsgispnoself);
                String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
                smsoperationmode = ((smsoperationmode == null) ? "" : smsoperationmode);
                String spcomp = optSesEJB.getOptVal(tenantID, "SPCOMP"); //短信发送方式标志位
                spcomp = ((spcomp == null) ? "T" : spcomp);

                String strStfcodex = corpmsgispnoself.trim() + instrStfcod;
                if (inStrMsg.indexOf("(来自") == -1) {
                    inStrMsg = inStrMsg + "(来自" + strStfnam + ")";
                }

                Connection connIn = null;

                //如果该选项设置为打开
                if (smsoperationmode.equals("O")) { //要根据不同情况进行处理
                    String[] strMove = inStrMobileTel.split(";"); //逐个号码进行发送
                    if (spcomp.equals("T")) { //当SPCOMP设置为T,即是短信中心发送,连接短信中心数据库
                        if (manager == null) {
                            throw new Exception("短消息通讯失败！");
                        }
                        connIn = manager.getConnection("sms");

                        for (int i = 0; i < strMove.length; i++) {
                            String strTmpMove = strMove[i];
                            //不用判断是不是手机号码,只要判断长度是否合适即可
                            if (strTmpMove.length() == 11 || strTmpMove.length() == 13 || strTmpMove.length() == 14) { //去掉长度不够的手机号码
                                //define insert sql
                                String insertSQL = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";

                                insertSQL += "?";
                                insertSQL += ",?";
                                insertSQL += ",?";

                                //获取日期时间
                                Timestamp nowDate = new Timestamp(System.currentTimeMillis());
                                String strnowDate = nowDate.toString().trim();
                                strnowDate = strnowDate + "000";
                                insertSQL += ",'" + strnowDate.substring(0, 10) + "'";
                                insertSQL += ",'" + strnowDate.substring(11, 23) + "'";
                                insertSQL += ",null";
                                insertSQL += ",null";
                                insertSQL += ",0);";
                                PreparedStatement statement = connIn.prepareStatement(insertSQL);
                                statement.setString(1, strStfcodex);
                                statement.setString(2, strTmpMove);
                                statement.setString(3, inStrMsg);
                                statement.executeUpdate();
                                statement.close();
                            }
                        }
                        if (connIn != null) {
                            manager.freeConnection("sms", connIn);
                        }
                        return true;
                    } else if (spcomp.equals("B")) {
                        for (int j = 0; j < strMove.length; j++) {
                            String strTmpMove = strMove[j];
                            if (strTmpMove.length() == 11 || strTmpMove.length() == 13 || strTmpMove.length() == 14) {
                                try {
                                    sendSMS(tenantID, instrStfcod, strTmpMove, inStrMsg);
                                } catch (Exception e) {
                                    throw new EJBException("短信发送失败！");
                                }
                            }
                        }
                        return true;
                    } else if (spcomp.equals("M")) {
                        for (int j = 0; j < strMove.length; j++) {
                            String strTmpMove = strMove[j];
                            if (strTmpMove.length() == 11 || strTmpMove.length() == 13 || strTmpMove.length() == 14) {
                                try {
                                    sendEmaySMS(tenantID, instrStfcod, strTmpMove, inStrMsg);
                                } catch (Exception e) {
                                    throw new EJBException("短消息发送失败！");
                                }
                            }
                        }
                        return true;
                    }
                } else { //如果该选项设为关闭
                    return true;
                }
                return true;
            } catch (Exception e) {
                throw new EJBException("消息发送失败:" + e.getMessage());
            }
        }
        return true;
    }

    //私有函数,短信息发送处理
    private void sendMobileMsgForGroup(String tenantID, String strStfcod, String strStfnam, String inStrRevGroups, String inStrMsg) {
        if (tenantID.equals(""))
            tenantID = "DBA";
        Connection connection = null;
        try {
            connection = manager.getConnection("enter", tenantID);
            UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
            String[] groups = inStrRevGroups.split(";");
            for (int j = 0; j < groups.length; j++) {
                List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[j]));
                String[] psnsPerGrp = (String[]) Grp.get(3);
                HashSet hs = new HashSet();
                for (int m = 0; m < psnsPerGrp.length; m++) {
                    PreparedStatement pst = connection.prepareStatement("select c_id from ts_usr where c_usestalbl!='F' and c_id=?");
                    pst.setString(1, psnsPerGrp[m]);
                    ResultSet rst = pst.executeQuery();
                    if (rst.next()) {
                        hs.add(psnsPerGrp[m]);
                    }
                    rst.close();
                    pst.close();
                }
                for (Iterator it = hs.iterator(); it.hasNext(); ) {
                    String strRevUsr = it.next().toString();
                    if ("M".equals(usrPrmSesEJB.getRecMsgLbl(tenantID, strRevUsr))) {
                        String strMovetel = usrPrmSesEJB.getMbl(tenantID, strRevUsr);
                        sendMobileMsg(tenantID, strStfcod, strStfnam, strMovetel, inStrMsg);
                    }
                }
            }
        } catch (Exception e) {
            throw new EJBException("消息发送失败:" + e.getMessage() + ";方法:sendMobileMsgForGroup");
        } finally {
            if (connection != null) {
                manager.freeConnection("enter" + tenantID, connection);
            }
        }
    }
}
