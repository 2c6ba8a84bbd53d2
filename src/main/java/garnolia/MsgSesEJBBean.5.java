package garnolia;
import common.cache.msg.MsgCache;
import common.cache.msg.MsgDTO;
import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import javax.ejb.EJBException;

import staticobject.UserState;
import staticobject.UserStateOne;

/**
 * This class writes user and workflow messages to ts_msg or ts_msgarc for a tenant. When a row
 * goes to ts_msg, it also pushes the message into MsgCache for the receiver.
 */
public class MsgSesEJBBean {

  DBConnectionManager manager = DBConnectionManager.getInstance();


  static Logger log = new Logger();
  /**
   * These two values are passed to every log call. They are never reassigned, so log entries carry
   * empty IP and user fields.
   */
  String strCommonIP = "";
  String strCommonUser = "";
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
      UserStateOne userStateOne = userState.getOnlineUserStateOne(rcvUsrId);
      // Online status comes from the in-memory UserState, not from the database.
      if (userStateOne != null) { //计算接收工号是否上线。

            online = "Y";
       }
      if(online != null && online.equals("Y"))
      {
          // The next serial is MAX(c_sernum) + 1, left-padded to 8 digits. For example, "00000041"
          // becomes 42 and then "00000042". An empty table gives "00000001". A value of 8 or more
          // digits skips the switch and is stored unpadded. A non-numeric maximum makes parseInt
          // throw, which aborts the send as an EJBException.
          sql = "select MAX(c_sernum) as c_sernum from ts_msg";
          pstmt       = cs.prepareStatement(sql);
          rs          = pstmt.executeQuery();
          // The aggregate query returns a single row, so this loop body runs once.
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
          // This truncates the caller's Timestamp to whole seconds in place. The same object then
          // goes into the cached MsgDTO, so the cached send time matches the stored one.
          senTim.setNanos(0);
          String del = new String("N");
          pstmt.setString(1,sernum);
          pstmt.setString(2,pUsrId);
          pstmt.setTimestamp(3,senTim);
          pstmt.setString(4,rcvUsrId);
          pstmt.setString(5,msg);
          pstmt.setString(6,del);
          // Receive time and title start as null, as the values of a message not yet read.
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
          // This is set only after the insert succeeds, so the receiver's cache gets the message
          // only when its ts_msg row exists.
          bUpCache = true;


      }
      else
      {
      // The receiver is offline. An SMS goes out only when the receive mode is "M" and a mobile
      // number is present. Otherwise nothing is stored or cached for this message.
      String msgtyp = UsrPrmSession.getRecMsgLbl(tenantID,rcvUsrId);  //取现接收消息模式。
      if ( "M".equals(msgtyp) )
      {

          String strMovetel = UsrPrmSession.getMbl(tenantID,rcvUsrId);
          if (strMovetel != null && !strMovetel.equals(""))
          {
            String strStfcod = "";
            String strStfnam = "";
            Vector vctTmp1 = (Vector) UsrPrmSession.getUsrInf(tenantID,pUsrId);
            // Element 3 of the user info is taken as the staff code and element 0 as the name.
            // When element 3 is null, both are sent blank.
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
      if(bUpCache)
      {
        MsgDTO obj = new MsgDTO();
        obj.setCid(pUsrId);
        // Element 0 of this list is used as the sender's display name in the cache entry.
        ArrayList vctTmp = (ArrayList)UsrPrmSession.getUsrNamStf(tenantID,pUsrId);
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

      // Cached messages are keyed by tenant and receiver id.
      MsgCache.getInstance("").addNewMsg(tenantID,rcvUsrId,obj);
      }
    }
    catch(Exception e)
    {
      System.out.println("error in MsgSesEJBBean-->wrkFlwSnd,sql:" + sql);
      log.writeLog("ERROR",strCommonIP,strCommonUser,"MsgSesEJBBean","wrkFlwSnd",e.getMessage());
      // Any failure, including one from the SMS or cache calls, reaches the caller as an
      // EJBException carrying only the message text.
      throw new EJBException(e.getMessage());
    }
    finally
    {
      try
      {
        if(cs!= null)
        {
            // tenantID has already been replaced by "DBA" when it was empty, so the release uses
            // the same tenant as the connection request.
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
        // Empty tenant ids fall back to "DBA", as in the sending methods. The replaced value is
        // also used when the connection is released.
        if (tenantID.equals(""))
               tenantID = "DBA";
        conn = manager.getConnection("enter",tenantID);
        sql = "select * from ts_usr where c_id =? ";
        cs = conn.prepareStatement(sql);
        cs.setString(1,strUserID);
        rs = cs.executeQuery();
        // One matching row is enough; the columns are never read.
        if ( rs.next() )
        {
            bResult = true;
          }else
          bResult = false;
    }catch(SQLException ex)
    {
      // A database error is only printed, and the method then returns false, the same result as an
      // unknown user.
      System.out.println("MsgSesEJBBean occur error1:"+ ex.getMessage());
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

  /**
   * This overload marks the message as needing a return flag by passing "Y".
   */
  private void onlSnd(String tenantID,Timestamp senTim, String pUsrId, String rcvUsrId,
                      String msg, String sndstl, String rcvstl, String wrkflwnum,
                      String curbnsnum,String innnam,String msgsort)
  {
      onlSnd(tenantID,senTim,pUsrId,rcvUsrId,msg,sndstl,rcvstl,wrkflwnum,curbnsnum,innnam,msgsort,"Y");

  }

  private void onlSnd(String tenantID,Timestamp senTim, String pUsrId, String rcvUsrId,
                      String msg, String sndstl, String rcvstl, String wrkflwnum,
                      String curbnsnum,String innnam,String msgsort,String strRtFlag)
  {
     // A receiver missing from ts_usr is skipped without error, so no row is written and nothing
     // is cached.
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
          String del = new String("N");
          pstmt.setString(1,sernum);
          pstmt.setString(2,pUsrId);
          pstmt.setTimestamp(3,senTim);
          pstmt.setString(4,rcvUsrId);
          pstmt.setString(5,msg);
          pstmt.setString(6,del);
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
          pstmt = null;

         // The connection is released before the cache lookup, and cs is set to null so the
         // finally block does not release it a second time.
         manager.freeConnection("enter"+tenantID,cs);
         cs = null;

      UsrPrmSesEJBBean UsrPrmSession = new UsrPrmSesEJBBean();
      MsgDTO obj = new MsgDTO();
      obj.setCid(pUsrId);
      ArrayList vctTmp = (ArrayList)UsrPrmSession.getUsrNamStf(tenantID,pUsrId);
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

  /**
   * This writes a message straight to the archive table ts_msgarc, already marked deleted ("Y").
   * Its receive time equals its send time, and its serial runs separately from ts_msg.
   */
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
      // The alias names the result column c_sernum so that getString("c_sernum") below can read
      // it.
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
      // The truncated time is used for both the send time and the receive time.
      tim.setNanos(0);
      String del = new String("Y");
      pstmt.setString(1,sernum);
      pstmt.setString(2,usrid);
      pstmt.setTimestamp(3,tim);
      pstmt.setString(4,rcvid);
      pstmt.setString(5,msg);
      pstmt.setString(6,del);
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
  }
