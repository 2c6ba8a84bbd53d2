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
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.naming.InitialContext;
import staticobject.UserState;
import staticobject.UserStateOne;
import common.batch.UsrOnLineQueue;
import common.cache.msg.MsgCache;
import common.mail.Mail;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Statement;
import maillib.MailInfSesBean;
import java.util.LinkedHashMap;
import java.util.Map;
import common.cache.msg.MsgDTO;
import codset.CodSetSesBean;
import melvavik.DocInfSesBean;
import java.util.Hashtable;
import enterepusr.EntUsrSesBean;
import java.util.HashMap;
import common.db.DBManipulation1;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import common.URLManage;
import java.io.StringReader;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import emay.EmayClient;
import java.net.URLEncoder;
import java.sql.DriverManager;
import ecp.comm.IFactory;
import ecp.comm.MsgFactory;
import ecp.comm.SaveCommTrack;
import entcgi.entweixin.crm.Audit;
import java.text.DateFormat;
import java.text.ParseException;
import msnrobot.MsnRobot;

/**
 * <p>
 * Title:短消息管理
 * </p>
 * <p>
 * Each public method opens its own pooled connection for the tenant and hands it back under the
 * key "enter" + tenant ID.
 * </p>
 * <p>
 * This class writes user and workflow messages to ts_msg or ts_msgarc for a tenant. When a row
 * goes to ts_msg, it also pushes the message into MsgCache for the receiver.
 * </p>
 * <p>
 * Session methods over the ts_msg and cregdtl tables. Each read method returns one flat collection
 * holding a fixed number of values per row, so callers must walk it in steps of that count and in
 * the order shown.
 * </p>
 * <p>
 * Message service: sends texts to tenant users, forwards replies from the SMS tables to each
 * client's reply URL, and reads, flags and deletes ts_msg records.
 * </p>
 */

public class MsgSesEJBBean {

	static int intTime = 0;
	/**
	 * Shared connection pool. Every method here borrows with getConnection(name, tenant) and gives
	 * the connection back with freeConnection(name + tenant), so the two keys must stay in step
	 * when either is changed. The "sms" and "enterOracleDS" pools follow the same rule with their
	 * own names.
	 */
	DBConnectionManager manager = DBConnectionManager.getInstance();
	Properties propsenter = new Properties();
	static Logger log = new Logger(); // 写日志类
	/**
	 * Set by setService. It is written into every log line and passed on to
	 * DocInfSesBean.setService. Because it is instance state, callers that share one instance also
	 * share this log context.
	 */
	String strCommonIP = ""; // 登录IP
	String strCommonUser = ""; // 登录账号
	String strDbname = "";
	/**
	 * Prefix for the attachment folders in msgDel and for srvdb.properties in getSrvConnection.
	 * Paths are built by plain concatenation, so the value must end with a separator or be empty.
	 * For example, "/srv/" gives "/srv/EnterCRM/bin/srvdb.properties".
	 */
	String jbosspath = "";
	boolean bMailDEBUG = true;

	/**
	 * Reads the database name and the server path from EntSys once per instance. A failure is only
	 * logged. jbosspath then stays "", so the later file paths resolve against the process working
	 * directory.
	 */
	public MsgSesEJBBean() {
		// 取库名和 JBoss 路径
		try {
			strDbname = EntSys.getDbname();
			jbosspath = EntSys.getJbossPath();
			// A null path becomes "" so that later concatenation does not produce paths that begin
			// with the text "null".
			if (jbosspath == null) {
				jbosspath = "";
			} else {
				jbosspath = jbosspath.trim();
			}

		} catch (Exception e) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"ejbCreate", e.getMessage());
		}
	}

	/**
	 * Only stores the caller's IP and account for log lines; tenantID is not used here. The values
	 * persist on the instance until the next call.
	 */
	public void setService(String tenantID, String inIP, String inUser) {
		try {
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
		CallableStatement cs = null;
		ArrayList al = null;
		Collection collection = null;
		try {
			// A null tenantID throws NullPointerException here. The catch below reports it as an
			// EJBException, like every other failure in this method.
			if (tenantID.equals("")) {
				// set default tenantID
				tenantID = "DBA";
			}

			al = new ArrayList();

			connIn = manager.getConnection("enter", tenantID);

			// Each row of the stored procedure becomes eight list entries, in this order: cid,
			// cnam, csentim, crcvid, crcvnam, cmsg with the attachment suffix, crcvtim, ctitle.
			// Callers must read the result in steps of eight.
			cs = connIn
					.prepareCall("{call DBA.entsp_tsmsg_getAllSndMsg(?)}");
			cs.setString(1, cRcvusrId);
			ResultSet rs = cs.executeQuery();

			String strWf = "";

			while (rs.next()) {
				al.add(rs.getString("cid"));
				al.add(rs.getString("cnam"));
				al.add(rs.getTimestamp("csentim"));
				al.add(rs.getString("crcvid"));
				al.add(rs.getString("crcvnam"));

				// 将流程号附加到消息内容后
				strWf = rs.getString("wrkflwnum");
				String strWfvalue = "";
				// Only values containing a dot are appended. "a.doc;b.txt" gives "(a.doc b.txt )",
				// with a trailing space inside the brackets, and "a.doc" gives "(a.doc)". Null,
				// empty or dot-free values add nothing, and the message text is kept unchanged.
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
				al.add(rs.getString("cmsg") + strWfvalue);
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
			}
			rs.close();
			cs.close();

			// The archive procedure yields the same eight-value row shape, so archived and live
			// messages end up in one list before sorting.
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
				al.add(rs.getString("cmsg") + strWfvalue);
				al.add(rs.getTimestamp("crcvtim"));
				al.add(rs.getString("ctitle"));
			}
			rs.close();
			cs.close();

			// The 8 equals the number of values added per row, and position 2 of each row holds
			// csentim. The sorted collection is what the method returns; it is not paged.
			collection = SortAl.sort(al, 8, 2, 1);

		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "MsgSesEJBBean", "getAllSndMsg", e
					.getMessage());              
			// Only the message text of the cause travels in the EJBException. The finally block
			// still returns the connection.
			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (cs != null)
					cs.close();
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
		PreparedStatement cs = null;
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

			// The keyword adds a second placeholder. The bind below is guarded by the same test,
			// so parameter 2 is set exactly when the SQL text contains it.
			if (hlpmark != null && !hlpmark.equals("")) {
				sql = sql + " and c.c_msg like ? ";
			}

			cs = connIn.prepareStatement(sql);
			cs.setString(1, cRcvusrId);
			if (hlpmark != null && !hlpmark.equals("")) {
				// The keyword goes through Utils.replaceFuzzy and is then wrapped in % for a
				// contains match on c_msg.
				cs.setString(2, "%" + Utils.replaceFuzzy(hlpmark) + "%");
			}
			// Only rows whose c_delflg is null, empty or N are read. delSentMsg sets the flag to
			// Y, which hides a row from this list without removing it.
			ResultSet rs = cs.executeQuery();

			String strWf = "";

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
				// Each row here carries ten values: the first eight as in the other overload but
				// with cmsg unchanged, then wrkflwnum and sernum. Callers of this overload read in
				// steps of ten.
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
			sql = sql + " from ts_msgarc as c,ts_usr as a,ts_usr as b where a.c_id = c.c_usr_id and b.c_id = c.c_rcv_id and c.c_usr_id = ? ";
			sql = sql + " and (c_delflg is null or c_delflg='' or c_delflg='N')";
			if (hlpmark != null && !hlpmark.equals("")) {
				sql = sql + " and c.c_msg like ? ";
			}

			cs = connIn.prepareStatement(sql);
			cs.setString(1, cRcvusrId);
			if (hlpmark != null && !hlpmark.equals("")) {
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
			// Paging walks rows of ten values. With pageCount 20 and pageIndex 3, rows 40 to 59
			// are kept. iirow ends as the total row count, not the page size, and that total is
			// what is reported.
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
			al.add(Integer.toString(iirow));

		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "MsgSesEJBBean", "getAllSndMsg", e
					.getMessage());

			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (cs != null)
					cs.close();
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
				// The option and user beans are created directly here, while msgSnd looks the
				// option bean up through JNDI.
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
					// The sender's details are fetched again for each number. Position 3 is the
					// staff code and position 0 the name; a null at position 3 blanks both.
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
					// Lengths 11, 13 and 14 are accepted. An 11-digit mobile number passes, while
					// a 12-character entry or an empty entry from "a;;b" is skipped without error.
					if (strMovetel.equals("")
							|| (strMovetel.length() != 11
									&& strMovetel.length() != 13 && strMovetel
									.length() != 14)) {
						continue;
					}
					// The user ID stored with the text is the CORPMSGISPNOSELF option followed by
					// the staff code. With option "88" and code "0012" it is "880012".
					String strStfcodex = corpmsgispnoself.trim() + strStfcod;
					// The marker is tested on msg itself, and msg is reassigned. The first number
					// tags the text, and later numbers reuse the tagged text rather than tagging
					// it twice.
					if (msg.indexOf("(来自") == -1) {
						msg = msg + "(来自" + strStfnam + ")";
					}
					// 短信操作模式为 O 时才发送
					if (smsoperationmode.equals("O")) {
						if ((spcomp.equals("T"))) { // 写入 sendmsg_log 表
							// Each number borrows and frees its own connection from the "sms"
							// pool. That pool name has no tenant suffix, so all tenants write to
							// the same sendmsg_log.
							Connection connIn = null;
							connIn = manager.getConnection("sms");
							String insertSQL = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";
							insertSQL = insertSQL + "?";
							insertSQL = insertSQL + ",?";
							insertSQL = insertSQL + ",?";

							// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f with one to nine
							// fraction digits. Appending "000" guarantees at least 23 characters,
							// so substring(0,10) is the date and substring(11,23) is hh:mm:ss.fff.
							// For a time of 12:05:09.5 the stored time becomes "12:05:09.500".
							Timestamp nowDate = new Timestamp(System
									.currentTimeMillis());
							String strnowDate = nowDate.toString().trim();
							strnowDate = strnowDate + "000";
							insertSQL = insertSQL + ",?";
							insertSQL = insertSQL + ",?";
							// backcode and backtype are written as SQL null literals, and issend
							// as 0, inside the statement text rather than bound.
							insertSQL = insertSQL + "," + null;
							insertSQL = insertSQL + "," + null;
							insertSQL = insertSQL + "," + "0" + ");";

							try {
								psIn = connIn.prepareStatement(insertSQL);
								psIn.setString(1, strStfcodex);
								psIn.setString(2, strMovetel);
								psIn.setString(3, msg);
								psIn.setString(4, strnowDate.substring(0, 10));
								psIn.setString(5, strnowDate.substring(11, 23));
								psIn.executeUpdate();
							} finally {
								if (psIn != null)
									psIn.close();
								manager.freeConnection("sms", connIn);
							}

						} else if ((spcomp.equals("B"))) { // 经短信网关直接发送
							try {
								sendSMS(tenantID, strStfcod, strMovetel, msg);
							} catch (Exception es) {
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
				// Returns true once every number has been handled. This includes the case where
				// SMSOPERATIONMODE is not O and nothing is sent at all.
				return true;
			} catch (SQLException e) {
				// SQL errors are reported with a fixed text and other errors with their own
				// message. Both arrive as EJBException.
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

	/**
	 * 信息发送入口
	 * 
	 * @param rcvstl
	 *            F企业内部人员 L在线人员 M短消息 E邮件
	 * @param sndstl
	 *            S 给个人发送 G 给组内人员发送 L 给在线人员发送 B 广播 A 发给admin
	 * @param pUsrId
	 *            原发送人Id
	 * @param rcvUsrId
	 *            接收人Id
	 * @param msg
	 *            消息内容
	 * @param wrkflwnum
	 *            工作流编号
	 * @param curbnsnum
	 *            当前业务环节
	 * @param innnam
	 *            内部群主名
	 * @param msgsort
	 *            消息分类
	 * @param strRtFlag
	 *            代表该短消息是否为系统发送
	 * @return boolean 发送完成返回true，失败时抛出EJBException
	 */
	public boolean msgSnd(String tenantID, String rcvstl, String sndstl, String pUsrId, String rcvUsrId, String msg,
			String wrkflwnum, String curbnsnum, String innnam, String msgsort, String strRtFlag) {
		Connection connection = null;
		PreparedStatement cs111 = null;
		String spcomp = null;
		String sql = "";
		// The JNDI context comes from Utils.getEjbProp and is used only to look up the option
		// bean.
		InitialContext ctx = Utils.getEjbProp();
		try {
			if (tenantID.equals(""))
				tenantID = "DBA";
			OptSesEJBLocal optSesEJB = null;
			UsrPrmSesEJBBean usrPrmSesEJB = null;
			// A missing binding or a failed cast throws here, before anything is sent, and ends
			// the whole call as EJBException.
			optSesEJB = (OptSesEJBLocal) ctx.lookup("OptSesEJBBean/remote");
			usrPrmSesEJB = new UsrPrmSesEJBBean();
			if (innnam == null)
				innnam = "";
			String strStfcod = "";
			String strStfnam = "";
			spcomp = optSesEJB.getOptVal(tenantID, "SPCOMP"); // 得到短消息接口参数
			if (spcomp == null)
				spcomp = "T";
			// This connection serves the ts_sysreg read and the ts_usr lookups below. Helpers such
			// as onlSnd, isSysUsr and wrkFlwSnd borrow further connections from the same pool
			// while this one is held.
			connection = this.manager.getConnection("enter", tenantID);
			Vector vctTmp1 = (Vector) usrPrmSesEJB.getUsrInf(tenantID, pUsrId); // 本函数是得到用户的信息
			if (vctTmp1.get(3) == null) {
				strStfcod = "";
				strStfnam = "";
			} else {
				strStfcod = vctTmp1.get(3).toString().trim(); // 员工编码
				strStfnam = vctTmp1.get(0).toString().trim(); // 员工姓名
			}
			String SystemNam = "";
			// 得到系统名称
			sql = "select c_regnum,c_syspwd,c_login,c_logindate,c_usrqry,c_limitdate,c_interval,c_cpuid,c_registid from ts_sysreg";
			cs111 = connection.prepareStatement(sql);
			ResultSet resset = cs111.executeQuery();
			while (resset.next()) {
				if (resset.getString("c_regnum") == null)
					SystemNam = "";
				else
					SystemNam = resset.getString("c_regnum").toString().trim();
			}
			resset.close();
			cs111.close();
			// UserState is the in-memory online registry. The F and L branches use it for online
			// checks and for the L send style.
			UserState userState = UserState.getInstance();
			// Each rcvstl branch tests the sndstl codes with separate ifs. Since the codes differ,
			// at most one block runs. An unknown code in either argument does nothing, and the
			// method still returns true.
			if (rcvstl.equals("F")) {
				if (sndstl.equals("S")) {
					// 个人
					String corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
					String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
					if (corpmsgispnoself == null)
						corpmsgispnoself = "";
					if (smsoperationmode == null)
						smsoperationmode = "";
					// Receivers are separated by ";". split drops trailing empty strings, so
					// "a;b;" gives two entries, while "a;;b" gives an empty middle entry that
					// matches no user and no phone length.
					String[] persons = rcvUsrId.split(";");
					for (int i = 0; i < persons.length; i++) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						PreparedStatement csmIn = null;
						ResultSet rIn = null;
						// 这是系统内部用户
						if (isSysUsr(tenantID, persons[i])) {
							onlSnd(tenantID, senTim, pUsrId, persons[i], msg, sndstl, rcvstl, wrkflwnum, curbnsnum,
									innnam, msgsort, strRtFlag);
							// The mail fallback only applies when UserState has an entry for the
							// receiver, the entry is not online, and the receiver's receive label
							// is E.
							UserStateOne userStateOne = userState.getUserStateOne(persons[i]);
							if (userStateOne != null) {
								if (!"Y".equals(userStateOne.getOnlineState())) {
									// 接收人不在线且设为邮件接收时，以邮件告知
									if ("E".equals(userStateOne.getC_recmsglbl())) {
										String strmailusr = "";
										String strmailpsw = "";
										String strmailadd = "";
										String strmailsmtpadd = "";
										String strmailsmtpsslflg = "";
										String strmailsmtpport = "";

										// 邮箱地址
										ArrayList al = optSesEJB.getUsrMailParamInfo(tenantID, pUsrId, "%", "%");
										// Sender settings come from the first row of
										// getUsrMailParamInfo, with admin's row as the fallback.
										// Positions 0, 1, 2, 4, 10 and 11 are read as address,
										// account, password, SMTP host, SSL flag and port.
										if (al.size() > 0) {// 取本人的邮件参数
											ArrayList arrlst = (ArrayList) al.get(0);
											strmailadd = arrlst.get(0).toString().trim();
											strmailusr = arrlst.get(1).toString().trim();
											strmailpsw = arrlst.get(2).toString().trim();
											strmailsmtpadd = arrlst.get(4).toString().trim();
											strmailsmtpsslflg = arrlst.get(10).toString().trim();
											strmailsmtpport = arrlst.get(11).toString().trim();
										} else {// 取admin的邮件参数
											al = optSesEJB.getUsrMailParamInfo(tenantID, "admin", "%", "%");
											if (al.size() > 0) {// 取admin的邮件参数
												ArrayList arrlst = (ArrayList) al.get(0);
												strmailadd = arrlst.get(0).toString().trim();
												strmailusr = arrlst.get(1).toString().trim();
												strmailpsw = arrlst.get(2).toString().trim();
												strmailsmtpadd = arrlst.get(4).toString().trim();
												strmailsmtpsslflg = arrlst.get(10).toString().trim();
												strmailsmtpport = arrlst.get(11).toString().trim();
											}
										}

										// 收件人邮箱地址
										String eml_to = "";
										// select * is read only for c_eml, and the loop keeps the
										// last match. An empty address means no mail and no
										// archive row.
										sql = "select * from ts_usr where c_id =? ";
										PreparedStatement csmt = connection.prepareStatement(sql);
										csmt.setString(1, persons[i].trim());
										ResultSet rset = csmt.executeQuery();
										while (rset.next()) {
											if (rset.getString("c_eml") == null)
												eml_to = "";
											else
												eml_to = rset.getString("c_eml").toString().trim();
										}
										rset.close();
										csmt.close();

										if (!eml_to.equals("")) {
											String rec_stfnam = "";
											Vector vtr = (Vector) usrPrmSesEJB.getUsrInf(tenantID, persons[i]); // 本函数是得到每个用户的信息
											if (vtr.get(3) == null) {
												rec_stfnam = "";
											} else {
												rec_stfnam = vtr.get(0).toString().trim(); // 员工姓名
											}
											String strsubject = strStfnam + "   发给 (" + rec_stfnam + ") 的邮件"; // 主题
											// Mail to the user "enter" gets the system name from
											// ts_sysreg added to the subject.
											if (persons[i].trim().equals("enter")) {
												strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
											}
											// 发邮件
											sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr,
													strmailpsw, strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to,
													msg);
											// After mailing, a copy goes to ts_msgarc with the
											// read time equal to the send time, so it counts as
											// already read.
											SaveMorE(tenantID, pUsrId, senTim, persons[i], msg, sndstl, rcvstl, "", "",
													"", "");
										}
									}
								}
							}
						} else {
							// 这是系统外部用户
							if (persons[i].length() == 11 || persons[i].length() == 13 || persons[i].length() == 14) {
								// Entries that are not users are texted only when their length is
								// 11, 13 or 14. Any other entry is dropped silently.
								sendMobileMsg(tenantID, strStfcod, strStfnam, persons[i], msg);
							}
						}
					}
				}
				// Members come from position 3 of getGrpInf as a String array. Each is kept only
				// if ts_usr has it with c_usestalbl other than F. The HashSet removes a member
				// listed twice within one group, but a user in two groups gets one message per
				// group.
				if (sndstl.equals("G")) {
					// 组内人员
					String[] groups = rcvUsrId.split(";");
					for (int i = 0; i < groups.length; i++) {
						List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[i]));
						String[] psnsPerGrp = (String[]) Grp.get(3);
						HashSet hs = new HashSet();
						for (int j = 0; j < psnsPerGrp.length; j++) {
							PreparedStatement pst = connection.prepareStatement(
									"select c_id from ts_usr where c_usestalbl!='F' and c_id=?");
							pst.setString(1, psnsPerGrp[j]);
							ResultSet rst = pst.executeQuery();
							if (rst.next())
								hs.add(psnsPerGrp[j]);
							rst.close();
							pst.close();
						}
						Iterator it = hs.iterator();
						while (it.hasNext()) {
							Timestamp senTim = new Timestamp(System.currentTimeMillis());
							// Group, broadcast and admin sends in branch F go through wrkFlwSnd.
							// That method writes ts_msg only for online receivers and texts the
							// others whose receive label is M.
							wrkFlwSnd(tenantID, senTim, pUsrId, it.next().toString(), msg, sndstl, rcvstl, wrkflwnum,
									curbnsnum, innnam, msgsort, strRtFlag);
						}
					}
				}
				if (sndstl.equals("L")) {
					// The L send style reaches only the users that UserState currently lists as
					// online. Null entries in that list are skipped.
					List<UserStateOne> usrLst = userState.getOnlineUsers();
					for (UserStateOne usr : usrLst) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						String usrnum;
						if (usr != null) {
							usrnum = usr.getUserId();
							onlSnd(tenantID, senTim, pUsrId, usrnum, msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
									msgsort, strRtFlag);
						}
					}
				}
				if (sndstl.equals("B")) {
					// 广播
					List v = new ArrayList(usrPrmSesEJB.getUsrLst(tenantID)); // 本函数是得到所有用户的信息
					for (int i = 0; i < v.size(); i = i + 4) {
						String oneId = v.get(i).toString();
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						wrkFlwSnd(tenantID, senTim, pUsrId, oneId, msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
								msgsort, strRtFlag);
					}
				}
				if (sndstl.equals("A")) {
					Timestamp senTim = new Timestamp(new Date().getTime());
					wrkFlwSnd(tenantID, senTim, pUsrId, "admin", msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
							msgsort, strRtFlag);
				}
			} else if (rcvstl.equals("L")) {
				// 在线发送
				if (sndstl.equals("S")) {
					// 个人
					String[] persons = rcvUsrId.split(";");
					for (int i = 0; i < persons.length; i++) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						onlSnd(tenantID, senTim, pUsrId, persons[i], msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
								msgsort, strRtFlag);
					}
				}
				if (sndstl.equals("G")) {
					// 组内人员
					String[] groups = rcvUsrId.split(";");
					for (int i = 0; i < groups.length; i++) {
						List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[i]));
						String[] psnsPerGrp = (String[]) Grp.get(3);
						HashSet hs = new HashSet();
						for (int j = 0; j < psnsPerGrp.length; j++) {
							PreparedStatement pst = connection.prepareStatement(
									"select c_id from ts_usr where c_usestalbl!='F' and c_id=?");
							pst.setString(1, psnsPerGrp[j]);
							ResultSet rst = pst.executeQuery();
							if (rst.next())
								hs.add(psnsPerGrp[j]);
							rst.close();
							pst.close();
						}
						Iterator it = hs.iterator();
						while (it.hasNext()) {
							Timestamp senTim = new Timestamp(System.currentTimeMillis());
							onlSnd(tenantID, senTim, pUsrId, it.next().toString(), msg, sndstl, rcvstl, wrkflwnum,
									curbnsnum, innnam, msgsort, strRtFlag);
						}
					}
				}
				if (sndstl.equals("L")) {
					List<UserStateOne> usrLst = userState.getOnlineUsers();
					for (UserStateOne usr : usrLst) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						if (usr != null) {
							onlSnd(tenantID, senTim, pUsrId, usr.getUserId(), msg, sndstl, rcvstl, wrkflwnum,
									curbnsnum, innnam, msgsort, strRtFlag);
						}
					}
				}
				if (sndstl.equals("B")) {
					// 广播
					List v = new ArrayList(usrPrmSesEJB.getUsrLst(tenantID)); // 本函数是得到所有用户的信息
					for (int i = 0; i < v.size(); i = i + 4) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						String oneId = v.get(i).toString();
						onlSnd(tenantID, senTim, pUsrId, oneId, msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
								msgsort, strRtFlag);
					}
				}
				if (sndstl.equals("A")) {
					Timestamp senTim = new Timestamp(System.currentTimeMillis());
					onlSnd(tenantID, senTim, pUsrId, "admin", msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
							msgsort, strRtFlag);
				}
			} else if (rcvstl.equals("M")) {
				// 短消息
				if (sndstl.equals("S")) {
					// 个人
					String corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
					String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
					if (corpmsgispnoself == null)
						corpmsgispnoself = "";
					if (smsoperationmode == null)
						smsoperationmode = "";
					String[] persons = rcvUsrId.split(";");
					int intPersonCount = persons.length;
					// A known user gets a ts_msg row and a text to each number in their mobile
					// field (position 6 of getUsrInf, which may itself be ";"-separated). Other
					// entries are texted directly if their length is 11, 13 or 14.
					for (int i = 0; i < intPersonCount; i++) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis()); // 得到短消息发送时间
						if (isSysUsr(tenantID, persons[i])){
							// 这是系统内部用户
							onlSnd(tenantID, senTim, pUsrId, persons[i], msg, sndstl, rcvstl, wrkflwnum, curbnsnum,
									innnam, msgsort, strRtFlag);
							String strMovetel = "";
							Vector vctTmp = (Vector) usrPrmSesEJB.getUsrInf(tenantID, persons[i]); // 本函数是得到每个用户的信息
							if (vctTmp.get(6) == null) {
								strMovetel = "";
							} else {
								strMovetel = vctTmp.get(6).toString().trim(); // 移动电话
							}
							// 在员工编码前附加CORPMSGISPNOSELF参数
							String strStfcodex = corpmsgispnoself.trim() + strStfcod;
							if (msg.indexOf("(来自") == -1) // 用来判断短消息内容是否已经有了“（来自某人）”
							{
								msg = msg + "(来自" + strStfnam + ")";
							}
							// Texts go out only when SMSOPERATIONMODE is O. In any other mode a
							// known user still gets the ts_msg row.
							Connection connIn = null;
							if (smsoperationmode.equals("O")) {
								if (spcomp.equals("T")) {
									// One sms connection serves every number of this user. The
									// finally frees it even when an insert fails.
									connIn = manager.getConnection("sms");
									try {
										String strMove[] = strMovetel.split(";");
										for (int j = 0; j < strMove.length; j++) // 可能有多个接收路由
										{
											String strTmpMove = strMove[j];
											if (strTmpMove.length() == 11 || strTmpMove.length() == 13
													|| strTmpMove.length() == 14) { // 验证短消息路由的合法性，路由长度须为11、13或14位
												String insertSQL = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";
												insertSQL = insertSQL + "?";
												insertSQL = insertSQL + ",?";
												insertSQL = insertSQL + ",?"; // 短消息内容
												Timestamp nowDate = new java.sql.Timestamp(System.currentTimeMillis());
												String strnowDate = nowDate.toString().trim();
												strnowDate = strnowDate + "000";
												insertSQL = insertSQL + ",?";
												insertSQL = insertSQL + ",?";
												insertSQL = insertSQL + ",null";
												insertSQL = insertSQL + ",null";
												insertSQL = insertSQL + ",0);";
												PreparedStatement statement = connIn.prepareStatement(insertSQL);
												statement.setString(1, strStfcodex);
												statement.setString(2, strTmpMove);
												statement.setString(3, msg);
												statement.setString(4, strnowDate.substring(0, 10));
												statement.setString(5, strnowDate.substring(11, 23));
												statement.executeUpdate();
												statement.close();
											}
										}
									} finally {
										if (connIn != null) {
											this.manager.freeConnection("sms", connIn);
										}
									}
								}
								// B and M are separate ifs, but spcomp holds a single value, so at
								// most one of T, B and M runs. Any other value sends no text.
								if (spcomp.equals("B")) {
									String strMove[] = strMovetel.split(";");
									for (int j = 0; j < strMove.length; j++) // 可能有多个接收路由
									{
										String strTmpMove = strMove[j];
										if (strTmpMove.length() == 11 || strTmpMove.length() == 13
												|| strTmpMove.length() == 14) { // 验证短消息路由的合法性，路由长度须为11、13或14位
											try {
												sendSMS(tenantID, strStfcod, strTmpMove, msg);
											} catch (Exception e) {
												throw new EJBException("短信发送失败！");
											}
										}
									}
								}
								if (spcomp.equals("M")) {
									String strMove[] = strMovetel.split(";");
									for (int j = 0; j < strMove.length; j++) // 可能有多个接收路由
									{
										String strTmpMove = strMove[j];
										if (strTmpMove.length() == 11 || strTmpMove.length() == 13
												|| strTmpMove.length() == 14) { // 验证短消息路由的合法性，路由长度须为11、13或14位
											try {
												sendEmaySMS(tenantID, strStfcod, strTmpMove, msg);
											} catch (Exception e) {
												throw new EJBException("短消息发送失败！");
											}
										}
									}
								}
							}
						} else {
							// 这是系统外部用户
							if (persons[i].length() == 11 || persons[i].length() == 13 || persons[i].length() == 14) {
								sendMobileMsg(tenantID, strStfcod, strStfnam, persons[i], msg);
							}
						}
					}
				}
				// For G, L and B the M style only texts, through the helper methods; no ts_msg
				// rows are written on these paths.
				if (sndstl.equals("G")) { // 组内人员
					sendMobileMsgForGroup(tenantID, strStfcod, strStfnam, rcvUsrId, msg);
				}
				if (sndstl.equals("L")) { // 在线人员
					sendMobileMsgForOnLUsr(tenantID, strStfcod, strStfnam, msg);
				}
				if (sndstl.equals("B")) { // 广播
					sendMobileMsgForAllUsr(tenantID, strStfcod, strStfnam, msg);
				}
				if (sndstl.equals("A")) { // 发给超级管理员
					// Admin's number comes from getMbl. sendMobileMsg ignores a null or empty
					// number.
					String strMovetel = usrPrmSesEJB.getMbl(tenantID, "admin");
					sendMobileMsg(tenantID, strStfcod, strStfnam, strMovetel, msg);
				}
			} else if (rcvstl.equals("E")) {
				// 邮件
				String strmailusr = "";
				String strmailpsw = "";
				String strmailadd = "";
				String strmailsmtpadd = "";
				String strmailsmtpsslflg = "";
				String strmailsmtpport = "";

				ArrayList al = optSesEJB.getUsrMailParamInfo(tenantID, pUsrId, "%", "%");
				if (al.size() > 0) {// 取本人的邮件参数
					ArrayList arrlst = (ArrayList) al.get(0);
					strmailadd = arrlst.get(0).toString().trim();
					strmailusr = arrlst.get(1).toString().trim();
					strmailpsw = arrlst.get(2).toString().trim();
					strmailsmtpadd = arrlst.get(4).toString().trim();
					strmailsmtpsslflg = arrlst.get(10).toString().trim();
					strmailsmtpport = arrlst.get(11).toString().trim();
				} else {// 取admin的邮件参数
					al = optSesEJB.getUsrMailParamInfo(tenantID, "admin", "%", "%");
					if (al.size() > 0) {// 取admin的邮件参数
						ArrayList arrlst = (ArrayList) al.get(0);
						strmailadd = arrlst.get(0).toString().trim();
						strmailusr = arrlst.get(1).toString().trim();
						strmailpsw = arrlst.get(2).toString().trim();
						strmailsmtpadd = arrlst.get(4).toString().trim();
						strmailsmtpsslflg = arrlst.get(10).toString().trim();
						strmailsmtpport = arrlst.get(11).toString().trim();
					}
				}
				if (!strmailadd.equals("")) {
					// One send time is shared by every archive row written in this call, so all of
					// them carry the same c_sndtim.
					Timestamp senTim = new Timestamp(System.currentTimeMillis());
					if (sndstl.equals("S")) {
						// 个人
						String[] persons = rcvUsrId.split(";");
						for (int i = 0; i < persons.length; i++) {
							String eml_to = "";
							sql = "select * from ts_usr where c_id =? ";
							PreparedStatement csmt = connection.prepareStatement(sql);
							csmt.setString(1, persons[i]);
							ResultSet rset = csmt.executeQuery();
							while (rset.next()) {
								if (rset.getString("c_eml") == null)
									eml_to = "";
								else
									eml_to = rset.getString("c_eml").toString().trim();
							}
							rset.close();
							csmt.close();
							if (!eml_to.equals("")) {
								String rec_stfnam = "";
								Vector vtr = (Vector) usrPrmSesEJB.getUsrInf(tenantID, persons[i]); // 本函数是得到每个用户的信息
								if (vtr.get(3) == null) {
									rec_stfnam = "";
								} else {
									rec_stfnam = vtr.get(0).toString().trim(); // 员工姓名
								}
								String strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件"; // 主题
								if (persons[i].trim().equals("enter"))
									strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
								// 发邮件
								sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
										strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
								SaveMorE(tenantID, pUsrId, senTim, persons[i], msg, sndstl, rcvstl, "", "", "", "");
							}
						}
					}
					if (sndstl.equals("G")) {
						// 组内人员
						String[] groups = rcvUsrId.split(";");
						for (int i = 0; i < groups.length; i++) {
							List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[i]));
							String[] psnsPerGrp = (String[]) Grp.get(3);
							HashSet hs = new HashSet();
							for (int j = 0; j < psnsPerGrp.length; j++) {
								PreparedStatement pst = connection.prepareStatement(
										"select c_id from ts_usr where c_usestalbl!='F' and c_id=?");
								pst.setString(1, psnsPerGrp[j]);
								ResultSet rst = pst.executeQuery();
								if (rst.next())
									hs.add(psnsPerGrp[j]);
								rst.close();
								pst.close();
							}
							Iterator it = hs.iterator();
							while (it.hasNext()) {
								String rcv_user = it.next().toString().trim();
								String eml_to = "";
								sql = "select * from ts_usr where c_id =? ";
								PreparedStatement csmt = connection.prepareStatement(sql);
								csmt.setString(1, rcv_user);
								ResultSet rset = csmt.executeQuery();
								while (rset.next()) {
									if (rset.getString("c_eml") == null)
										eml_to = "";
									else
										eml_to = rset.getString("c_eml").toString().trim();
								}
								rset.close();
								csmt.close();
								if (!eml_to.equals("")) {
									String rec_stfnam = "";
									Vector vtr = (Vector) usrPrmSesEJB.getUsrInf(tenantID, rcv_user); // 本函数是得到每个用户的信息
									if (vtr.get(3) == null) {
										rec_stfnam = "";
									} else {
										rec_stfnam = vtr.get(0).toString().trim(); // 员工姓名
									}
									String strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件"; // 主题
									if (rcv_user.trim().equals("enter"))
										strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
									// 发邮件
									sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
											strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
									SaveMorE(tenantID, pUsrId, senTim, rcv_user, msg, sndstl, rcvstl, "", "", "", "");
								}
							}
						}
					}
					if (sndstl.equals("L")) {
						// 在线人员
						List<UserStateOne> usrLst = userState.getOnlineUsers();
						for (UserStateOne usr : usrLst) {
							// A null user ID becomes "" and matches no ts_usr row, so that user
							// gets no mail.
							String c_usrnum = usr.getUserId() == null ? "" : usr.getUserId().trim();
							String eml_to = "";
							sql = "select * from ts_usr where c_id =? ";
							PreparedStatement csmt = connection.prepareStatement(sql);
							csmt.setString(1, c_usrnum);
							ResultSet rset = csmt.executeQuery();
							while (rset.next()) {
								if (rset.getString("c_eml") == null) {
									eml_to = "";
								} else {
									eml_to = rset.getString("c_eml").toString().trim();
								}
							}
							rset.close();
							csmt.close();
							if (!eml_to.equals("")) {
								String rec_stfnam = "";
								Vector vtr = (Vector) usrPrmSesEJB.getUsrInf(tenantID, c_usrnum); // 本函数是得到每个用户的信息
								if (vtr.get(3) == null) {
									rec_stfnam = "";
								} else {
									rec_stfnam = vtr.get(0).toString().trim(); // 员工姓名
								}
								String strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件"; // 主题
								if (c_usrnum.trim().equals("enter"))
									strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
								// 发邮件
								sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
										strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
								SaveMorE(tenantID, pUsrId, senTim, c_usrnum, msg, sndstl, rcvstl, "", "", "", "");
							}
						}
					}
					if (sndstl.equals("B")) {
						// 广播
						Vector v = new Vector(usrPrmSesEJB.getUsrLst(tenantID));
						for (int i = 0; i < v.size(); i = i + 4) {
							String oneId = v.get(i).toString();
							String eml_to = "";
							sql = "select * from ts_usr where c_id =? ";
							PreparedStatement csmt = connection.prepareStatement(sql);
							csmt.setString(1, oneId);
							ResultSet rset = csmt.executeQuery();
							while (rset.next()) {
								if (rset.getString("c_eml") == null)
									eml_to = "";
								else
									eml_to = rset.getString("c_eml").toString().trim();
							}
							rset.close();
							csmt.close();
							if (!eml_to.equals("")) {
								String rec_stfnam = "";
								Vector vtr = (Vector) usrPrmSesEJB.getUsrInf(tenantID, oneId.trim()); // 本函数是得到每个用户的信息
								if (vtr.get(3) == null) {
									rec_stfnam = "";
								} else {
									rec_stfnam = vtr.get(0).toString().trim(); // 员工姓名
								}
								String strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件"; // 主题
								if (oneId.trim().equals("enter"))
									strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
								// 发邮件
								sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
										strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
								SaveMorE(tenantID, pUsrId, senTim, oneId, msg, sndstl, rcvstl, "", "", "", "");
							}
						}
					}
					if (sndstl.equals("A")) {
						String eml_to = "";
						sql = "select * from ts_usr where c_id =? ";
						PreparedStatement csmt = connection.prepareStatement(sql);
						csmt.setString(1, "admin");
						ResultSet rset = csmt.executeQuery();
						while (rset.next()) {
							if (rset.getString("c_eml") == null)
								eml_to = "";
							else
								eml_to = rset.getString("c_eml").toString().trim();
						}
						rset.close();
						csmt.close();
						if (!eml_to.equals("")) {
							// Mail to admin uses the sender's ID, not a name, in the subject, and
							// skips the system-name variant.
							String strsubject = pUsrId + "发给admin的邮件"; // 主题
							sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
									strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
							SaveMorE(tenantID, pUsrId, senTim, "admin", msg, sndstl, rcvstl, "", "", "", "");
						}
					}
				}
			}
		} catch (SQLException se) {
			// SQL errors print the last SQL text built and surface with a fixed message; other
			// errors keep their own message. Sends already made to earlier receivers are not
			// undone.
			System.out.println("error in MsgSesEJBBean-->msgSnd,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgSnd", se.getMessage());
			throw new EJBException("短消息通讯失败！");
		} catch (Exception ee) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgSnd", ee.getMessage());
			throw new EJBException(ee.getMessage());
		} finally {
			try {
				// cs111 is usually closed already. Closing a closed JDBC statement has no effect,
				// so this close only matters when an error came earlier.
				if (cs111 != null)
					cs111.close();
				if (connection != null)
					this.manager.freeConnection("enter" + tenantID, connection);
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return true;
	}

  /*
   * 增加发件
   * 参数：
   * tenantID - 租户号
   * strusrid - 用户编号    
   * strfrom - 发件人
   * strsmtpadd - 发送邮件服务器
   * strmailusr - 邮箱用户名
   * strmailpsw - 邮箱密码
   * strmailsmtpsslflg - 发送邮件SSL标识
   * strmailsmtpport - 发送邮件端口
   * strsubject - 主题
   * strto - 发送给
   * mailbody - 邮件正文  
   */
  private void sendmsgmail(String tenantID,String strusrid,String strfrom,String strsmtpadd,
          String strmailusr,String strmailpsw,String strmailsmtpsslflg,String strmailsmtpport,String strsubject,String strto,String mailbody) {	  
 	 try {
 		 if (tenantID.equals("")) {
 	   		 tenantID="DBA";
 	   	 }
 		MailInfSesBean mailInfSesLocal = null;    
 		 mailInfSesLocal = new MailInfSesBean();
		 
 		 java.sql.Timestamp senTim=new java.sql.Timestamp(System.currentTimeMillis());
		   String strReturnMsg="";
		   Mail themail=null;
		   // An SSL flag of Y selects the four-argument Mail constructor with credentials and
		   // port. Any other value, including empty, passes the host only.
		   if(strmailsmtpsslflg.equals("Y")) {
			  themail=new Mail(strsmtpadd,strmailusr,strmailpsw,strmailsmtpport);	  
		   }else {
		      themail=new Mail(strsmtpadd); 
		   }
		   themail.setNeedAuth(true);
		   themail.setSubject(strsubject);
		   themail.setBody(mailbody);
		   themail.setTo(strto);
		   themail.setFrom(strfrom);
		   themail.setNamePass(strmailusr,strmailpsw);
		   // The copy is filed by the return value of sendoutEx: a non-empty string files it under
		   // 发件箱, and an empty one under 已发送的邮件. The body length in characters is passed as the
		   // size.
		   strReturnMsg=themail.sendoutEx();		     
		   if(!"".equals(strReturnMsg)) {
			  mailInfSesLocal.addOneMailEx(tenantID,strusrid,strfrom,"发件箱",strto,"",strsubject,mailbody,"",mailbody.length(),"0", senTim,"","","","","","0","","","","","","",null,"3");
		   }else {
			  mailInfSesLocal.addOneMailEx(tenantID,strusrid,strfrom,"已发送的邮件",strto,"",strsubject,mailbody,"",mailbody.length(),"0", senTim,"","","","","","0","","","","","","",null,"3");			       
		   }
 	 }
 	 catch(Exception ex){
 	 	// Any failure, in Mail or in saving the copy, becomes EJBException and so stops the
 	 	// caller's receiver loop.
 	 	throw new EJBException(ex.getMessage()); 
  	}
 }
  
  /**
   * Answers from MsgCache alone, without a database read: 1 when the user has new messages, else
   * 0. Each call also queues the user in UsrOnLineQueue.
   */
  public int msgChk(String tenantID,String cRcvusrId) {
	    if (tenantID.equals("")) {
	    	tenantID="DBA";
	    }
		String sql="";
		try {
			UsrOnLineQueue.getInstatce().addQueue(tenantID,cRcvusrId);
			boolean has = MsgCache.getInstance("").hasNewMsg(tenantID,cRcvusrId);
			if(has==false){
				return 0;
			}else {
				return 1;
			}
			
		 }
		 catch(Exception e){
		    System.out.println("sql="+sql);
		    log.writeLog("ERROR",strCommonIP,strCommonUser,"OptSesEJBBean","msgChk",sql);
			throw new EJBException(e.getMessage());
		 }
   }    
    
   public String isFilEntFlw(String tenantID,String c_innnam){
      Connection con =null;
      PreparedStatement cs = null;
      String sql="";
      try{
         if (tenantID.equals("")) {
       	  tenantID="DBA";
         }
         con =manager.getConnection("enter",tenantID);
         // Only existence matters: "Y" when any ts_wrkflwcurbns row carries the internal name, "N"
         // otherwise. The long column list is never read.
         sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ?";
         cs = con.prepareStatement(sql);
         cs.setString(1,c_innnam);
         ResultSet rs = cs.executeQuery();
         if(rs.next()){
            rs.close();
            cs.close();
            return "Y";
         }else{
            rs.close();
            cs.close();
            return "N";
         }
      }catch(Exception e){
         log.writeLog("ERROR",strCommonIP,strCommonUser,"WrkFlwSesBean","isFilEntFlw",e.getMessage());
         throw new EJBException(e.getMessage());
      }finally{
         try{
            if (cs != null) cs.close();
            if (con !=null){
				manager.freeConnection("enter"+tenantID,con);
			}
         }catch(Exception e){
        	log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","isFilEntFlw",e.getMessage());
            throw new EJBException(e.getMessage());
         }
      }
    }

    public ArrayList isFilEntFlwfor(String tenantID,ArrayList alist){
       Connection con =null;
       ResultSet rs=null;
       ArrayList vector=new ArrayList();
       String strinnam="";
       String sql="";
       try{
          if (tenantID.equals("")) {
        	  tenantID="DBA";
          }
          con =manager.getConnection("enter",tenantID);
			// The input is read as rows of 14 values, and position 4 of each row is the internal
			// name. The result holds one Y or N per row, in order. strinnam starts empty and is
			// replaced only when position 4 is not null.
			for(int i = 0; i < alist.size(); i=i+14){
				if (alist.get(i+4)!= null) {
					strinnam = alist.get(i+4).toString().trim();
				}
				sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ?";
				PreparedStatement cs = con.prepareStatement(sql);
				cs.setString(1,strinnam);
				rs = cs.executeQuery();
				if(rs.next()){
	            rs.close();
	            cs.close();
	            vector.add("Y");
	         }else{
	            rs.close();
	            cs.close();
	            vector.add("N");
	         	} 
			}
          return vector;
       }catch(Exception e){
          log.writeLog("ERROR",strCommonIP,strCommonUser,"WrkFlwSesBean","isFilEntFlwfor",e.getMessage());
             throw new EJBException(e.getMessage());
       }finally{
         try{
            if (con !=null){
				manager.freeConnection("enter"+tenantID,con);
			}
         }catch(Exception e){
        	log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","isFilEntFlwfor",e.getMessage());
            throw new EJBException(e.getMessage());
         }
      }
    }
    
   public void msgDelEx(String tenantID,String msg_sernum) {
      String sql="";
      Connection con =null;
      try{
    	  if (tenantID.equals("")) {
    		  tenantID="DBA";
    	  }
  		  con =manager.getConnection("enter",tenantID);    
          // Removes the ts_msg row outright. Unlike msgDel, there is no archive copy, no workflow
          // check and no attachment handling.
          sql= "delete from ts_msg where c_sernum = ? ";
          PreparedStatement cs = con.prepareStatement(sql);
          cs.setString(1,msg_sernum);
          cs.executeUpdate();
          cs.close();
      }catch(Exception ex){
    	 System.out.println("error in MsgSesEJBBean-->msgDelEx,sql:"+sql);
         log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","msgDelEx",ex.getMessage());
         throw new EJBException(ex.getMessage());
     }finally {
        try {
         if (con !=null){
      	   manager.freeConnection("enter"+tenantID,con);
      	   }
        } 
      catch(Exception e){
		    log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","msgDelEx",e.getMessage());
		    throw new EJBException(e.getMessage());
        }
      }
    }    
     
    public boolean msgDel(String tenantID,String msg_sernum) {
      String delCan = "N";
      Connection con =null;
      PreparedStatement cs111;
      PreparedStatement cs;
      String strAtt="";
      String sql="";
      String tenantID_path = "";
      try{
    	  if (tenantID.equals("")) {
    		  tenantID="DBA";
    		  
    	  }
    	  // DBA and dbo use the top-level tmp folders. Every other tenant gets a subfolder named
    	  // after the tenant in both tmp and baktmp.
    	  if(!tenantID.equals("") && !tenantID.equals("DBA") && !tenantID.equals("dbo")) {
	  			tenantID_path = "/"+tenantID;
	  	  }
		  con =manager.getConnection("enter",tenantID);
		  // The archive row and the delete commit only when the attachments are moved too; any
		  // failure rolls both back and returns false.
		  con.setAutoCommit(false);
		  String sernum = "";
		  // The archive serial is MAX(c_sernum)+1 left-padded to eight digits. "00000123" gives
		  // "00000124", and an empty table gives "00000001". The c_sernum= form names the result
		  // column so that getString("c_sernum") finds it.
		  sql = " select c_sernum=MAX(c_sernum) from ts_msgarc ";
		  Statement cs4 = con.createStatement();
		  ResultSet rs2 = cs4.executeQuery(sql);
		  while(rs2.next()){
	     if(rs2.getString("c_sernum") == null){
		   sernum = "00000001";
		 }else{
		   sernum = String.valueOf(Integer.parseInt(rs2.getString("c_sernum"))+1);
		   int len = sernum.length();
		   switch(len){
		     case 1:{ sernum = "0000000"+sernum; break;}
		     case 2:{ sernum = "000000"+sernum;break;}
		     case 3:{ sernum = "00000"+sernum;break;}
		     case 4:{ sernum = "0000"+sernum;break;}
		     case 5:{ sernum = "000"+sernum;break;}
		     case 6:{ sernum = "00"+sernum;break;}
		     case 7:{ sernum = "0"+sernum;break;}
		   }
	     }
	  }
	  rs2.close();
	  cs4.close();
	  sql = "select * from ts_msg where c_sernum = ?";
      PreparedStatement cs3 = con.prepareStatement(sql);
      cs3.setString(1,msg_sernum);
      ResultSet rs =  cs3.executeQuery();
      if(rs.next()){
        // trim on a null c_wrkflwnum or c_innnam throws. The catch then logs the error and the
        // method returns false.
        strAtt = rs.getString("c_wrkflwnum").trim();
        String innnam = rs.getString("c_innnam").trim();
        //判断流程节点是否存在，流程在流程图中有任务就不能删除该消息
        sql = "select * from ts_wrkflwcurbns where c_innnam = ?";       
        PreparedStatement csC = con.prepareStatement(sql);
        csC.setString(1,innnam);
        ResultSet rsDel =  csC.executeQuery();
        // A live workflow node with the same internal name blocks the delete. delCan stays N and
        // the method returns false with nothing changed.
        if(rsDel.next()) { 
           delCan = "N";
        }else {
        	delCan = "Y";
			String c_usr_id = rs.getString("c_usr_id");
			Timestamp c_sentim = rs.getTimestamp("c_sentim");
			String c_rcvusr_id = rs.getString("c_rcvusr_id");
			String c_msg = rs.getString("c_msg");
			java.sql.Timestamp c_rcvtim = rs.getTimestamp("c_rcvtim");
			String c_sndstl = rs.getString("c_sndstl").trim();
			String c_rcvstl = rs.getString("c_rcvstl").trim();
			String c_wrkflwnum = rs.getString("c_wrkflwnum");
			String c_curbnsnum = rs.getString("c_curbnsnum");
			String c_innnam = rs.getString("c_innnam");
			String c_msgsort = rs.getString("c_msgsort");
			// A null or blank c_delflg is archived as N.
			String c_delflg = rs.getString("c_delflg") == null ? "N" : rs.getString("c_delflg").trim();
			if(c_delflg.equals("")){ c_delflg = "N";}
			
			// The archive row gets c_del Y. The live row's title is not copied.
			sql = "insert into ts_msgarc( c_sernum,c_usr_id,c_sndtim,c_rcv_id,c_msg,c_del,c_rectim,c_sndstl,c_rcvstl,c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_delflg) values(?,?,?,?,?,'Y',?,?,?,?,?,?,?,?)";
			PreparedStatement cs2 = con.prepareStatement(sql);
			cs2.setString(1,sernum);
			cs2.setString(2,c_usr_id);
			cs2.setTimestamp(3,c_sentim);
			cs2.setString(4,c_rcvusr_id);
			cs2.setString(5,c_msg);
			cs2.setTimestamp(6,c_rcvtim);
			cs2.setString(7,c_sndstl);
			cs2.setString(8,c_rcvstl);
			cs2.setString(9,c_wrkflwnum);
			cs2.setString(10,c_curbnsnum);
			cs2.setString(11,c_innnam);
			cs2.setString(12,c_msgsort);
			cs2.setString(13,c_delflg);
			cs2.executeUpdate();
			cs2.close();
        }
        rsDel.close();
        csC.close();
      }
      rs.close();
      cs3.close();
      if(delCan.equals("Y")){
    	 sql = "delete from ts_msg where c_sernum = ?";
         cs111 = con.prepareStatement(sql);
         cs111.setString(1,msg_sernum);
         cs111.executeUpdate();
         cs111.close();
         // Attachment names live in c_wrkflwnum. Only values containing a dot are treated as
         // files, and a ";"-separated list is handled one name at a time.
         if(strAtt.indexOf(".")!=-1){
           	String strPath = jbosspath+"EnterCRM/server/default/deploy/entsoft.war/tmp"+tenantID_path+"/";
           	String strPathTo = jbosspath+"EnterCRM/server/default/deploy/entsoft.war/baktmp"+tenantID_path+"/";
           	File folder = new File(strPathTo);
           	if(!folder.exists()){
           		folder.mkdirs();
           	}
          	if(strAtt.indexOf(";")!=-1){
        	  StringTokenizer st = new StringTokenizer(strAtt,";");
        	  while(st.hasMoreTokens()){
        		String strCur = st.nextToken();
        		// A name that would resolve outside either folder, such as "../x", is skipped, so
        		// neither the copy nor the delete touches it.
        		if(!isInsideDir(strPath,strCur) || !isInsideDir(strPathTo,strCur)){
        			continue;
        		}
        		      // Each file is copied to baktmp first. The tmp original is removed only when
        		      // no remaining ts_msg row still mentions the name. This query runs inside
        		      // the open transaction, so the row deleted above no longer counts.
        		      sql = "select* from ts_msg where c_wrkflwnum like ?";
        		      cs  = con.prepareStatement(sql);
        		      cs.setString(1,"%"+strCur+"%");
        		      copyfile(strPath+strCur,strPathTo+strCur,true);
        		      ResultSet rsSel =  cs.executeQuery();
                	  if(!rsSel.next()){
                    	 File file = new File(strPath+strCur);
                    	 file.delete();
                	  }
                	  rsSel.close();
                	  cs.close();  
        	    }
             }
             else if(isInsideDir(strPath,strAtt) && isInsideDir(strPathTo,strAtt)){
                	  //--检查此文件是否在消息中还存在
                      sql = "select* from ts_msg where c_wrkflwnum like ?";
                	  cs  = con.prepareStatement(sql);
                	  cs.setString(1,"%"+strAtt+"%");
                      copyfile(strPath+strAtt,strPathTo+strAtt,true);
                      ResultSet rsSel =  cs.executeQuery();
                	  if(!rsSel.next()){
                    	 File file = new File(strPath+strAtt);
                    	 file.delete();
                	  }
                	  
                	  rsSel.close();
                	  cs.close();
             }
          }
         // The file copies and deletions are not part of the transaction. Files moved before a
         // failure stay moved even though the rollback undoes the rows.
         con.commit();
         return true;
      }
      else {
       return false;
      }
    }catch(Exception e){
       System.out.println("error in MsgSesEJBBean-->msgDel,sql:"+sql);
       log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","msgDel",e.getMessage());
       return false;
       }
     finally{
       try{
         if (con !=null){
		 	// The rollback also runs after a successful commit, where it has nothing left to undo.
		 	// Autocommit is restored before the connection goes back to the pool.
		 	con.rollback();
		 	con.setAutoCommit(true);
		 	manager.freeConnection("enter"+tenantID,con);
		 }
       }catch(Exception e){
         throw new EJBException(e.getMessage());
       }
     }
   }  
/**
 * 功能描述：文件复制
 * 参数：
 * from - 文件已有路径
 * to - 文件目标路径
 * overwrite - 不校验直接覆盖
 */
 private boolean isInsideDir(String base,String name) throws IOException {
    // Both paths are made canonical, which resolves ".." and links, and the target must start with
    // the base plus a separator. With base "/a/tmp/", the name "../x" fails, and so does a name
    // that resolves to the base folder itself.
    File baseDir = new File(base).getCanonicalFile();
    File target = new File(base+name).getCanonicalFile();
    return target.getPath().startsWith(baseDir.getPath()+File.separator);
 }

 /**
  * Copies from one path to another. With overwrite true the target is truncated, and with false
  * the bytes are appended to it. A missing source is skipped; a target that cannot be opened, or
  * any other I/O error, is logged and thrown as an EJBException.
  */
 private void copyfile(String from,String to,boolean overwrite){
    File src = new File(from);
    if(!src.exists()){
    	return;
    }
    File dest = new File(to);
    
    try (FileInputStream fis = new FileInputStream(src);
         FileOutputStream fos = new FileOutputStream(dest, !overwrite)) {
       
       // A 512-byte buffer is used. read returns -1 at the end, and each write uses the count
       // actually read, so a final partial block is written correctly.
       byte[] buf = new byte[512];
       for(int size = fis.read(buf); size != -1; size = fis.read(buf)) {
         fos.write(buf, 0, size);
       }
    } 
    catch(IOException e){
    	log.writeLog("ERROR",strCommonIP,strCommonUser,"DocInfSesBean","copyfile",e.getMessage());
        throw new EJBException(e.getMessage());
    }
   }
    
	/*
	*功能描述: 从消息缓冲池收件
	*参数：
	*tenantID - 用户公司号
	*cUsrId - 用户标识
	*csentim - 用户上次登录时间
	*/
    public Collection msgRcvOne(String tenantID,String cUsrId,Timestamp cSentim){	
    	  	Connection con=null;
  			try{
    	    if (tenantID.equals("")) {
    	    	tenantID="DBA";
    	    }
			    // Nanos are cleared to match stored send times, which onlSnd and wrkFlwSnd write
			    // in whole seconds. This changes the caller's Timestamp object.
			    cSentim.setNanos(0);
			    con=manager.getConnection("enter",tenantID);
			    String USP_CALL="{call DBA.entsp_tsmsg_msgRcvOne(?,?)}";
			    CallableStatement cs=con.prepareCall(USP_CALL);
			    cs.setString(1,cUsrId);
			    cs.setTimestamp(2,cSentim); 
			    ResultSet rs=cs.executeQuery();
			    ArrayList al=new ArrayList();//取得结果			    
			    // Only the first row is returned, as five values. An empty list means no match.
			    if(rs.next()){
			        al.add(rs.getString("cid"));
					al.add(rs.getString("cnam"));	 
					al.add(rs.getTimestamp("csentim"));			        
			        al.add(rs.getString("cmsg"));
			        al.add(rs.getTimestamp("crcvtim"));
			    }
			    rs.close();
			    cs.close();
			    
			      return al;
		      }catch(Exception e){
		    	 log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","msgRcvOne",e.getMessage());
		    	 throw new EJBException(e.getMessage());
		      }finally{
		       try{
		          if (con !=null){
		        	  manager.freeConnection("enter"+tenantID,con);
		          }
		       }catch(Exception e){
		    	 log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","msgRcvOne",e.getMessage());
		         throw new EJBException(e.getMessage());
		       }
		     }
		   }

	public Collection msgRcvAll(String tenantID,String cRcvusrId) 
	{
		Connection con = null;
		PreparedStatement cs = null;
		String sql = "";

		try
		{
			if(tenantID.equals("") )
			{
				tenantID = "DBA";
			}	
	
			ArrayList al = new ArrayList();	

			con = this.manager.getConnection("enter" , tenantID);

			// Lists every not-deleted message for the receiver, newest first, as six values per
			// row. Position 4 is the time of this call, not the stored read time, and nothing is
			// marked read here.
			sql = " select b.c_id as cid,b.c_nam as cnam,a.c_sentim as csentim,a.c_msg as cmsg,"+
					"a.c_rcvtim as crcvtim,a.c_rcvusr_id as rcvusrid,"+
					"a.c_sernum as sernum,a.c_wrkflwnum as wrkflwnum,a.c_curbnsnum as curbnsnum,"+
					"a.c_innnam as innnam,a.c_title as title,a.c_sndstl as sndstl,a.c_rcvstl as rcvstl," +
					"a.c_needrtflag as needrtflag,a.c_rtnflag as rtnflag" +
					" from ts_msg as a,ts_usr as b"+
					" where b.c_id = a.c_usr_id and a.c_rcvusr_id =?"+
					" and a.c_del =? order by csentim desc ";

			cs = con.prepareStatement( sql );
			cs.setString(1,cRcvusrId); 
			cs.setString(2,"N");
			ResultSet rs = null;
			rs = cs.executeQuery( );
			while ( rs.next() )                          
			{        
				String strPUsrId = rs.getString("cid");	
				String strUsrNam = rs.getString("cnam");	
				Timestamp tSndTim = rs.getTimestamp("csentim");	
				String strMsg = rs.getString("cmsg");	
			
				al.add(strPUsrId);
				al.add(strUsrNam);
				al.add(tSndTim);
				al.add(strMsg);

				Timestamp tStp = new Timestamp(System.currentTimeMillis());
				if(rs.getTimestamp("crcvtim")==null && (!rs.getString("cid").trim().equals("System")) )
				{
				}
				
				String strSernum = rs.getString("sernum");	
				al.add(tStp);
				al.add(strSernum);
            }
			rs.close();                                        
			cs.close();
			return al;
		}
		catch (Exception ex){
			System.out.println("sql="+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"MsgSesEJBBean", "msgRcvAll", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if(cs != null) cs.close();
				if(con != null )
				{
					this.manager.freeConnection("enter"+tenantID , con);
				}
			}catch(Exception ex){
				log.writeLog("ERROR", strCommonIP, strCommonUser,
				"MsgSesEJBBean", "msgRcvAll", ex.getMessage());
				throw new EJBException(ex.getMessage());
			}
		}
	}

	public Collection msgRcvAll(String tenantID, String cRcvusrId,int pageCount,int pageIndex,String hlpmark)
	{
		Connection con = null;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		LinkedHashMap<String, String> msgAlertMap = new LinkedHashMap<String, String>();

		try
		{
			if(tenantID.equals("") )
			{
				tenantID = "DBA";
			}

			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();

			int rowCount = 0;
            int nUnreadCount = 0;
           
			// Two counts come from one statement. The first row counts all not-deleted messages
			// and the second only the unread ones. UNION ALL keeps both rows even when the counts
			// are equal, and they are read in that order.
			sql = " select count(a.c_sernum) as c_count from ts_msg as a,ts_usr as b"+
				  " where b.c_id = a.c_usr_id and a.c_rcvusr_id = ? and a.c_del = 'N' ";

			if(hlpmark != null && !hlpmark.equals(""))
			{
				 sql = sql + " and a.c_msg like ? ";
			}
				  
			sql = sql + " union all "+ " select count(a.c_sernum) as c_count from ts_msg as a,ts_usr as b "+ 
						" where b.c_id = a.c_usr_id and a.c_rcvusr_id = ? and a.c_del = 'N' and a.c_rcvtim is null";

			if(hlpmark != null && !hlpmark.equals(""))
			{
				 sql = sql + " and a.c_msg like ? ";
			}

			con = this.manager.getConnection("enter" , tenantID);

			pstmt = con.prepareStatement(sql);
			// paramIndex keeps the binds in step with the optional keyword placeholders: two binds
			// without a keyword and four with one.
			int paramIndex = 1;
			pstmt.setString(paramIndex++, cRcvusrId);
			if(hlpmark != null && !hlpmark.equals(""))
			{
				pstmt.setString(paramIndex++, "%"+Utils.replaceFuzzy(hlpmark)+"%");
			}
			pstmt.setString(paramIndex++, cRcvusrId);
			if(hlpmark != null && !hlpmark.equals(""))
			{
				pstmt.setString(paramIndex++, "%"+Utils.replaceFuzzy(hlpmark)+"%");
			}
			rs = pstmt.executeQuery();

            if ( rs.next() )                          
			{ 
              rowCount = rs.getInt("c_count");
  
			  //以下是统计未读消息的数量
			  if ( rs.next() )                          
			  {
				nUnreadCount = rs.getInt("c_count");
			  }
			}

            rs.close();                                        
			pstmt.close();

			sql = "select b.c_id as cid,b.c_nam as cnam,a.c_sentim as csentim,a.c_msg as cmsg,"+
				  "a.c_rcvtim as crcvtim,a.c_rcvusr_id as rcvusrid,"+
				  "a.c_sernum as sernum,a.c_wrkflwnum as wrkflwnum,a.c_curbnsnum as curbnsnum,"+
				  "a.c_innnam as innnam,a.c_title as title,a.c_sndstl as sndstl,a.c_rcvstl as rcvstl,c_needrtflag as needrtflag,"+
				  "a.c_rtnflag as rtnflag from ts_msg as a,ts_usr as b"+
				  " where b.c_id = a.c_usr_id and a.c_rcvusr_id = ?"+
				  " and a.c_del = 'N' and a.c_rcvtim is null ";//未读消息

			if(hlpmark != null && !hlpmark.equals(""))
			{
				 sql = sql + " and c_msg like ? ";
			}

			sql = sql +"order by csentim desc ";//按时间的先后顺序

			pstmt = con.prepareStatement(sql);
			pstmt.setString(1,cRcvusrId); 
			if(hlpmark != null && !hlpmark.equals(""))
			{
				pstmt.setString(2, "%"+Utils.replaceFuzzy(hlpmark)+"%");
			}
			rs = pstmt.executeQuery();

			Timestamp tStp = new Timestamp(System.currentTimeMillis());
				
			ArrayList al = new ArrayList();

			// When the unread messages fill at least one page, all of them are returned at once,
			// unpaged, each marked Y. With pageCount 10 and 12 unread, all 12 are returned.
			// Otherwise the normal page of all messages is built.
			if(nUnreadCount >= pageCount)
			{
				while ( rs.next() )                          
				{        
					al.add(rs.getString("cid"));
					al.add(rs.getString("cnam"));
					al.add(rs.getTimestamp("csentim"));
					al.add(rs.getString("cmsg"));
					al.add(rs.getString("innnam"));
					al.add(tStp);
					al.add(rs.getString("sernum"));
					
					// A null need-return flag counts as Y, so that message asks for a receipt.
					String strNeedRtFlag = rs.getString("needrtflag");

					if(strNeedRtFlag==null)
					{
						strNeedRtFlag = "Y";
					}
					
					//设置消息提示
					if((!rs.getString("cid").trim().equals("System"))&&(!strNeedRtFlag.equals("N")))
					{
						// Rows come newest first and a later put replaces the value, so for a
						// sender with several unread messages the map keeps the text of the oldest
						// one. The sender keeps the position of their first row.
						msgAlertMap.put(rs.getString("cid"),rs.getString("cmsg"));
					}

					//表明打开所有未读消息，则所有消息显示为未读
					al.add("Y");
					
					al.add(rs.getString("wrkflwnum"));
					al.add(rs.getString("curbnsnum"));
					al.add(rs.getString("title"));
					al.add(rs.getString("sndstl"));
					al.add(rs.getString("rcvstl"));
					al.add(rs.getString("rtnflag"));
				}

				rs.close();
				pstmt.close();
			} 
			else 
			{
				rs.close();
				pstmt.close();

				sql = "select b.c_id as cid,b.c_nam as cnam,a.c_sentim as csentim,a.c_msg as cmsg,"+
					"a.c_rcvtim as crcvtim,a.c_rcvusr_id as rcvusrid,"+
					"a.c_sernum as sernum,a.c_wrkflwnum as wrkflwnum,a.c_curbnsnum as curbnsnum,"+
					"a.c_innnam as innnam,a.c_title as title,a.c_sndstl as sndstl,a.c_rcvstl as rcvstl,"+
					"c_needrtflag as needrtflag,a.c_rtnflag as rtnflag"+
					" from ts_msg as a,ts_usr as b"+
					" where b.c_id = a.c_usr_id and a.c_rcvusr_id = ?"+
					" and a.c_del = 'N' ";

				if(hlpmark != null && !hlpmark.equals(""))
				{
					sql = sql + " and c_msg like ? ";
				}

				sql = sql +"order by csentim desc ";

				pstmt = con.prepareStatement(sql);
				pstmt.setString(1,cRcvusrId); 
				if(hlpmark != null && !hlpmark.equals(""))
				{
					pstmt.setString(2, "%"+Utils.replaceFuzzy(hlpmark)+"%");
				}
				rs = pstmt.executeQuery();
				int count = 0 ;

				while ( rs.next() )                          
				{ 
					// Rows before the page are skipped by counting, and the loop stops once the
					// page end is reached. count is therefore not a total; the total returned is
					// rowCount from the first query.
					if( count >= pageCount*(pageIndex-1) &&
						count < pageCount*(pageIndex) )
					{       
						al.add(rs.getString("cid"));
						al.add(rs.getString("cnam"));
						al.add(rs.getTimestamp("csentim"));
						al.add(rs.getString("cmsg"));
						al.add(rs.getString("innnam"));
						al.add(tStp);
						al.add(rs.getString("sernum"));
								
						String strNeedRtFlag = rs.getString("needrtflag");

						if(strNeedRtFlag==null)
						{
							strNeedRtFlag = "Y";
						}

						// On this path only unread rows trigger a receipt and show Y. Read rows
						// show N.
						if(rs.getString("crcvtim") == null)
						{
							//设置消息提示
							if((!rs.getString("cid").trim().equals("System"))&&(!strNeedRtFlag.equals("N")))
							{
								msgAlertMap.put(rs.getString("cid"),rs.getString("cmsg"));
							}

							//表明打开所有未读消息，则所有消息显示为未读
							al.add("Y");
						}
						else
						{
							al.add("N");
						}

						al.add(rs.getString("wrkflwnum"));
						al.add(rs.getString("curbnsnum"));
						al.add(rs.getString("title"));
						al.add(rs.getString("sndstl"));
						al.add(rs.getString("rcvstl"));	
						al.add(rs.getString("rtnflag"));			
					}
							
					count++;
					
					if(count >= pageCount*(pageIndex))
					{
						break;
					}
				}

			   rs.close();
			   pstmt.close();
			}
			
			//new Collection
			ArrayList al3 = new ArrayList(); 
			al3.add(al); 
			al3.add(String.valueOf(rowCount)); 

			
			// The connection is freed before the receipts go out and set to null, so the finally
			// does not free it again. onlSnd and flagUnreadMsg take their own connections.
			this.manager.freeConnection("enter"+tenantID , con);

			con = null;

			//向未读消息发出短信提示
			ArrayList vctTmp = usrPrmSesEJB.getUsrNamStf(tenantID,cRcvusrId);

			Iterator itKeys = msgAlertMap.entrySet().iterator();

			while (itKeys.hasNext())
			{
				Map.Entry oneKeyVal = (Map.Entry) itKeys.next();
				// Position 0 of getUsrNamStf starts the receipt text. Each receipt goes from
				// System back to the sender with styles L/L, and the 11-argument onlSnd sets its
				// need-return flag to Y.
				onlSnd(tenantID,tStp,"System",(String)oneKeyVal.getKey(),vctTmp.get(0).toString().trim()+"已收到您发送的消息:　"+(String)oneKeyVal.getValue(),"L","L","","","","");
            }

			//更新表ts_msg标志已读消息
			flagUnreadMsg(tenantID,cRcvusrId);

			// flagUnreadMsg stamps every unread row of this receiver, including rows outside the
			// returned page or the keyword filter.
			return al3;
		}
		catch (Exception ex){
			System.out.println("error in MsgSesEJBBean-->msgRcvAll,sql:"+sql);
			ex.printStackTrace();
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"MsgSesEJBBean", "msgRcvAll", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}
		finally{
			try
			{
				if(rs != null) {rs.close();rs = null;}
				if(pstmt != null) {pstmt.close();pstmt = null;}
				if(con != null)
				{
					this.manager.freeConnection("enter"+tenantID , con);
				}
			}
			catch(Exception ex){}
		}
	}

	/**
	 * Unlike the other methods, this one does not turn an empty tenant ID into "DBA". An
	 * SQLException is printed and rethrown as an EJBException.
	 */
	public void flagUnreadMsg(String tenantID,String cRcvusrId)
	{       
		// get a database connection
		Connection con = null;                                                                      
		PreparedStatement ps = null;
		String sql = "";
 
		try 
		{       
			con = this.manager.getConnection("enter" , tenantID);

			sql = " update ts_msg set c_rcvtim = ? where c_rcvusr_id = ? "+
				  " and c_del = ? and c_rcvtim is null ";
			ps = con.prepareStatement( sql );
			// All rows updated by this call get one and the same read time.
			ps.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			ps.setString(2,cRcvusrId);
			ps.setString(3,"N");                        
			ps.executeUpdate();
			ps.close();
			
			// The cache flag is cleared only after the update has succeeded. A failed update
			// leaves the cache reporting new messages.
			MsgCache.getInstance("").setReaded(tenantID,cRcvusrId);
		} 
		catch (SQLException se) 
		{
			System.out.println("MsgSesEJBBean occur flagUnreadMsg error1:"+se.getMessage());
			throw new EJBException(se.getMessage());
		}
		finally 
		{
			try 
			{
				if(ps != null) {ps.close();ps = null;}
				if(con != null) 
				{
					this.manager.freeConnection("enter" + tenantID , con);
				}
			} 
			catch(SQLException se) 
			{
				System.out.println("MsgSesEJBBean occur error2: flagUnreadMsg " + se.getMessage());
			}
		}
	}

	/**
	 * Collects messages in both directions between the two users, from ts_msg and from the archive
	 * ts_msgarc. The result is [page list, total count as a string]. Any exception is printed and
	 * rethrown as an EJBException.
	 */
	public Collection msgDialog(String tenantID,String sendUsrID, String cRcvusrId,int pageCount,int pageIndex)
	{
		Connection con = null;
		PreparedStatement cs = null;
		PreparedStatement cs2 = null;
		ArrayList al = new ArrayList();
		ArrayList al3 = new ArrayList();
		String sql = "";

		try
		{
			if(tenantID.equals(""))
			{
				tenantID = "DBA";
			}

			con = this.manager.getConnection("enter" , tenantID);

			sql = "select a.c_sernum,a.c_rcvusr_id,a.c_usr_id,b.c_nam,a.c_sentim,a.c_msg,a.c_rcvtim,a.c_wrkflwnum,a.c_curbnsnum,a.c_innnam"
				+ " from ts_msg as a ,ts_usr as b "
				+ " where a.c_usr_id=b.c_id and ((a.c_usr_id=? and a.c_rcvusr_id = ?) or(a.c_usr_id=? and a.c_rcvusr_id = ?))";

			cs = con.prepareStatement( sql,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY );
			cs.setString(1,sendUsrID);
			cs.setString(2,cRcvusrId);
			cs.setString(3,cRcvusrId);
			cs.setString(4,sendUsrID);
			ResultSet rs = cs.executeQuery( );

			while ( rs.next() )                          
			{        
				// Eight values per row, with c_sentim and c_rcvtim read as strings. Archived rows
				// below use the same layout, with their own column names.
				al.add(rs.getString("c_sernum"));
				al.add(rs.getString("c_rcvusr_id"));
				al.add(rs.getString("c_usr_id"));
				al.add(rs.getString("c_nam"));
				al.add(rs.getString("c_sentim"));

				//处理流程
				String strAtt = rs.getString("c_wrkflwnum");
				if ( (strAtt != null)&&(!strAtt.equals("")))
				{
					String strValue = "";

					if (strAtt.indexOf(".")!=-1)
					{
						if (strAtt.indexOf(";")!=-1)
						{
							//处理下一级的
							StringTokenizer st = new StringTokenizer(strAtt,";");   
							while(st.hasMoreTokens())
							{   
								String strCur = st.nextToken();    
								strValue = strValue+strCur;
								strValue = strValue + " ";
							}

							strValue = "("+strValue+")";
						}
					
						//处理当前的
						strValue = strValue+strAtt;
						strValue = "("+strValue+")";
					}

					al.add(rs.getString("c_msg"));
				}	
				else
				{
					al.add(rs.getString("c_msg"));
				}				
				al.add(rs.getString("c_rcvtim"));
				al.add(rs.getString("c_wrkflwnum"));
			}

			rs.close();
			cs.close();

			sql = "select a.c_sernum,a.c_rcv_id,a.c_usr_id,b.c_nam,a.c_sndtim,a.c_msg,a.c_rectim,a.c_wrkflwnum,a.c_curbnsnum,a.c_innnam"
				+ " from ts_msgarc as a,ts_usr as b "
				+ " where a.c_usr_id=b.c_id and ((a.c_usr_id=? and a.c_rcv_id=?) or(a.c_usr_id=? and a.c_rcv_id=?))";

			cs2 = con.prepareStatement( sql );
			cs2.setString(1,sendUsrID);
			cs2.setString(2,cRcvusrId);
			cs2.setString(3,cRcvusrId);
			cs2.setString(4,sendUsrID);
			ResultSet rs2 = cs2.executeQuery( );

			while ( rs2.next() )                          
			{        
				al.add(rs2.getString("c_sernum"));
				al.add(rs2.getString("c_rcv_id"));
				al.add(rs2.getString("c_usr_id"));
				al.add(rs2.getString("c_nam"));
				al.add(rs2.getString("c_sndtim"));

				//处理流程
				String strAtt = rs2.getString("c_wrkflwnum");
				if ( (strAtt != null)&&(!strAtt.equals("")))
				{
					String strValue = "";

					if (strAtt.indexOf(".")!=-1)
					{
						if (strAtt.indexOf(";")!=-1)
						{
							//处理下一级的
							StringTokenizer st = new StringTokenizer(strAtt,";");   
							while(st.hasMoreTokens())
							{   
								String strCur = st.nextToken();    
								strValue = strValue+strCur;
								strValue = strValue + " ";
							}

							strValue = "("+strValue+")";
						}
					
						//处理当前的
						strValue = strValue+strAtt;
						strValue = "("+strValue+")";
					}

					al.add(rs2.getString("c_msg"));
				}	
				else
				{
					al.add(rs2.getString("c_msg"));
				}				
				al.add(rs2.getString("c_rectim"));
				al.add(rs2.getString("c_wrkflwnum"));
			}

			rs2.close();
			cs2.close();

			// The 8 equals the number of values per row, and position 4 holds the send time as a
			// string.
			al = new ArrayList(SortAl.sort(al,8,4,1));

			ArrayList al2 = new ArrayList(); 
			int count = 0 ;
			if(al.size()!=0)
			{
				// count reaches the number of merged rows, and that number is returned as the
				// total. Twenty-five rows with pageCount 10 and pageIndex 3 give rows 20 to 24 and
				// a total of 25.
				for(int i = 0 ; i < al.size() ; i+=8 )
				{
					if( count >= pageCount*(pageIndex-1) &&
						count < pageCount*(pageIndex))
					{
						al2.add(al.get(i));
						al2.add(al.get(i+1)); 
						al2.add(al.get(i+2)); 
						al2.add(al.get(i+3)); 
						al2.add(al.get(i+4)); 
						al2.add(al.get(i+5)); 
						al2.add(al.get(i+6)); 
						al2.add(al.get(i+7)); 
					}
					count++;
				}				
			}
	
			al3.add(al2); 
			al3.add(String.valueOf(count)); 
			
		} 
        catch (Exception ex) 
        { 
           	ex.printStackTrace(System.err); 
           	throw new EJBException(ex.getMessage());
        } 
        finally 
        { 
			try
			{
				if(cs != null) cs.close();
				if(cs2 != null) cs2.close();
				if(con != null)
				{
					this.manager.freeConnection("enter"+tenantID , con);
				}
            }
            catch(Exception ex)
            {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
				"MsgSesEJBBean", "msgDialog", ex.getMessage());
				throw new EJBException(ex.getMessage());
            }
        }
		return al3;
    }

  /**
 * 工作流消息发送：接收者在线时写入ts_msg并加入缓存，否则按接收模式发送手机短信
 */
private void wrkFlwSnd(String tenantID,Timestamp senTim, String pUsrId, String rcvUsrId,
                       String msg, String sndstl, String rcvstl, String wrkflwnum,
                       String curbnsnum,String innnam,String msgsort,String strRtFlag)
  {
    Connection       cs           = null;
    String           sql          = "";
    PreparedStatement pstmt       = null;
    ResultSet rs                  = null;
    String sernum                 = "";
    boolean bUpCache              = false;


    try
    {
        /**
        * 如果系統中沒有租戶的概念，那么租戶id為空的時候自動將租戶id指向DBA
        * 如果在外部指定的租戶id，到這裏就會skip。
        */
      if (tenantID.equals(""))
          tenantID = "DBA";
      UsrPrmSesEJBBean UsrPrmSession = new UsrPrmSesEJBBean();
      cs  = manager.getConnection("enter",tenantID);

      String online= null;
      UserState userState = UserState.getInstance();
      // A non-null entry from getOnlineUserStateOne means the receiver is online, and only then is
      // ts_msg written and the cache filled.
      UserStateOne userStateOne = userState.getOnlineUserStateOne(rcvUsrId);
      if (userStateOne != null) { //计算接收工号是否上线。

            online = "Y";
       }
      if(online != null && online.equals("Y"))
      {
          // The next serial is MAX(c_sernum) + 1, left-padded to 8 digits. For example, "00000041"
          // becomes 42 and then "00000042". An empty table gives "00000001". A value of 8 or more
          // digits skips the switch and is stored unpadded. A non-numeric maximum makes parseInt
          // throw, which aborts the send as an EJBException.
          // The serial is read and used under one lock, so concurrent sends get different serials.
          synchronized (MsgSesEJBBean.class) {
            sql = "select MAX(c_sernum) as c_sernum from ts_msg";
            pstmt       = cs.prepareStatement(sql);
            rs          = pstmt.executeQuery();
            while( rs.next() )
            {
                if( rs.getString("c_sernum") == null )
                   sernum = "00000001";
                else
                {
                   sernum = String.valueOf(Integer.parseInt(rs.getString("c_sernum")) + 1);
                   int len = sernum.length();
                   switch(len)
                   {
                   case 1: sernum = "0000000" + sernum;
                           break;
                   case 2: sernum = "000000" + sernum;
                           break;
                   case 3: sernum = "00000" + sernum;
                           break;
                   case 4: sernum = "0000" + sernum;
                           break;
                   case 5: sernum = "000" + sernum;
                           break;
                   case 6: sernum = "00" + sernum;
                           break;
                   case 7: sernum = "0" + sernum;
                }
              }
            }
            rs.close();
            pstmt.close();
            sql = "insert into ts_msg(c_sernum,c_usr_id,"
                  + "c_sentim,c_rcvusr_id,c_msg,c_del,c_rcvtim,c_title,c_sndstl,c_rcvstl,"
                  + "c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_needrtflag) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            pstmt = cs.prepareStatement(sql);
            // Nanos are cleared before the insert, on the caller's object, so the stored send time
            // and the cached send time match in whole seconds.
            senTim.setNanos(0);
            pstmt.setString(1,sernum);
            pstmt.setString(2,pUsrId);
            pstmt.setTimestamp(3,senTim);
            pstmt.setString(4,rcvUsrId);
            pstmt.setString(5,msg);
            pstmt.setString(6,"N");
            // A null read time is what makes msgRcvAll and flagUnreadMsg treat the row as unread.
            pstmt.setTimestamp(7,null);
            pstmt.setString(8,null);
            pstmt.setString(9,sndstl);
            pstmt.setString(10,rcvstl);
            pstmt.setString(11,wrkflwnum);
            pstmt.setString(12,curbnsnum);
            pstmt.setString(13,innnam);
            pstmt.setString(14,msgsort);
            pstmt.setString(15,strRtFlag);
            pstmt.executeUpdate();
            pstmt.close();
          }
          bUpCache = true;


      }
      else
      {
      // Offline receivers get no ts_msg row. Only those with receive label M and a mobile number
      // are texted; everyone else gets nothing.
      String msgtyp = UsrPrmSession.getRecMsgLbl(tenantID,rcvUsrId);  //取现接收消息模式。
      if ( "M".equals(msgtyp) )
      {

          String strMovetel = UsrPrmSession.getMbl(tenantID,rcvUsrId);
          if (strMovetel != null && !strMovetel.equals(""))
          {
            String strStfcod = "";
            String strStfnam = "";
            Vector vctTmp1 = (Vector) UsrPrmSession.getUsrInf(tenantID,pUsrId);
            if (vctTmp1.get(3) == null)
            {
                strStfcod = "";
                strStfnam = "";
            }
            else
            {
                strStfcod = vctTmp1.get(3).toString().trim();
                strStfnam = vctTmp1.get(0).toString().trim();
            }

            sendMobileMsg(tenantID, strStfcod, strStfnam, strMovetel, msg);
          }
        }
      }
      // The cache entry is added after the row is written and the lock released. A failure here
      // throws even though the row already exists.
      if(bUpCache)
      {
        MsgDTO obj = new MsgDTO();
        obj.setCid(pUsrId);
        ArrayList vctTmp = UsrPrmSession.getUsrNamStf(tenantID,pUsrId);
        obj.setCnam(vctTmp.get(0).toString());
        obj.setCsentim(senTim);
        obj.setCmsg(msg);
        obj.setInnnam(innnam);
        obj.setUpdateTime(null);
        obj.setSernum(sernum);
        obj.setNeedrtflag(strRtFlag);
        obj.setWrkflwnum(wrkflwnum);
        obj.setCurbnsnum(curbnsnum);
        obj.setTitle(null);
        obj.setSndstl(sndstl);
        obj.setRcvstl(rcvstl);

      MsgCache.getInstance("").addNewMsg(tenantID,rcvUsrId,obj);
      }
    }
    catch(Exception e)
    {
      System.out.println("error in MsgSesEJBBean-->wrkFlwSnd,sql:" + sql);
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","wrkFlwSnd",e.getMessage());
      throw new EJBException(e.getMessage());
    }
    finally
    {
      try
      {
        if(pstmt != null)
            pstmt.close();
        if(cs!= null)
        {
            manager.freeConnection("enter"+tenantID,cs);
        }
      }
      catch(Exception e)
      {
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","wrkFlwSnd",e.getMessage());
       throw new EJBException(e.getMessage());
      }
    }
  }
  /**
   * 判断用户是否在用户基表中
   * @param tenantID String
   * @param strUserID String
   * @return boolean
   */
  private boolean isSysUsr(String tenantID,String strUserID)
  {
    boolean bResult = false;
    Connection conn = null;
    PreparedStatement cs = null;
    ResultSet rs = null;
    String sql = "";
    try {
        if (tenantID.equals(""))
               tenantID = "DBA";
        conn = manager.getConnection("enter",tenantID);
        sql = "select * from ts_usr where c_id =? ";
        cs = conn.prepareStatement(sql);
        cs.setString(1,strUserID);
        rs = cs.executeQuery();
        // Any row with this ID counts. The ID is compared as given, without trimming.
        if ( rs.next() )
        {
            bResult = true;
          }else
          bResult = false;
    }catch(SQLException ex)
    {
      // A database error is printed and thrown, so it is not taken for an unknown user.
      System.out.println("MsgSesEJBBean occur error1:"+ ex.getMessage());
      throw new EJBException(ex.getMessage());
      }finally
        {
           try{
               if (rs != null)
               {
                  rs.close();
              rs = null;}
              if (cs!= null)
              {

                    cs.close();
                cs = null;}
              if (conn!= null)
              {
                       manager.freeConnection("enter"+tenantID,conn);

              }
             }catch(SQLException ex)
              {
                System.out.println("MsgSesEJBBean occur error2:"+ ex.getMessage());
              }



      }
    return bResult;
  }

  private void onlSnd(String tenantID,Timestamp senTim, String pUsrId, String rcvUsrId,
                      String msg, String sndstl, String rcvstl, String wrkflwnum,
                      String curbnsnum,String innnam,String msgsort)
  {
      // Sets the need-return flag to Y for callers that do not pass one.
      onlSnd(tenantID,senTim,pUsrId,rcvUsrId,msg,sndstl,rcvstl,wrkflwnum,curbnsnum,innnam,msgsort,"Y");

  }

  private void onlSnd(String tenantID,Timestamp senTim, String pUsrId, String rcvUsrId,
                      String msg, String sndstl, String rcvstl, String wrkflwnum,
                      String curbnsnum,String innnam,String msgsort,String strRtFlag)
  {
     // Receivers not in ts_usr are skipped silently, before any connection is borrowed.
     if( !isSysUsr(tenantID,rcvUsrId))
     {
       return;
     }
    Connection       cs           = null;
    String           sql          = "";
    PreparedStatement pstmt       = null;
    ResultSet rs                  = null;
    String sernum                 = "";


    try
    {
          /**
          * 如果系統中沒有租戶的概念，那么租戶id為空的時候自動將租戶id指向DBA
          * 如果在外部指定的租戶id，到這裏就會skip。
          */
          if (tenantID.equals(""))
              tenantID = "DBA";
          cs  = manager.getConnection("enter",tenantID);
          // The serial is read and used under one lock, so concurrent sends get different serials.
          synchronized (MsgSesEJBBean.class) {
            sql = "select MAX(c_sernum) as c_sernum from ts_msg";
            pstmt       = cs.prepareStatement(sql);
            rs          = pstmt.executeQuery();
            while( rs.next() )
            {
                if( rs.getString("c_sernum") == null )
                   sernum = "00000001";
                else
                {
                   sernum = String.valueOf(Integer.parseInt(rs.getString("c_sernum")) + 1);
                   int len = sernum.length();
                   switch(len)
                   {
                     case 1: sernum = "0000000" + sernum;
                           break;
                     case 2: sernum = "000000" + sernum;
                           break;
                     case 3: sernum = "00000" + sernum;
                           break;
                     case 4: sernum = "0000" + sernum;
                           break;
                     case 5: sernum = "000" + sernum;
                           break;
                     case 6: sernum = "00" + sernum;
                           break;
                     case 7: sernum = "0" + sernum;
                   }
                }
            }
            rs.close();
            pstmt.close();


            sql = "insert into ts_msg(c_sernum,c_usr_id,"+
                  "c_sentim,c_rcvusr_id,c_msg,c_del,c_rcvtim,c_title,c_sndstl,c_rcvstl,"+
                  "c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_needrtflag) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            pstmt = cs.prepareStatement(sql);
            senTim.setNanos(0);
            pstmt.setString(1,sernum);
            pstmt.setString(2,pUsrId);
            pstmt.setTimestamp(3,senTim);
            pstmt.setString(4,rcvUsrId);
            pstmt.setString(5,msg);
            pstmt.setString(6,"N");
            pstmt.setTimestamp(7,null);
            pstmt.setString(8,null);
            pstmt.setString(9,sndstl);
            pstmt.setString(10,rcvstl);
            pstmt.setString(11,wrkflwnum);
            pstmt.setString(12,curbnsnum);
            pstmt.setString(13,innnam);
            pstmt.setString(14,msgsort);
            pstmt.setString(15,strRtFlag);
            pstmt.executeUpdate();
            pstmt.close();
          }
          pstmt = null;

         // The connection is returned before the cache step and nulled, so the finally does not
         // free it a second time.
         manager.freeConnection("enter"+tenantID,cs);
         cs = null;

      UsrPrmSesEJBBean UsrPrmSession = new UsrPrmSesEJBBean();
      MsgDTO obj = new MsgDTO();
      obj.setCid(pUsrId);
      // Position 0 of getUsrNamStf for the sender becomes cnam in the cache entry.
      ArrayList vctTmp = UsrPrmSession.getUsrNamStf(tenantID,pUsrId);
      obj.setCnam(vctTmp.get(0).toString());
      obj.setCsentim(senTim);
      obj.setCmsg(msg);
      obj.setInnnam(innnam);
      obj.setUpdateTime(null);
      obj.setSernum(sernum);
      obj.setNeedrtflag(strRtFlag);
      obj.setWrkflwnum(wrkflwnum);
      obj.setCurbnsnum(curbnsnum);
      obj.setTitle(null);
      obj.setSndstl(sndstl);
      obj.setRcvstl(rcvstl);

    MsgCache.getInstance("").addNewMsg(tenantID,rcvUsrId,obj);

    }
    catch(Exception e)
    {
      System.out.println("error in  MsgSesEJBBean-->onlSnd,sql:" + sql);
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","onlSnd",e.getMessage());
      throw new EJBException(e.getMessage());
    }
    finally
    {
      try
      {
        if(pstmt != null)
         pstmt.close();
        if(cs != null)
         manager.freeConnection("enter"+tenantID,cs);
      }
      catch(Exception e)
      {
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","onlSnd",e.getMessage());
       throw new EJBException(e.getMessage());
      }
    }
  }

  private void SaveMorE(String tenantID,String usrid,Timestamp tim,String rcvid,
                        String msg,String sndstl,String rcvstl,String wrkflwnum,
                        String curbnsnum,String innnam,String msgsort)
  {

    Connection       cs           = null;
    String           sql          = "";
    PreparedStatement pstmt       = null;
    ResultSet rs                  = null;
    String sernum                 = "";


    try
    {
      if (tenantID.equals(""))
              tenantID = "DBA";
      cs  = manager.getConnection("enter",tenantID);
      // Archive serial for mail copies: MAX+1 of ts_msgarc padded to eight digits, so "00000009"
      // gives "00000010". The row gets c_del Y and uses tim as both send and read time.
      sql = "select c_sernum=MAX(c_sernum) from ts_msgarc";
      pstmt       = cs.prepareStatement(sql);
      rs          = pstmt.executeQuery();
      while( rs.next() )
      {
        if( rs.getString("c_sernum") == null )
           sernum = "00000001";
        else
        {
           sernum = String.valueOf(Integer.parseInt(rs.getString("c_sernum")) + 1);
           int len = sernum.length();
           switch(len)
           {
           case 1: sernum = "0000000" + sernum;
                   break;
           case 2: sernum = "000000" + sernum;
                   break;
           case 3: sernum = "00000" + sernum;
                   break;
           case 4: sernum = "0000" + sernum;
                   break;
           case 5: sernum = "000" + sernum;
                   break;
           case 6: sernum = "00" + sernum;
                   break;
           case 7: sernum = "0" + sernum;
           }
        }
      }
      rs.close();
      pstmt.close();
      sql = "insert into ts_msgarc( c_sernum,c_usr_id,c_sndtim,"
            + "c_rcv_id,c_msg,c_del,c_rectim,c_sndstl,c_rcvstl,"
            + "c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
      pstmt = cs.prepareStatement(sql);
      tim.setNanos(0);
      pstmt.setString(1,sernum);
      pstmt.setString(2,usrid);
      pstmt.setTimestamp(3,tim);
      pstmt.setString(4,rcvid);
      pstmt.setString(5,msg);
      pstmt.setString(6,"Y");
      pstmt.setTimestamp(7,tim);
      pstmt.setString(8,sndstl);
      pstmt.setString(9,rcvstl);
      pstmt.setString(10,wrkflwnum);
      pstmt.setString(11,curbnsnum);
      pstmt.setString(12,innnam);
      pstmt.setString(13,msgsort);
      pstmt.executeUpdate();
      pstmt.close();

    }
    catch(Exception e)
    {
      System.out.println("error in MsgSesEJBBean-->SaveMorE,sql=" + sql);
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","SaveMorE",e.getMessage());
      throw new EJBException(e.getMessage());
    }
    finally
    {
      try
      {
        if(cs != null)
         manager.freeConnection("enter"+tenantID,cs);
      }
      catch(Exception e)
      {
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","SaveMorE",e.getMessage());
       throw new EJBException(e.getMessage());
      }
    }
  }

	public Collection msgGetAll(String strBnkNum,String cRcvusrId) {

   Connection con = null;
   
	PreparedStatement cs = null;
	ResultSet rs = null;
	String sql = "";
	Vector  vct = new Vector();

	try {
		if (strBnkNum.equals("")) {
			strBnkNum="DBA";
		}
		// A null or empty receiver returns an empty Vector without touching the database.
		if ((cRcvusrId==null)||"".equals(cRcvusrId)) {
			//do nothing
		}	else {
			con = manager.getConnection("enter",strBnkNum);		
			sql = "SELECT c_sernum,c_usr_id,c_sentim,c_rcvusr_id,c_msg,c_del,c_rcvtim,c_title,c_sndstl,c_rcvstl,c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_needrtflag,c_rtnflag,c_delflg,b.c_nam FROM ts_msg as a,ts_usr as b  WHERE a.c_usr_id=b.c_id AND a.c_rcvusr_id = ? ORDER BY c_sentim desc";
			cs = con.prepareStatement(sql);
			cs.setString(1,cRcvusrId);
						
			rs = cs.executeQuery();
			while (rs.next()) {
				// Thirteen values per row, each trimmed, with null turned into "" and the sender's
				// name last. No c_del or c_delflg filter is applied, so every row for the receiver
				// is listed.
				vct.add(
					rs.getString("c_usr_id") == null ? "" : rs
						.getString("c_usr_id").trim());
				vct.add(
					rs.getString("c_sentim") == null ? "" : rs
						.getString("c_sentim").trim());
				vct.add(
					rs.getString("c_rcvtim") == null ? "" : rs
						.getString("c_rcvtim").trim());
				vct.add(
					rs.getString("c_msg") == null ? "" : rs
						.getString("c_msg").trim());
				vct.add(
					rs.getString("c_wrkflwnum") == null ? "" : rs
						.getString("c_wrkflwnum").trim());
				vct.add(
					rs.getString("c_curbnsnum") == null ? "" : rs
						.getString("c_curbnsnum").trim());
				vct.add(
					rs.getString("c_innnam") == null ? "" : rs
						.getString("c_innnam").trim());
				vct.add(
						rs.getString("c_title") == null ? "" : rs
							.getString("c_title").trim());
				vct.add(
						rs.getString("c_sndstl") == null ? "" : rs
							.getString("c_sndstl").trim());
				vct.add(
						rs.getString("c_rcvstl") == null ? "" : rs
							.getString("c_rcvstl").trim());		
				vct.add(
						rs.getString("c_rtnflag") == null ? "" : rs
							.getString("c_rtnflag").trim());	
				vct.add(
						rs.getString("c_sernum") == null ? "" : rs
							.getString("c_sernum").trim());
				vct.add(
						rs.getString("c_nam") == null ? "" : rs
							.getString("c_nam").trim());							
			}
			rs.close();
			cs.close();
		}
		return vct;
	} catch (SQLException se) {
		// An SQL failure is printed and rethrown, so a partial list is never returned.
		se.printStackTrace();
		System.out.println("sql1="+sql+",cRcvusrId:"+cRcvusrId);
		throw new EJBException(se.getMessage());
	 } catch (Exception ex) {
		log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAll", sql);	
		System.out.println("sql2="+sql+",cRcvusrId:"+cRcvusrId);
		throw new EJBException(ex.getMessage());  
	 } 
	finally {
		try {
			if (rs != null){rs.close();}
			if (cs != null){cs.close();}
			if (con  != null){
			manager.freeConnection("enter"+strBnkNum, con);}
		} catch (Exception e) {
			throw new EJBException(e.getMessage());
		}
	}
}
	public Collection msgGetBySort(String strBnkNum,String cRcvusrId,String msgSort) {

		Connection con = null;
		PreparedStatement cs = null;
		String sql = "";
		Vector vct;
		try {
			vct = new Vector();
			if (strBnkNum.equals("")) {
				strBnkNum="DBA";
			}
			con = manager.getConnection("enter",strBnkNum);
			// select * makes the values depend on ts_msg's column order. The fourteen taken per
			// row follow that order, not a fixed list of names.
			sql = "select * from ts_msg where c_rcvusr_id = ? and c_msgsort = ? order by c_sentim desc";
			cs = con.prepareStatement(sql);
			cs.setString(1,cRcvusrId);
			cs.setString(2,msgSort);
			ResultSet rs = cs.executeQuery();

			// first 14 columns of each ts_msg row
			while (rs.next()) {
				vct.add(rs.getString(1));
				vct.add(rs.getString(2));
				vct.add(rs.getString(3));
				vct.add(rs.getString(4));
				vct.add(rs.getString(5));
				vct.add(rs.getString(6));
				vct.add(rs.getString(7));
				vct.add(rs.getString(8));
				vct.add(rs.getString(9));
				vct.add(rs.getString(10));
				vct.add(rs.getString(11));
				vct.add(rs.getString(12));
				vct.add(rs.getString(13));
				vct.add(rs.getString(14));
			}
			rs.close();
			cs.close();
		} catch (Exception ex) {
			System.out.println("error in MsgSesEJBBean-->msgGetBySort,sql:"+sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetBySort", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (cs != null) cs.close();
				if (con  != null){
				manager.freeConnection("enter"+strBnkNum, con);}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetBySort", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return vct;
	}
public Collection msgGetAllForDeal(String strBnkNum,String cRcvusrId) {

   Connection con = null;
   PreparedStatement cs = null;
   
	String sql = "";

   try {
	   Vector vct = new Vector();
	   if (strBnkNum.equals("")) {
		   strBnkNum="DBA";
	   }
	   con = manager.getConnection("enter",strBnkNum);
	   // Only rows with a non-empty internal name and business step are returned. Null values fail
	   // the != '' test under SQL comparison rules and are left out as well. Eight values per row.
	   sql = "select * from ts_msg where c_rcvusr_id = ? and c_innnam!='' and c_curbnsnum!='' order by c_sentim desc";
		cs = con.prepareStatement(sql);
		cs.setString(1,cRcvusrId);
		   
	   ResultSet rs = cs.executeQuery();
	   while (rs.next()) {
		   vct.add(rs.getString("c_sernum") );		 // C_SERNUM
		   vct.add(rs.getString("c_usr_id") );			// C_USR_ID
		   vct.add(rs.getString("c_sentim")); 		// C_SENTIM
		   vct.add(rs.getString("c_rcvtim")); 		// C_RCVTIM
		   vct.add(rs.getString("c_msg")); 			// C_MSG
		   vct.add(rs.getString("c_wrkflwnum"));	// C_WRKFLWNUM
		   vct.add(rs.getString("c_curbnsnum"));	// C_CURBNSNUM
		   vct.add(rs.getString("c_innnam")); 		// C_INNNAM
	   }
	   rs.close();
		cs.close();
	   return vct;
   } catch (Exception ex) {
   // write the EJBException message to the log file
	System.out.println("error in MsgSesEJBBean-->msgGetAllForDeal,sql:"+sql);	
   log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForDeal", ex.getMessage());
   throw new EJBException(ex.getMessage());  
   } finally {
   try {
	   if (cs != null) cs.close();
	   if (con  != null){
	   manager.freeConnection("enter"+strBnkNum, con);}
	   } catch (Exception e) {
	   log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForDeal", e.getMessage());
	   throw new EJBException(e.getMessage());
   }
   }
}
public Collection msgGetAllForLook(String strBnkNum,String cRcvusrId) {

	Connection con = null;
	CallableStatement cs = null;
	 
	 try {
		 Vector vct = new Vector();
		 if (strBnkNum.equals("")) {
			 strBnkNum="DBA";
		 }
		 con = manager.getConnection("enter",strBnkNum);
		 // Same eight-value row shape as msgGetAllForDeal, but the stored procedure decides which
		 // rows are returned.
		 cs  = con.prepareCall(
			 "{call DBA.entsp_tsmsg_findByCRcvusrIdForLook(?)}");
		 cs.setString(1,cRcvusrId);
				 
		 ResultSet rs = cs.executeQuery();
		 while (rs.next()) {
			 vct.add(rs.getString("c_sernum") );		 // C_SERNUM
			 vct.add(rs.getString("c_usr_id") );			// C_USR_ID
			 vct.add(rs.getString("c_sentim")); 		// C_SENTIM
			 vct.add(rs.getString("c_rcvtim")); 		// C_RCVTIM
			 vct.add(rs.getString("c_msg")); 			// C_MSG
			 vct.add(rs.getString("c_wrkflwnum"));	// C_WRKFLWNUM
			 vct.add(rs.getString("c_curbnsnum"));	// C_CURBNSNUM
			 vct.add(rs.getString("c_innnam")); 		// C_INNNAM
		 }
		 rs.close();
		 cs.close();
		 return vct;
	 } catch (Exception ex) {
	 // write the EJBException message to the log file
	 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForLook", ex.getMessage());
	 throw new EJBException(ex.getMessage());  
	 } finally {
	 try {
		 if (cs != null) cs.close();
		 if (con  != null){
		 manager.freeConnection("enter"+strBnkNum, con);}
		 } catch (Exception e) {
		 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForLook", e.getMessage());
		 throw new EJBException(e.getMessage());
	 }
	 }
}
	public Collection msgGetAllForShow(String strBnkNum,String cRcvusrId) {

		Connection con = null;
		CallableStatement cs = null;

		try {
			Vector vct = new Vector();
			if (strBnkNum.equals("")) {
				strBnkNum="DBA";
			}
			con = manager.getConnection("enter",strBnkNum);
			// Seven values per row, without the serial, so callers cannot address a single message
			// from this list.
			cs  = con.prepareCall(
				"{call DBA.entsp_tsmsg_findByCRcvusrIdForShow(?)}");
			cs.setString(1,cRcvusrId);

			ResultSet rs = cs.executeQuery();
			while (rs.next()) {
				vct.add(rs.getString("c_usr_id") );			// C_USR_ID
				vct.add(rs.getString("c_sentim")); 		// C_SENTIM
				vct.add(rs.getString("c_rcvtim")); 		// C_RCVTIM
				vct.add(rs.getString("c_msg")); 			// C_MSG
				vct.add(rs.getString("c_wrkflwnum"));	// C_WRKFLWNUM
				vct.add(rs.getString("c_curbnsnum"));	// C_CURBNSNUM
				vct.add(rs.getString("c_innnam")); 		// C_INNNAM
			}
			rs.close();
			cs.close();
			return vct;
		} catch (Exception ex) {
			// write the EJBException message to the log file
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForShow", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (cs != null) cs.close();
				if (con  != null){
				manager.freeConnection("enter"+strBnkNum, con);}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForShow", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}
	public void updAllReg(String strBnkNum ,String comnam,String depnam,String nam,String chkmrk ){

	Connection con = null;
	CallableStatement cs = null;

	try {

		if (strBnkNum.equals("")) {
			strBnkNum="DBA";
		}
		con = manager.getConnection("enter",strBnkNum);
		// The four values go to the stored procedure in this order. What it updates is defined in
		// the database.
		cs  = con.prepareCall(
			"{call DBA.entsp_cregdtl_Upd(?,?,?,?)}");
		cs.setString(1,comnam);
		cs.setString(2,depnam);
		cs.setString(3,nam);
		cs.setString(4,chkmrk);
		cs.executeUpdate();
		cs.close();
	} catch (Exception ex) {
	// write the EJBException message to the log file
	log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "updAllReg", ex.getMessage());
	throw new EJBException(ex.getMessage());
	} finally {
	try {
		if (cs != null) cs.close();
		if (con  != null){
		manager.freeConnection("enter"+strBnkNum, con);}
	} catch (Exception e) {
		log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "updAllReg", e.getMessage());
		throw new EJBException(e.getMessage());
	}
	}
}

public void addNewReg(String strBnkNum ,Timestamp  dat,String comnam,String depnam,String nam,
String tel,String email,String purpose,String desstr,String usrIP ){

Connection con = null;
CallableStatement cs = null;

try {

	if (strBnkNum.equals("")) {
		strBnkNum="DBA";
	}
	con = manager.getConnection("enter",strBnkNum);
	// Nine values are bound in procedure order, starting with the date. The caller supplies the
	// IP.
	cs  = con.prepareCall(
		"{call DBA.entsp_cregdtl_add(?,?,?,?,?,?,?,?,?)}");
	cs.setTimestamp(1,dat);
	cs.setString(2,comnam);
	cs.setString(3,depnam);
	cs.setString(4,nam);
	cs.setString(5,tel);
	cs.setString(6,email);
	cs.setString(7,purpose);
	cs.setString(8,desstr);
	cs.setString(9,usrIP);
	cs.executeUpdate();
	cs.close();
} catch (Exception ex) {
// write the EJBException message to the log file
log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "addNewReg", ex.getMessage());
throw new EJBException(ex.getMessage());
} finally {
try {
	if (cs != null) cs.close();
	if (con  != null){
	manager.freeConnection("enter"+strBnkNum, con);}
} catch (Exception e) {
	log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "addNewReg", e.getMessage());
	throw new EJBException(e.getMessage());
}
}
}

public Collection getAllReg(String strBnkNum ,String chkmrk ){

   
	Connection con = null;
	CallableStatement cs = null;
	ArrayList  al;
	
	 try {
		al = new ArrayList();
	 if (strBnkNum.equals("")) {
		 strBnkNum="DBA";
	 }
	 con = manager.getConnection("enter",strBnkNum);
	 cs  = con.prepareCall(
		 "{call DBA.entsp_cregdtl_getAll(?)}");
	cs.setString(1,chkmrk);
	ResultSet rs = cs.executeQuery();

	// Nine values per row, in the same order as addNewReg's arguments.
	while(rs.next()){
	 al.add(rs.getTimestamp("c_dat"));
	 al.add(rs.getString("c_comnam"));
	 al.add(rs.getString("c_depnam"));
	 al.add(rs.getString("c_nam"));
	 al.add(rs.getString("c_tel"));
	 al.add(rs.getString("c_email"));
	 al.add(rs.getString("c_purpose"));
	 al.add(rs.getString("c_desstr"));		  
	 al.add(rs.getString("c_ip"));
						
	}
	rs.close();
	 cs.close();
	} catch (Exception ex) {
	 // write the EJBException message to the log file
	 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getAllReg", ex.getMessage());
	 throw new EJBException(ex.getMessage());
	} finally {
	 try {
		 if (cs != null) cs.close();
		 if (con  != null){
		 manager.freeConnection("enter"+strBnkNum, con);}
	 } catch (Exception e) {
		 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getAllReg", e.getMessage());
		 throw new EJBException(e.getMessage());
	 }
	}
	
	return al;
}

	public void usrLogon(String bnkNum, String cId, String cRemark)
		   {
		   try {
			  // Only the in-memory UserState is updated, with the current time. bnkNum is not
			  // used.
			  UserState userState = UserState.getInstance();
			  userState.setUserState (cId, cRemark,System.currentTimeMillis());
		   } catch (Exception ex) {
			  log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "usrLogon", ex.getMessage());
			  throw new EJBException("MsgSesEJBBean-->usrLogon-->error="+ ex.getMessage());
		   }
	   }

	//邮件列表可用于排序的字段
	private static final String[] MAIL_SORT_COLUMNS = {"c_user", "c_mailadd", "c_folder", "c_id", "c_from", "c_copycc",
			"c_subject", "c_filenam", "c_size", "c_secretflg", "c_senddate", "c_readflg", "c_audflg"};

	/**
	 * Maps a sort key to a listed column, ignoring case and surrounding spaces, and returns the
	 * list's own spelling. " C_SUBJECT " gives "c_subject". Anything else gives null, so only
	 * listed names reach ORDER BY.
	 */
	private static String getMailSortColumn(String srtkey) {
		if (srtkey == null)
			return null;
		String key = srtkey.trim();
		for (int i = 0; i < MAIL_SORT_COLUMNS.length; i++) {
			if (MAIL_SORT_COLUMNS[i].equalsIgnoreCase(key))
				return MAIL_SORT_COLUMNS[i];
		}
		return null;
	}
	
	/**
	 * 取指定接收用户的归档消息（分页）
	 * @param strTenantID 租户ID
	 * @param cRcvusrId 接收用户id
	 * @return 当前页的消息列表及消息总数，出错时返回null
	 */
	public Collection getAllDelMsg(String strTenantID,String cRcvusrId,int rowCount,int pMark,String hlpmark)
	{
		ArrayList alMsg = new ArrayList();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String strSql = "";

		try
		{
			if (strTenantID.equals(""))
				strTenantID = "DBA";

			strSql = "  select b.c_id as cid,b.c_nam as cnam,a.c_sndtim as csentim,a.c_msg as cmsg,a.c_rectim as crectim,a.c_rcv_id as rcvusrid,a.c_sernum as sernum," +
			" a.c_wrkflwnum as wrkflwnum,a.c_curbnsnum as curbnsnum,a.c_innnam as innnam from ts_msgarc as a,ts_usr as b where b.c_id = a.c_usr_id and a.c_rcv_id = ? ";									
			if (hlpmark != null && !hlpmark.equals("")) {
				strSql += " and a.c_msg like '%" + Utils.replaceFuzzy(hlpmark) + "%' ";
			}
			strSql += " order by crectim desc ";
			con = manager.getConnection("enter", strTenantID);
			ps = con.prepareStatement(strSql);
			ps.setString(1,cRcvusrId);
			
			rs = ps.executeQuery();
			
			int idx = 0;
			while (rs.next()){
				// Paging counts every row: rowCount 10 and pMark 2 keep rows 10 to 19, and idx
				// ends as the total. The trims throw on null columns, and then the whole call
				// returns null.
				if (idx >= rowCount * (pMark -1) && idx < rowCount * pMark ){//如果在分页范围内则显示
					alMsg.add(rs.getString("cid").trim());
					alMsg.add(rs.getString("cnam").trim());
					alMsg.add(rs.getTimestamp("csentim"));
					alMsg.add(rs.getString("rcvusrid").trim());
					String strAtt = rs.getString("wrkflwnum");//用于表示是否是工作流消息
					alMsg.add(rs.getString("cmsg").trim());
					alMsg.add(rs.getTimestamp("crectim"));
					alMsg.add(strAtt);
					alMsg.add(rs.getString("sernum").trim());
			
				}
				idx++;
			}
			rs.close();
			ps.close();			
			ArrayList vReturn = new ArrayList();			
			vReturn.add(alMsg);
			vReturn.add(String.valueOf(idx));
			return vReturn;

		}catch(Exception ex){
			System.out.println("error in MsgSesEJBBean-->getAllDelMsg,sql=" + strSql);
			log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","getAllDelMsg",ex.getMessage());
			return null;
		}finally{
			try {
				if(con != null){
					manager.freeConnection("enter" + strTenantID,con);
				}
			}catch(Exception e){
				log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","getAllDelMsg",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}		
	}

	/**
	 * 删除消息归档表中的相应数据
	 * @param strTenantID 租户ID
	 * @param sernum 流水号
	 */
	public void delMsgarc(String strTenantID,String sernum) {
		Connection con = null;
		String strSql = "";
		PreparedStatement ps = null;

		try {
			if (strTenantID.equals(""))
				strTenantID = "DBA";

			con = manager.getConnection("enter", strTenantID);
			// No matching serial is not an error; the delete simply affects nothing.
			strSql = "delete from ts_msgarc " + "where c_sernum = ?";
			ps = con.prepareStatement(strSql);
			ps.setString(1, sernum);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			System.out.println("error in MsgSesEJBBean-->delMsgarc,sql:" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"delMsgarc", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (con != null) {
					manager.freeConnection("enter" + strTenantID, con);
				}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
						"delMsgarc", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

	public Hashtable getMaiLstAll(String strTenantID,String userID,int rowCount,int pMark) {
		int count = 0;
		int pageMark = pMark;
		Hashtable hst = new Hashtable();
		Vector vTmp = new Vector();
		Vector v = new Vector();
		
		Connection connCmmon = null;

		try {
			if(strTenantID.equals(""))
				strTenantID = "DBA";  
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			DocInfSesBean docInfSes = new DocInfSesBean();
			docInfSes.setService(strTenantID,strCommonIP,strCommonUser);
			//邮箱地址为admin所对应的邮箱地址需屏蔽
			String auto_mailadd = optSesEJB.getMailAddrByUsrid(strTenantID,"admin");
			connCmmon = manager.getConnection("enter", strTenantID);
			String bodyid = "";
			String strBody = "";
			// A single admin address means one procedure call. Several ";"-separated addresses
			// call the procedure once each and append the rows in address order.
			if(auto_mailadd.indexOf(";") == -1){
				CallableStatement cstmt = connCmmon.prepareCall("{call DBA.entsp_tsmail_findAllEx(?,?)}",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);
				cstmt.setString(1,userID);
				cstmt.setString(2,auto_mailadd);
				ResultSet rs1 = cstmt.executeQuery();
				while(rs1.next()){
					vTmp.add(rs1.getString("c_user"));
					vTmp.add(rs1.getString("c_mailadd"));
					vTmp.add(rs1.getString("c_folder"));
					vTmp.add(rs1.getString("c_id"));
					vTmp.add(rs1.getString("c_from"));
					vTmp.add(rs1.getString("c_copycc"));
					vTmp.add(rs1.getString("c_subject"));
					// The body comes from c_body unless c_bodyid is set, in which case
					// DocInfSesBean loads it by that ID.
					bodyid = rs1.getString("c_bodyid") == null ? "" : rs1.getString("c_bodyid").trim();
					strBody = "";
					if(bodyid.equals("")){
						strBody = rs1.getString("c_body") == null ? "" : rs1.getString("c_body").trim();
					}else{
						strBody = docInfSes.getMailbodyByBodyid(strTenantID,bodyid);
					}
					vTmp.add(strBody);
					vTmp.add(rs1.getString("c_filenam"));
					vTmp.add(rs1.getString("c_size"));
					vTmp.add(rs1.getString("c_secretflg"));
					vTmp.add(rs1.getString("c_senddate"));
					vTmp.add(rs1.getString("c_readflg"));
					vTmp.add(rs1.getString("c_audflg"));
				}
				rs1.close();
				cstmt.close();
			} else {
				String[] arrayMailAdd = auto_mailadd.split(";");

				for (int i = 0; i < arrayMailAdd.length; i++) {//有N个邮箱地址就轮询N次 
					CallableStatement cstmt = connCmmon.prepareCall("{call DBA.entsp_tsmail_findAllEx(?,?)}");
					cstmt.setString(1, userID);
					cstmt.setString(2, arrayMailAdd[i].trim());
					ResultSet rs1 = cstmt.executeQuery();
					while(rs1.next()){
						vTmp.add(rs1.getString("c_user"));
						vTmp.add(rs1.getString("c_mailadd"));
						vTmp.add(rs1.getString("c_folder"));
						vTmp.add(rs1.getString("c_id"));
						vTmp.add(rs1.getString("c_from"));
						vTmp.add(rs1.getString("c_copycc"));
						vTmp.add(rs1.getString("c_subject"));
						bodyid = rs1.getString("c_bodyid") == null ? "" : rs1.getString("c_bodyid").trim();
						strBody = "";
						if(bodyid.equals("")){
							strBody = rs1.getString("c_body") == null ? "" : rs1.getString("c_body").trim();
						}else{
							strBody = docInfSes.getMailbodyByBodyid(strTenantID,bodyid);
						}
						vTmp.add(strBody);
						vTmp.add(rs1.getString("c_filenam"));
						vTmp.add(rs1.getString("c_size"));
						vTmp.add(rs1.getString("c_secretflg"));
						vTmp.add(rs1.getString("c_senddate"));
						vTmp.add(rs1.getString("c_readflg"));
						vTmp.add(rs1.getString("c_audflg"));
					}
					rs1.close();
					cstmt.close();
				}
			}
			// Fourteen values per mail, so count is the total number of mails. Paging works as
			// elsewhere: rowCount 10 and pMark 2 keep mails 10 to 19.
			count = vTmp.size()/14;

			int idx = 0,idy = 0;
			while(idy < vTmp.size()){
				if(idx >= rowCount * (pageMark - 1) && idx < rowCount * pageMark )//如果在分页范围内则显示
				{
					v.add(vTmp.get(idy));//1
					v.add(vTmp.get(idy + 1));//2
					v.add(vTmp.get(idy + 2));//3
					v.add(vTmp.get(idy + 3));//4
					v.add(vTmp.get(idy + 4));//5
					v.add(vTmp.get(idy + 5));//6
					v.add(vTmp.get(idy + 6));//7
					v.add(vTmp.get(idy + 7));//8
					v.add(vTmp.get(idy + 8));//9
					v.add(vTmp.get(idy + 9));//10
					v.add(vTmp.get(idy + 10));//11
					v.add(vTmp.get(idy + 11));//12
					v.add(vTmp.get(idy + 12));//13
					v.add(vTmp.get(idy + 13));//14
				}
				idx++;
				idy += 14;
			}		
			
		} catch (Exception ex) {
			// A failure is only logged. The map below is still filled with whatever was gathered,
			// and count may be 0.
			log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","getMaiLstAll",ex.getMessage());
		}finally{
			try {
				if(connCmmon != null)
					manager.freeConnection("enter" + strTenantID,connCmmon);
			}catch(Exception e){
				log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","getMaiLstAll",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		hst.put("getMaiLstAll",v);
		hst.put("rowCount",String.valueOf(count));
		return hst;
	}

	/**
	 * 取该用户自己的邮件信息（排除管理邮箱、部门邮箱）
	 * @param strTenantID 租户ID
	 * @param userID 用户ID
	 * @return 该用户自己的邮件信息（排除管理邮箱）
	 */
	public Hashtable getMaiLstAllSelfEx(String strTenantID,String userID, String srtkey,String rubmailflg,int srtord,int rowCount,int pMark) {
		int count = 0;
		String num = "0";
		int pageMark = pMark;
		// ii is the last row needed. "set rowcount ii" limits the select to that many rows, "set
		// rowcount 0" at the end resets the limit, and the rows before the page are skipped in
		// Java.
		int ii = rowCount * pageMark;
		Hashtable hst = new Hashtable();
		Vector v = new Vector();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String strSelect = "";
		ArrayList<String> dptMailList = new ArrayList<String>();//部门邮箱列表

		// userID defaults to "Public" through Utils.nullToDefault. "Public" leaves out the c_user
		// filter, so every user's mail is listed.
		userID = Utils.nullToDefault(userID, "Public");

		try {
			if (strTenantID.equals(""))
				strTenantID = "DBA";
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			CodSetSesBean codSetSes = new CodSetSesBean();
			// 邮箱地址为admin所对应的邮箱地址需屏蔽,查询语句添加查询条件,选出不等于admin邮箱地址的邮件
			String auto_mailadd = optSesEJB.getMailAddrByUsrid(strTenantID, "admin");
			// 部门邮箱中的邮件同样排除
			dptMailList = codSetSes.getAllDptEml(strTenantID);
			conn = manager.getConnection("enter", strTenantID);
			String strNum = "";
			strSelect = " set rowcount " + ii +" select c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,";
			strSelect += " c_subject,c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg from ts_mail ";
			strSelect += " where 1 = 1 ";
			strNum = "select count(c_id) as cnt from ts_mail where 1 = 1 ";
			if(!"Public".equals(userID)){
				strSelect += " and c_user = '"+Utils.pasteStr(userID)+"' ";
				strNum += " and c_user = '"+Utils.pasteStr(userID)+"' ";
			}
			// Admin's addresses, and below them the department addresses, are excluded by NOT IN
			// lists that are written identically into the select and the count.
			if (auto_mailadd.indexOf(";") != -1){
				String[] strarray1 = auto_mailadd.split(";");
				strSelect +=" and c_mailadd  not in (" ;
				strNum +=" and c_mailadd  not in (" ;
				for (int i = 0; i < strarray1.length; i++) {
					if (i == 0) {
						strSelect += "'"+ strarray1[i] + "' ";
						strNum += "'"+ strarray1[i] + "' ";
					} else {
						strSelect += ",'" + strarray1[i] + "' ";
						strNum += ",'" + strarray1[i] + "' ";
					}
				}
				strSelect += ") ";
				strNum += ") ";
			} else {
				strSelect += " and c_mailadd  not in ('"+auto_mailadd+"') ";
				strNum += " and c_mailadd  not in ('"+auto_mailadd+"') ";
			}
			if(dptMailList.size()>0){
				strSelect += " and c_mailadd  not in (" ;
				strNum +=" and c_mailadd  not in (" ;
				for (int i = 0; i < dptMailList.size(); i++) {
					if (i == 0) {
						strSelect += "'"+ dptMailList.get(i) + "' ";
						strNum += "'"+ dptMailList.get(i) + "' ";
					} else {
						strSelect += ",'" + dptMailList.get(i) + "' ";
						strNum += ",'" + dptMailList.get(i) + "' ";
					}
				}
				strSelect += ") ";
				strNum += ") ";
			}
			// Y lists the 垃圾箱 folder. ALL lists mail that is not deleted, not rubbish-flagged and
			// not in 垃圾箱. Any other value lists mail with c_delflg 1.
			if (rubmailflg.equals("Y")) {
				strSelect +=" and  c_folder='垃圾箱' ";
				strNum +=" and   c_folder='垃圾箱' ";
			} else if (rubmailflg.equals("ALL")) {
				strSelect +=" and   isnull(c_delflg,'') <> '1' and  isnull(c_rubmailflg,'') <> '1' and c_folder <> '垃圾箱' ";
				strNum +=" and   isnull(c_delflg,'') <> '1' and  isnull(c_rubmailflg,'') <> '1' and c_folder <> '垃圾箱' ";
			} else {
				strSelect +=" and   c_delflg='1' " ;
				strNum +=" and   c_delflg='1'" ;
			}

			strSelect += " order by ";

			// Only whitelisted columns order the list, in the direction given by srtord (0
			// ascending). Others fall back to c_senddate descending.
			String sortColumn = getMailSortColumn(srtkey);
			if (sortColumn != null)
			{
				strSelect += sortColumn;
				if (srtord == 0)
					strSelect += " asc set rowcount 0";
				else
					strSelect += " desc set rowcount 0 " ;
			}
			else
				strSelect += " c_senddate desc set rowcount 0 ";
				
			st = conn.prepareStatement(strSelect);//创建PreparedStatement对象 
			rs = st.executeQuery();
			count = 0;
			while (rs.next()) {
				if (count >= rowCount * (pageMark - 1) && count < rowCount * pageMark )//如果在分页范围内则显示
				{
					v.add(Utils.nullToSpace(rs.getString("c_user")));
					v.add(Utils.nullToSpace(rs.getString("c_mailadd")));
					v.add(Utils.nullToSpace(rs.getString("c_folder")));
					v.add(Utils.nullToSpace(rs.getString("c_id")));
					v.add(Utils.nullToSpace(rs.getString("c_from")));
					v.add(Utils.nullToSpace(rs.getString("c_copycc")));
					v.add(Utils.nullToSpace(rs.getString("c_subject")));
					// Position 7 is always empty here, which keeps the 14-value layout of
					// getMaiLstAll, where that position holds the body.
					v.add("");
					v.add(Utils.nullToSpace(rs.getString("c_filenam")));
					v.add(Utils.nullToSpace(rs.getString("c_size")));
					v.add(Utils.nullToSpace(rs.getString("c_secretflg")));
					v.add(Utils.nullToSpace(rs.getString("c_senddate")));
					v.add(Utils.nullToSpace(rs.getString("c_readflg")));
					v.add(Utils.nullToSpace(rs.getString("c_audflg")));
				}
				count++;
			}
			rs.close();
			st.close();
			st = conn.prepareStatement(strNum);//创建PreparedStatement对象
			rs = st.executeQuery();
			// The count query gives one row; its value is returned as the string num.
			rs.next();
			num = rs.getString("cnt");
			rs.close();
			st.close();	

		} catch (Exception ex) {
			System.out
					.println("MsgSesEJBBean-->getMaiLstAllSelfEx-->error sql="
							+ strSelect);

			log.writeLog("ERROR", strCommonIP, strCommonUser,
					"MsgSesEJBBean", "getMaiLstAllSelfEx", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {

				if (conn != null) {
					manager.freeConnection("enter" + strTenantID, conn);
				}
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		hst.put("getMaiLstAllSelfEx", v);
		hst.put("rowCount", num);
		return hst;
	}

  /**
   * 根据msgid获取邮件列表
   * @param tenantID String
   * @param id int
   * @return Hashtable
   */
  public Hashtable getMaiLstById(String tenantID,int id)
  {
    Hashtable map = new Hashtable();
    Connection conn = null;
    PreparedStatement statement = null;
    Vector v = new Vector();
    try
    {
      if(tenantID.equals(""))
      {
        tenantID = "DBA";
      }
      conn = manager.getConnection("enter", tenantID);
      // id is an int, so the literal holds digits only. Two values, address and file name, per
      // matching row.
      String strSelect =
          "select c_mailadd,c_filenam from ts_mail where c_id = '" + id + "' ";
      statement = conn.prepareStatement(strSelect);
      ResultSet resultSet = statement.executeQuery();
      while (resultSet.next())
      {
        v.add(resultSet.getString("c_mailadd"));
        v.add(resultSet.getString("c_filenam"));
      }
      resultSet.close();
      statement.close();
    }
    catch (Exception ex)
    {
      System.out.println("MsgSesEJBBean-->getMaiLstById-->error:"+ex.getMessage());
      throw new EJBException(ex.getMessage());
    }
    finally
    {
      try
      {
        if (statement != null)
          statement.close();
        if (conn != null)
          manager.freeConnection("enter" + tenantID, conn);
      }
      catch (Exception e)
      {
        throw new EJBException(e.getMessage());
      }
    }
    map.put("getMaiLstById", v);
    return map;
  }


  /**
   * 返回邮件主题列表
   * 参数说明
   * tenantID：当前租户id
   * userID：当前用户的id
   * folder:收件箱或发件箱
   * srtkey:需要排序的字段名称
   * srtord:排序的类型（0是升序，1是降序）
   * pageCount:每页的记录数
   * pageIndex:当前页索引
   * @return Hashtable
   */
  public Hashtable getMaiLstAllEx(String tenantID,
                                  String userID,
                                  String folder,
                                  String srtkey,
                                  int srtord,
                                  int pageCount,
                                  int pageIndex,
                                  String dptflag)
  {
	  // Delegates with an empty keyword, qksend N, rubmailflg N and an empty searchmail, passing
	  // dptflag through.
	  return getMaiLstAllExbysech(tenantID,
              userID,
              folder,
              srtkey,
              srtord,
              pageCount,
              pageIndex,"","N","N","",dptflag);
  }
  
  public Hashtable getMaiLstAllEx(String tenantID,
          String userID,
          String folder,
          String srtkey,
          int srtord,
          int pageCount,
          int pageIndex)
  {
	  // Delegates through the ten-argument overload, which then supplies an empty searchmail and
	  // dptflag.
	  return getMaiLstAllExbysech(tenantID,
              userID,
              folder,
              srtkey,
              srtord,
              pageCount,
              pageIndex,"","N","N");
  }
  
  
  /**
   * 返回邮件主题列表
   * 参数说明
   * tenantID：当前租户id
   * userID：当前用户的id
   * folder:收件箱或发件箱
   * srtkey:需要排序的字段名称
   * srtord:排序的类型（0是升序，1是降序）
   * pageCount:每页的记录数
   * pageIndex:当前页索引
   * @param seamrk 搜索标签
   *        qksend:不为N时不按用户和文件夹过滤
   * @return Hashtable
   */
  public Hashtable getMaiLstAllExbysech(String tenantID,String userID,String folder,
                                  String srtkey,int srtord,int pageCount,int pageIndex,String seamrk,String qksend)
  {
	  // rubmailflg defaults to N, so rubbish-flagged mail is excluded except in 回收站.
	  return getMaiLstAllExbysech(tenantID,
              userID,
              folder,
              srtkey,
              srtord,
              pageCount,
              pageIndex,seamrk,qksend,"N");
  }

  
  public Hashtable getMaiLstAllExbysech(String tenantID,String userID,String folder,
          String srtkey,int srtord,int pageCount,int pageIndex,
                                        String seamrk,String qksend,String rubmailflg)
  {
	  // searchmail and dptflag default to empty, so the address filter comes from admin and
	  // department addresses.
	  return getMaiLstAllExbysech(tenantID,
              userID,
              folder,
              srtkey,
              srtord,
              pageCount,
              pageIndex,seamrk,qksend,rubmailflg,"","");
  }
  
  /**
   * 返回邮件主题列表
   * 参数说明
   * tenantID：当前租户id
   * userID：当前用户的id
   * folder:收件箱或发件箱
   * srtkey:需要排序的字段名称
   * srtord:排序的类型（0是升序，1是降序）
   * pageCount:每页的记录数
   * pageIndex:当前页索引
   * @param seamrk 搜索标签
   *        qksend:不为N时不按用户和文件夹过滤
   * @param searchmail:搜索邮件地址
   * @return Hashtable
   */
  public Hashtable getMaiLstAllExbysech(String tenantID,String userID,String folder,
                                        String srtkey,int srtord,int pageCount,int pageIndex,
                                        String seamrk,String qksend,String rubmailflg,String searchmail,String dptflag)
 {
	  // If DocInfSesBean cannot be built, docInfSes stays null. The later setMailUpDn call then
	  // throws, and that surfaces as EJBException.
	  DocInfSesBean docInfSes = null;
	  try {
		  docInfSes = new DocInfSesBean();
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	  
	  StringBuilder strSql = new StringBuilder();
	    StringBuilder cacheStrWhere = new StringBuilder();
	    
		// cacheMap carries the filter built below, with the page values, to setMailUpDn. strType 0
		// marks these lists, while getMailNotSetandRead uses 1.
		Map cacheMap = new HashMap();
		cacheMap.put("userId", userID);
		cacheMap.put("strType", 0);
		cacheMap.put("tenantID", tenantID);
	  
   int count = 0;   
   Hashtable map = new Hashtable();
   Vector v = new Vector();
   Connection conn = null;
   try
   {
     if(tenantID.equals(""))
     {
       tenantID = "DBA";
     }
     OptSesEJBBean optSesEJB = new OptSesEJBBean();
     new InitialContext();
     EntUsrSesBean entUsrSes = new EntUsrSesBean();
     //admin所配置的邮件地址
     String auto_mailadd = optSesEJB.getMailAddrByUsrid(tenantID,"admin");
     if(auto_mailadd==null||auto_mailadd.length()==0)
    	 auto_mailadd = "";
     else
    	 auto_mailadd = auto_mailadd.trim();
     
     conn = manager.getConnection("enter", tenantID);
     String sqlCount = "";
     String strSelect = "";
     //用户含有单引号处理
     userID = Utils.pasteStr(userID);
     // A page size over 1000 is cut to 1.
     if(pageCount>1000)
     {
    	 pageCount = 1;
     }
     // qksend N filters by user and folder. Any other value lists all not-deleted mail and then
     // applies only the address and keyword filters below.
     if(qksend.equals("N"))
     {
       
       // Folders other than the three named ones select the user's own mail in any folder. The
       // three named folders select by folder and add user conditions afterwards.
       if(!folder.equals("垃圾箱")&&!folder.equals("回收站")&&!folder.equals("收件箱"))
       {
	    	 // Each clause is appended to three texts: the select, the count and the cached
	    	 // filter. They must stay identical, or the total and the cached paging will not match
	    	 // the list.
	    	 strSql = new StringBuilder();  
	    
	    	 // START AT is 1-based. pageCount 20 and pageIndex 3 give start at 41 and take 20,
	    	 // which are rows 41 to 60.
	    	 strSql.append("select top ").append(pageCount).append(" start at ").append(pageCount*(pageIndex-1)+1);    
	       strSql.append(" c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject,");    
	       strSql.append("c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom ");   
	       strSql.append(" from ts_mail ");
	       strSql.append("where c_delflg <> '1'");
	       strSql.append(" and c_user = '").append(userID).append("' ");
	       strSelect = strSql.toString();
	       
	       strSql = new StringBuilder();
	       strSql.append("select count(1)");
	       strSql.append(" from ts_mail ");
	       strSql.append("where c_delflg <> '1'");
	       strSql.append(" and c_user = '").append(userID).append("' ");
	       sqlCount = strSql.toString();
	       
	       strSql = new StringBuilder();
	       strSql.append(" from ts_mail  as a ");
	       strSql.append(" where c_delflg <> '1'");
	       strSql.append(" and c_user = '").append(userID).append("' ");
	       cacheStrWhere.append(strSql.toString());  
       }
      
       else
       {
    		
    	   if (folder.equals("垃圾箱"))
         {
    	     
    	     strSql = new StringBuilder();
	    	 strSql.append("select top ").append(pageCount).append(" start at ").append(pageCount*(pageIndex-1)+1).append(" ");
	
	         strSql.append(
	             " ").append("c_user").append(",c_mailadd,c_folder,c_id,c_from,");
	         strSql.append("c_copycc,c_subject,");
	         strSql.append("c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom from ").append("ts_mail ");
	         strSql.append("where c_delflg <> '1' ");
	         strSql.append("  and c_folder='垃圾箱' ");
	         strSelect = strSql.toString();
	         
	         strSql = new StringBuilder();
	         strSql.append("select count(1)");
	         strSql.append(" from ts_mail ");
	         strSql.append("where c_delflg <> '1' ");
	         strSql.append("  and c_folder='垃圾箱' ");
	         sqlCount = strSql.toString();
	         
	         strSql = new StringBuilder();
	         strSql.append(" from ts_mail  as a ");
	         strSql.append(" where c_delflg <> '1' ");
	         strSql.append(" and c_folder='垃圾箱' ");
	         cacheStrWhere.append(strSql.toString());
          
         }
         else if(folder.equals("回收站"))
         {
        	 
    	     // No c_user condition is added for 回收站 further down, for any user. Turning Admin into
    	     // % only changes later uses of userID, such as the address step.
    	     if(userID.equals("Admin"))
    	     {
    	    	 userID = "%";
    	     }
    	     
    	     strSql = new StringBuilder();
	    	 strSql.append("select top ").append(pageCount).append(" start at ").append(pageCount*(pageIndex-1)+1).append(" ");
	
	         strSql.append(
	             " ").append("c_user").append(",c_mailadd,c_folder,c_id,c_from,");
	         strSql.append("c_copycc,c_subject,");
	         strSql.append("c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ").append("ts_mail ");
	         strSql.append("where c_folder='回收站' and  c_delflg = '1' ");
	         strSelect = strSql.toString();
	         
	         strSql = new StringBuilder();
	         strSql.append("select count(1)");
	         strSql.append(" from ts_mail ");
	         strSql.append("where c_folder='回收站' and  c_delflg = '1' ");
	         sqlCount = strSql.toString();
	         
	         
	         strSql = new StringBuilder();
	         strSql.append(" from ts_mail  as a ");
	         strSql.append(" where c_folder='回收站' and  c_delflg = '1'  ");
	         cacheStrWhere.append(strSql.toString());
         }
         else if(folder.equals("收件箱"))
         {
	    	 strSql = new StringBuilder();
        	 strSql.append("select top ").append(pageCount).append(" start at ").append(pageCount*(pageIndex-1)+1);
             
             strSql.append(
                 " ").append("c_user").append(",c_mailadd,c_folder,c_id,c_from,");
             strSql.append("c_copycc,c_subject,");
             strSql.append("c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom  from ").append("ts_mail ");
             strSql.append("where c_delflg <> '1' ");
             strSql.append(" and c_folder='收件箱' ");
             strSelect = strSql.toString();
             
             strSql = new StringBuilder();
             strSql.append("select count(1)");
             strSql.append(" from ts_mail ");
             strSql.append("where c_delflg <> '1' ");
             strSql.append(" and c_folder='收件箱' ");
             sqlCount = strSql.toString();
             
             strSql = new StringBuilder();
             strSql.append(" from ts_mail  as a ");
             strSql.append(" where  c_delflg <> '1' ");
             strSql.append(" and c_folder='收件箱' ");
             cacheStrWhere.append(strSql.toString());
	    	 
         }
    	   String tmpstrSql = "";
       // searchmail replaces the user list with the owner of that address. dptflag instead makes
       // it "Admin" and the department flag, as two ";"-separated users.
       if(!searchmail.equals(""))
       {
    	   String owner = getMailaddOwner(tenantID,searchmail);
    	   userID = owner == null ? null : Utils.pasteStr(owner);
    	       	   
       }
       else if(!dptflag.equals("")&&!folder.equals("回收站"))
       {
    	   userID = "Admin"+";"+Utils.pasteStr(dptflag);
       }
       
       if(!folder.equals("回收站")){
           int j = 0;
           // Tokens become OR'ed c_user conditions. "Admin;sales" gives c_user = 'Admin' or c_user
           // = 'sales'; empty tokens are skipped.
           StringTokenizer st = new StringTokenizer(userID,";");
           while(st.hasMoreTokens())
           {
        	   String tmpuserid = st.nextToken();
        	   if(!tmpuserid.equals(""))
        	   {
        		   if(j==0)
            	   {
	        		   tmpstrSql+=" c_user = "+" '"+tmpuserid+"' ";
            	   }
        		   else
        		   {
        			   tmpstrSql+=" or "+" c_user = "+" '"+tmpuserid+"' ";
        		   }
        		   j++;   
        	   }
           }

       }
       if(!tmpstrSql.equals(""))
       {
		   strSql = new StringBuilder();
		   strSql.append(" and ");
		   strSql.append("( ").append(tmpstrSql).append(" ) ");
		   strSelect += strSql.toString();
		   
		   strSql = new StringBuilder();
		   strSql.append(" and ");
		   strSql.append("( ").append(tmpstrSql).append(" ) ");
		   sqlCount += strSql.toString();		   
		   
		   strSql = new StringBuilder();
		   strSql.append(" and ");
		   strSql.append("( ").append(tmpstrSql).append(" ) ");
		   cacheStrWhere.append(strSql.toString());		   
       }
       
        
       }
     }
     else
     {
    	 strSql = new StringBuilder();
       	 strSql.append("select top ").append(pageCount).append(" start at ").append(pageCount*(pageIndex-1)+1);
        
         strSql.append(
           " c_user,c_mailadd,c_folder,c_id,c_from,");
         strSql.append("c_copycc,c_subject,");
         strSql.append("c_filenam,c_size,c_secretflg,c_senddate,c_readflg,c_audflg,c_priority,c_fromip,c_origfrom ");
         strSql.append(" from ").append("ts_mail "+" as a ");
         strSql.append(" where c_delflg <> '1'  ");
         strSelect = strSql.toString();
         
         strSql = new StringBuilder();
         strSql.append("select count(1)");
         strSql.append(" from ").append("ts_mail "+" as a ");
         strSql.append(" where c_delflg <> '1'  ");
         sqlCount = strSql.toString();
         
         strSql = new StringBuilder();
         strSql.append(" from ").append("ts_mail as a");
         strSql.append(" where c_delflg <> '1'  ");
         cacheStrWhere.append(strSql.toString());
     }
     
     //用户如果只指定一个邮件地址取邮件，在这里增加一个判断
     if (!searchmail.equals("")) {
    	 strSql = new StringBuilder();
         strSql.append(" and c_strangeflag<>'3' ");
         strSql.append(" and ").append(" c_mailadd=").append("'"+Utils.pasteStr(searchmail)+"'").append(" ");
         strSelect += strSql.toString();
         
         strSql = new StringBuilder();
         strSql.append(" and c_strangeflag<>'3' ");
         strSql.append(" and ").append(" c_mailadd=").append("'"+Utils.pasteStr(searchmail)+"'").append(" ");
         sqlCount += strSql.toString();
	     
	     strSql = new StringBuilder();
         strSql.append(" and c_strangeflag<>'3' ");
         strSql.append(" and ").append(" c_mailadd=").append("'"+Utils.pasteStr(searchmail)+"'").append(" ");
	     cacheStrWhere.append(strSql.toString());
     }
     else if(!dptflag.equals("")){
    	 
    	 
    		// dptflag adds the user's department address to the admin addresses and excludes rows
    		// with c_strangeflag 3.
    		String emladd = "";
    		emladd = entUsrSes.getDptEmlOrFax(tenantID,userID,"email");
    		if(!emladd.trim().equals(""))
    		{
    			auto_mailadd = auto_mailadd+";"+emladd;
    		}
	     
	    	 strSql = new StringBuilder();
	         strSql.append(" and c_strangeflag<>'3'");
	         strSelect += strSql.toString();
	         
	         strSql = new StringBuilder();
	         strSql.append(" and c_strangeflag<>'3'");
	         sqlCount += strSql.toString();
	         
	         strSql = new StringBuilder();
	         strSql.append(" and c_strangeflag<>'3'");
	         cacheStrWhere.append(strSql.toString());
	     
	     // One address gives c_mailadd = '...'. Several give an IN list, written as "'" once, the
	     // addresses joined by "','", and "') " at the end, so "a;b" gives c_mailadd in ('a','b').
	     if(auto_mailadd.indexOf(";")==-1)        	 
        {
            strSql = new StringBuilder();
            strSql.append(" and ");
            strSql.append(" c_mailadd=");
            strSql.append("'").append(auto_mailadd).append("' ");
            strSelect += strSql.toString();
            
            strSql = new StringBuilder();
            strSql.append(" and ");
            strSql.append(" c_mailadd=");
            strSql.append("'").append(auto_mailadd).append("' ");
            sqlCount += strSql.toString();
            
            strSql = new StringBuilder();
            strSql.append(" and ");
            strSql.append(" c_mailadd=");
            strSql.append("'").append(auto_mailadd).append("' ");
            cacheStrWhere.append(strSql.toString());
    	 
        }
        else
        {
		      	String[] mailadd = auto_mailadd.split(";");
		      	if(mailadd.length>=1)
		      	{
		      		strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	strSelect += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	sqlCount += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	cacheStrWhere.append(strSql.toString());
			      	
		      		for(int t=0;t<mailadd.length;t++)
		      		{
		      			if(t==0)
				      	{
		      				strSql = new StringBuilder();
			      	        strSql.append(mailadd[t].trim());
			      	        strSelect += strSql.toString();
			      	        
			      	        strSql = new StringBuilder();
		      	            strSql.append(mailadd[t].trim());
		      	            sqlCount += strSql.toString();
		      	            
		      	            strSql = new StringBuilder();
		      	            strSql.append(mailadd[t].trim());
		      	            cacheStrWhere.append(strSql.toString());
				      	}
		      			else
		      			{
		      				strSql = new StringBuilder();
			      	        strSql.append("','").append(mailadd[t].trim());
			      	        strSelect += strSql.toString();
			      	        
			      	        strSql = new StringBuilder();
		      	            strSql.append("','").append(mailadd[t].trim());
		      	            sqlCount += strSql.toString();
		      	            
		      	            strSql = new StringBuilder();
		      	            strSql.append("','").append(mailadd[t].trim());
		      	            cacheStrWhere.append(strSql.toString());
		      			}
		      	        
		      		}
		      		strSql = new StringBuilder();
		      	    strSql.append("') ");
		      		strSelect += strSql.toString();
		      		
		      		strSql = new StringBuilder();
			      	strSql.append("') ");
			      	sqlCount += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append("') ");
			      	cacheStrWhere.append(strSql.toString());

		      	}
        }
    	 
     }
     else
     {
    	//获取用户拥有的邮件地址
    	 String eml = "";
    	 // A user other than Admin sees the admin addresses plus their department addresses. Admin
    	 // sees only the admin addresses, and without the rows with strange flag 3.
    	 if(!userID.equals("Admin")){
	    		//根据给定的userid获取可看到的邮件地址
	    		//用户所在组织获得的邮件地址
	    		
	    		eml = entUsrSes.getDptEmlOrFax(tenantID,userID,"email");
	    		if(!eml.trim().equals(""))
	    		{
	    			auto_mailadd = auto_mailadd+";"+eml;
	    		}
    	 }
    	 else
    	 {
    		 strSql = new StringBuilder();
    		 strSql.append(" and c_strangeflag<>'3'");
             strSelect += strSql.toString();
             
             strSql = new StringBuilder();
             strSql.append(" and c_strangeflag<>'3'");
             sqlCount += strSql.toString();
             
             strSql = new StringBuilder();
             strSql.append(" and c_strangeflag<>'3'");
             cacheStrWhere.append(strSql.toString());
    	 }
		 if(auto_mailadd.indexOf(";")==-1)        	 
		 {
	        strSql = new StringBuilder();
	        strSql.append(" and ");
	        strSql.append(" c_mailadd=");
	        strSql.append("'").append(auto_mailadd).append("' ");
	        strSelect += strSql.toString();
	        
	        strSql = new StringBuilder();
	        strSql.append(" and ");
	        strSql.append(" c_mailadd=");
	        strSql.append("'").append(auto_mailadd).append("' ");
	        sqlCount += strSql.toString();
	        
	        strSql = new StringBuilder();
	        strSql.append(" and ");
	        strSql.append(" c_mailadd=");
	        strSql.append("'").append(auto_mailadd).append("' ");
	        cacheStrWhere.append(strSql.toString());
		 }
		 else
		 {
		      	String[] mailadd = auto_mailadd.split(";");
		      	if(mailadd.length>=1)
		      	{
		      		strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	strSelect += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	sqlCount += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append(" and");
			      	strSql.append(" c_mailadd in (").append("'");
			      	cacheStrWhere.append(strSql.toString());
			      	
		      		for(int t=0;t<mailadd.length;t++)
		      		{
		      			if(t==0)
				      	{
		      				strSql = new StringBuilder();
			      	        strSql.append(mailadd[t].trim());
			      	        strSelect += strSql.toString();
			      	        
			      	        strSql = new StringBuilder();
		      	            strSql.append(mailadd[t].trim());
		      	            sqlCount += strSql.toString();
		      	            
		      	            strSql = new StringBuilder();
		      	            strSql.append(mailadd[t].trim());
		      	            cacheStrWhere.append(strSql.toString());
				      	}
		      			else
		      			{
		      				strSql = new StringBuilder();
			      	        strSql.append("','").append(mailadd[t].trim());
			      	        strSelect += strSql.toString();
			      	        
			      	        strSql = new StringBuilder();
		      	            strSql.append("','").append(mailadd[t].trim());
		      	            sqlCount += strSql.toString();
		      	            
		      	            strSql = new StringBuilder();
		      	            strSql.append("','").append(mailadd[t].trim());
		      	            cacheStrWhere.append(strSql.toString());
		      			}
		      	        
		      		}
		      		strSql = new StringBuilder();
		      	    strSql.append("') ");
		      		strSelect += strSql.toString();
		      		
		      		strSql = new StringBuilder();
			      	strSql.append("') ");
			      	sqlCount += strSql.toString();
			      	
			      	strSql = new StringBuilder();
			      	strSql.append("') ");
			      	cacheStrWhere.append(strSql.toString());

		      	}
		 }

	 }
     
     if(seamrk == null)
     {
       seamrk = "";
       
     }
     else
     {
       seamrk = seamrk.trim();
     }
     // The keyword goes through Utils.specCharInSQL and then Utils.pasteStr before it fills three
     // case-insensitive LIKE tests on subject, sender and address.
     seamrk = Utils.specCharInSQL(seamrk);
     if(!seamrk.trim().equals(""))
     {
       strSql = new StringBuilder();
       strSql.append(" and ");
       strSql.append(" (");
       strSql.append("lower(c_subject) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_from) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_mailadd) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%') ");
       strSql.append(") ");
       strSelect += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(" and ");
       strSql.append(" (");
       strSql.append("lower(c_subject) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_from) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_mailadd) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%') ");
       strSql.append(") ");
       sqlCount += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(" and ");
       strSql.append(" (");
       strSql.append("lower(c_subject) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_from) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%')");
       strSql.append(" or  ");
       strSql.append("lower(c_mailadd) like lower('%");
       strSql.append(Utils.pasteStr(seamrk));
       strSql.append("%') ");
       strSql.append(") ");
       cacheStrWhere.append(strSql.toString());
     }
     
     
     // Y lists only rubbish-flagged mail. Otherwise rubbish is excluded, except in 回收站, which gets
     // no rubbish condition at all.
     if(rubmailflg.equals("Y"))
     {
       strSql = new StringBuilder();
       strSql.append(" and   isnull(c_rubmailflg,'')='1'  ");

       strSelect += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(" and   isnull(c_rubmailflg,'')='1'  ");

       sqlCount += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(" and   isnull(c_rubmailflg,'')='1'  ");

       cacheStrWhere.append(strSql.toString());
     }
     else
     {
	     if(!folder.equals("回收站"))
	     {
		     strSql = new StringBuilder();
		     strSql.append(" and   isnull(c_rubmailflg,'') <> '1'  ");
		     
		     strSelect += strSql.toString();
		     
		     strSql = new StringBuilder();
		     strSql.append(" and   isnull(c_rubmailflg,'') <> '1'  ");
		     
		     sqlCount += strSql.toString();
		     
		     strSql = new StringBuilder();
		     strSql.append(" and   isnull(c_rubmailflg,'') <> '1'  ");
		     
		     cacheStrWhere.append(strSql.toString());
	     }
     }
     strSql = new StringBuilder();
     strSql.append(" order by ");
     strSelect += strSql.toString();
     
     strSql = new StringBuilder();
     strSql.append(" order by ");
     cacheStrWhere.append(strSql.toString());
     // Only names accepted by isMailColumn reach ORDER BY, written as given after trimming.
     // Anything else sorts by c_senddate descending.
     if(srtkey!=null&&isMailColumn(srtkey.trim()))
     {
       strSql = new StringBuilder();
       strSql.append(srtkey.trim());
       strSelect += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(srtkey.trim());
       cacheStrWhere.append(strSql.toString());
       
       if(srtord==0)
       {
         strSql = new StringBuilder();
         strSql.append(" asc");
         strSelect += strSql.toString();
         
         strSql = new StringBuilder();
         strSql.append(" asc");
         cacheStrWhere.append(strSql.toString());
       }
       else
       {
         strSql = new StringBuilder();
         strSql.append(" desc");
         strSelect += strSql.toString();
         
         strSql = new StringBuilder();
         strSql.append("  desc");
         cacheStrWhere.append(strSql.toString());
       }
     }
     else
     {
       strSql = new StringBuilder();
       strSql.append(" c_senddate desc");
       strSelect += strSql.toString();
       
       strSql = new StringBuilder();
       strSql.append(" c_senddate desc");
       cacheStrWhere.append(strSql.toString());
     }
     
 	// The cached filter holds the FROM, WHERE and ORDER BY parts without the select list, so that
 	// setMailUpDn can page with it.
 	cacheMap.put("strWhere", cacheStrWhere.toString());
 	cacheMap.put("pageIndex", pageIndex);
 	cacheMap.put("pageCount", pageCount);
 	docInfSes.setMailUpDn(cacheMap);
     
     PreparedStatement st = conn.prepareStatement(strSelect);
     try
     {
       System.out.println("strSelect==="+strSelect);
       ResultSet rs = st.executeQuery();
       // Seventeen values per mail. Position 7 is always empty, standing where the other lists put
       // the body.
       while (rs.next())
       {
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
       rs.close();
       st.close();
       st = conn.prepareStatement(sqlCount);
       System.out.println("sqlCount==="+sqlCount);
       rs = st.executeQuery();
       // count(1) gives a single row, so count becomes the total of matching mails, independent of
       // the page.
       while (rs.next())
       {
          count = rs.getInt(1);
       }
       rs.close();
     }
     finally
     {
       st.close();
     }
   }

   catch (Exception ex)
   {
     log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"MsgSesEJBBean","getMaiLstAllExbysech", ex.getMessage());
     throw new EJBException(ex.getMessage());
   }

   finally
   {
     try
     {
       if (conn != null)
         manager.freeConnection("enter" + tenantID, conn);
     }
     catch (Exception e)
     {
       throw new EJBException(e.getMessage());
     }
   }
   map.put("getMaiLstAllEx", v);// 返回邮件主题列表
   map.put("rowCount", String.valueOf(count));
   return map;
 }

  private static boolean isMailColumn(String name)
  {
    // Exact match, ignoring case, against the sixteen selectable columns. The caller then uses the
    // trimmed srtkey text, not the spelling in this list.
    String[] columns = {"c_user","c_mailadd","c_folder","c_id","c_from","c_copycc","c_subject",
                        "c_filenam","c_size","c_secretflg","c_senddate","c_readflg","c_audflg",
                        "c_priority","c_fromip","c_origfrom"};
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i].equalsIgnoreCase(name))
        return true;
    }
    return false;
  }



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
            // col picks the window. Both values non-zero give TOP/START AT, so pageCount 15 and
            // pageIndex 2 give start at 16. Both -1 give no limit, and either one zero gives only
            // the first row.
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
                // Unlike the other version, 垃圾箱 is limited to the user's own mail, 回收站 uses a '%'
                // comparison, and only 收件箱 uses the user list.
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
                    // With Admin turned into %, the test '%' = '%' is true, so the user condition
                    // drops out and every user's bin is listed.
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
                        // The owner of searchmail, or "Admin" plus the department flag, replaces
                        // the user list before it is split into OR'ed conditions.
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
                // Here the address list goes through Utils.pasteStr before it is quoted into the
                // SQL.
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
            // isSortColumnList accepts several comma-separated names, and asc or desc is added
            // once at the end. ORDER BY then applies the direction to the last name only; the
            // earlier names sort ascending.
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
            try {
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
                rs.close();
                st.close();
                st = conn.prepareStatement(sqlCount);
                rs = st.executeQuery();
                while (rs.next()) {
                    count = rs.getInt(1);
                }
                rs.close();
            } finally {
                st.close();
            }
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
        // rowCount is an Integer here, while getMaiLstAllExbysech returns a String under the same
        // key.
        map.put("rowCount", count);
        return map;
    }

    private static boolean isSortColumnList(String key) {
        // Letters, digits, underscores and dots, with names separated by commas and optional
        // spaces. "c_senddate, c_subject" passes; "c_id desc" fails because a space is not
        // followed by a comma.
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
        // The tenant defaults to DBA only when EntSys reports the system as not online.
        if(!EntSys.getSysOnline()&&(tenantID==null||tenantID.equals(""))){
            tenantID = "DBA";
        }
        try {
            dbManipulation=new DBManipulation1("enter" , tenantID);
            strSql="SELECT c_user,c_mailadd FROM ts_mailparam where c_mailadd='" + Utils.pasteStr(mailadd)+"'";
            al_Tmp=dbManipulation.execSQL(strSql,2);
            Iterator it = al_Tmp.iterator();
            // Position 0 of the first row is the owner. "admin" is returned as "Admin", the
            // spelling the mail-list methods test for, and an unknown address returns "".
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


	/**
	 * 功能：获得管理员邮件地址对应的邮件列表
	 * @param tenantID
	 * @return Collection
	 */
	public Collection getMaiLst(String tenantID) {
		Connection connection1 = null;
		Vector vctMail = new Vector();
		String auto_mailadd = "";
		String strarray1[];
		String strTenantID = "";
		try {
			if (tenantID.equals(""))
				strTenantID = "DBA";
			else
				strTenantID = tenantID;
			OptSesEJBBean optejb = new OptSesEJBBean();
			connection1 = manager.getConnection("enter", strTenantID);
			auto_mailadd = optejb.getMailAddrByUsrid(strTenantID, "admin");

			// Two values per mail, columns 1 and 2 of the procedure result. Several admin
			// addresses are queried one by one and appended.
			if (auto_mailadd.indexOf(";") == -1) {
				CallableStatement callmail = connection1
						.prepareCall("{call DBA.entsp_tsmail_findAllMail(?)}");
				callmail.setString(1, auto_mailadd);
				ResultSet rs = callmail.executeQuery();
				while (rs.next()) {
					vctMail.add(rs.getString(1));
					vctMail.add(rs.getString(2));
				}
				rs.close();
				callmail.close();
			} else {
				strarray1=auto_mailadd.split(";");
				for (int j = 0; j < strarray1.length; j++) {
					CallableStatement callmail = connection1
							.prepareCall("{call DBA.entsp_tsmail_findAllMail(?)}");
					callmail.setString(1,strarray1[j].trim());
					ResultSet rs = callmail.executeQuery();
					while (rs.next()) {
						vctMail.add(rs.getString(1));
						vctMail.add(rs.getString(2));
					}	
					rs.close();
					callmail.close();
				}					
			}
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"getMaiLst", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (connection1 != null)
					manager.freeConnection("enter" + strTenantID, connection1);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"MsgSesEJBBean", "getMaiLst", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		return vctMail;
	}
	

	/**
	 * 功能：重新设置用户的邮件列表
	 * @param tenantID
	 * @param maillst
	 * @param optid
	 */
	public void setMaiusr(String tenantID, String[] maillst, String optid) {
		Connection connection1 = null;
		String auto_mailadd = "";
		CallableStatement call;
		CallableStatement callformail = null;
		String strTenantID = "";
		String strarray1[];
		try {
			if (tenantID.equals(""))
				strTenantID = "DBA";
			else
				strTenantID = tenantID;
			OptSesEJBBean optejb = new OptSesEJBBean();
			connection1 = manager.getConnection("enter", strTenantID);
			// The steps run in this order: the user's mail-user links are removed, then the mail
			// tied to each admin address for this user, then each listed address is linked and its
			// mail updated for the user.
			call = connection1
					.prepareCall("{call DBA.entsp_tsmailusr_delbyUsr(?)}");
			call.setString(1, optid);
			call.executeUpdate();
			call.close();
			auto_mailadd = optejb.getMailAddrByUsrid(strTenantID, "admin");
			if (auto_mailadd.indexOf(";")!=-1){
				strarray1=auto_mailadd.split(";");
				for (int i=0;i<strarray1.length;i++){
					call = connection1
					.prepareCall("{call DBA.entsp_tsmail_delbyDeploy(?,?)}");
					call.setString(1, optid);
					call.setString(2, strarray1[i].trim());
					call.executeUpdate();
					call.close();
				}
			} else {
				call = connection1
				.prepareCall("{call DBA.entsp_tsmail_delbyDeploy(?,?)}");
				call.setString(1, optid);
				call.setString(2,auto_mailadd);
				call.executeUpdate();
				call.close();
			}
			for (int i = 0; i < maillst.length; i++) {
				call = connection1
						.prepareCall("{call DBA.entsp_tsmailusr_addbymail(?,?,?)}");
				call.setString(1, maillst[i]);
				// The second procedure argument is always "".
				call.setString(2, "");
				call.setString(3, optid);
				call.executeUpdate();
				call.close();
				
				callformail = connection1
						.prepareCall("{call DBA.entsp_tsmail_updbyUsr(?,?)}");
				callformail.setString(1, optid);
				callformail.setString(2, maillst[i]);
				callformail.executeUpdate();
				callformail.close();
			}
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"setMaiusr", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (connection1 != null)
					manager.freeConnection("enter" + strTenantID, connection1);
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,
						"MsgSesEJBBean", "setMaiusr", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}


	/**
	 * 根据时间间隔,自动删除历史消息
	 * @param tenantID
	 * @param usrID
	 */
	public void msgAutDelItvTim(String tenantID, String usrID) {
		Connection connection = null;
		String sql = "";
		try {
			if (tenantID.equals("")) {
				tenantID = "DBA";
			}
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			String autoTime = optSesEJB.getOptUsrSet(tenantID, usrID,
					"MSGAUTDELITVTIM");
			// Only an all-digit setting above 0 turns the purge on. Empty, "0" or text does
			// nothing.
			if (autoTime.matches("[0-9]+")) {
				if (Integer.parseInt(autoTime) > 0) {
					Timestamp now = new Timestamp(System.currentTimeMillis());
					// The first 10 characters of
					// Timestamp.toString() are the yyyy-MM-dd date, so a setting of "30" gives the
					// date 30 days before today.
					String cutoffDate = getChangeDate(now.toString().substring(0, 10), Calendar.DATE, -Integer.parseInt(autoTime),"yyyy-MM-dd");
					Timestamp cutoffTime = Timestamp.valueOf(cutoffDate + " 00:00:00.0");

					connection = manager.getConnection("enter", tenantID);
					String flag = "";
					String innnam = "";
					ArrayList al = new ArrayList();
					// Read messages at or before the cutoff qualify; unread ones, with a null read
					// time, never do. The cutoff timestamp is written into the SQL as text inside
					// convert(date, ...).
					sql = "select * from ts_msg where c_rcvusr_id = ?"
							+ " and c_rcvtim is not null "
							+ " and c_rcvtim <= convert(date,'" + cutoffTime
							+ "') ";
					PreparedStatement cs = connection.prepareStatement(sql);
					cs.setString(1, usrID);
					ResultSet rs = cs.executeQuery();
					while (rs.next()) {
						innnam = rs.getString("c_innnam");
						if (innnam != null) {
							innnam = innnam.trim();
						}
						// Messages without an internal name always qualify. Others qualify only
						// when no workflow node uses that name.
						if (innnam == null || "".equals(innnam.trim())) {
							al.add(rs.getString("c_sernum"));
						} else {
							flag = isFilEntFlw(tenantID, innnam);
							if (flag.equals("N")) {
								al.add(rs.getString("c_sernum"));
							}
						}
					}
					rs.close();
					cs.close();

					// Each serial goes through msgDel, which archives, deletes and moves
					// attachments with its own connection and transaction. msgDel returns false
					// instead of throwing, and that result is not checked.
					for (int i = 0; i < al.size(); i++) {
						msgDel(tenantID, al.get(i).toString().trim());
					}
				}
			}

		} catch (Exception ex) {
			System.out.println("MsgSesEJBBean-->msgAutDelItvTim-->sql=" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean",
					"msgAutDelItvTim", sql);
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (connection != null)
					manager.freeConnection("enter" + tenantID, connection); // 释放连接
			} catch (Exception e) {
				throw new EJBException("释放连接失败" + e.getMessage());
			}
		}
	}

	/**
	 * 传入时间,根据天数条件计算出日期,得到日期后进行处理的函数
	 * @param date
	 * @param field
	 *            Calendar.DATE,Calendar.MONTH等
	 * @param n
	 * @param format
	 *            yyyy-MM-dd HH:mm:ss
	 * @return 计算后的日期字符串,出错时返回null
	 */
	private static String getChangeDate(String date, int field, int n,
			String format) {
		String newDate = null;
		try {
			if (date == null) {
				return newDate;
			}
			// The same pattern is used to parse and to print. With yyyy-MM-dd, field DATE and n
			// -30, the result is the day 30 days earlier, with month and year boundaries rolled by
			// GregorianCalendar.
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			Date date1 = formatter.parse(date);
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date1);
			gc.add(field, n);
			newDate = formatter.format(gc.getTime());
		} catch (Exception ex) {
		}
		return newDate;
	}


	/**
	 * 获取移动手机短消息
	 * @param tenantID
	 */
	public void mblMsgCtr(String tenantID) {
		if (tenantID.equals("")) {
			tenantID = "DBA";
		}

		Connection connIn = null;
		Connection connectionCommon = null;
		
		String corpmsgispnoself = null;
		String sql = "";
		
		try {
						
			OptSesEJBBean optSesEJB = new OptSesEJBBean();	
			
			String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
			if (smsoperationmode == null) {
				smsoperationmode = "";
			}
			
			// Replies are collected only in mode O. The T branch reads the shared sms tables, and
			// the B branch reads a gateway URL.
			if (smsoperationmode.equals("O")) 
			{
				String spcomp = optSesEJB.getOptVal(tenantID,"SPCOMP");			
				if(spcomp==null)spcomp="T";
				//服务商为T时的处理流程
				if(spcomp.equals("T"))
				{
					corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
					// Without a corp number, or with the text "null", the T branch returns at
					// once, before any connection is taken.
					if (corpmsgispnoself == null || corpmsgispnoself.equals("") || corpmsgispnoself.equals("null")) {			
						return;
					}
					
					connIn = manager.getConnection("sms");
					
					sql = "select * from backmsg_log where isread = 0 ";
					// The corp number is placed in three LIKE patterns: 99 plus corp, 1799 plus
					// corp, or corp alone, each followed by exactly four characters, since each _
					// matches one. With corp "123", the userid "1230042" matches.
					sql += " and (userid like '99"+corpmsgispnoself+"____' or userid like '1799"+corpmsgispnoself+"____' or userid like '"+corpmsgispnoself+"____')";
					
					PreparedStatement statementAll = connIn.prepareStatement(sql);
					ResultSet rsAll = statementAll.executeQuery();
					connectionCommon = manager.getConnection("enter" , tenantID);
					int maxId = 0;
					while (rsAll.next()) {					
						// Column 1 is taken as the row id, and its maximum bounds the read-flag
						// update below.
						maxId = Math.max(maxId, rsAll.getInt(1));
						String strUser1 = "";
						String strUser2 = "";
						String strMbl = "";
						String strStfid = "";
						
						// The last four characters of column 2 are the staff ID that finds the
						// receiving user. Column 3, the phone, is matched against c_mbl to find
						// the sender.
						String strId = rsAll.getString(2).trim();
						strId = strId.substring(strId.length()-4);
						sql = "select * from ts_usr where c_stf_id = ? order by c_id";
						PreparedStatement call = connectionCommon.prepareStatement(sql);
						call.setString(1, strId);
						ResultSet r=call.executeQuery();	
						if(r.next()){
							strUser1 = r.getString("c_id").trim();
							strMbl = r.getString("c_mbl") == null ? null : r.getString("c_mbl").trim();
						}
						r.close();
						call.close();
						
						String strMblUsr = "";
						sql = "select * from ts_usr where c_mbl = ? order by c_id";
						call = connectionCommon.prepareStatement(sql);
						call.setString(1, rsAll.getString(3).trim());
						r = call.executeQuery();			
						if(r.next()){
							strUser2 = r.getString("c_id").trim();
							strStfid = r.getString("c_stf_id") == null ? null : r.getString("c_stf_id").trim();
							strMblUsr = r.getString("c_nam");
							if(strMblUsr==null) strMblUsr = "";
							else strMblUsr = strMblUsr.trim();
						}
						r.close();
						call.close();

						// A missing or short receiver number is only logged, and the reply is
						// still stored. A missing account is logged and the row is skipped.
						if (strMbl == null || strMbl.trim().equals("") || strMbl.trim().length() < 11) {
							String strMSg = "根据员工号取手机号发生错误, 员工号：";
							strMSg += rsAll.getString(2).trim();
							log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "mblMsgCtr" ,strMSg);
						}
						if (strUser1 == null || strUser1.trim().equals("")) {
							String strMSg = "根据员工号取帐号发生错误, 员工号：";
							strMSg += rsAll.getString(2).trim();
							log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "mblMsgCtr" ,strMSg);
							continue;
						}

						String strMsg = rsAll.getString(4).trim();
						
						// The suffix depends on the sender. An unknown phone gives sender System
						// and "(来自手机<phone>)". A known user without a staff ID gives the phone in
						// the suffix. Anyone else gives their name followed by 手机.
						if (strUser2 == null || strUser2.trim().equals("")) {
							strUser2 = "System";
							if(strMsg.indexOf("(来自手机") == -1){
								strMsg += "(来自手机";
								strMsg += rsAll.getString(3).trim();
								strMsg += ")";
							}
						}
						else if (strStfid == null || strStfid.trim().equals("")) {
							if(strMsg.indexOf("(来自手机") == -1){
								strMsg += "(来自手机";
								strMsg += rsAll.getString(3).trim();
								strMsg += ")";
							}
							strStfid = "";
						}
						else{
							if(strMsg.indexOf("(来自") == -1){
								strMsg += "(来自";
								strMsg += strMblUsr;
								strMsg += "手机)";
							}
						}				
						this.onlSnd(tenantID, new Timestamp(System.currentTimeMillis()), strUser2, strUser1, strMsg, "M", "M", "", "", "","");

						
						// The reply is also texted on when the receiver is offline in ts_usronl,
						// has receive label M, a staff ID and a mobile number. The forward uses
						// the corp number plus the sender's staff ID as userid.
						sql = "SELECT * FROM ts_usr,ts_usronl where ts_usr.c_recmsglbl = ? and ts_usr.c_stf_id !='' and ts_usr.c_mbl !='' and ts_usr.c_id=ts_usronl.c_usrnum and ts_usronl.c_onllbl='N' and ts_usronl.c_usrnum=?";
						PreparedStatement callIn = connectionCommon.prepareStatement(sql);
						callIn.setString(1,"M");
						callIn.setString(2,strUser1);
						ResultSet rIn = callIn.executeQuery();
						if (rIn.next()) {
							if (strMbl != null && !strMbl.trim().equals("") && strMbl.trim().length() >= 11) {
								if (strStfid == null || strStfid.trim().equals("")) {
									strStfid = "";
								}
								//向发送平台插入一条短消息息
								strStfid = corpmsgispnoself+strStfid;
								sql = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";
								sql += "?";
								sql += ",?";
								sql += ",?";
								java.sql.Timestamp nowDate = new java.sql.Timestamp(System.currentTimeMillis());
								String strnowDate = nowDate.toString()+"000";
								sql += ",?";
								sql += ",?";
								sql += ",null";
								sql += ",null";
								sql += ",0);";
								PreparedStatement statementI = connIn.prepareStatement(sql);
								statementI.setString(1, strStfid);
								statementI.setString(2, strMbl);
								statementI.setString(3, strMsg);
								statementI.setString(4, strnowDate.substring(0,10));
								statementI.setString(5, strnowDate.substring(11,23));
								statementI.executeUpdate();
								statementI.close();
							}
						}
						rIn.close();
						callIn.close();
					}
					rsAll.close();					
					statementAll.close();
					
					//读完以后更改为已读
					// Only the rows read above are marked: a reply that arrived meanwhile has a
					// higher id and waits for the next run.
					sql = "update backmsg_log set isread = 1 where isread = 0 ";
					sql += " and (userid like '99"+corpmsgispnoself+"____' or userid like '1799"+corpmsgispnoself+"____' or userid like '"+corpmsgispnoself+"____')";
					sql += " and id <= ?";
					PreparedStatement statement = connIn.prepareStatement(sql);
					statement.setInt(1, maxId);
					statement.executeUpdate();
					statement.close();
				}
				//取第三方
				if("B".equals(spcomp)){
					System.out.println("欢迎使用北京信息帮客短信平台!");
					String strRecURL = optSesEJB.getOptVal(tenantID,"SMSRECURL");
					String strClientID = optSesEJB.getOptVal(tenantID,"CLIENTID");
					String strClientPWD = optSesEJB.getOptVal(tenantID,"CLIENTPWD");

					String strRet = URLManage.readURL(strRecURL+"?ClientID="+strClientID+"&"+"ClientPWD="+strClientPWD);
					if(strRet!=null){
						SAXReader reader = new SAXReader();
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document doc = reader.read(new StringReader(strRet));
						List list = doc.selectNodes("//row");
						Iterator iter = list.iterator();
						connectionCommon = manager.getConnection("enter"+tenantID);	
						while(iter.hasNext()){
							Element eleRow = (Element)iter.next();						
							String strUserID = eleRow.element("UserID").getStringValue();
							System.out.println("strUserID="+strUserID);
							String strMsg = eleRow.element("Msg").getStringValue();
							System.out.println("strMsg="+strMsg);
							String strPhone = eleRow.element("Phone").getStringValue();
							System.out.println("strPhone="+strPhone);
							
							String strRecUser = null;
							sql = "select * from ts_usr where c_stf_id = ? order by c_id";
							PreparedStatement call = connectionCommon.prepareStatement(sql);
							call.setString(1, strUserID);
							ResultSet rs=call.executeQuery();	
							if(rs.next()){
								strRecUser = rs.getString("c_id").trim();
							}
							rs.close();
							call.close();
							System.out.println("strRecUser="+strRecUser);
							
							String strSendUser = null;							
							String strName = null;
							
							sql = "select * from ts_usr where c_mbl = ? order by c_id";
							PreparedStatement call2 = connectionCommon.prepareStatement(sql);
							call2.setString(1, strPhone);
							ResultSet rs2=call2.executeQuery();			
							if(rs2.next()){
								strSendUser = rs2.getString("c_id").trim();
								strName = rs2.getString("c_nam") == null ? null : rs2.getString("c_nam").trim();
							}
							rs2.close();
							call2.close();
							
							//发送人不在系统内时查询接收人的通讯录
							if(strSendUser==null&&strRecUser!=null){
								sql = "select * from ts_mailbook where c_usr = ? and c_mbl = ?";
								PreparedStatement call3 = connectionCommon.prepareStatement(sql);
								call3.setString(1, strRecUser);
								call3.setString(2, strPhone.trim());
								ResultSet rs3=call3.executeQuery();			
								if(rs3.next()){
									strName = rs3.getString("c_mailnam") == null ? null : rs3.getString("c_mailnam").trim();
								}
								rs3.close();
								call3.close();					
							}
							
							if(strSendUser == null) {
								strSendUser = "System";								
							}
							System.out.println("strSendUser="+strSendUser);
						
							if(strName==null){
								strMsg+="(来自手机"+strPhone+")";
							}else{
								strMsg+="(来自"+strName+":"+strPhone+"的手机)";
							}
							
							// strRecUser stays null when no user has that staff ID. onlSnd's
							// isSysUsr test then finds no row, and nothing is stored.
							this.onlSnd(tenantID, new Timestamp(System.currentTimeMillis()), strSendUser, strRecUser, strMsg, "M", "M", "", "", "","");
						}
					}
				}
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new EJBException("mblMsgCtr occur errors:" + ex.getMessage());
		} catch (Exception ex) {
			throw new EJBException("mblMsgCtr occur errors:" + ex.getMessage());
		} finally {
			try {
				if (connectionCommon != null) {
					manager.freeConnection("enter"+tenantID, connectionCommon);
				}
				if (connIn != null) {
					connIn.close();
				}
			} catch (Exception e) { 
				log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "mblMsgCtr" ,e.getMessage());
				throw new EJBException(e.getMessage()); 
			}
		}
	}
	/**
	 * 增加Tickler消息
	 * @param tenantID
	 * @param usrid
	 * @param val
	 * @param msg
	 */
	public void addNewTrkMsg(String tenantID,String usrid,String val,String msg)
	{
		Connection connection = null;
		java.sql.Timestamp ts_Tmp = new java.sql.Timestamp(System.currentTimeMillis());
		try {
			if (tenantID.equals("")) {
				tenantID = "DBA";
			}
			connection = manager.getConnection("enter" , tenantID);
			//获取流水号
			// The serial is read and used under the lock that onlSnd and wrkFlwSnd take for ts_msg.
			synchronized (MsgSesEJBBean.class) {
				CallableStatement cs1 = connection.prepareCall("{call DBA.entsp_tsmsg_sernumMax()}");
				ResultSet rs1 = cs1.executeQuery();
		
				int ii;
				// The serial starts at "0" when the procedure gives nothing. The chained ifs pad
				// to eight digits, and only one of them can apply, since a padded value is eight
				// long: "0" becomes 1 and then "00000001".
				String sernum = "0";
				if (rs1.next()) {
					sernum = rs1.getString("c_sernum");
					if(sernum == null){
						sernum = "0";
					}
				}
				rs1.close();
				cs1.close();
				ii = Integer.parseInt(sernum);			
				ii++;
				sernum = String.valueOf(ii);
				if(sernum.length() == 1){
					sernum = "0000000"+sernum;
				}
				if(sernum.length() == 2){
					sernum = "000000"+sernum;
				}
				if(sernum.length() == 3){
					sernum = "00000"+sernum;
				}
				if(sernum.length() == 4){
					sernum = "0000"+sernum;
				}
				if(sernum.length() == 5){
					sernum = "000"+sernum;
				}
				if(sernum.length() == 6){
					sernum = "00"+sernum;
				}
				if(sernum.length() == 7){
					sernum = "0"+sernum;
				}
			
				//将消息插入数据库
				CallableStatement cs = connection.prepareCall("{call DBA.entsp_tsmsg_add(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
				cs.setString(1,sernum);
				cs.setString(2,"System");
				cs.setTimestamp(3,ts_Tmp);
				cs.setString(4,usrid);
				// The stored text is a fixed prefix with val inserted, followed by msg. The
				// message category is 客户跟进消息.
				cs.setString(5,"你有"+val+"个客户已到跟进限天,请及时跟进:"+msg);
				cs.setString(6,"N");
				cs.setTimestamp(7,null);
				cs.setString(8,"");
				cs.setString(9,"");
				cs.setString(10,"");
				cs.setString(11,"");
				cs.setString(12,"");
				cs.setString(13,"");
				cs.setString(14,"客户跟进消息");
				// Unlike onlSnd, no MsgCache entry is added for this row.
				cs.executeUpdate();
				cs.close();
			}
		} catch (Exception e) {
			log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "addNewTrkMsg" ,e.getMessage());
			throw new EJBException(e.getMessage());
		}
		finally {
			try {
				if (connection != null)manager.freeConnection("enter" + tenantID,connection);
			} catch (Exception e) {
				log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "addNewTrkMsg" ,e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}

    //获取收件箱中最近的6封邮件
    public Hashtable getMailNotSetandRead(String tenantID, String user, String mailadd) {
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        Connection conn = null;
        PreparedStatement statement = null;
        //邮件地址连接
        String[] mailaddrs = String.valueOf(mailadd).split(";", -1);
        // One ? per address, bound in order below, so two addresses give "?,?". split never yields
        // zero entries here, so at least one ? is produced.
        String c_mailadd = mailaddPlaceholders(mailaddrs);
        try {
            DocInfSesBean docInfSes = new DocInfSesBean();
            if (tenantID.equals(""))
                tenantID = "DBA";
            conn = manager.getConnection("enter", tenantID);
            // The user is quoted into the text through Utils.pasteStr, while the addresses are
            // bound as parameters.
            String strSelect = "select top 6 * from ts_mail where c_user = '" + Utils.pasteStr(user)
                + "'  and c_mailadd in " + "(" + c_mailadd + ") and c_folder = '收件箱' and c_delflg != '1' order"
                + " by c_senddate desc";
            statement = conn.prepareStatement(strSelect);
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
                // The body comes from c_body unless c_bodyid is set, in which case DocInfSesBean
                // loads it.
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
            throw new EJBException(ex.getMessage());
        } finally {
            try {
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

    //获取收件箱中前num封邮件,并缓存分页查询条件
    public Hashtable getMailNotSetandRead(String tenantID, String user, String mailadd, int num) {
        Map<Object, Object> cacheMap = new HashMap<Object, Object>();
        StringBuilder cacheStrWhere = new StringBuilder();
        Hashtable map = new Hashtable();
        Vector v = new Vector();
        //邮件地址连接
        String[] mailaddrs = String.valueOf(mailadd).split(";", -1);
        // The cached filter needs quoted literals, because it is stored as text and reused without
        // parameters. The live query below uses placeholders instead.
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
            // set rowcount num limits the rows returned. set rowcount 0 at the end resets the
            // limit on the connection before it goes back to the pool.
            strSelect = "set rowcount " + num + " select * from ts_mail where c_user = '" + Utils.pasteStr(user) + "' and c_mailadd in " + "(" + mailaddPlaceholders(mailaddrs) + ") and c_folder = '收件箱' and c_delflg != '1' order by c_senddate desc " + " set rowcount 0 ";
            //缓存分页查询条件
            cacheStrWhere.append("from ts_mail as a where c_user = '" + Utils.pasteStr(user) + "' and c_mailadd in " + "(" + c_mailadd + ") and c_folder = '收件箱' and c_delflg != '1' order by c_senddate desc  ");
            cacheMap.put("strWhere", cacheStrWhere.toString());
            // pageIndex is cached as the string "1" and no pageCount is stored, unlike the list
            // methods.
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
            throw new EJBException(ex.getMessage());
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
            // The filter is the same as the list's, but only the number is returned. The Vector
            // under getMaiLstAllEx is always empty here.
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
            throw new EJBException(ex.getMessage());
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
            // Clears c_ex2 and c_datetime1 on every tbi_docinf row whose c_ex2 holds this user,
            // through the usr database. Errors are only logged.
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
        // Returns n question marks joined by commas: three addresses give "?,?,?".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addrs.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    private static String mailaddLiterals(String[] addrs) {
        // Same shape as mailaddPlaceholders, but each address is quoted after Utils.pasteStr: "a"
        // and "b" give 'a','b'.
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
        // Returns true on every normal path, including an empty number or a mode other than O.
        // Errors become EJBException with the prefix 消息发送失败.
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

                // The corp number and staff code are joined to form the sendmsg_log userid, as in
                // msgMblSnd.
                String strStfcodex = corpmsgispnoself.trim() + instrStfcod;
                if (inStrMsg.indexOf("(来自") == -1) {
                    inStrMsg = inStrMsg + "(来自" + strStfnam + ")";
                }

                Connection connIn = null;

                //如果该选项设置为打开
                if (smsoperationmode.equals("O")) { //要根据不同情况进行处理
                    // inStrMobileTel may hold several ";"-separated numbers. Each is
                    // length-checked on its own, and invalid ones are skipped silently.
                    String[] strMove = inStrMobileTel.split(";"); //逐个号码进行发送
                    if (spcomp.equals("T")) { //当SPCOMP设置为T,即是短信中心发送,连接短信中心数据库
                        if (manager == null) {
                            throw new Exception("短消息通讯失败！");
                        }
                        connIn = manager.getConnection("sms");
                        try {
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
                                    // Date and time come from the clock, formatted as in
                                    // msgMblSnd, and are written into the SQL text rather than
                                    // bound.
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
                        } finally {
                            if (connIn != null) {
                                manager.freeConnection("sms", connIn);
                            }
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
        PreparedStatement pst = null;
        try {
            connection = manager.getConnection("enter", tenantID);
            UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
            // Group members are filtered as in msgSnd. Only those whose receive label is M get a
            // text to their getMbl number.
            String[] groups = inStrRevGroups.split(";");
            for (int j = 0; j < groups.length; j++) {
                List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[j]));
                String[] psnsPerGrp = (String[]) Grp.get(3);
                HashSet hs = new HashSet();
                for (int m = 0; m < psnsPerGrp.length; m++) {
                    pst = connection.prepareStatement("select c_id from ts_usr where c_usestalbl!='F' and c_id=?");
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
            try {
                if (pst != null)
                    pst.close();
            } catch (SQLException e) {
                log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "sendMobileMsgForGroup", e.getMessage());
            }
            if (connection != null) {
                manager.freeConnection("enter" + tenantID, connection);
            }
        }
    }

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
        	if( tenantID.equals("") ) tenantID = "DBA";
        	UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
        	connection = manager.getConnection("enter", tenantID);

        	// Online here means a ts_usronl row with c_onllbl Y, not the in-memory UserState that
        	// msgSnd's L branches use.
        	sql = "select * from ts_usronl where c_onllbl='Y'";
        	cs = connection.prepareStatement(sql);
        	rs = cs.executeQuery();
        	while (rs.next()) {
        		String strRevUsr = rs.getString("c_usrnum");
        		if (strRevUsr.equals(""))continue;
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
            	if (rs != null) rs.close();
            	if (cs != null) cs.close();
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

			// Every fourth entry of getUsrLst is a user ID. Empty IDs are skipped, and only
			// receive label M triggers a text.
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
			// Opens a direct, unpooled JDBC connection from drivers, url, user and pwd in
			// EnterCRM/bin/srvdb.properties. A missing file, driver or connection gives null, so
			// callers test for null and close what they get.
			try (FileInputStream in = new FileInputStream(jbosspath + "EnterCRM/bin/srvdb.properties")) {
				props.load(in);
			}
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
		String strRet = null;
		String smsno = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The client is first checked in smsnoconfigure on the server database. An unknown
			// client or a password mismatch after trimming returns a message text instead of
			// "success".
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
			// A null stored password never matches, even when the client password is null too.
			if (strPWD == null || !strPWD.equals(clientPWD)) {
				strRet = "客户密码验证不通过,不能发送消息!";
				return strRet;
			}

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
		senddate += "000";
		// The client's short number is put before UID to form the userid. replySMS later looks for
		// backmsg_log rows whose userid holds that number followed by four characters.
		UID = smsno + UID;
		String insertSQL = "insert into sendmsg_log(userid,movetel,content, "
				+ "senddate,sendtime,issend) " + "values(?,?,?,?,?,0)";
		Connection connsms = null;
		PreparedStatement stsms = null;
		try {
			if (manager == null)
				throw new Exception("短消息通讯失败！");
			connsms = manager.getConnection("sms");
			stsms = connsms.prepareStatement(insertSQL);
			stsms.setString(1, UID);
			stsms.setString(2, To);
			stsms.setString(3, msg);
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

		// "success" is returned only after the insert went through. SQL and other errors in the
		// insert return their message instead.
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
		// Both the server connection and an sms connection are needed. If either is missing, the
		// method returns without doing anything.
		consrv = this.getSrvConnection();
		if (consrv == null)
			return;
		Connection consms = null;
		if (manager == null)
			return;
		consms = manager.getConnection("sms");
		if (consms == null) {
			try {
				consrv.close();
			} catch (SQLException e) {
			}
			return;
		}

		try {
			stsrv = consrv.createStatement();
			rssrv = stsrv.executeQuery("select * from smsnoconfigure");
			while (rssrv.next()) {
				String strURL = null;
				String strNo = null;
				strNo = rssrv.getString("no");
				strURL = rssrv.getString("replyurl");
				
				String strTmpSQL = "";
				// Unread replies are matched per client with the same three patterns as mblMsgCtr,
				// using the client's short number.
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
					// Only the last four characters of userid are forwarded as uid. Shorter values
					// are sent whole.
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
					// Only the reply "success", after trimming, marks the row read. Rows the
					// client rejects are offered again on the next run.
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
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "replySMS", e.getMessage());
		} catch (IOException e) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "replySMS", e.getMessage());
		} finally {
			try {
				if (rssrv != null)
					rssrv.close();
				if (stsrv != null)
					stsrv.close();
				// Both connections are closed here. An SQL or IO error in the loop is logged and
				// ends the scan.
				consms.close();
				consrv.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * 去掉回车
	 * 
	 * @param strOrig
	 * @return
	 */
	private String parseStr(String strOrig) {
		String strNew = null;
		if (strOrig == null)
			return strOrig;
		// Line breaks are removed before the caller URL-encodes the text, which also encodes the
		// spaces. A null input is returned as null.
		strNew = strOrig.replaceAll("\n", "");
		strNew = strNew.replaceAll("\r", "");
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

            // c_rtnflag is what msgRcvAll and msgGetAll return as the return flag. A serial with
            // no row is not an error.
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

			// Client ID, password, staff code and phone are concatenated as they are. Only the
			// message text is encoded, after parseStr has removed line breaks.
			String strURL = strSendURL + "?ClientID=" + strClientID
					+ "&ClientPWD=" + strClientPWD + "&Msg="
					+ URLEncoder.encode(this.parseStr(msg), "utf-8")
					+ "&UserID=" + strStfcod + "&Phone=" + strMovetel;
			// A null response counts as failure. The catch below prints it, as every other error,
			// and hands it on to the caller.
			String strRet = URLManage.readURL(strURL);
			if (strRet == null)
				throw new EJBException("短信发送失败！");
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->sendSMS-->error:"
					+ e.getMessage());
			throw e;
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
			// One number per call. The empty string and the 3 are passed to the client as given.
			int i = EmayClient.getClient().sendSMS(new String[] { strMovetel },
					msg, "", 3);

			// Any non-zero result from the client counts as failure; as above, it is printed and
			// handed on.
			if (i != 0)
				throw new EJBException("短信发送失败！");
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->sendEmaySMS-->error:"
					+ e.getMessage());
			throw e;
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
            // A null connection or a missing serial gives an empty Vector. A match gives twelve
            // values.
            if(connection==null)return vct;
            sql = "select * from ts_msg where c_sernum = ?";
            cs = connection.prepareStatement(sql);
            cs.setString(1, sernum);
            rs = cs.executeQuery();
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
            // Sets c_delflg to Y in both ts_msg and ts_msgarc wherever the serial exists. The rows
            // stay; the paged getAllSndMsg hides them through that flag.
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

	/**
	 *
	 * 功能：发送MSN短信息
	 *@param tenantID ：asp_cod
	 *@param rcvusr_id, 接收者的user id ,用;隔开
	 *@param msg, 要发送的消息
	 **/
	public void msgMsnSnd(String tenantID, String pUsrId,
			String rcvusr_id, String msg) {
		Connection connSys = null;
		Connection connUsr = null;
		String sql = "";
		try {
			if (tenantID.equals("")){
				tenantID = "DBA";
			}
			connSys = manager.getConnection("enter", tenantID);
			connUsr = manager.getConnection("usr", tenantID);

			String[] rcvusr_ids = rcvusr_id.split(";");
			for (int i = 0; i < rcvusr_ids.length; i++) {
				sql = "select c_stf_id from ts_usr where c_id=?";
				PreparedStatement pstmt = connSys.prepareStatement(sql);
				pstmt.setString(1, rcvusr_ids[i]);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					// The staff number from the system database keys ta_stfcod in the usr
					// database. A c_ex2 value there, when set and not the text "null", goes to
					// MsnRobot.sendMessage as the address.
					String stfnum = rs.getString(1).trim();
					rs.close();
					pstmt.close();

					sql = "select c_ex2 from ta_stfcod where c_stfnum=? and isnull(c_ex2,'')!='' and c_ex2 !='null'";
					pstmt = connUsr.prepareStatement(sql);
					pstmt.setString(1, stfnum);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						MsnRobot.sendMessage(rs.getString(1), msg);
					}
				}
				rs.close();
				pstmt.close();

				// A ts_msg row is written for every ID, whether or not a robot message went out.
				// Receive style N and category msn mark it, with an empty need-return flag.
				onlSnd(tenantID, new Timestamp(System.currentTimeMillis()),
						pUsrId, rcvusr_ids[i], msg, "S", "N", "", "", "",
						"msn", "");
			}

		} catch (Exception e) {
			// Errors are printed, not thrown, so a failure silently ends the loop for the
			// remaining receivers.
			System.err.println("error in MsgSesEJBBean.msgMsnSnd,sql=" + sql);
			e.printStackTrace();
		} finally {
			if (connSys != null) {
				manager.freeConnection("enter" + tenantID, connSys);
			}
			if (connUsr != null) {
				manager.freeConnection("usr" + tenantID, connUsr);
			}
		}
	}


	/**
	 *
	 * @param usr_id : 发送人id
	 * @param subject :邮件主题
	 * @param taskNum :任务编号
	 * @return 无
	 */
	public void sendMsgToAuthor(String asp_cod, String usr_id, String subject, String taskNum){
		String audMan = "";


		Connection connectionCommon = null;
		if (asp_cod == null || asp_cod.equals("")){
			asp_cod = "DBA";
		}
		connectionCommon = manager.getConnection("enter",asp_cod);

		String sql = "";
		try {
			// The reviewer is c_audid from the first M-type auditing row for this sender. With
			// none, audMan stays "", and the L/S send writes nothing, because onlSnd skips an ID
			// that is not in ts_usr.
			sql = "select * from ts_auditing where c_usrid = ? and c_type = 'M' ";
			PreparedStatement cs = connectionCommon.prepareStatement(sql);
			cs.setString(1, usr_id);
			ResultSet rs = cs.executeQuery();
			if(rs.next()){
				audMan		= rs.getString("c_audid");
			}
			rs.close();
			cs.close();
		} catch (Exception e) {
			// A lookup failure is printed and ends the call, so no message or notice goes out
			// without a reviewer.
			System.out.println("MsgSesEJBBean.java shenhe()方法 获取审核人名称出错:"+e.getMessage());
			throw new EJBException(e.getMessage());
		}finally{
			if (connectionCommon != null) {
				manager.freeConnection("enter"+asp_cod, connectionCommon);
			}
		}


		String msg = usr_id + "的邮件[ 主题："+subject+" ]请求您的审核！";
		// 发送短信息
		this.msgSnd(asp_cod, "L", "S", usr_id, audMan, msg, "","", "","", "N");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("c_tasknum", taskNum);
		map.put("c_user", usr_id);
		map.put("subject", subject);
		map.put("audMan", audMan);
		
		// The same details go to Audit.sendWXMsg as a map, after the in-house message.
		Audit audit = new Audit();
		audit.sendWXMsg(map, asp_cod);

	}

	/**
	 *
	 * 方法：获取所有未读消息
	 *@param usr_id ,请求者户id
	 *@return
	 **/
	public ArrayList getAllNewMsg(String tenantID, String usr_id) {

		if (tenantID == null || "".equals(tenantID)){
			tenantID = "DBA";
		}

		// Reads from MsgCache, not from the database, so only messages added by onlSnd or
		// wrkFlwSnd appear.
		ArrayList<MsgDTO> allNewMsgLst = MsgCache.getInstance("").getAllNewMsg(tenantID, usr_id);
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		ArrayList al = new ArrayList();
		try{
			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();

			for ( MsgDTO oneNewMsg : allNewMsgLst ){
				al.add(oneNewMsg.getCid());
				al.add(oneNewMsg.getCnam());
				al.add(oneNewMsg.getCsentim());
				al.add(oneNewMsg.getCmsg());
				al.add(oneNewMsg.getInnnam());
				al.add(ts);
				al.add(oneNewMsg.getSernum());
				// Every cached message from a sender other than System with a need-return flag
				// other than N gets a receipt. There is no per-sender merge, so three messages
				// give three receipts.
				if ( !oneNewMsg.getCid().equals("System") && !oneNewMsg.getNeedrtflag().equals("N")){
					ArrayList vctTmp = usrPrmSesEJB.getUsrNamStf(tenantID, usr_id);
					onlSnd(tenantID, ts, "System", oneNewMsg.getCid(), vctTmp.get(0) + "已收到您发送的消息:：　" + oneNewMsg.getCmsg(),"L", "L", "", "", "", "");
				}

				al.add("Y");
				al.add(oneNewMsg.getWrkflwnum());
				al.add(oneNewMsg.getCurbnsnum());
				al.add(oneNewMsg.getTitle());
				// 增加接收者和发送者状态。
				al.add(oneNewMsg.getSndstl());
				al.add(oneNewMsg.getRcvstl());
				// 增加返回标记位。
				al.add(oneNewMsg.getRtnflag());

			}
			ArrayList al3 = new ArrayList();
			al3.add(al);
			// The count is the size of the cache list. flagUnreadMsg then stamps the database rows
			// and clears the cache flag.
			al3.add(String.valueOf(allNewMsgLst.size()));

			flagUnreadMsg(tenantID, usr_id);
			return al3;
		}catch(Exception ex){
			ex.printStackTrace();

			ArrayList al3 = new ArrayList();
			al3.add(al);
			al3.add("0");
			return al3;
		}
	}


	/**
	 *
	 *功能：ECP短信平台的短信发送
	 */
	public void sendEcpSMS(String tenantID) {
		Connection connection = null;
		if (tenantID == null || tenantID.equals("")){
			tenantID = "DBA";
		}
		// The queue lives in the enterOracleDS pool, and rows are read in priority order.
		connection = manager.getConnection("enterOracleDS",tenantID);
		String sql = "";
		String rtnFlg 	= "";  // 发送返回状态
		int count 		= 0;   // 每批次发送18条
		try {
			// 获取回拨电话
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			String backno		= optSesEJB.getOptVal(tenantID,"SYSBACKTELEPLEPHONESET");
			if (backno == null){
				backno = "";
			}
			// ECP短信账号
			String account		= optSesEJB.getOptVal(tenantID,"SENDECPSMSACCOUNT");
			if (account == null){
				account = "";
			}

			Statement cs = connection.createStatement();
			sql = "SELECT id,mobile,content,priority,plan_time FROM SMS.sms_send where result='0' order by priority asc ";

			ResultSet rs = cs.executeQuery(sql);
			// At most 18 texts are sent per call, and skipped rows do not count toward the limit.
			// rs.next() is evaluated before the count test.
			while(rs.next() && count < 18){
				try{
					String mobile 		= rs.getString("mobile") == null ? "":rs.getString("mobile").trim();
					String content 		= rs.getString("content") == null ? "":rs.getString("content").trim();
					String planTime		= rs.getString("plan_time") == null ? "":rs.getString("plan_time").trim();
					// A row is skipped while its plan time is set and not yet past, or when
					// mobile, content, call-back number or account is empty. Skipped rows keep
					// result 0 and are tried again on the next run.
					if((!planTime.equals("") && !isDateBefore(planTime)) || mobile.equals("") || content.equals("") || backno.equals("") || account.equals("")){
						continue;
					}
					Map<String,String> param = new HashMap<String,String>();
					String id 		= Integer.toString(rs.getInt("id"));
					param.put("content",content);
					param.put("type","S");
					param.put("asp_cod",Utils.nullToSpace(tenantID));
					param.put("account",account);
					param.put("phone1",backno);
					param.put("phone2",mobile);
					IFactory factory = MsgFactory.class.newInstance();
					SaveCommTrack saveHistory = new SaveCommTrack(factory.createHandlerObject(param));//将param对象设置到构造函数中
					saveHistory.notifyAction();//处理具体的处理业务
					rtnFlg 	= saveHistory.getResult();
					System.out.println("ID:"+id+" 发送状态："+rtnFlg);
					// 发送成功更新 结果为2
					String state = "";
					// Only the result text 成功 marks the row 2; anything else marks it a. Either
					// way it leaves result 0 and is not picked up again.
					if(rtnFlg.equals("成功")){
						state = "2";
					}else{
						state = "a";
					}
					updateSMSState(tenantID,id,state);
					param 		= null;
					id			= null;
					factory		= null;
					saveHistory	= null;
					count ++;
				}
				catch(Exception ex){
					System.out.println("MsgSesEJBBean-->sendEcpSMS-->ex:"+ex.getMessage());
				}
			}
			rs.close();
			cs.close();
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->sendEcpSMS-->e:"+e.getMessage());

		}finally{
			if (connection != null) {
				manager.freeConnection("enterOracleDS"+tenantID, connection);
			}
		}

	}
	// 判断是否是定时的短信，且已到发送时间
	public static boolean isDateBefore(String planTime){
		java.sql.Timestamp sysTime = new java.sql.Timestamp(System.currentTimeMillis());

		// substring(0,19) drops the fraction so that the text fits the parse pattern.
		String currentTime = sysTime.toString().substring(0, 19);
		try {
			// Both strings are parsed as "yyyy-MM-dd HH:mm:ss", and the test is strictly before. A
			// plan time equal to now is not yet due. A plan time that will not parse returns false,
			// so that row waits forever.
			DateFormat  df =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return df.parse (planTime).before(df.parse(currentTime));
		} catch (ParseException e) {
			System.out.println("MsgSesEJBBean-->isDateBefore-->时间格式不对，无法解析");
			return false;
		}
	}
	// 更新短信状态
	private void updateSMSState(String tenantID, String id, String state){
		Connection connection = null;
		if (tenantID == null || tenantID.equals("")){
			tenantID = "DBA";
		}
		connection = manager.getConnection("enterOracleDS",tenantID);
		String sql = "";

		try {
			java.sql.Timestamp systime = new java.sql.Timestamp(System.currentTimeMillis());
			// send_time is stored as yyyy-mm-dd hh:mm:ss text. Errors are only printed, so the
			// caller never learns of a failed update.
			String sendTim = systime.toString().substring(0, 19);

			sql = "update SMS.sms_send set result = ?,send_time = ? where id = ?";
			PreparedStatement cs = connection.prepareStatement(sql);
			cs.setString(1, state);
			cs.setString(2, sendTim);
			cs.setString(3, id);
			cs.executeUpdate();
			cs.close();
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->updateSMSState-->:"+e.getMessage());
		}finally{
			if (connection != null) {
				manager.freeConnection("enterOracleDS"+tenantID, connection);
			}
		}
	}

	public HashMap getEcpSMSParameter(String tenantID) {
		HashMap hm = new HashMap();
		StringBuffer strXML = new StringBuffer();
		try {
			if (tenantID == null || tenantID.equals("")){
				tenantID = "DBA";
			}
			// 获取回拨电话
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			String backno		= optSesEJB.getOptVal(tenantID,"SYSBACKTELEPLEPHONESET");
			if (backno == null){
				backno = "";
			}
			// ECP短信账号
			String account		= optSesEJB.getOptVal(tenantID,"SENDECPSMSACCOUNT");
			if (account == null){
				account = "";
			}

			// The values go inside CDATA. The map holds the StringBuffer itself under strXML, not
			// a String.
			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			strXML.append("<item name=\"backno\"><![CDATA[" + backno.trim() + "]]></item>");
			strXML.append("<item name=\"account\"><![CDATA[" + account.trim() + "]]></item>");
			strXML.append("</metadata>");
			strXML.append("</root>");

			hm.put("strXML", strXML);
			return hm;
		} catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getOneSaleStage", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}
	}

	public boolean addEcpSMSList(String tenantID,String plan_time,String content,String targetNum,String check) {
		Connection connection = null;
		if (tenantID == null || tenantID.equals("")){
			tenantID = "DBA";
		}
		connection = manager.getConnection("enterOracleDS",tenantID);
		String sql = "";
		boolean rtnFlg = false;

		try {
			// An empty content or target list returns false. Otherwise the result is true, even
			// when some numbers are blank, unless an exception is printed, which returns false.
			if(!content.equals("") && !targetNum.equals("")){
				String[] mobile 		= targetNum.split(";");
				// check 1 stores plan_time, which makes the row a timed text for sendEcpSMS. Any
				// other value leaves plan_time out of the insert.
				if(check.equals("1")){
					for (int i = 0; i < mobile.length; i++) {
						if(mobile[i].equals("") || mobile[i] == null){
							continue;
						}
						sql = "insert into SMS.sms_send (id,mobile,content,plan_time)values(?,?,?,?)";
						PreparedStatement cs = connection.prepareStatement(sql);
						// Each row takes max(id)+1 just before its own insert, under the same lock as
						// getMaxSMSSendId, so ids rise by one per row, also across concurrent calls.
						synchronized (MsgSesEJBBean.class) {
							cs.setInt(1, getMaxSMSSendId(tenantID));
							cs.setString(2, mobile[i]);
							cs.setString(3, content);
							cs.setString(4, plan_time);
							cs.executeUpdate();
						}
						cs.close();
					}
				}else{
					for (int i = 0; i < mobile.length; i++) {
						if(mobile[i].equals("") || mobile[i] == null){
							continue;
						}
						sql = "insert into SMS.sms_send (id,mobile,content)values(?,?,?)";
						PreparedStatement cs = connection.prepareStatement(sql);
						synchronized (MsgSesEJBBean.class) {
							cs.setInt(1, getMaxSMSSendId(tenantID));
							cs.setString(2, mobile[i]);
							cs.setString(3, content);
							cs.executeUpdate();
						}
						cs.close();
					}
				}
				rtnFlg = true;
			}


		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->addEcpSMSList-->e:"+e.getMessage());

		}finally{
			if (connection != null) {
				manager.freeConnection("enterOracleDS"+tenantID, connection);
			}
		}
		return rtnFlg;
	}

	/**
	 * Static synchronized on the class, the same monitor as the blocks in addEcpSMSList, so a call
	 * from inside those blocks re-enters without blocking. NVL(max(id),0)+1 gives 1 on an empty
	 * table, and an error returns 0.
	 */
	private static synchronized int getMaxSMSSendId(String tenantID) {
		Connection connection = null;
		if (tenantID == null || tenantID.equals("")){
			tenantID = "DBA";
		}
		DBConnectionManager manage = DBConnectionManager.getInstance();
		connection = manage.getConnection("enterOracleDS",tenantID);
		int maxID  = 0;
		String sql = "SELECT NVL(max(id),0)+1 as id FROM SMS.sms_send ";

		try {
			Statement cs = connection.createStatement();
			ResultSet rs = cs.executeQuery(sql);

			while(rs.next()){
				maxID = rs.getInt("id");
			}
			rs.close();
			cs.close();
			return maxID;
		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->getMaxSMSSendId-->e:"+e.getMessage());
			return maxID;
		}finally{
			if (connection != null) {
				manage.freeConnection("enterOracleDS"+tenantID, connection);
			}
		}
	}
}
