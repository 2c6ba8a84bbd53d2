package garnolia;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;

import melvavik.DocInfSesBean;

import enterepusr.EntUsrSesBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

public class MsgSesEJBBean
{
  DBConnectionManager manager = DBConnectionManager.getInstance();
  static Logger log = new Logger();
  String strCommonIP = "";
  String strCommonUser = "";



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
    Vector v = new Vector();
    try
    {
      if(tenantID.equals(""))
      {
        tenantID = "DBA";
      }
      conn = manager.getConnection("enter", tenantID);
      String strSelect =
          "select c_mailadd,c_filenam from ts_mail where c_id = '" + id + "' ";
      PreparedStatement statement = conn.prepareStatement(strSelect);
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
	  DocInfSesBean docInfSes = null;
	  try {
		  docInfSes = new DocInfSesBean();
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	  
	  StringBuilder strSql = new StringBuilder();
	    StringBuilder cacheStrWhere = new StringBuilder();
	    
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
     Object obj = null;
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
     if(pageCount>1000)
     {
    	 pageCount = 1;
     }
     if(qksend.equals("N"))
     {
       
       if(!folder.equals("垃圾箱")&&!folder.equals("回收站")&&!folder.equals("收件箱"))
       {
	    	 strSql = new StringBuilder();  
	    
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
     
 	cacheMap.put("strWhere", cacheStrWhere.toString());
 	cacheMap.put("pageIndex", pageIndex);
 	cacheMap.put("pageCount", pageCount);
 	docInfSes.setMailUpDn(cacheMap);
     
     PreparedStatement st = conn.prepareStatement(strSelect);
     System.out.println("strSelect==="+strSelect);
     ResultSet rs = st.executeQuery();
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
     st = conn.prepareStatement(sqlCount);
     System.out.println("sqlCount==="+sqlCount);
     rs = st.executeQuery();
     while (rs.next())
     {
        count = rs.getInt(1);
     }
     rs.close();
     st.close();
   }

   catch (Exception ex)
   {
     this.log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"MsgSesEJBBean","getMaiLstAllExbysech", ex.getMessage());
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


}
