/*
 * Reads option values and mail settings from a tenant database. Every public method runs one
 * parameterised query through the static query helper, which UsrPrmSesEJBBean also uses. The
 * helper borrows an "enter" connection, turns the rows into lists of String column values, returns
 * the connection, and converts any failure into a logged EJBException.
 */
package garnolia;

import common.db.DBConnectionManager;
import common.log.Logger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import javax.ejb.EJBException;

// Tenant options (ts_opt), user options (ts_usropt) and user mail parameters (ts_mailparam)
public class OptSesEJBBean implements OptSesEJBLocal
{
	static Logger log = new Logger();

	public OptSesEJBBean()
	{
	}

	// The option's value, or null when the option is not set
	public String getOptVal(String tenantID, String optNam)
	{
		ArrayList rows = query("OptSesEJBBean", tenantID, "getOptVal",
				"select c_optval from ts_opt where c_optnam = ? and c_optval is not null", new String[] {optNam}, false);
		// The where clause excludes null values, so null here means only that no row exists. With
		// several rows the first one returned wins, since there is no order by.
		return rows.size() == 0 ? null : (String) ((ArrayList) rows.get(0)).get(0);
	}

	// The user's own setting of an option, or ""
	public String getOptUsrSet(String tenantID, String usrId, String optNam)
	{
		ArrayList rows = query("OptSesEJBBean", tenantID, "getOptUsrSet",
				"select c_optval from ts_usropt where c_usrid = ? and c_optnam = ?", new String[] {usrId, optNam}, true);
		// blankNulls turns a null c_optval into "", so "" covers both no row and a null value.
		return rows.size() == 0 ? "" : (String) ((ArrayList) rows.get(0)).get(0);
	}

	// The user's mail addresses joined by ";" ("" when none)
	public String getMailAddrByUsrid(String tenantID, String usrId)
	{
		ArrayList rows = query("OptSesEJBBean", tenantID, "getMailAddrByUsrid",
				"select c_mailadd from ts_mailparam where c_user = ? order by c_mailadd", new String[] {usrId}, true);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
		{
			// Nulls already arrive as "", so blank and null addresses are both skipped. Example:
			// rows "a", " ", "b " give "a;b".
			String add = ((String) ((ArrayList) rows.get(i)).get(0)).trim();
			if (add.equals(""))
				continue;
			if (sb.length() > 0)
				sb.append(";");
			sb.append(add);
		}
		return sb.toString();
	}

	// The user's mail parameter rows matching both LIKE patterns, 12 columns each, nulls as ""
	public ArrayList getUsrMailParamInfo(String tenantID, String usrId, String mailAdd, String mailUsr)
	{
		// Both arguments are used as LIKE patterns as given, so "%" matches everything. Rows whose
		// c_mailadd or c_mailusr is null never match.
		return query("OptSesEJBBean", tenantID, "getUsrMailParamInfo",
				"select c_mailadd,c_mailusr,c_mailpsw,c_pop3add,c_smtpadd,c_pop3port,c_pop3sslflg,c_savflg,"
				+ "c_dptflg,c_autoflg,c_smtpsslflg,c_smtpport from ts_mailparam"
				+ " where c_user = ? and c_mailadd like ? and c_mailusr like ? order by c_mailadd",
				new String[] {usrId, mailAdd, mailUsr}, true);
	}

	// Rows (ArrayList of String column values) of a parameterised query on the tenant's database
	static ArrayList query(String className, String tenantID, String method, String sql, String[] args, boolean blankNulls)
	{
		DBConnectionManager manager = DBConnectionManager.getInstance();
		Connection conn = null;
		ArrayList rows = new ArrayList();
		try
		{
			// Replaced before connecting, so the finally block frees the connection to the pool it
			// came from.
			if (tenantID.equals(""))
				tenantID = "DBA";
			conn = manager.getConnection("enter", tenantID);
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			// The column count comes from the result, so each row has exactly as many entries as
			// the select lists.
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				ArrayList row = new ArrayList();
				for (int i = 1; i <= cols; i++)
				{
					String v = rs.getString(i);
					row.add(v == null && blankNulls ? "" : v);
				}
				rows.add(row);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			// className and method come from the caller, so the log names the public method. Rows
			// gathered before the failure are discarded.
			log.writeLog("ERROR", "", "", className, method, e.getMessage());
			throw new EJBException(e.getMessage());
		}
		finally
		{
			if (conn != null)
				manager.freeConnection("enter" + tenantID, conn);
		}
		return rows;
	}
}
