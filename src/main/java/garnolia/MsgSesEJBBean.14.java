package garnolia;
import common.cache.msg.MsgCache;
import common.cache.msg.MsgDTO;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import ecp.comm.IFactory;
import ecp.comm.MsgFactory;
import ecp.comm.SaveCommTrack;

import entcgi.entweixin.crm.Audit;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;

import msnrobot.MsnRobot;

public class MsgSesEJBBean {
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger(); // 记录日志信息
	String strCommonIP = "";
	String strCommonUser = "";
	boolean bMailDEBUG = true;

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

			// "u1;u2" yields two receivers. String.split drops a trailing empty entry, so "u1;"
			// yields one.
			String[] rcvusr_ids = rcvusr_id.split(";");
			for (int i = 0; i < rcvusr_ids.length; i++) {
				sql = "select c_stf_id from ts_usr where c_id=?";
				PreparedStatement pstmt = connSys.prepareStatement(sql);
				pstmt.setString(1, rcvusr_ids[i]);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					String stfnum = rs.getString(1).trim();
					rs.close();
					pstmt.close();

					// Only a non-empty c_ex2 that is not the text 'null' is used as the MSN
					// address. The first matching row wins.
					sql = "select c_ex2 from ta_stfcod where c_stfnum=? and isnull(c_ex2,'')!='' and c_ex2 !='null'";
					pstmt = connUsr.prepareStatement(sql);
					pstmt.setString(1, stfnum);
					rs = pstmt.executeQuery();
					if (rs.next()) {
						MsnRobot.sendMessage(rs.getString(1), msg);
					}
					rs.close();
					pstmt.close();
				}

				// Every receiver is recorded through onlSnd, including those with no staff row or
				// no MSN address.
				onlSnd(tenantID, new Timestamp(System.currentTimeMillis()),
						pUsrId, rcvusr_ids[i], msg, "S", "N", "", "", "",
						"msn", "");
			}

		} catch (Exception e) {
			// Any failure ends the loop, so later receivers get nothing. sql holds the statement
			// last prepared.
			System.err.println("error in MsgSesEJBBean.msgMsnSnd,sql=" + sql);
			e.printStackTrace();
		} finally {
			if (connSys != null) {
				// Connections go back under pool name plus tenant, e.g. "enter" + "DBA" gives
				// "enterDBA".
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
		DBConnectionManager manager = DBConnectionManager.getInstance();
		if (asp_cod == null || asp_cod.equals("")){
			asp_cod = "DBA";
		}
		connectionCommon = manager.getConnection("enter",asp_cod);

		String sql = "";
		try {
			// Only the first 'M' auditing row gives the reviewer.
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
			// A lookup failure is only printed. The message below still goes out, with audMan left
			// as "".
			System.out.println("MsgSesEJBBean.java shenhe()方法 获取审核人名称出错:"+e.getMessage());

		}finally{
			if (connectionCommon != null) {
				manager.freeConnection("enter"+asp_cod, connectionCommon);
			}
		}


		// e.g. user "u1" and subject "Plan" give "u1的邮件[ 主题：Plan ]请求您的审核！".
		String msg = usr_id + "的邮件[ 主题："+subject+" ]请求您的审核！";
		// 发送短信息
		this.msgSnd(asp_cod, "L", "S", usr_id, audMan, msg, "","", "","", "N");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("c_tasknum", taskNum);
		map.put("c_user", usr_id);
		map.put("subject", subject);
		map.put("audMan", audMan);
		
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

		ArrayList allNewMsgLst = MsgCache.getInstance("").getAllNewMsg(tenantID, usr_id);
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		ArrayList al = new ArrayList();
		try{
			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();

			// Each message is flattened into 14 entries in a fixed order, and readers pick fields
			// by position. Adding or moving an entry shifts every later message.
			for ( MsgDTO oneNewMsg : (ArrayList<MsgDTO>)allNewMsgLst ){
				al.add(oneNewMsg.getCid());
				al.add(oneNewMsg.getCnam());
				al.add(oneNewMsg.getCsentim());
				al.add(oneNewMsg.getCmsg());
				al.add(oneNewMsg.getInnnam());
				al.add(ts);
				al.add(oneNewMsg.getSernum());
				// Sends a read receipt back to the sender unless the message came from "System" or
				// its needrtflag is "N". The reader's name is the first element of getUsrNamStf.
				if ( !oneNewMsg.getCid().equals("System") && !oneNewMsg.getNeedrtflag().equals("N")){
					ArrayList vctTmp = (ArrayList)usrPrmSesEJB.getUsrNamStf(tenantID, usr_id);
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
			// The result is [flat list, number of messages as text].
			ArrayList al3 = new ArrayList();
			al3.add(al);
			al3.add(String.valueOf(allNewMsgLst.size()));

			// Messages are flagged read only after the list is built. If flagging throws, the
			// catch still returns the filled list, but with count "0".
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
			// At most 18 rows are handed to the gateway per call. Rows skipped by the checks
			// below, or that throw, do not count toward the 18.
			while(rs.next() && count < 18){
				try{
					String mobile 		= rs.getString("mobile") == null ? "":rs.getString("mobile").trim();
					String content 		= rs.getString("content") == null ? "":rs.getString("content").trim();
					String planTime		= rs.getString("plan_time") == null ? "":rs.getString("plan_time").trim();
					// Skipped rows keep result '0', so they are picked up again on a later call. A
					// row is skipped if its plan time has not yet passed, its mobile or content is
					// empty, or no call-back number or account is configured.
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
					IFactory factory = (IFactory)MsgFactory.class.newInstance();
					SaveCommTrack saveHistory = new SaveCommTrack(factory.createHandlerObject(param));//将param对象设置到构造函数中
					saveHistory.notifyAction();//处理具体的处理业务
					rtnFlg 	= saveHistory.getResult();
					System.out.println("ID:"+id+" 发送状态："+rtnFlg);
					// 发送成功更新 结果为2
					String state = "";
					// Only the exact gateway answer "成功" counts as sent. Any other answer marks
					// the row 'a', which also takes it out of the result='0' query.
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

		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff". Keeping 19 characters drops
		// the fraction, e.g. "yyyy-mm-dd hh:mm:ss".
		String currentTime = sysTime.toString().substring(0, 19);
		try {
			// Both strings are parsed with the default locale's date-time format, and the test is
			// strictly before. A plan time equal to now is not yet due. A plan time that will not
			// parse returns false, so that row waits forever.
			DateFormat  df =DateFormat.getDateTimeInstance();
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
			String sendTim = systime.toString().substring(0, 19);

			// send_time is stored as the 19-character text form of the current time.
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

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			// Missing options come out as empty CDATA, and values are trimmed.
			strXML.append("<item name=\"backno\"><![CDATA[" + backno.trim() + "]]></item>");
			strXML.append("<item name=\"account\"><![CDATA[" + account.trim() + "]]></item>");
			strXML.append("</metadata>");
			strXML.append("</root>");

			// The value stored under "strXML" is the StringBuffer itself.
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
			if(!content.equals("") && !targetNum.equals("")){
				String[] mobile 		= targetNum.split(";");
				// Only check "1" stores plan_time and makes the SMS scheduled. Otherwise plan_time
				// stays null and the next sendEcpSMS run sends it.
				if(check.equals("1")){
					for (int i = 0; i < mobile.length; i++) {
						// Empty entries from input such as "a;;b" are skipped. Two numbers are
						// inserted.
						if(mobile[i].equals("") || mobile[i] == null){
							continue;
						}
						sql = "insert into SMS.sms_send (id,mobile,content,plan_time)values(?,?,?,?)";
						PreparedStatement cs = connection.prepareStatement(sql);
						// Each row takes max(id)+1 just before its own insert, so ids within one
						// call rise by one per row.
						cs.setInt(1, getMaxSMSSendId(tenantID));
						cs.setString(2, mobile[i]);
						cs.setString(3, content);
						cs.setString(4, plan_time);
						cs.executeUpdate();
						cs.close();
					}
				}else{
					for (int i = 0; i < mobile.length; i++) {
						if(mobile[i].equals("") || mobile[i] == null){
							continue;
						}
						sql = "insert into SMS.sms_send (id,mobile,content)values(?,?,?)";
						PreparedStatement cs = connection.prepareStatement(sql);
						cs.setInt(1, getMaxSMSSendId(tenantID));
						cs.setString(2, mobile[i]);
						cs.setString(3, content);
						cs.executeUpdate();
						cs.close();
					}
				}

			}


		} catch (Exception e) {
			System.out.println("MsgSesEJBBean-->addEcpSMSList-->e:"+e.getMessage());

		}finally{
			if (connection != null) {
				manager.freeConnection("enterOracleDS"+tenantID, connection);
			}
		}
		return bMailDEBUG;
	}

	private static synchronized int getMaxSMSSendId(String tenantID) {
		Connection connection = null;
		if (tenantID == null || tenantID.equals("")){
			tenantID = "DBA";
		}
		DBConnectionManager manage = DBConnectionManager.getInstance();
		connection = manage.getConnection("enterOracleDS",tenantID);
		int maxID  = 0;
		// NVL makes an empty table start at id 1. On error the method returns 0.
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
