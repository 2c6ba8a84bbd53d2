package garnolia;

import codset.CodSetSesBean;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import melvavik.DocInfSesBean;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBException;

public class MsgSesEJBBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";//调用者的IP地址
	String strCommonUser = "";//调用者的用户ID 

	//邮件列表可用于排序的字段
	private static final String[] MAIL_SORT_COLUMNS = {"c_user", "c_mailadd", "c_folder", "c_id", "c_from", "c_copycc",
			"c_subject", "c_filenam", "c_size", "c_secretflg", "c_senddate", "c_readflg", "c_audflg"};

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
			if (hlpmark != "" && hlpmark != null) {
				strSql += " and a.c_msg like '%" + Utils.replaceFuzzy(hlpmark) + "%' ";
			}
			strSql += " order by crectim desc ";
			con = manager.getConnection("enter", strTenantID);
			ps = con.prepareStatement(strSql);
			ps.setString(1,cRcvusrId);
			
			rs = ps.executeQuery();
			
			int idx = 0;
			while (rs.next()){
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
		int ii = rowCount * pageMark;
		Hashtable hst = new Hashtable();
		Vector v = new Vector();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String strSelect = "";
		ArrayList<String> dptMailList = new ArrayList<String>();//部门邮箱列表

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
					v.add(Utils.nullToSpace(""));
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
}
