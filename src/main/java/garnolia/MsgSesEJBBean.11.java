package garnolia;

import common.URLManage;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MsgSesEJBBean {
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP="";
	String strCommonUser="";
	
	
	/**
	 * 获取移动手机短消息
	 * @param tenantID
	 */
	public void mblMsgCtr(String tenantID) {
		// A null tenantID throws here. An empty one falls back to "DBA".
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
			
			if (smsoperationmode.equals("O")) 
			{
				String spcomp = optSesEJB.getOptVal(tenantID,"SPCOMP");			
				// An unset provider is handled as "T".
				if(spcomp==null)spcomp="T";
				//服务商为T时的处理流程
				if(spcomp.equals("T"))
				{
					corpmsgispnoself = optSesEJB.getOptVal(tenantID, "CORPMSGISPNOSELF");
					// The literal text "null" counts as unset, the same as null or empty, and
					// nothing is read.
					if (corpmsgispnoself == null || corpmsgispnoself.equals("") || corpmsgispnoself.equals("null")) {			
						return;
					}
					
					connIn = manager.getConnection("sms");
					
					sql = "select * from backmsg_log where isread = 0 ";
					sql += " and (userid like '99"+corpmsgispnoself+"____' or userid like '1799"+corpmsgispnoself+"____' or userid like '"+corpmsgispnoself+"____')";
					
					PreparedStatement statementAll = connIn.prepareStatement(sql);
					ResultSet rsAll = statementAll.executeQuery();
					connectionCommon = manager.getConnection("enter" , tenantID);
					while (rsAll.next()) {					
						String strUser1 = "";
						String strUser2 = "";
						String strMbl = "";
						String strStfid = "";
						
						String strId = rsAll.getString(2).trim();
						// The backmsg_log filter ends every pattern in four single-character
						// wildcards, so the last four characters of the userid are taken as the
						// staff id. For example, a userid of "99" + prefix + "0123" gives "0123".
						// A userid shorter than four characters throws here, and the exception is
						// rethrown as EJBException.
						strId = strId.substring(strId.length()-4);
						sql = "select * from ts_usr where c_stf_id = ? order by c_id";
						PreparedStatement call = connectionCommon.prepareStatement(sql);
						call.setString(1, strId);
						ResultSet r=call.executeQuery();	
						if(r.next()){
							strUser1 = r.getString("c_id").trim();
							strMbl = r.getString("c_mbl").trim();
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
							strStfid = r.getString("c_stf_id").trim();
							strMblUsr = r.getString("c_nam");
							if(strMblUsr==null) strMblUsr = "";
							else strMblUsr = strMblUsr.trim();
						}
						r.close();
						call.close();

						// A missing or short mobile is only logged. The online message is still
						// sent, and the SMS copy is skipped by the length check further down.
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
							// "(来自" also matches the "(来自手机" tag, so a message that already
							// carries either tag is not tagged twice.
							if(strMsg.indexOf("(来自") == -1){
								strMsg += "(来自";
								strMsg += strMblUsr;
								strMsg += "手机)";
							}
						}				
						this.onlSnd(tenantID, new Timestamp(System.currentTimeMillis()), strUser2, strUser1, strMsg, "M", "M", "", "", "","");

						
						// A copy goes out as SMS only when the recipient has c_recmsglbl 'M',
						// non-empty staff id and mobile, and c_onllbl 'N' in ts_usronl.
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
								// Timestamp.toString() drops trailing zeros in the fraction and
								// can end at ".5". Appending "000" makes sure index 23 exists. For
								// a time of 08:05:03.5, substring(11,23) gives "08:05:03.500", and
								// substring(0,10) is the date part.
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
					sql = "update backmsg_log set isread = 1 where isread = 0 ";
					sql += " and (userid like '99"+corpmsgispnoself+"____' or userid like '1799"+corpmsgispnoself+"____' or userid like '"+corpmsgispnoself+"____')";
					PreparedStatement statement = connIn.prepareStatement(sql);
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
						// External entities are not resolved while the remote reply is parsed.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document doc = reader.read(new StringReader(strRet));
						List list = doc.selectNodes("//row");
						Iterator iter = list.iterator();
						connectionCommon = manager.getConnection("enter"+tenantID);	
						while(iter.hasNext()){
							Element eleRow = (Element)iter.next();						
							// A row without UserID, Msg or Phone throws, and the exception is
							// rethrown as EJBException.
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
								strName = rs2.getString("c_nam").trim();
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
									strName = rs3.getString("c_mailnam").trim();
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
							
							// strRecUser stays null when no ts_usr row has that staff id.
							this.onlSnd(tenantID, new Timestamp(System.currentTimeMillis()), strSendUser, strRecUser, strMsg, "M", "M", "", "", "","");
						}
					}
				}
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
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
			CallableStatement cs1 = connection.prepareCall("{call DBA.entsp_tsmsg_sernumMax()}");
			ResultSet rs1 = cs1.executeQuery();
		
			int ii;
			String sernum = "0";
			if (rs1.next()) {
				sernum = rs1.getString("c_sernum");
				if(sernum == null){
					sernum = "0";
				}
			}
			rs1.close();
			cs1.close();
			// The new serial is the current maximum plus one, left-padded with zeros to eight
			// digits. For example, a maximum of "41" gives "00000042". Values already eight or
			// more digits long are left as they are. A non-numeric maximum throws
			// NumberFormatException, which is rethrown as EJBException.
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
			cs.executeUpdate();
			cs.close();
		} catch (Exception e) {
			log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "addNewTrkMsg" ,e.getMessage());
			throw new EJBException(e.getMessage());
		}
		finally {
			try {
				// The connection is freed under "enter" plus the tenant, after the empty tenant
				// has already become "DBA".
				if (connection != null)manager.freeConnection("enter" + tenantID,connection);
			} catch (Exception e) {
				log.writeLog("ERROR" , strCommonIP ,strCommonUser , "MsgSesEJBBean" , "addNewTrkMsg" ,e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}
}
