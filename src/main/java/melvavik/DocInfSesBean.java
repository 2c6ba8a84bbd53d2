/*
 * Reads mail bodies stored apart in ts_mailbody by body id. It also keeps a copy of the last
 * mail-list conditions for each tenant, user and list type, in a static table that every instance
 * shares. Both paths treat an empty tenant id as DBA. setService records only the IP and user that
 * error log lines carry.
 */
package melvavik;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.ejb.EJBException;

// Mail bodies kept apart (ts_mailbody) and the last mail-list query conditions
public class DocInfSesBean
{
	// Last mail-list conditions, keyed by tenant, user and list type
	static Map mailUpDn = new Hashtable();
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	/**
	 * Empty until setService is called; getMailbodyByBodyid writes these two values into its error
	 * log line.
	 */
	String strCommonIP = "";
	String strCommonUser = "";

	public DocInfSesBean()
	{
	}

	public void setService(String tenantID, String inIP, String inUser)
	{
		strCommonIP = inIP;
		strCommonUser = inUser;
	}

	// The body stored under bodyid, "" when there is none
	public String getMailbodyByBodyid(String tenantID, String bodyid)
	{
		Connection conn = null;
		String body = "";
		try
		{
			// tenantID must not be null: calling equals on null throws NullPointerException, and
			// the catch below turns that into an EJBException.
			if (tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement ps = conn.prepareStatement("select c_body from ts_mailbody where c_bodyid = ?");
			ps.setString(1, bodyid);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read; when there is no row or the column is null,
			// body stays the empty string.
			if (rs.next() && rs.getString(1) != null)
				body = rs.getString(1);
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			log.writeLog("ERROR", strCommonIP, strCommonUser, "DocInfSesBean", "getMailbodyByBodyid", e.getMessage());
			// Every failure is logged and rethrown, so an error never comes back as an empty body.
			throw new EJBException(e.getMessage());
		}
		finally
		{
			if (conn != null)
				manager.freeConnection("enter" + tenantID, conn);
		}
		return body;
	}

	// Keeps a copy of the conditions (tenantID, userId, strType, strWhere, pageIndex, pageCount)
	public void setMailUpDn(Map cacheMap)
	{
		// If the map has no tenantID entry, String.valueOf gives the text "null", which is kept as
		// is; only an empty string becomes DBA.
		String tenantID = String.valueOf(cacheMap.get("tenantID"));
		if (tenantID.equals(""))
			tenantID = "DBA";
		// Example: tenant "", user u1 and type R give the key "DBA;u1;R". The HashMap copy keeps
		// later changes to cacheMap out of the stored entry, and a second call with the same key
		// replaces it.
		mailUpDn.put(tenantID + ";" + cacheMap.get("userId") + ";" + cacheMap.get("strType"), new HashMap(cacheMap));
	}
}
