/*
 * Maps a ";"-separated list of user ids to their departments' mail addresses or fax numbers. Each
 * id is looked up through ts_usr joined to ts_dpt, all on one borrowed connection that the finally
 * block returns.
 */
package enterepusr;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import javax.ejb.EJBException;

// Users' department addresses (ts_usr.c_dpt_id -> ts_dpt)
public class EntUsrSesBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();

	public EntUsrSesBean()
	{
	}

	// For each ";"-separated user id, its department's mail address (type "email") or fax
	// number (type "fax"), joined by ";"; users without one are left out
	public String getDptEmlOrFax(String tenantID, String userIds, String type)
	{
		Connection conn = null;
		StringBuffer sb = new StringBuffer();
		// Only the exact type "fax" picks the fax column. Anything else, null included, picks the
		// mail column, and only these two literals ever reach the SQL text.
		String col = "fax".equals(type) ? "d.c_fax" : "d.c_eml";
		try
		{
			if (tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement ps = conn.prepareStatement("select " + col
					+ " from ts_usr u, ts_dpt d where d.c_id = u.c_dpt_id and u.c_id = ?");
			// split drops trailing empty pieces. An empty piece in the middle is queried as id ""
			// and finds nothing.
			String[] ids = userIds.split(";");
			for (int i = 0; i < ids.length; i++)
			{
				ps.setString(1, ids[i].trim());
				ResultSet rs = ps.executeQuery();
				// Example: for ids "u1;u2;u3", where u2's department has no value, the result is
				// "e1;e3". An id with no user or no department row adds nothing.
				if (rs.next() && rs.getString(1) != null && !rs.getString(1).trim().equals(""))
				{
					if (sb.length() > 0)
						sb.append(";");
					sb.append(rs.getString(1).trim());
				}
				rs.close();
			}
			ps.close();
		}
		catch (Exception e)
		{
			log.writeLog("ERROR", "", "", "EntUsrSesBean", "getDptEmlOrFax", e.getMessage());
			throw new EJBException(e.getMessage());
		}
		finally
		{
			if (conn != null)
				manager.freeConnection("enter" + tenantID, conn);
		}
		return sb.toString();
	}
}
