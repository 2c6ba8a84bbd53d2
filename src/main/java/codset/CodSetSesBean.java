/*
 * Collects the distinct department mail addresses of one tenant from ts_dpt. Each stored c_eml
 * value is split on ";" and every address is kept at its first appearance, in c_id order. A
 * connection is borrowed from the tenant's "enter" pool, and the finally block always hands it
 * back.
 */
package codset;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import javax.ejb.EJBException;

// Department codes (ts_dpt)
public class CodSetSesBean
{
	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();

	public CodSetSesBean()
	{
	}

	// Every department mail address, one per entry (a ";"-separated c_eml gives several)
	public ArrayList<String> getAllDptEml(String tenantID)
	{
		Connection conn = null;
		ArrayList<String> al = new ArrayList<String>();
		try
		{
			// An empty tenant means "DBA". The value is replaced before connecting, so the finally
			// block frees the connection to the same pool name it was taken from.
			if (tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement ps = conn.prepareStatement("select c_eml from ts_dpt where c_eml is not null order by c_id");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String[] adds = rs.getString(1).split(";");
				for (int i = 0; i < adds.length; i++)
				{
					// Example: "p; q;;p" yields "p" and "q". Blank pieces and repeats are dropped
					// after trimming, even when the repeats come from different rows.
					if (!adds[i].trim().equals("") && !al.contains(adds[i].trim()))
						al.add(adds[i].trim());
				}
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			// Any failure is logged and rethrown as EJBException, so callers never get a partial
			// list. This includes a null connection from the manager, which fails at
			// prepareStatement.
			log.writeLog("ERROR", "", "", "CodSetSesBean", "getAllDptEml", e.getMessage());
			throw new EJBException(e.getMessage());
		}
		finally
		{
			if (conn != null)
				manager.freeConnection("enter" + tenantID, conn);
		}
		return al;
	}
}
