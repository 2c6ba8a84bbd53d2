package garnolia;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import enterbean.EntSys;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * <p>
 * Title:短消息管理
 * </p>
 */

public class MsgSesEJBBean {

	static int intTime = 0;
	DBConnectionManager manager = DBConnectionManager.getInstance();
	Properties propsenter = new Properties();
	static Logger log = new Logger(); // 写日志类
	String strCommonIP = ""; // 登录IP
	String strCommonUser = ""; // 登录账号
	String strDbname = "";
	String jbosspath = "";
	boolean bMailDEBUG = true;

	public MsgSesEJBBean() {
		// 取库名和 JBoss 路径
		try {
			strDbname = EntSys.getDbname();
			jbosspath = EntSys.getJbossPath();
			if (jbosspath == null) {
				jbosspath = "";
			} else {
				jbosspath = jbosspath.trim();
			}

		} catch (Exception e) {
			// On failure, strDbname and jbosspath keep their empty defaults.
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"ejbCreate", e.getMessage());
		}
	}

	public void setService(String tenantID, String inIP, String inUser) {
		try {
			// These values are written into later log entries from this instance.
			strCommonIP = inIP;
			strCommonUser = inUser;
		} catch (Exception e) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"setService", e.getMessage());
		}
	}

	// 取用户已发送的短消息（含归档表中的），按发送时间排序
	public Collection getAllSndMsg(String tenantID, String cRcvusrId) {
		Connection connIn = null;
		ArrayList al = null;
		Collection collection = null;
		try {
			// tenantID must not be null. An empty value selects the DBA tenant.
			if (tenantID.equals("")) {
				// set default tenantID
				tenantID = "DBA";
			}

			al = new ArrayList();

			connIn = manager.getConnection("enter", tenantID);

			CallableStatement cs = connIn
					.prepareCall("{call DBA.entsp_tsmsg_getAllSndMsg(?)}");
			cs.setString(1, cRcvusrId);
			ResultSet rs = cs.executeQuery();

			String strWf = "";

			// Each row adds 8 entries in this order: cid, cnam, csentim, crcvid, crcvnam, cmsg
			// plus workflow suffix, crcvtim, ctitle.
			while (rs.next()) {
				al.add(rs.getString("cid"));
				al.add(rs.getString("cnam"));
				al.add(rs.getTimestamp("csentim"));
				al.add(rs.getString("crcvid"));
				al.add(rs.getString("crcvnam"));

				// 将流程号附加到消息内容后
				strWf = rs.getString("wrkflwnum");
				String strWfvalue = "";
				// The workflow number is appended only when it contains a "." character. "a.1;b.2"
				// gives "(a.1 b.2 )", with each token followed by a space, and "a.1" gives
				// "(a.1)".
				if (strWf == null || strWf.equals("")) {

				} else if (strWf.indexOf(".") == -1) {

				} else {
					if (strWf.indexOf(";") != -1) {
						StringTokenizer st = new StringTokenizer(strWf, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							strWfvalue = strWfvalue + strCur;
							strWfvalue = strWfvalue + " ";
						}
						strWfvalue = "(" + strWfvalue + ")";
					} else {
						strWfvalue = strWfvalue + strWf;
						strWfvalue = "(" + strWfvalue + ")";
					}
				}
				String temp = rs.getString("cmsg") + strWfvalue;
				al.add(temp);
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
			}
			rs.close();
			cs.close();

			cs = connIn.prepareCall("{call DBA.entsp_tsmsgarc_getAllDelMsg(?)}");
			cs.setString(1, cRcvusrId);
			rs = cs.executeQuery();

			while (rs.next()) {
				al.add(rs.getString("cid"));
				al.add(rs.getString("cnam"));
				al.add(rs.getTimestamp("csentim"));
				al.add(rs.getString("crcvid"));
				al.add(rs.getString("crcvnam"));

				// 将流程号附加到消息内容后
				strWf = rs.getString("wrkflwnum");
				String strWfvalue = "";
				if (strWf == null || strWf.equals("")) {

				} else if (strWf.indexOf(".") == -1) {

				} else {
					if (strWf.indexOf(";") != -1) {
						StringTokenizer st = new StringTokenizer(strWf, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							strWfvalue = strWfvalue + strCur;
							strWfvalue = strWfvalue + " ";
						}
						strWfvalue = "(" + strWfvalue + ")";
					} else {
						strWfvalue = strWfvalue + strWf;
						strWfvalue = "(" + strWfvalue + ")";
					}
				}
				String temp = rs.getString("cmsg") + strWfvalue;
				al.add(temp);
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
			}
			rs.close();
			cs.close();

			// 8 matches the eight entries added per row, with csentim at offset 2. Adding or
			// removing a column above means changing this width.
			collection = SortAl.sort(al, 8, 2, 1);

		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "MsgSesEJBBean", "getAllSndMsg", e
					.getMessage());              
			// Any failure, including a bad column name or sort error, reaches the caller as an
			// EJBException carrying only the message text.
			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (connIn != null)
					manager.freeConnection("enter" + tenantID, connIn);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"MsgSesEJBBean", "getAllSndMsg", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return collection;
	}

	// 分页取用户已发送的短消息，hlpmark 不为空时按关键字过滤
	public Collection getAllSndMsg(String tenantID, String cRcvusrId,
			int pageCount, int pageIndex, String hlpmark) {
		Connection connIn = null;
		ArrayList al = null;
		String sql = "";
		try {
			if (tenantID.equals("")) {
				// set default tenantID
				tenantID = "DBA";
			}

			al = new ArrayList();

			connIn = manager.getConnection("enter", tenantID);

			// hlpmark 不为空时加入关键字查询
			sql = "select c.c_usr_id as cid,a.c_nam as cnam,c.c_sentim as csentim,c.c_rcvusr_id as crcvid,";
			sql = sql + "b.c_nam as crcvnam,c.c_msg as cmsg,c.c_rcvtim as crcvtim,c.c_title as ctitle,";
			sql = sql + "c.c_wrkflwnum as wrkflwnum,c.c_curbnsnum as curbnsnum,c.c_innnam as innnam,";
			sql = sql + "c.c_sernum as sernum";
			sql = sql + " from ts_msg as c,ts_usr as a,ts_usr as b where a.c_id = c.c_usr_id and b.c_id = c.c_rcvusr_id and c.c_usr_id = ? and (c_delflg is null or c_delflg='' or c_delflg='N')";

			// This test must match the one used when binding parameter 2. If they disagree, the
			// statement has a different number of placeholders than bound values.
			if (hlpmark != "" && hlpmark != null) {
				sql = sql + " and c.c_msg like ? ";
			}

			PreparedStatement cs = connIn.prepareStatement(sql);
			cs.setString(1, cRcvusrId);
			if (hlpmark != "" && hlpmark != null) {
				cs.setString(2, "%" + Utils.replaceFuzzy(hlpmark) + "%");
			}
			ResultSet rs = cs.executeQuery();

			String strWf = "";

			// Each row adds 10 entries. The message is stored without a suffix, and wrkflwnum and
			// sernum follow as separate entries.
			while (rs.next()) {
				al.add(rs.getString("cid"));
				al.add(rs.getString("cnam"));
				al.add(rs.getTimestamp("csentim"));
				al.add(rs.getString("crcvid"));
				al.add(rs.getString("crcvnam"));

				strWf = rs.getString("wrkflwnum");
				String strWfvalue = "";
				if (strWf == null || strWf.equals("")) {

				} else if (strWf.indexOf(".") == -1) {

				} else {
					if (strWf.indexOf(";") != -1) {
						StringTokenizer st = new StringTokenizer(strWf, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							strWfvalue = strWfvalue + strCur;
							strWfvalue = strWfvalue + " ";
						}
						strWfvalue = "(" + strWfvalue + ")";
					} else {
						strWfvalue = strWfvalue + strWf;
						strWfvalue = "(" + strWfvalue + ")";
					}
				}
				al.add(rs.getString("cmsg"));
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
				al.add(rs.getString("wrkflwnum"));
				al.add(rs.getString("sernum"));
			}
			rs.close();
			cs.close();

			// hlpmark 不为空时加入关键字查询
			sql = "  select c.c_usr_id as cid,a.c_nam as cnam,c.c_sndtim as csentim,c.c_rcv_id as crcvid,";
			sql = sql + "b.c_nam as crcvnam,c.c_msg as cmsg,c.c_rectim as crcvtim,c.c_title as ctitle,";
			sql = sql + "c.c_wrkflwnum as wrkflwnum,c.c_curbnsnum as curbnsnum,c.c_innnam as innnam,";
			sql = sql + "c.c_sernum as sernum";
			// The archive table names its columns c_sndtim, c_rcv_id and c_rectim. The aliases map
			// them to the same names as the live query so both loops read rows identically.
			sql = sql + " from ts_msgarc as c,ts_usr as a,ts_usr as b where a.c_id = c.c_usr_id and b.c_id = c.c_rcv_id and c.c_usr_id = ? ";
			sql = sql + " and (c_delflg is null or c_delflg='' or c_delflg='N')";
			if (hlpmark != "" && hlpmark != null) {
				sql = sql + " and c.c_msg like ? ";
			}

			cs = connIn.prepareStatement(sql);
			cs.setString(1, cRcvusrId);
			if (hlpmark != "" && hlpmark != null) {
				cs.setString(2, "%" + Utils.replaceFuzzy(hlpmark) + "%");
			}
			rs = cs.executeQuery();

			while (rs.next()) {
				al.add(rs.getString("cid"));
				al.add(rs.getString("cnam"));
				al.add(rs.getTimestamp("csentim"));
				al.add(rs.getString("crcvid"));
				al.add(rs.getString("crcvnam"));

				strWf = rs.getString("wrkflwnum");
				String strWfvalue = "";
				if (strWf == null || strWf.equals("")) {

				} else if (strWf.indexOf(".") == -1) {

				} else {
					if (strWf.indexOf(";") != -1) {
						StringTokenizer st = new StringTokenizer(strWf, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							strWfvalue = strWfvalue + strCur;
							strWfvalue = strWfvalue + " ";
						}
						strWfvalue = "(" + strWfvalue + ")";
					} else {
						strWfvalue = strWfvalue + strWf;
						strWfvalue = "(" + strWfvalue + ")";
					}
				}
				al.add(rs.getString("cmsg"));
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
				al.add(rs.getString("wrkflwnum"));
				al.add(rs.getString("sernum"));
			}
			rs.close();
			cs.close();

			// 排序
			al = new ArrayList(SortAl.sort(al, 10, 2, 1));

			// 处理分页，每条记录占 10 项
			ArrayList alPage = new ArrayList();
			int iirow = 0;
			// Each row added above is exactly 10 entries, so i + 9 stays in range. pageIndex is
			// 1-based: with pageCount 10 and pageIndex 2, only rows 10 to 19 are copied. After the
			// loop, iirow equals the total row count.
			for (int i = 0; i < al.size(); i = i + 10) {
				if (iirow >= (pageCount * (pageIndex - 1))
						&& iirow < pageCount * pageIndex) {
					alPage.add(al.get(i));
					alPage.add(al.get(i + 1));
					alPage.add(al.get(i + 2));
					alPage.add(al.get(i + 3));
					alPage.add(al.get(i + 4));
					alPage.add(al.get(i + 5));
					alPage.add(al.get(i + 6));
					alPage.add(al.get(i + 7));
					alPage.add(al.get(i + 8));
					alPage.add(al.get(i + 9));
				}
				iirow++;
			}

			// 返回当前页列表和记录总数
			al = new ArrayList();
			al.add(alPage);
			Integer num = new Integer(iirow);
			// The second element is the total number of rows across both tables, as a String, not
			// the size of this page.
			al.add(num.toString());

		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "MsgSesEJBBean", "getAllSndMsg", e
					.getMessage());

			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (connIn != null)
					manager.freeConnection("enter" + tenantID, connIn);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"MsgSesEJBBean", "getAllSndMsg", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return al;
	}

	/**
	 * 发送手机短信：短信操作模式为 O 时，按 SPCOMP 选项写入 sendmsg_log 表或经短信网关发送
	 * 
	 * @param tenantID
	 * @param pUsrId
	 * @param rcvUsrId 以分号分隔的手机号
	 * @param msg
	 */
	public boolean msgMblSnd(String tenantID, String pUsrId, String rcvUsrId,
			String msg) {

		try {
			System.out.println("msgMblSnd Begin...");

			try {
				if(tenantID.equals("")){
					//空的tenantID，设置默认值
					tenantID = "DBA";
				}				
				PreparedStatement psIn = null;
				Object objRef = null;
				OptSesEJBBean optSesEJB = new OptSesEJBBean();
				UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
				// 获得 选项SPCOMP 的值，缺省为 T
				String spcomp = optSesEJB.getOptVal(tenantID, "SPCOMP");
				if (spcomp == null) {
					spcomp = "T";
				}

				// 获得 选项corpmsgispnoself 的值 企信号
				// 获得 选项 smsoperationmode 短信操作模式
				String corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
				String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
				if (corpmsgispnoself == null) corpmsgispnoself = "";
				if (smsoperationmode == null) smsoperationmode = "";
				// rcvUsrId 中可含多个以分号分隔的手机号
				String[] persons = rcvUsrId.split(";");
				// 对于每个手机号，长度有效时才发送
				for (int i = 0; i < persons.length; i++) {
					String strStfcod = "";
					String strStfnam = "";
					String strMovetel = "";
					// The sender's info is read again for every recipient. An entry at index 3
					// that is null leaves both the staff code and the name empty.
					Vector vctTmp1 = (Vector) usrPrmSesEJB.getUsrInf(tenantID,
							pUsrId);
					if (vctTmp1.get(3) == null) {
						strStfcod = "";
						strStfnam = "";
					} else {
						strStfcod = vctTmp1.get(3).toString().trim();
						strStfnam = vctTmp1.get(0).toString().trim();
					}
					strMovetel = persons[i];
					// Only numbers of length 11, 13 or 14 are used. Others, and empty entries such
					// as the one from "a;;b", are skipped without error, and the method still
					// returns true.
					if (strMovetel.equals("")
							|| (strMovetel.length() != 11
									&& strMovetel.length() != 13 && strMovetel
									.length() != 14)) {
						continue;
					}
					// userid in sendmsg_log is the CORPMSGISPNOSELF prefix followed by the
					// sender's staff code.
					String strStfcodex = corpmsgispnoself.trim() + strStfcod;
					// msg is changed in place, so the "(来自...)" suffix is added once. Later
					// recipients find it already present and get the same text.
					if (msg.indexOf("(来自") == -1) {
						msg = msg + "(来自" + strStfnam + ")";
					}
					// 短信操作模式为 O 时才发送
					if (smsoperationmode.equals("O")) {
						if ((spcomp.equals("T"))) { // 写入 sendmsg_log 表
							Connection connIn = null;
							connIn = manager.getConnection("sms");
							String insertSQL = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";
							insertSQL = insertSQL + "?";
							insertSQL = insertSQL + ",?";
							insertSQL = insertSQL + ",?";

							Timestamp nowDate = new Timestamp(System
									.currentTimeMillis());
							// Timestamp.toString() drops trailing zeros from the fraction and
							// keeps at least one digit, so appending "000" guarantees the string
							// reaches index 23. For a fraction of ".5", the time slice (11, 23)
							// becomes "hh:mm:ss.500", and (0, 10) is the date part.
							String strnowDate = nowDate.toString().trim();
							strnowDate = strnowDate + "000";
							insertSQL = insertSQL + ",?";
							insertSQL = insertSQL + ",?";
							// backcode and backtype are written as SQL NULL and issend as 0. Only
							// the first five values are bound.
							insertSQL = insertSQL + "," + null;
							insertSQL = insertSQL + "," + null;
							insertSQL = insertSQL + "," + "0" + ");";

							psIn = connIn.prepareStatement(insertSQL);
							psIn.setString(1, strStfcodex);
							psIn.setString(2, strMovetel);
							psIn.setString(3, msg);
							psIn.setString(4, strnowDate.substring(0, 10));
							psIn.setString(5, strnowDate.substring(11, 23));
							psIn.executeUpdate();
							psIn.close();
							connIn.close();

						} else if ((spcomp.equals("B"))) { // 经短信网关直接发送
							try {
								sendSMS(tenantID, strStfcod, strMovetel, msg);
							} catch (Exception es) {
								// The gateway's own error is replaced by a fixed message. The
								// outer catch at the end logs it and rethrows with that message.
								throw new EJBException("短消息发送失败！");
							}
						} else if ((spcomp.equals("M"))) { // 经短信网关直接发送
							try {
								sendEmaySMS(tenantID, strStfcod, strMovetel, msg);
							} catch (Exception es) {
								throw new EJBException("短消息发送失败！");
							}
						}
					}
				}
				return true;
			} catch (SQLException e) {
				log
						.writeLog("ERROR", strCommonIP, strCommonUser,
								"MsgSesEJBBean", "msgMblSnd", e.getMessage());
				throw new EJBException("短消息通讯失败！");
			} catch (Exception e) {
				log
						.writeLog("ERROR", strCommonIP, strCommonUser,
								"MsgSesEJBBean", "msgMblSnd", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		} finally {

		}
	}

	// 加入 wrkflwnum, curbnsnum 的值
	public boolean msgSnd(String tenantID, String rcvstl, String sndstl,
			String pUsrId, String rcvUsrId, String msg, String wrkflwnum,
			String curbnsnum, String innnam, String msgsort) {
		// 缺省参数 strRtFlag 为 'Y'
		return msgSnd(tenantID, rcvstl, sndstl, pUsrId, rcvUsrId, msg,
				wrkflwnum, curbnsnum, innnam, msgsort, "Y");
	}

}
