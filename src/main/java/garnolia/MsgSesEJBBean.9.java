package garnolia;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.Utils;

import melvavik.DocInfSesBean;

import enterbean.EntSys;

import enterepusr.EntUsrSesBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

public class MsgSesEJBBean {

    DBConnectionManager manager = DBConnectionManager.getInstance();

    //Log信息
    static Logger log = new Logger();

    String strCommonIP ="";
    String strCommonUser = "";
    //个人收信
    public Hashtable getMaiLstAllExbysechNew(String tenantID, String userID, String folder, String srtkey, int srtord, int pageCount,
            int pageIndex, String seamrk, String qksend,String rubmailflg, String searchmail,String dptflag) {
        DocInfSesBean docInfSes=null;
        try {
            docInfSes = new DocInfSesBean();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Map<Object,Object> cacheMap=new HashMap<Object,Object>();
        StringBuilder cacheStrWhere=new StringBuilder();
        cacheMap.put("userId", userID);
        cacheMap.put("strType", 0);
        cacheMap.put("tenantID", tenantID);
        int count = 0;
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        Connection conn = null;
        try {
            if (tenantID.equals("")) {
                tenantID = "DBA";
            }
            OptSesEJBBean optSesEJB = new OptSesEJBBean();
            InitialContext iniCtx = new InitialContext();
            Object objRef = null;
            EntUsrSesBean entUsrSes = new EntUsrSesBean();
            String auto_mailadd = optSesEJB.getMailAddrByUsrid(tenantID, "admin");
            if (auto_mailadd == null || auto_mailadd.length() == 0) {
                auto_mailadd = "";
            } else {
                auto_mailadd = auto_mailadd.trim();
            }
            conn = manager.getConnection("enter" , tenantID);
            String strSelect = "";
            String sqlCount = "";
            userID = Utils.pasteStr(userID);

            String col = "";
            if (pageIndex != 0 && pageCount != 0) {
                col = " top " + pageCount + " start at " + (pageCount * (pageIndex - 1)
                        + 1);
                if (pageIndex == -1 && pageCount == -1) {
                    col = "";
                }
            } else {
                col = " top 1 start at 1 ";
            }
            //从邮件表读入信息
            if (qksend.equals("N")) {
                if (folder.equals("垃圾箱")) { //普通用户
                    strSelect = "select " + col + " c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject," +
                                "c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom from ts_mail " +
                                        "where c_delflg <> '1' and c_user = '" + userID + "' and c_folder='垃圾箱' ";
                    sqlCount =
                            "select count(1) from ts_mail where c_delflg <> '1' and c_user = '" +
                            userID + "' and c_folder='垃圾箱' ";
                    cacheStrWhere.append(" from ts_mail  as a  where c_delflg <> '1' and c_user = '" + userID +
                            "' and c_folder='垃圾箱' ");
                } else if (folder.equals("回收站")) { //管理员显示全部人回收站里邮件 普通用户显示自己回收站里邮件
                    if (userID.equals("Admin")) {
                        userID = "%";
                    }
                    strSelect = "select " + col + " c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject," +
                                "c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ts_mail " +
                                        "where c_folder='回收站' and  c_delflg = '1' and ( c_user = '" + userID + "' or '%' = '" +
                                        userID +
                                        "') ";
                    sqlCount =
                            "select count(1) from ts_mail where c_folder='回收站' and  c_delflg = '1' and ( c_user = '" +
                            userID + "' or '%' = '" + userID + "') ";
                    cacheStrWhere.append(" from ts_mail  as a  where c_folder='回收站' and  c_delflg = '1'" +
                            " and ( c_user = '" + userID + "' or '%' = '" + userID + "') ");
                } else if (folder.equals("收件箱")) {
                    strSelect = "select " + col + " c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject," +
                                "c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ts_mail " +
                                        "where c_delflg <> '1'  and c_folder='收件箱' ";
                    sqlCount =
                            "select count(1) from ts_mail where c_delflg <> '1'  and c_folder='收件箱' ";
                    cacheStrWhere.append(" from ts_mail  as a  where  c_delflg <> '1'  and c_folder='收件箱' ");
                    String tmpstrSql = "";
                    /**
                     * 是否全部收信
                     */
                    if (!searchmail.equals("")) {
                        userID = Utils.pasteStr(getMailaddOwner(tenantID,searchmail));
                    } else if(!dptflag.equals("")){
                        userID = "Admin;" + Utils.pasteStr(dptflag);
                    }
                    int j = 0;
                    StringTokenizer st =new StringTokenizer(userID , ";");
                    while(st.hasMoreTokens()) {
                        String tmpuserid = st.nextToken();
                        if (!tmpuserid.equals("")) {
                            if (j == 0){
                                tmpstrSql =tmpstrSql + " c_user =  '" +
                                    tmpuserid + "' ";
                            } else {
                                tmpstrSql = tmpstrSql + " or  c_user =  '" +
                                    tmpuserid + "' ";
                            }
                            j++;
                        }
                    }
                    if (!tmpstrSql.equals("")) {
                        strSelect = strSelect + " and ( " + tmpstrSql + " ) ";
                        sqlCount = sqlCount + " and ( " + tmpstrSql + " ) ";
                        cacheStrWhere.append(" and ( " + tmpstrSql + " ) ");
                    }
                } else {
                    strSelect = "select " + col + " c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject," +
                                "c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ts_mail " +
                                        "where c_delflg <> '1' and c_user = '" + userID + "' ";
                    sqlCount =
                            "select count(1) from ts_mail where c_delflg <> '1' and c_user = '" +
                            userID + "' ";
                    cacheStrWhere.append(" from ts_mail  as a  where c_delflg <> '1' and c_user = '" + userID +
                            "' ");
                }
            } else {
                strSelect = "select " + col + " c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject," +
                            "c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ts_mail  as a  " +
                            "where c_delflg <> '1'  ";
                sqlCount =
                        "select count(1) from ts_mail  as a  where c_delflg <> '1'  ";
                cacheStrWhere.append(" from ts_mail as a where c_delflg <> '1'  ");
            }
            /**
             * 全部收信只显示独立账号
             **/
            if (!searchmail.equals("")) {
                strSelect = strSelect +
                            " and c_strangeflag<>'3'  and  c_mailadd='" +
                            Utils.pasteStr(searchmail) + "' ";
                sqlCount =
                        sqlCount + " and c_strangeflag<>'3'  and  c_mailadd='" + Utils.pasteStr(searchmail) +
                        "' ";
                cacheStrWhere.append(" and c_strangeflag<>'3'  and  c_mailadd='" + Utils.pasteStr(searchmail) +
                        "' ");
            } else if(!dptflag.equals("")){
                String emladd = "";
                emladd = entUsrSes.getDptEmlOrFax(tenantID, userID, "email");
                if (!emladd.trim().equals("")) {
                    auto_mailadd = auto_mailadd + ";" + emladd;
                }
                strSelect = strSelect +
                            " and c_strangeflag<>'3'";
                sqlCount =
                        sqlCount + " and c_strangeflag<>'3'";
                cacheStrWhere.append(" and c_strangeflag<>'3'");
                auto_mailadd = Utils.pasteStr(auto_mailadd);
                if (auto_mailadd.indexOf(";") == -1) {
                    strSelect = strSelect + " and  c_mailadd='" +
                                auto_mailadd +
                                "' ";
                    sqlCount =
                            sqlCount + " and  c_mailadd='" +
                            auto_mailadd + "' ";
                    cacheStrWhere.append(" and  c_mailadd='" + auto_mailadd + "' ");
                } else {
                    String[] mailadd = auto_mailadd.split(";");

                    if (mailadd.length >= 1) {
                        strSelect = strSelect + " and c_mailadd in ('";
                        sqlCount = sqlCount + " and c_mailadd in ('";
                        cacheStrWhere.append(" and c_mailadd in ('");
                        for (int t = 0; t < mailadd.length; t++) {
                            if (t == 0) {
                                strSelect = strSelect + mailadd[t].trim();
                                sqlCount = sqlCount + mailadd[t].trim();
                                cacheStrWhere.append(mailadd[t].trim());
                            } else {
                                strSelect = strSelect + "','" + mailadd[t].trim();
                                sqlCount = sqlCount + "','" + mailadd[t].trim();
                                cacheStrWhere.append("','" + mailadd[t].trim());
                            }
                        }
                        strSelect = strSelect + "') ";
                        sqlCount = sqlCount + "') ";
                        cacheStrWhere.append( "') ");
                    }
                }
            } else {
                String eml = "";
                if (!userID.equals("Admin")) {
                    //增加获取设定的群组邮笥
                    eml = entUsrSes.getDptEmlOrFax(tenantID, userID, "email");
                    if (!eml.trim().equals("")) {
                        auto_mailadd = auto_mailadd + ";" + eml;
                    }
                }
                else {
                   strSelect = strSelect + " and c_strangeflag<>'3'";
                   sqlCount =sqlCount + " and c_strangeflag<>'3'";
                   cacheStrWhere.append(" and c_strangeflag<>'3'");
                }

                auto_mailadd = Utils.pasteStr(auto_mailadd);
                if (auto_mailadd.indexOf(";") == -1) {
                    strSelect = strSelect + " and  c_mailadd='" +
                                auto_mailadd +
                                "' ";
                    sqlCount =
                            sqlCount + " and  c_mailadd='" +
                            auto_mailadd + "' ";
                    cacheStrWhere.append(" and  c_mailadd='" + auto_mailadd + "' ");
                } else {
                    String[] mailadd = auto_mailadd.split(";");

                    if (mailadd.length >= 1) {
                        strSelect = strSelect + " and c_mailadd in ('";
                        sqlCount = sqlCount + " and c_mailadd in ('";
                        cacheStrWhere.append(" and c_mailadd in ('");
                        for (int t = 0; t < mailadd.length; t++) {
                            if (t == 0) {
                                strSelect = strSelect + mailadd[t].trim();
                                sqlCount = sqlCount + mailadd[t].trim();
                                cacheStrWhere.append(mailadd[t].trim());
                            } else {
                                strSelect = strSelect + "','" + mailadd[t].trim();
                                sqlCount = sqlCount + "','" + mailadd[t].trim();
                                cacheStrWhere.append("','" + mailadd[t].trim());
                            }
                        }
                        strSelect = strSelect + "') ";
                        sqlCount = sqlCount + "') ";
                        cacheStrWhere.append("') ");
                    }
                }
            }
            if (seamrk == null) {
                seamrk = "";
            } else {
                seamrk = seamrk.trim();
            }

            seamrk = Utils.specCharInSQL(seamrk);

            //****关键字检索*主题或发件人或收件人，模糊条件且直接加like,不用转换
            if (!seamrk.trim().equals("")) {
                strSelect = strSelect +
                            " and  (lower(c_subject) like lower('%" +
                            Utils.pasteStr(seamrk) +
                            "%') or  lower(c_from) like lower('%" +
                            Utils.pasteStr(seamrk) +
                            "%') or  lower(c_mailadd) like lower('%" +
                            Utils.pasteStr(seamrk) +
                            "%') ) ";
                sqlCount =
                        sqlCount + " and  (lower(c_subject) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') or  lower(c_from) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') or  lower(c_mailadd) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') ) ";
                cacheStrWhere.append( " and  (lower(c_subject) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') or  lower(c_from) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') or  lower(c_mailadd) like lower('%" +
                        Utils.pasteStr(seamrk) +
                        "%') ) ");
            }

            if (rubmailflg.equals("Y")) {
                strSelect = strSelect + " and   isnull(c_rubmailflg,'')='1'  ";
                sqlCount = sqlCount + " and   isnull(c_rubmailflg,'')='1'  ";
                cacheStrWhere.append(" and   isnull(c_rubmailflg,'')='1'  ");
            } else {
                strSelect = strSelect + " and   isnull(c_rubmailflg,'') <> '1'  ";
                sqlCount = sqlCount + " and   isnull(c_rubmailflg,'') <> '1'  ";
                cacheStrWhere.append(" and   isnull(c_rubmailflg,'') <> '1'  ");
            }
            strSelect = strSelect + " order by ";
            cacheStrWhere.append(" order by ");
            if (srtkey != null && !srtkey.trim().equals("") && isSortColumnList(srtkey.trim())) {
                strSelect = strSelect + srtkey;
                cacheStrWhere.append(srtkey);
                if (srtord == 0) {
                    strSelect = strSelect + " asc";
                    cacheStrWhere.append(" asc");
                } else {
                    strSelect = strSelect + " desc";
                    cacheStrWhere.append("  desc");
                }
            } else {
                strSelect = strSelect + " c_senddate desc";
                cacheStrWhere.append(" c_senddate desc");
            }
            cacheMap.put("strWhere", cacheStrWhere.toString());
            cacheMap.put("pageIndex", pageIndex);
            cacheMap.put("pageCount", pageCount);
            docInfSes.setMailUpDn(cacheMap);
            PreparedStatement st = conn.prepareStatement(strSelect);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                v.add(rs.getString("c_user"));
                v.add(rs.getString("c_mailadd"));
                v.add(rs.getString("c_folder"));
                v.add(rs.getString("c_id"));
                v.add(rs.getString("c_from"));
                v.add(rs.getString("c_copycc"));
                v.add(rs.getString("c_subject"));
                v.add("");
                v.add(rs.getString("c_filenam"));
                v.add(rs.getString("c_size"));
                v.add(rs.getString("c_secretflg"));
                v.add(rs.getString("c_senddate"));
                v.add(rs.getString("c_readflg"));
                v.add(rs.getString("c_audflg"));
                v.add(rs.getString("c_priority"));

                v.add(rs.getString("c_fromip"));
                v.add(rs.getString("c_origfrom"));

            }
            st = conn.prepareStatement(sqlCount);
            rs = st.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            st.close();
        } catch (Exception ex) {
            log.writeLog("ERROR", strCommonIP , strCommonUser , "MsgSesEJBBean", "getMaiLstAllExbysech", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter"+tenantID, conn);
                }
            } catch (Exception e) {
                throw new EJBException(e.getMessage());
            }
        }

        map.put("getMaiLstAllEx", v);
        map.put("rowCount", count);
        return map;
    }

    private static boolean isSortColumnList(String key) {
        return key.matches("[A-Za-z_][A-Za-z0-9_.]*(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*)*");
    }

    /**
     * 取出一个邮笥地址的所有者
     * @param tenantID 租户号
     * @param mailadd 邮笥地址
     */

    public String getMailaddOwner(String tenantID, String mailadd){

        DBManipulation1 dbManipulation = null;
        Connection conn = null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        String rtnflg = "";
        String strSql = "";
        if(!EntSys.getSysOnline()&&(tenantID==null||tenantID.equals(""))){
            tenantID = "DBA";
        }
        try {
            dbManipulation=new DBManipulation1("enter" , tenantID);
            strSql="SELECT c_user,c_mailadd FROM ts_mailparam where c_mailadd='" + Utils.pasteStr(mailadd)+"'";
            al_Tmp=dbManipulation.execSQL(strSql,2);
            Iterator it = al_Tmp.iterator();
            if(it.hasNext()){
              al_Tmp2= (ArrayList)it.next();
              rtnflg = al_Tmp2.get(0).toString().trim();
              if(rtnflg.equals("admin")){
                  rtnflg = "Admin";
              }
            }
            return rtnflg;
        } catch (Exception ex) {
            System.out.println("MsgSesEJBBean-->getMailaddOwner-->strSql="+strSql);
            log.writeLog("ERROR","" ,"", "MsgSesEJBBean", "getMailaddOwner", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                	manager.freeConnection("enter"+tenantID, conn);
                }
                dbManipulation.disConnect();
            } catch (Exception e) {

            }
        }
    }

}
