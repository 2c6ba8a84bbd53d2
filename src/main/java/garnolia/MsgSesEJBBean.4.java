package garnolia;
import common.cache.msg.MsgCache;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;

/**
 * Each public method opens its own pooled connection for the tenant and hands it back under the
 * key "enter" + tenant ID.
 */
public class MsgSesEJBBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";

	/**
	 * Returns a flat list with 6 entries per message: sender ID, sender name, send time, text, the
	 * time of this call, serial number. An empty tenant ID falls back to "DBA".
	 */
	public Collection msgRcvAll(String tenantID,String cRcvusrId) 
	{
		Connection con = null;
		String sql = "";

		try
		{
			if(tenantID.equals("") )
			{
				tenantID = "DBA";
			}	
	
			ArrayList al = new ArrayList();	

			con = this.manager.getConnection("enter" , tenantID);

			sql = " select b.c_id as cid,b.c_nam as cnam,a.c_sentim as csentim,a.c_msg as cmsg,"+
					"a.c_rcvtim as crcvtim,a.c_rcvusr_id as rcvusrid,"+
					"a.c_sernum as sernum,a.c_wrkflwnum as wrkflwnum,a.c_curbnsnum as curbnsnum,"+
					"a.c_innnam as innnam,a.c_title as title,a.c_sndstl as sndstl,a.c_rcvstl as rcvstl," +
					"a.c_needrtflag as needrtflag,a.c_rtnflag as rtnflag" +
					" from ts_msg as a,ts_usr as b"+
					" where b.c_id = a.c_usr_id and a.c_rcvusr_id =?"+
					" and a.c_del =? order by csentim desc ";

			PreparedStatement cs = con.prepareStatement( sql );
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

				// This is the time of the call, not the stored receive time. Every row in one call
				// gets a nearly equal value.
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

	/**
	 * Returns [page list, total count as a string]. Each message in the page list takes 14
	 * entries: sender ID, sender name, send time, text, innnam, call time, serial number, unread
	 * flag "Y"/"N", wrkflwnum, curbnsnum, title, sndstl, rcvstl, rtnflag.
	 */
	public Collection msgRcvAll(String tenantID, String cRcvusrId,int pageCount,int pageIndex,String hlpmark)
	{
		Connection con = null;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Holds one alert per sender, keyed by sender ID. Rows come newest first, so a later put
		// for the same sender leaves the oldest unread text.
		LinkedHashMap<String, String> msgAlertMap = new LinkedHashMap<String, String>();

		try
		{
			if(tenantID.equals("") )
			{
				tenantID = "DBA";
			}

			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();

			int rowCount = 0;
            int nReadCount = 0;
           
			sql = " select count(a.c_sernum) as c_count from ts_msg as a,ts_usr as b"+
				  " where b.c_id = a.c_usr_id and a.c_rcvusr_id = ? and a.c_del = 'N' ";

			if(hlpmark != null && !hlpmark.equals(""))
			{
				 sql = sql + " and a.c_msg like ? ";
			}
				  
			// UNION ALL keeps both count rows even when they are equal. With UNION, a total of 5
			// and an unread count of 5 would collapse into one row. The first row is the total and
			// the second is the unread count.
			sql = sql + " union all "+ " select count(a.c_sernum) as c_count from ts_msg as a,ts_usr as b "+ 
						" where b.c_id = a.c_usr_id and a.c_rcvusr_id = ? and a.c_del = 'N' and a.c_rcvtim is null";

			if(hlpmark != null && !hlpmark.equals(""))
			{
				 sql = sql + " and a.c_msg like ? ";
			}

			con = this.manager.getConnection("enter" , tenantID);

			pstmt = con.prepareStatement(sql);
			// Values are bound in the same order as the placeholders, and the search text is bound
			// only when its clause was added.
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
				nReadCount = rs.getInt("c_count");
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

			// If the unread messages fill at least one page, every unread message is returned
			// unpaged and pageIndex is ignored. Otherwise all messages are paged below.
			if(nReadCount >= pageCount)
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
					
					String strNeedRtFlag = rs.getString("needrtflag");

					// A missing needrtflag counts as "Y", so the sender still gets an alert.
					if(strNeedRtFlag==null)
					{
						strNeedRtFlag = "Y";
					}
					
					//设置消息提示
					if((!rs.getString("cid").trim().equals("System"))&&(!strNeedRtFlag.equals("N")))
					{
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
					// pageIndex starts at 1. With pageCount 10 and pageIndex 3, rows 20 to 29 are
					// kept and the loop stops at row 30.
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
			// rowCount is the number of all matching messages, not only the unread ones and not
			// only this page.
			al3.add(String.valueOf(rowCount)); 

			
			// The connection is returned before the alerts and the marking step, which open their
			// own connections. It is set to null so the finally block does not free it a second
			// time.
			this.manager.freeConnection("enter"+tenantID , con);

			con = null;

			//向未读消息发出短信提示
			ArrayList vctTmp = (ArrayList)usrPrmSesEJB.getUsrNamStf(tenantID,cRcvusrId);

			Iterator itKeys = msgAlertMap.entrySet().iterator();

			while (itKeys.hasNext())
			{
				Map.Entry oneKeyVal = (Map.Entry) itKeys.next();
				// The first element of the receiver lookup goes into the alert text. An empty
				// lookup result would throw here and fail the whole call.
				onlSnd(tenantID,tStp,"System",(String)oneKeyVal.getKey(),vctTmp.get(0).toString().trim()+"已收到您发送的消息:　"+(String)oneKeyVal.getValue()+"","L","L","","","","");
            }

			//更新表ts_msg标志已读消息
			flagUnreadMsg(tenantID,cRcvusrId);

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
	 * SQLException is only printed, not rethrown.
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
			ps.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
			ps.setString(2,cRcvusrId);
			ps.setString(3,"N");                        
			ps.executeUpdate();
			ps.close();
			
			// The cache is updated only after the table update succeeds.
			MsgCache.getInstance("").setReaded(tenantID,cRcvusrId);
		} 
		catch (SQLException se) 
		{
			System.out.println("MsgSesEJBBean occur flagUnreadMsg error1:"+se.getMessage());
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
	 * ts_msgarc. The result is [page list, total count as a string]. Any exception is only
	 * printed, so callers may get an empty collection.
	 */
	public Collection msgDialog(String tenantID,String sendUsrID, String cRcvusrId,int pageCount,int pageIndex)
	{
		Connection con = null;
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

			PreparedStatement cs = con.prepareStatement( sql,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY );
			cs.setString(1,sendUsrID);
			cs.setString(2,cRcvusrId);
			cs.setString(3,cRcvusrId);
			cs.setString(4,sendUsrID);
			ResultSet rs = cs.executeQuery( );

			while ( rs.next() )                          
			{        
				// Each message takes 8 entries: serial number, receiver ID, sender ID, sender
				// name, send time, text, receive time, wrkflwnum. The paging loop below steps by 8
				// and depends on this.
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

			PreparedStatement cs2 = con.prepareStatement( sql );
			cs2.setString(1,sendUsrID);
			cs2.setString(2,cRcvusrId);
			cs2.setString(3,cRcvusrId);
			cs2.setString(4,sendUsrID);
			ResultSet rs2 = cs2.executeQuery( );

			while ( rs2.next() )                          
			{        
				// The archive columns have different names but go into the same 8 positions as the
				// live rows, so both kinds can be sorted together.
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

			al = new ArrayList(SortAl.sort(al,8,4,1));

			ArrayList al2 = new ArrayList(); 
			int count = 0 ;
			if(al.size()!=0)
			{
				for(int i = 0 ; i < al.size() ; i+=8 )
				{
					// Pages are counted in messages, not list entries. count ends as the total
					// number of messages, not the page size.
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
        } 
        finally 
        { 
			try
			{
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
}
