package garnolia;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.ejb.EJBException;

public class MsgSesEJBBean {

	// 数据库连接管理
	DBConnectionManager manager = DBConnectionManager.getInstance();
	// 日志
	static Logger log = new Logger();
	// 操作机器的IP地址
	String strCommonIP = "";
	// 处理的用户名
	String strCommonUser = "";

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
			// An empty tenant maps to the DBA schema. A null tenantID throws and is rethrown as
			// EJBException.
			if (tenantID.equals(""))
				strTenantID = "DBA";
			else
				strTenantID = tenantID;
			OptSesEJBBean optejb = new OptSesEJBBean();
			connection1 = manager.getConnection("enter", strTenantID);
			auto_mailadd = optejb.getMailAddrByUsrid(strTenantID, "admin");

			// The admin address may be a single address or a semicolon-separated list. Each list
			// entry is trimmed before lookup.
			if (auto_mailadd.indexOf(";") == -1) {
				CallableStatement callmail = connection1
						.prepareCall("{call DBA.entsp_tsmail_findAllMail(?))}");
				callmail.setString(1, auto_mailadd);
				ResultSet rs = callmail.executeQuery();
				while (rs.next()) {
					// Each row adds two entries, so the vector holds flat column pairs and its
					// size is always even.
					vctMail.add(rs.getString(1));
					vctMail.add(rs.getString(2));
				}
				rs.close();
				callmail.close();
			} else {
				strarray1=auto_mailadd.split(";");
				for (int j = 0; j < strarray1.length; j++) {
					CallableStatement callmail = connection1
							.prepareCall("{call DBA.entsp_tsmail_findAllMail(?))}");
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
			// The user's old links are removed first, then the per-admin-address records, and only
			// then are the new addresses added, so the given list replaces the old one.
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
					call.setString(2, strarray1[i]);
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
			// An empty maillst leaves the user with no addresses. A null maillst throws and is
			// rethrown as EJBException.
			for (int i = 0; i < maillst.length; i++) {
				call = connection1
						.prepareCall("{call DBA.entsp_tsmailusr_addbymail(?,?,?)}");
				call.setString(1, maillst[i]);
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
			// Only plain digit strings pass, so blank or signed values skip deletion, and "0"
			// turns deletion off. Digit strings beyond int range make parseInt throw.
			if (autoTime.matches("[0-9]+")) {
				if (Integer.parseInt(autoTime) > 0) {
					Timestamp p = new Timestamp(System.currentTimeMillis());
					// Field 5 is Calendar.DATE, and the first 10 characters of
					// Timestamp.toString() are the yyyy-MM-dd date, so a setting of "30" gives the
					// date 30 days before today.
					String a = getChangeDate(p.toString().substring(0, 10), 5, -Integer.parseInt(autoTime),"yyyy-MM-dd");
					// The cutoff is midnight at the start of that day, so messages received on or
					// before that instant qualify. If getChangeDate returned null, valueOf throws
					// and the call ends in EJBException.
					Timestamp f = Timestamp.valueOf(a + " 00:00:00.0");

					connection = manager.getConnection("enter", tenantID);
					String flag = "";
					String innnam = "";
					ArrayList al = new ArrayList();
					sql = "select * from ts_msg where c_rcvusr_id = ?"
							+ " and c_rcvtim is not null "
							+ " and c_rcvtim <= convert(date,'" + f
							+ "') ";
					PreparedStatement cs = connection.prepareStatement(sql);
					cs.setString(1, usrID);
					ResultSet rs = cs.executeQuery();
					while (rs.next()) {
						innnam = rs.getString("c_innnam");
						if (innnam != null) {
							innnam = innnam.trim();
						}
						// Messages with a blank c_innnam are always deleted. Others are deleted
						// only when isFilEntFlw returns "N".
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

					// Deletions start only after the result set and statement are closed.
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
		// Returns null when date is null or cannot be parsed with the given format.
		String newDate = null;
		try {
			if (date == null) {
				return newDate;
			}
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

}
