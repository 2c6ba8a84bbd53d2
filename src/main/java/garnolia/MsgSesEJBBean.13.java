package garnolia;

import common.URLManage;
import common.db.DBConnectionManager;
import common.log.Logger;

import emay.EmayClient;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * Message service: sends texts to tenant users, forwards replies from the SMS tables to each
 * client's reply URL, and reads, flags and deletes ts_msg records.
 */
public class MsgSesEJBBean {

	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";
	String jbosspath = "";


    /**
     * 向所有在线人发送短信
     * @param tenantID String
     * @param strStfcod String
     * @param inStrMsg String
     * @throws EJBException
     */
	private void sendMobileMsgForOnLUsr(String tenantID, String strStfcod, String strStfnam,
										String inStrMsg) {
		Connection connection = null;
    	PreparedStatement cs = null;
        String sql = "";
        ResultSet rs = null;
        try {
        	// An empty tenant falls back to "DBA"; a null tenant throws and surfaces as
        	// EJBException.
        	if( tenantID.equals("") ) tenantID = "DBA";
        	UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
        	connection = manager.getConnection("enter", tenantID);

        	// Only users flagged online (c_onllbl = 'Y') are considered.
        	sql = "select * from ts_usronl where c_onllbl='Y'";
        	cs = connection.prepareStatement(sql);
        	rs = cs.executeQuery();
        	while (rs.next()) {
        		String strRevUsr = rs.getString("c_usrnum");
        		if (strRevUsr.equals(""))continue;
        		// Only users whose receive flag is "M" get a text; empty user codes are skipped
        		// above.
        		if("M".equals(usrPrmSesEJB.getRecMsgLbl(tenantID, strRevUsr))) {
        			String strMovetel = usrPrmSesEJB.getMbl(tenantID, strRevUsr);
        			//短信
        			sendMobileMsg(tenantID, strStfcod, strStfnam, strMovetel, inStrMsg);
        		}
        	}



        } catch (Exception e) {
            throw new EJBException("消息发送失败:" + e.getMessage() + ";方法:sendMobileMsgForAllUsr");
        } finally {
            try {
            	rs.close();
            	cs.close();
                // The pool key is "enter" plus the tenant after the empty-to-"DBA" substitution,
                // matching the getConnection call above.
                manager.freeConnection("enter"+tenantID, connection);
            } catch (Exception re) {
                throw new EJBException("消息发送失败:" + re.getMessage() + ";方法:sendMobileMsgForAllUsr");
            }
        }
	}
	
	/**
	 * 向所有人发送短信
	 * @param tenantID String
	 * @param strStfcod String
	 * @param inStrMsg String
	 * @throws EJBException
	 */
	private void sendMobileMsgForAllUsr(String tenantID, String strStfcod, String strStfnam,
										String inStrMsg) {
		try {
			if( tenantID.equals("") ) tenantID = "DBA";
			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
			List v = new ArrayList(usrPrmSesEJB.getUsrLst(tenantID));

			// The user list is read in groups of four entries, and only the first of each group is
			// taken as the user code, e.g. indexes 0, 4 and 8.
			for (int i = 0; i < v.size(); i+=4) {
				String strRevUsr = v.get(i).toString();
				if (strRevUsr.equals(""))continue;
				if("M".equals(usrPrmSesEJB.getRecMsgLbl(tenantID, strRevUsr))) {
					String strMovetel = usrPrmSesEJB.getMbl(tenantID, strRevUsr);
					//短信
					sendMobileMsg(tenantID, strStfcod, strStfnam, strMovetel, inStrMsg);
				}
			}

			} catch (Exception e) {
				throw new EJBException("消息发送失败:" + e.getMessage() + ";方法:sendMobileMsgForAllUsr");
			}
	}

	private Connection getSrvConnection() {
		Properties props = new Properties();
		try {
			// While jbosspath is empty, this path is resolved against the process working
			// directory. Any load or connect failure yields null, which callers check.
			props.load(new FileInputStream(jbosspath + "EnterCRM/bin/srvdb.properties"));
		} catch (IOException io) {
			System.out.println("IOException:" + io.getMessage());
			return null;
		}
		String drivers = props.getProperty("drivers");
		String url = props.getProperty("url");
		String user = props.getProperty("user");
		String pwd = props.getProperty("pwd");
		Connection conn = null;
		try {
			Class.forName(drivers);
			conn = DriverManager.getConnection(url, user, pwd);
			return conn;
		} catch (ClassNotFoundException cn) {
			System.out.println("cn:" + cn.getMessage());
			return null;
		} catch (SQLException se) {
			System.out.println("se:" + se.getMessage());
			return null;
		}
	}

	/**
	 * 发送短信，直接插入约定的短信表即可
	 * @param clientID
	 *            客户代号
	 * @param clientPWD
	 *            客户密码
	 * @param To
	 *            客户移动电话（发送给谁）
	 * @param msg
	 *            发送信息内容
	 * @param UID
	 *            流水号
	 * @return 处理结果
	 */
	public String sendSMS(String clientID, String clientPWD, String To, String msg,
			String UID) {
		// Returns "success" when the log row is inserted, otherwise the error text. SQL errors are
		// returned, not thrown.
		String strRet = null;
		String smsno = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = this.getSrvConnection();
			if (conn == null) {
				strRet = "获取数据库连接出错";
				return strRet;
			}

			String strSQL = null;
			strSQL = "select pwd,no from smsnoconfigure where clientid=?";
			st = conn.prepareStatement(strSQL);
			st.setString(1, clientID);
			rs = st.executeQuery();
			if (!rs.next()) {
				strRet = "客户短号分配表中找不到客户" + clientID + ",不能发送消息！";
				return strRet;
			}
			String strPWD = rs.getString("pwd");
			if (strPWD != null)
				strPWD = strPWD.trim();
			if (clientPWD != null)
				clientPWD = clientPWD.trim();
			// Both sides are trimmed first, so surrounding spaces in the stored or supplied
			// password do not cause a mismatch.
			if (!strPWD.equals(clientPWD)) {
				strRet = "客户密码验证不通过,不能发送消息!";
				return strRet;
			}

			// Read here because the result set is closed in the finally block below.
			smsno = rs.getString("no");
		} catch (SQLException se) {
			strRet = se.getMessage();
			System.out.println(strRet);
			return strRet;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}
		}

		//插入消息到消息日志表中
		String senddate = new Timestamp(System.currentTimeMillis()).toString()
				.trim();
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f" with one to nine fraction digits, so
		// its shortest form is 21 characters. Padding with "000" guarantees at least 24. For
		// example, "…ss.5" becomes "…ss.5000" and the time slice below reads "hh:mm:ss.500".
		senddate += "000";
		// The stored userid is the client's number followed by the caller's UID. replySMS matches
		// that number plus exactly four characters and hands the last four back as uid, so only a
		// four-character UID is routed back to the client.
		UID = smsno + UID;
		String insertSQL = "insert into sendmsg_log(userid,movetel,content, "
				+ ",sendtime,issend) " + "values(?,?,?,?,?,0)";
		Connection connsms = null;
		PreparedStatement stsms = null;
		try {
			if (manager == null) {
				if (manager == null)
					throw new Exception("短消息通讯失败！");
				connsms = manager.getConnection("sms");
			} else {
				connsms = manager.getConnection("sms");
			}
			stsms = connsms.prepareStatement(insertSQL);
			stsms.setString(1, UID);
			stsms.setString(2, To);
			stsms.setString(3, msg);
			// Characters 0-9 hold the date "yyyy-mm-dd". Characters 11-22 hold the time with
			// milliseconds, skipping the space at index 10.
			stsms.setString(4, senddate.substring(0, 10));
			stsms.setString(5, senddate.substring(11, 23));
			stsms.executeUpdate();
		} catch (SQLException se) {
			strRet = se.getMessage();
			System.out.println(strRet);
			return strRet;
		} catch (Exception ee) {
			strRet = ee.getMessage();
			System.out.println(strRet);
			return strRet;
		} finally {
			try {
				if (stsms != null)
					stsms.close();
				if (connsms != null)
					connsms.close();
			} catch (SQLException se) {
				System.out.println(se.getMessage());
			}
		}

		strRet = "success";
		return strRet;
	}

	/**
	 * 回复短信到指定的地址
	 */
	public void replySMS() {
		Connection consrv = null;
		Statement stsrv = null;
		ResultSet rssrv = null;
		consrv = this.getSrvConnection();
		if (consrv == null)
			return;
		Connection consms = null;
		if (manager == null) {
			if (manager == null)
				return;
			consms = manager.getConnection("sms");
		} else {
			consms = manager.getConnection("sms");
		}
		if (consms == null)
			return;

		try {
			stsrv = consrv.createStatement();
			rssrv = stsrv.executeQuery("select * from smsnoconfigure");
			while (rssrv.next()) {
				String strURL = null;
				String strNo = null;
				strNo = rssrv.getString("no");
				strURL = rssrv.getString("replyurl");
				
				String strTmpSQL = "";
				// Each '_' in LIKE matches exactly one character, so these patterns accept the
				// number followed by four characters, optionally preceded by "99" or "1799". Only
				// unread rows (isread = 0) are picked.
				strTmpSQL = "select * from backmsg_log where isread = 0 and (userid like '99"
						+ strNo
						+ "____' or userid like '1799"
						+ strNo
						+ "____' or userid like '" + strNo + "____')";
				
				Statement stTmp = consms.createStatement();
				ResultSet rsTmp = stTmp.executeQuery(strTmpSQL);
				while (rsTmp.next()) {
					int intID = rsTmp.getInt("id");
					String strUID = rsTmp.getString("userid");
					// Keeps the last four characters as the client's UID; ids shorter than four
					// are sent unchanged.
					if (strUID.length() >= 4)
						strUID = strUID.substring(strUID.length() - 4, strUID
								.length());
					String strMsg = rsTmp.getString("content");
					
					//back message to client.
					String strTmpRet = URLManage.readURL(strURL + "?msg="
							+ URLEncoder.encode(String.valueOf(strMsg), "utf-8")
							+ "&uid="
							+ URLEncoder.encode(String.valueOf(strUID), "utf-8"));
					System.out.println("strTmpRet:" + strTmpRet);
					// Only a reply whose trimmed body is exactly "success" marks the row read. Any
					// other result leaves isread = 0, so the row is offered again on the next run.
					if (strTmpRet != null && strTmpRet.trim().equals("success")) {
						String strUpdate = "update backmsg_log set isread = 1 where id="
								+ intID;
						Statement stupd = consms.createStatement();
						stupd.executeUpdate(strUpdate);
						stupd.close();
					}
				}
				rsTmp.close();
				stTmp.close();
			}
		} catch (SQLException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (rssrv != null)
					rssrv.close();
				if (stsrv != null)
					stsrv.close();
				// Both connections are closed here. SQL and IO errors in the loop are dropped, so
				// a failure ends the scan without notice.
				consms.close();
				consrv.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * 去掉回车、替换 替换空格
	 * 
	 * @param strOrig
	 * @return
	 */
	private String parseStr(String strOrig) {
		String strNew = null;
		if (strOrig == null)
			return strOrig;
		// Line breaks are removed and spaces become "%20" before the caller URL-encodes the text.
		// A null input is returned as null.
		strNew = strOrig.replaceAll("\n", "");
		strNew = strNew.replaceAll("\r", "");
		strNew = strNew.replaceAll(" ", "%20");
		return strNew;
	}

	/**
	 * 将消息的返回标志(c_rtnflag)置为'2'
	 * @param tenantID
	 * @param c_sernum
	 */
	public void updMsgRtnFlg(String tenantID, String c_sernum) {
		Connection connection = null;
        PreparedStatement cs = null;
        String sql = "";
        try {
        	if( tenantID.equals("") ) tenantID = "DBA";
            connection = manager.getConnection("enter", tenantID);

            // Rows for this serial number get return flag '2'; no match is not an error.
            sql = "update ts_msg set c_rtnflag = '2' where c_sernum = ?";
            cs = connection.prepareStatement(sql);
            cs.setString(1,c_sernum);

            cs.executeUpdate();
            cs.close();

        } catch (Exception ex) {
        	System.out.println("error in MsgSesEJBBean-->updMsgRtnFlg,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"MsgSesEJBBean", "updMsgRtnFlg", ex.getMessage());
			throw new EJBException(ex.getMessage());
        } finally {
           	try {
                if( connection != null )
                    manager.freeConnection("enter"+tenantID, connection);
            } catch (Exception e1) {
            	log.writeLog("ERROR", strCommonIP, strCommonUser,
        		"MsgSesEJBBean", "updMsgRtnFlg", e1.getMessage());
				throw new EJBException(e1.getMessage());
            }
        }

	}

	/**
	 * 通过短信平台的URL接口发送短信.
	 *
	 * @param tenantID
	 * @param strStfcod
	 * @param strMovetel
	 * @param msg
	 * @throws Exception
	 */
	private void sendSMS(String tenantID, String strStfcod, String strMovetel, String msg)
    throws Exception {
		try {
			if( tenantID.equals("") ) tenantID = "DBA";

			OptSesEJBBean optSesEJB = new OptSesEJBBean();

			System.out.println("欢迎使用北京信息帮客短信平台!");

			String strSendURL = optSesEJB.getOptVal(tenantID, "SMSSENDURL");
			String strClientID = optSesEJB.getOptVal(tenantID, "CLIENTID");
			String strClientPWD = optSesEJB.getOptVal(tenantID, "CLIENTPWD");

			String strURL = strSendURL + "?ClientID=" + strClientID
					+ "&ClientPWD=" + strClientPWD + "&Msg="
					+ URLEncoder.encode(this.parseStr(msg), "utf-8")
					+ "&UserID=" + strStfcod + "&Phone=" + strMovetel;
			// A null response counts as failure, but this and every other error is only printed by
			// the catch below, so callers never see it.
			String strRet = URLManage.readURL(strURL);
			if (strRet == null)
				throw new EJBException("短信发送失败！");
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->sendSMS-->error:"
					+ e.getMessage());
		}

	}

	/**
	 * 调用亿美短信接口发送短信.
	 * @param tenantID
	 * @param strStfcod
	 * @param strMovetel
	 * @param msg
	 * @throws Exception
	 */
	private void sendEmaySMS(String tenantID, String strStfcod, String strMovetel, String msg)
    throws Exception {
		try {

			System.out.println("欢迎使用亿美短信平台!");
			int i = EmayClient.getClient().sendSMS(new String[] { strMovetel },
					msg, "", 3);

			// Any non-zero result from the client counts as failure; as above, it is only printed.
			if (i != 0)
				throw new EJBException("短信发送失败！");
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->sendEmaySMS-->error:"
					+ e.getMessage());
		}

	}

	/**
	 * 显示一条消息记录
	 *
	 * @param tenantID
	 * @param sernum
	 * @return
	 */
	public Vector msgGetOne(String tenantID, String sernum) {
		if( tenantID.equals("") ) tenantID = "DBA";
        Connection connection = null;
        PreparedStatement cs = null;
        ResultSet rs = null;
        String sql = "";
        try {
            Vector vct = new Vector();
            connection = manager.getConnection("enter", tenantID);
            if(connection==null)return vct;
            sql = "select * from ts_msg where c_sernum = ?";
            cs = connection.prepareStatement(sql);
            cs.setString(1, sernum);
            rs = cs.executeQuery();
            // Each matching row adds twelve values in this fixed order, so index 0 is c_usr_id and
            // index 11 is c_sernum. No match or no connection gives an empty vector.
            while(rs.next()){
            	vct.add(rs.getString("c_usr_id"));
                vct.add(rs.getString("c_sentim"));
                vct.add(rs.getString("c_rcvtim"));
                vct.add(rs.getString("c_msg"));
                vct.add(rs.getString("c_wrkflwnum"));
                vct.add(rs.getString("c_curbnsnum"));
                vct.add(rs.getString("c_innnam"));
                vct.add(rs.getString("c_title"));
                vct.add(rs.getString("c_sndstl"));
                vct.add(rs.getString("c_rcvstl"));
                vct.add(rs.getString("c_rtnflag"));
                vct.add(rs.getString("c_sernum"));
            }
            rs.close();
            cs.close();
			return vct;
        } catch (Exception e) {
        	System.out.println("MsgSesEJBBean-->msgGetOne-->sql：" + sql);
        	log.writeLog("ERROR", strCommonIP, strCommonUser,
			"MsgSesEJBBean", "msgGetOne", e.getMessage());
			throw new EJBException(e.getMessage());
        } finally{
        	try {
                if( connection != null )
                    manager.freeConnection("enter"+tenantID, connection);
            } catch (Exception e1) {
            	log.writeLog("ERROR", strCommonIP, strCommonUser,
        		"MsgSesEJBBean", "msgGetOne", e1.getMessage());
				throw new EJBException(e1.getMessage());
            }
        }
	}

	/**
	 * 删除已发消息
	 *
	 * @param tenantID
	 * @param sernum
	 */
	public void delSentMsg(String tenantID, String sernum) {
		Connection connection = null;
        PreparedStatement cs = null;
        PreparedStatement cs2 = null;
        ResultSet rs = null;
        String sql = "";
        try {
        	if( tenantID.equals("") ) tenantID = "DBA";
            connection = manager.getConnection("enter", tenantID);
            sql = "select * from ts_msg where c_sernum = ?";
            cs = connection.prepareStatement(sql);
            cs.setString(1, sernum);
            rs = cs.executeQuery();
            // Deletion only sets a flag: c_delflg becomes 'Y' in ts_msg and then in ts_msgarc, and
            // the rows stay in place. An unknown sernum changes nothing.
            while(rs.next()){
        	   sql = "update ts_msg set c_delflg='Y' where c_sernum = ?";
        	   cs2 = connection.prepareStatement(sql);
        	   cs2.setString(1, sernum);
               cs2.executeUpdate();
               cs2.close();
            }
            rs.close();
            cs.close();

            sql = "select * from ts_msgarc where c_sernum = ?";
            cs = connection.prepareStatement(sql);
            cs.setString(1, sernum);
            rs = cs.executeQuery();
            while(rs.next()){
        	   sql = "update ts_msgarc set c_delflg='Y' where c_sernum = ?";
        	   cs2 = connection.prepareStatement(sql);
        	   cs2.setString(1, sernum);
               cs2.executeUpdate();
               cs2.close();
            }
            rs.close();
            cs.close();

        } catch (Exception ex) {
        	System.out.println("error in MsgSesEJBBean-->delSentMsg,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"MsgSesEJBBean", "delSentMsg", ex.getMessage());
			throw new EJBException(ex.getMessage());
        } finally {
           	try {
                if( connection != null )
                    manager.freeConnection("enter"+tenantID, connection);
            } catch (Exception e1) {
            	log.writeLog("ERROR", strCommonIP, strCommonUser,
        		"MsgSesEJBBean", "delSentMsg", e1.getMessage());
				throw new EJBException(e1.getMessage());
            }
        }
	}
}
