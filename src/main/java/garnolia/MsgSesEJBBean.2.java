package garnolia;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

import staticobject.UserState;
import staticobject.UserStateOne;

public class MsgSesEJBBean {
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";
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
		String spcomp = null;
		String sql = "";
		InitialContext ctx = Utils.getEjbProp();
		try {
			// An empty tenant falls back to "DBA". A null tenantID fails here and surfaces as an
			// EJBException.
			if (tenantID.equals(""))
				tenantID = "DBA";
			OptSesEJBLocal optSesEJB = null;
			UsrPrmSesEJBBean usrPrmSesEJB = null;
			// A failed JNDI lookup is caught below and rethrown as an EJBException carrying its
			// message.
			optSesEJB = (OptSesEJBLocal) ctx.lookup("OptSesEJBBean/remote");
			usrPrmSesEJB = new UsrPrmSesEJBBean();
			if (innnam == null)
				innnam = "";
			String strStfcod = "";
			String strStfnam = "";
			spcomp = optSesEJB.getOptVal(tenantID, "SPCOMP"); // 得到短消息接口参数
			// Without an SPCOMP option, short messages go through the "T" path, which inserts into
			// the sms database.
			if (spcomp == null)
				spcomp = "T";
			connection = this.manager.getConnection("enter", tenantID);
			Vector vctTmp1 = (Vector) usrPrmSesEJB.getUsrInf(tenantID, pUsrId); // 本函数是得到用户的信息
			// Position 3 holding null is treated as "no employee data", so neither the code nor
			// the name is read. Position 0 is read only when position 3 is non-null. An unknown
			// sender therefore gets an empty code and name.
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
			PreparedStatement cs111 = connection.prepareStatement(sql);
			ResultSet resset = cs111.executeQuery();
			// If ts_sysreg has several rows, the value from the last row wins. With no rows, the
			// name stays empty.
			while (resset.next()) {
				if (resset.getString("c_regnum") == null)
					SystemNam = "";
				else
					SystemNam = resset.getString("c_regnum").toString().trim();
			}
			resset.close();
			cs111.close();
			UserState userState = UserState.getInstance();
			// The sndstl checks are independent ifs. An unknown rcvstl or sndstl sends nothing,
			// and msgSnd still returns true.
			if (rcvstl.equals("F")) {
				if (sndstl.equals("S")) {
					// 个人
					String corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
					String smsoperationmode = optSesEJB.getOptVal(tenantID, "SMSOPERATIONMODE");
					if (corpmsgispnoself == null)
						corpmsgispnoself = "";
					if (smsoperationmode == null)
						smsoperationmode = "";
					// split drops trailing empty entries, so "a;b;" yields two ids. An empty
					// rcvUsrId still yields one empty id.
					String[] persons = rcvUsrId.split(";");
					for (int i = 0; i < persons.length; i++) {
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						PreparedStatement csmIn = null;
						ResultSet rIn = null;
						// 这是系统内部用户
						if (isSysUsr(tenantID, persons[i])) {
							onlSnd(tenantID, senTim, pUsrId, persons[i], msg, sndstl, rcvstl, wrkflwnum, curbnsnum,
									innnam, msgsort, strRtFlag);
							// The mail copy below applies only to internal users whose state is
							// known, who are not online (state other than "Y"), and whose receive
							// label is "E".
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
										// Mail parameters are taken from the sender first, falling
										// back to admin. If neither has a row, every field stays
										// empty. Row positions 0, 1, 2, 4, 10 and 11 hold address,
										// user, password, SMTP host, SSL flag and port.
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
										sql = "select * from ts_usr where c_id =? ";
										PreparedStatement csmt = connection.prepareStatement(sql);
										csmt.setString(1, persons[i].trim());
										ResultSet rset = csmt.executeQuery();
										// If several ts_usr rows match, the last c_eml wins. If
										// the address is null or missing, no mail is sent and
										// nothing is recorded.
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
											// Mail to the "enter" account adds the system name
											// read from ts_sysreg to the subject.
											if (persons[i].trim().equals("enter")) {
												strsubject = strStfnam + "  发给 (" + rec_stfnam + ") 的邮件来自 [" + SystemNam + "] ";
											}
											// 发邮件
											sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr,
													strmailpsw, strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to,
													msg);
											SaveMorE(tenantID, pUsrId, senTim, persons[i], msg, sndstl, rcvstl, "", "",
													"", "");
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
				if (sndstl.equals("G")) {
					// 组内人员
					String[] groups = rcvUsrId.split(";");
					for (int i = 0; i < groups.length; i++) {
						// Position 3 of the group info must be a String[] of member ids.
						List Grp = new ArrayList(usrPrmSesEJB.getGrpInf(tenantID, groups[i]));
						String[] psnsPerGrp = (String[]) Grp.get(3);
						// The set drops duplicate members and keeps only users whose c_usestalbl
						// is not 'F'. The send order follows HashSet iteration, not group order.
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
							wrkFlwSnd(tenantID, senTim, pUsrId, it.next().toString(), msg, sndstl, rcvstl, wrkflwnum,
									curbnsnum, innnam, msgsort, strRtFlag);
						}
					}
				}
				if (sndstl.equals("L")) {
					// Null entries in the online list are skipped.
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
					// getUsrLst returns a flat list with four entries per user, and the user id is
					// at offset 0. With 12 entries, ids are read at indexes 0, 4 and 8. A size
					// that is not a multiple of 4 leaves a partial tail whose first entry is still
					// treated as an id.
					for (int i = 0; i < v.size(); i = i + 4) {
						String oneId = v.get(i).toString();
						Timestamp senTim = new Timestamp(System.currentTimeMillis());
						wrkFlwSnd(tenantID, senTim, pUsrId, oneId, msg, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam,
								msgsort, strRtFlag);
					}
				}
				if (sndstl.equals("A")) {
					// This takes the same millisecond clock as System.currentTimeMillis().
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
					// The user list has the same four-entries-per-user layout as the F broadcast,
					// so only every fourth element is an id.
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
								// msg is reassigned here, so every later recipient in this loop
								// gets the tagged text, including in onlSnd and sendMobileMsg. The
								// indexOf check keeps the tag from being appended more than once.
								msg = msg + "(来自" + strStfnam + ")";
							}
							Connection connIn = null;
							// Phones are written to only when SMSOPERATIONMODE is "O". Otherwise
							// an internal recipient gets only the onlSnd message. spcomp picks the
							// channel: "T" inserts into the sms database, "B" calls sendSMS and
							// "M" calls sendEmaySMS. Any other value sends nothing.
							if (smsoperationmode.equals("O")) {
								if (spcomp.equals("T")) {
									connIn = manager.getConnection("sms");
									String strMove[] = strMovetel.split(";");
									for (int j = 0; j < strMove.length; j++) // 可能有多个接收路由
									{
										String strTmpMove = strMove[j];
										// Only routes of 11, 13 or 14 characters are inserted.
										// Others are skipped without error.
										if (strTmpMove.length() == 11 || strTmpMove.length() == 13
												|| strTmpMove.length() == 14) { // 验证短消息路由的合法性，路由长度须为11、13或14位
											String insertSQL = "insert into sendmsg_log(userid,movetel,content,senddate,sendtime,backcode,backtype,issend) values(";
											insertSQL = insertSQL + "?";
											insertSQL = insertSQL + ",?";
											insertSQL = insertSQL + ",?"; // 短消息内容
											Timestamp nowDate = new java.sql.Timestamp(System.currentTimeMillis());
											String strnowDate = nowDate.toString().trim();
											// Timestamp.toString() drops trailing zeros from the
											// fraction, so a time with a fraction of ".5" would be
											// only 21 characters. Appending "000" keeps the string
											// at least 23 long, so both substrings below are
											// always in range. For example, "...hh:mm:ss.5"
											// becomes "...hh:mm:ss.5000", and substring(11, 23)
											// gives "hh:mm:ss.500".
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
											// The first 10 characters are the yyyy-mm-dd date.
											// Characters 11 to 22 are the time down to
											// milliseconds.
											statement.setString(4, strnowDate.substring(0, 10));
											statement.setString(5, strnowDate.substring(11, 23));
											statement.executeUpdate();
											statement.close();
										}
									}
									if (connIn != null) {
										this.manager.freeConnection("sms", connIn);
									}
								}
								if (spcomp.equals("B")) {
									String strMove[] = strMovetel.split(";");
									for (int j = 0; j < strMove.length; j++) // 可能有多个接收路由
									{
										String strTmpMove = strMove[j];
										if (strTmpMove.length() == 11 || strTmpMove.length() == 13
												|| strTmpMove.length() == 14) { // 验证短消息路由的合法性，路由长度须为11、13或14位
											try {
												sendSMS(tenantID, strStfcod, strMovetel, msg);
											} catch (Exception e) {
												// A send failure aborts the remaining recipients,
												// and msgSnd rethrows it with this message.
												throw new EJBException("短信发送失败！");
											}
										}
									}
								}
								if (spcomp.equals("M")) {
									try {
										// The whole stored phone list is passed in one call,
										// without the 11/13/14 length check used by the other
										// channels.
										sendEmaySMS(tenantID, strStfcod, strMovetel, msg);
									} catch (Exception e) {
										throw new EJBException("短消息发送失败！");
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
				// With no sender or admin mail address, the whole E branch sends nothing and still
				// returns true.
				if (!strmailadd.equals("")) {
					// One timestamp is shared by every mail in this call. The other channels take
					// a fresh one per recipient.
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
						int p = 0;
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
								p = p + 1;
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
							// The admin subject uses the raw sender id rather than the employee
							// name.
							String strsubject = pUsrId + "发给admin的邮件"; // 主题
							sendmsgmail(tenantID, pUsrId, strmailadd, strmailsmtpadd, strmailusr, strmailpsw,
									strmailsmtpsslflg, strmailsmtpport, strsubject, eml_to, msg);
							SaveMorE(tenantID, pUsrId, senTim, "admin", msg, sndstl, rcvstl, "", "", "", "");
						}
					}
				}
			}
		} catch (SQLException se) {
			// The message reports the SQL text last assigned, which may belong to an earlier query
			// than the one that failed.
			System.out.println("error in MsgSesEJBBean-->msgSnd,sql:" + sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgSnd", se.getMessage());
			throw new EJBException("短消息通讯失败！");
		} catch (Exception ee) {
			// EJBExceptions thrown inside the branches also land here and are rethrown with only
			// their message.
			log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgSnd", ee.getMessage());
			throw new EJBException(ee.getMessage());
		} finally {
			try {
				if (connection != null)
					this.manager.freeConnection("enter" + tenantID, connection);
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		// The method reaches true only when no exception was thrown. Every failure leaves as an
		// EJBException.
		return true;
	}
}
