package garnolia;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;

import staticobject.UserState;

/**
 * Session methods over the ts_msg and cregdtl tables. Each read method returns one flat collection
 * holding a fixed number of values per row, so callers must walk it in steps of that count and in
 * the order shown.
 */
public class MsgSesEJBBean {
     static Logger log =new  Logger();
	 String strCommonUser = "";
	 String strCommonIP = "" ;
	 DBConnectionManager manager =DBConnectionManager.getInstance();

	public Collection msgGetAll(String strBnkNum,String cRcvusrId) {

   Connection con = null;
   
	PreparedStatement cs = null;
	ResultSet rs = null;
	String sql = "";
	Vector  vct = new Vector();

	try {
		// A null bank number throws here, inside the try, and ends as an EJBException. An empty
		// one falls back to "DBA".
		if (strBnkNum.equals("")) {
			strBnkNum="DBA";
		}
		// With no receiver id no connection is taken and an empty collection is returned.
		if ((cRcvusrId==null)||"".equals(cRcvusrId)) {
			//do nothing
		}	else {
			con = manager.getConnection("enter",strBnkNum);		
			// The inner join drops any message whose c_usr_id has no matching ts_usr row.
			sql = "SELECT c_sernum,c_usr_id,c_sentim,c_rcvusr_id,c_msg,c_del,c_rcvtim,c_title,c_sndstl,c_rcvstl,c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_needrtflag,c_rtnflag,c_delflg,b.c_nam FROM ts_msg as a,ts_usr as b  WHERE a.c_usr_id=b.c_id AND a.c_rcvusr_id = ? ORDER BY c_sentim desc";
			cs = con.prepareStatement(sql);
			cs.setString(1,cRcvusrId);
						
			rs = cs.executeQuery();
			while (rs.next()) {
				// Each row adds 13 trimmed strings, with null read as "". Unlike the other
				// readers, c_sernum is twelfth here and the sender name c_nam is last.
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
		// An SQL failure is swallowed, and the caller gets whatever rows were read before it,
		// possibly none.
		se.printStackTrace();
		System.out.println("sql1="+sql+",cRcvusrId:"+cRcvusrId);
		return vct;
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
			// The pool is opened with two arguments but released under one joined key, e.g.
			// "enter" + "DBA" gives "enterDBA". Both sides must stay in step.
			manager.freeConnection(("enter")+strBnkNum, con);}
		} catch (Exception e) {
			throw new EJBException(e.getMessage());
		}
	}
}
	/**
	 * Returns 14 raw values per row, with nulls kept and nothing trimmed.
	 */
	public Collection msgGetBySort(String strBnkNum,String cRcvusrId,String msgSort) {

		Connection con = null;
		String sql = "";
		Vector vct;
		try {
			vct = new Vector();
			if (strBnkNum.equals("")) {
				strBnkNum="DBA";
			}
			con = manager.getConnection("enter",strBnkNum);
			// The select uses *, so the values taken below depend on the physical column order of
			// ts_msg.
			sql = "select * from ts_msg where c_rcvusr_id = ? and c_msgsort = ? order by c_sentim desc";
			PreparedStatement cs = con.prepareStatement(sql);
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
				if (con  != null){
				manager.freeConnection(("enter")+strBnkNum, con);}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetBySort", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		// vct is returned only when no exception escaped the try or finally.
		return vct;
	}
/**
 * Returns 8 raw values per row, starting with c_sernum.
 */
public Collection msgGetAllForDeal(String strBnkNum,String cRcvusrId) {

   Connection con = null;
   
	String sql = "";

   try {
	   Vector vct = new Vector();
	   if (strBnkNum.equals("")) {
		   strBnkNum="DBA";
	   }
	   con = manager.getConnection("enter",strBnkNum);
	   // Under SQL comparison rules, rows where c_innnam or c_curbnsnum is NULL are excluded as
	   // well as those holding ''.
	   sql = "select * from ts_msg where c_rcvusr_id = ? and c_innnam!='' and c_curbnsnum!='' order by c_sentim desc";
		PreparedStatement cs = con.prepareStatement(sql);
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
	   if (con  != null){
	   // This runs even after the return above. A failure here replaces the result with an
	   // EJBException.
	   manager.freeConnection(("enter")+strBnkNum, con);}
	   } catch (Exception e) {
	   log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForDeal", e.getMessage());
	   throw new EJBException(e.getMessage());
   }
   }
}
/**
 * Returns 8 values per row, read by column name, so the procedure must return columns with these
 * names.
 */
public Collection msgGetAllForLook(String strBnkNum,String cRcvusrId) {

	Connection con = null;
	 
	 try {
		 Vector vct = new Vector();
		 if (strBnkNum.equals("")) {
			 strBnkNum="DBA";
		 }
		 con = manager.getConnection("enter",strBnkNum);
		 CallableStatement cs  = con.prepareCall(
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
		 if (con  != null){
		 manager.freeConnection(("enter")+strBnkNum, con);}
		 } catch (Exception e) {
		 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForLook", e.getMessage());
		 throw new EJBException(e.getMessage());
	 }
	 }
}
	/**
	 * Returns 7 values per row. It has no c_sernum, so a row cannot be tied back to a message by
	 * this result alone.
	 */
	public Collection msgGetAllForShow(String strBnkNum,String cRcvusrId) {

		Connection con = null;

		try {
			Vector vct = new Vector();
			if (strBnkNum.equals("")) {
				strBnkNum="DBA";
			}
			con = manager.getConnection("enter",strBnkNum);
			CallableStatement cs  = con.prepareCall(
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
				if (con  != null){
				manager.freeConnection(("enter")+strBnkNum, con);}
			} catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "msgGetAllForShow", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
	}
	/**
	 * The four arguments are passed positionally and must match the procedure's parameter order:
	 * comnam, depnam, nam, chkmrk.
	 */
	public void updAllReg(String strBnkNum ,String comnam,String depnam,String nam,String chkmrk ){

	Connection con = null;

	try {

		if (strBnkNum.equals("")) {
			strBnkNum="DBA";
		}
		con = manager.getConnection("enter",strBnkNum);
		CallableStatement cs  = con.prepareCall(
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
		if (con  != null){
		manager.freeConnection(("enter")+strBnkNum, con);}
	} catch (Exception e) {
		log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "updAllReg", e.getMessage());
		throw new EJBException(e.getMessage());
	}
	}
}

/**
 * The nine arguments are bound in the procedure's parameter order, with the timestamp first.
 */
public void addNewReg(String strBnkNum ,Timestamp  dat,String comnam,String depnam,String nam,
String tel,String email,String purpose,String desstr,String usrIP ){

Connection con = null;

try {

	if (strBnkNum.equals("")) {
		strBnkNum="DBA";
	}
	con = manager.getConnection("enter",strBnkNum);
	CallableStatement cs  = con.prepareCall(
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
	if (con  != null){
	manager.freeConnection(("enter")+strBnkNum, con);}
} catch (Exception e) {
	log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "addNewReg", e.getMessage());
	throw new EJBException(e.getMessage());
}
}
}

/**
 * Returns 9 values per row. The first is a Timestamp and the rest are strings, so callers must not
 * cast every element to String.
 */
public Collection getAllReg(String strBnkNum ,String chkmrk ){

   
	Connection con = null;
	ArrayList  al;
	
	 try {
		al = new ArrayList();
	 if (strBnkNum.equals("")) {
		 strBnkNum="DBA";
	 }
	 con = manager.getConnection("enter",strBnkNum);
	 CallableStatement cs  = con.prepareCall(
		 "{call DBA.entsp_cregdtl_getAll(?)}");
	cs.setString(1,chkmrk);
	ResultSet rs = cs.executeQuery();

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
		 if (con  != null){
		 manager.freeConnection(("enter")+strBnkNum, con);}
	 } catch (Exception e) {
		 log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "getAllReg", e.getMessage());
		 throw new EJBException(e.getMessage());
	 }
	}
	
	// Reached only when neither the try nor the finally threw, so al is always assigned here.
	return al;
}

	/**
	 * Records the user's state in the in-memory UserState singleton, stamped with the current time
	 * in milliseconds. No database is touched.
	 */
	public void usrLogon(String bnkNum, String cId, String cRemark)
		   {
		   try {
			  UserState userState = UserState.getInstance();
			  userState.setUserState (cId, cRemark,System.currentTimeMillis());
		   } catch (Exception ex) {
			  log.writeLog("ERROR", strCommonIP, strCommonUser, "MsgSesEJBBean", "usrLogon", ex.getMessage());
			  throw new EJBException("MsgSesEJBBean-->usrLogon-->error="+ ex.getMessage());
		   }
	   }
}
