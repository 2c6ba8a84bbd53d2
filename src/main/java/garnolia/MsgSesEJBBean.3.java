package garnolia;
import common.batch.UsrOnLineQueue;
import common.cache.msg.MsgCache;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.mail.Mail;
import common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.ejb.EJBException;

import maillib.MailInfSesBean;

public class MsgSesEJBBean {
  DBConnectionManager manager=DBConnectionManager.getInstance();

  static Logger log = new Logger();
  String strCommonIP="";
  String strCommonUser="";
  String jbosspath = "";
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
 		 // An empty tenant falls back to "DBA", the same as in every public method here.
 		 if (tenantID.equals("")) {
 	   		 tenantID="DBA";
 	   	 }
 		MailInfSesBean mailInfSesLocal = null;    
 		 mailInfSesLocal = new MailInfSesBean();
		 
 		 java.sql.Timestamp senTim=new java.sql.Timestamp(System.currentTimeMillis());
		   String strReturnMsg="";
		   Mail themail=null;
		   // Only "Y" passes the account and port to the mail object. Any other value passes just
		   // the server address.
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
		   strReturnMsg=themail.sendoutEx();		     
		   // A non-empty return from sendoutEx means the send failed, so the mail is stored under
		   // "发件箱" instead of "已发送的邮件".
		   if(!"".equals(strReturnMsg)) {
			  // The size recorded is the body's length in characters.
			  mailInfSesLocal.addOneMailEx(tenantID,strusrid,strfrom,"发件箱",strto,"",strsubject,mailbody,"",mailbody.length(),"0", senTim,"","","","","","0","","","","","","",null,"3");
		   }else {
			  mailInfSesLocal.addOneMailEx(tenantID,strusrid,strfrom,"已发送的邮件",strto,"",strsubject,mailbody,"",mailbody.length(),"0", senTim,"","","","","","0","","","","","","",null,"3");			       
		   }
 	 }
 	 catch(Exception ex){
 	 	// Any failure, including a null argument, is rethrown as an EJBException carrying only the
 	 	// message text.
 	 	throw new EJBException(ex.getMessage()); 
  	}
 }
  
  public int msgChk(String tenantID,String cRcvusrId) {
	    if (tenantID.equals("")) {
	    	tenantID="DBA";
	    }
		String sql="";
		try {
			// The user is recorded in the online queue before the cache check, even when there is
			// no new message.
			UsrOnLineQueue.getInstatce().addQueue(tenantID,cRcvusrId);
			boolean has = MsgCache.getInstance("").hasNewMsg(tenantID,cRcvusrId);
			// Returns 1 when the message cache reports a new message for this user, otherwise 0.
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
      String sql="";
      try{
         if (tenantID.equals("")) {
       	  tenantID="DBA";
         }
         con =manager.getConnection("enter",tenantID);
         sql = "select c_curbnsnum,c_curbnsnam,c_flwnum,c_flwnam,c_flwdir,c_promrkfwd,c_promrkbck,c_flwtchnum,c_flparwtchnum,c_maibnsnum,c_flwnummai,c_nesstrtch,c_nesendtch,c_synmrk,c_nesendmrk,c_flwctrvarandval,c_freflwlbl,c_nxtusrnum,c_flwtchusr,c_usractpla,c_flwtchgrp,c_grpactpla,c_innnam,c_creman,c_creday,c_not from ts_wrkflwcurbns where c_innnam = ?";
         PreparedStatement cs = con.prepareStatement(sql);
         cs.setString(1,c_innnam);
         ResultSet rs = cs.executeQuery();
         // Returns "Y" if any workflow node row has this internal name, otherwise "N".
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
			// alist is a flat list of 14-field records, and offset 4 of each record holds the
			// internal name. The result gets one "Y" or "N" per record, in the same order. A size
			// that is not a multiple of 14 goes out of bounds and becomes an EJBException.
			for(int i = 0; i < alist.size(); i=i+14){
				// When this field is null, the name from the previous record is reused, which is
				// empty for the first record.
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
    	  // Tenant files live in a subfolder named after the tenant, while "DBA" and "dbo" use the
    	  // tmp and baktmp roots directly.
    	  if(!tenantID.equals("") && !tenantID.equals("DBA") && !tenantID.equals("dbo")) {
	  			tenantID_path = "/"+tenantID;
	  	  }
		  con =manager.getConnection("enter",tenantID);
		  String sernum = "";
		  // The next archive serial is the current maximum plus one, left-padded to eight digits,
		  // so "00000041" becomes "00000042". An empty archive starts at "00000001", and a value
		  // of eight or more digits gets no padding. A stored serial that is not an integer fails
		  // the parse and the method returns false.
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
      // The message is archived and deleted only if it exists and no workflow node row has the
      // same c_innnam. Otherwise delCan stays "N" and the method returns false without changing
      // anything.
      if(rs.next()){
        // A null c_wrkflwnum or c_innnam fails here, which lands in the catch and returns false.
        strAtt = rs.getString("c_wrkflwnum").trim();
        String innnam = rs.getString("c_innnam").trim();
        //判断流程节点是否存在，流程在流程图中有任务就不能删除该消息
        sql = "select * from ts_wrkflwcurbns where c_innnam = ?";       
        PreparedStatement csC = con.prepareStatement(sql);
        csC.setString(1,innnam);
        ResultSet rsDel =  csC.executeQuery();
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
			// A null or blank delete flag is archived as "N".
			String c_delflg = rs.getString("c_delflg") == null ? "N" : rs.getString("c_delflg").trim();
			if(c_delflg.equals("")){ c_delflg = "N";}
			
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
      // The ts_msg row is deleted before the attachment checks, so the LIKE queries below can no
      // longer match this message itself.
      if(delCan.equals("Y")){
    	 sql = "delete from ts_msg where c_sernum = ?";
         cs111 = con.prepareStatement(sql);
         cs111.setString(1,msg_sernum);
         cs111.executeUpdate();
         cs111.close();
         // c_wrkflwnum is treated as attachment file names only when it contains a dot. Several
         // names are separated by ";".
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
        		// A name is skipped unless it resolves inside both the tmp and baktmp folders.
        		if(!isInsideDir(strPath,strCur) || !isInsideDir(strPathTo,strCur)){
        			continue;
        		}
        		      sql = "select* from ts_msg where c_wrkflwnum like ?";
        		      cs  = con.prepareStatement(sql);
        		      cs.setString(1,"%"+strCur+"%");
        		      // Each file is always copied to baktmp. It is removed from tmp only when no
        		      // remaining message's c_wrkflwnum contains its name.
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
    // Both paths are made canonical, so "..", "." and symbolic links are resolved before the
    // prefix test. Adding the separator rejects a sibling folder whose name only starts with the
    // base name.
    File baseDir = new File(base).getCanonicalFile();
    File target = new File(base+name).getCanonicalFile();
    return target.getPath().startsWith(baseDir.getPath()+File.separator);
 }

 /**
  * Copies from one path to another. With overwrite true the target is truncated, and with false
  * the bytes are appended to it. A missing source, or a target that cannot be opened, is silently
  * ignored.
  */
 private void copyfile(String from,String to,boolean overwrite){
    File src = new File(from);
    if(!src.exists()){
    	return;
    }
    File dest = new File(to);
    
    try {
       FileInputStream fis = new FileInputStream(src);
       FileOutputStream fos = new FileOutputStream(dest, !overwrite);
       
       byte[] buf = new byte[512];
       for(int size = fis.read(buf); size != -1; size = fis.read(buf)) {
         fos.write(buf, 0, size);
       }
       
       fis.close();
       fos.close();
    } 
    catch(FileNotFoundException e){} 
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
			    // This changes the caller's Timestamp in place and drops its fractional seconds
			    // before it goes to the procedure.
			    cSentim.setNanos(0);
			    con=manager.getConnection("enter",tenantID);
			    String USP_CALL="{call DBA.entsp_tsmsg_msgRcvOne(?,?)}";
			    CallableStatement cs=con.prepareCall(USP_CALL);
			    cs.setString(1,cUsrId);
			    cs.setTimestamp(2,cSentim); 
			    ResultSet rs=cs.executeQuery();
			    ArrayList al=new ArrayList();//取得结果			    
			    // Only the first row is read. The list holds, in order, id, name, sent time,
			    // message and received time, and is empty when the procedure returns nothing.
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
}
