/*
 * Reads user and group details from a tenant database through OptSesEJBBean.query, one query per
 * call. The rows are reshaped into fixed-position Vectors, lists or single trimmed strings.
 * Callers index these results by position, so the order of each select list is part of the
 * contract.
 */
package garnolia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

// Users (ts_usr) and groups (ts_grp, ts_grpusr)
public class UsrPrmSesEJBBean
{
	public UsrPrmSesEJBBean()
	{
	}

	// Vector of 7: name, department, e-mail, staff code, receive label, use flag, mobile;
	// values as stored, all null for an unknown user
	public Collection getUsrInf(String tenantID, String usrId)
	{
		ArrayList rows = OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getUsrInf",
				"select c_nam,c_dpt_id,c_eml,c_stf_id,c_recmsglbl,c_usestalbl,c_mbl from ts_usr where c_id = ?",
				new String[] {usrId}, false);
		Vector v = new Vector();
		// setSize(7) fills the Vector with nulls, so callers can index all seven slots even for an
		// unknown user.
		if (rows.size() == 0)
			v.setSize(7);
		else
			v.addAll((ArrayList) rows.get(0));
		return v;
	}

	// Vector: c_id, c_nam, c_remark (null for an unknown group), then the member ids as String[]
	public Collection getGrpInf(String tenantID, String grpId)
	{
		ArrayList rows = OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getGrpInf",
				"select c_id,c_nam,c_remark from ts_grp where c_id = ?", new String[] {grpId}, false);
		Vector v = new Vector();
		if (rows.size() == 0)
			v.setSize(3);
		else
			v.addAll((ArrayList) rows.get(0));
		// A second query on its own connection. The member array is added even when empty, so the
		// result always has four entries.
		ArrayList mbrs = OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getGrpInf",
				"select c_usrid from ts_grpusr where c_grpid = ? order by c_usrid", new String[] {grpId}, false);
		String[] ids = new String[mbrs.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((String) ((ArrayList) mbrs.get(i)).get(0)).trim();
		v.add(ids);
		return v;
	}

	// Every user, flat: c_id, c_nam, c_stf_id, c_dpt_id per user
	public Collection getUsrLst(String tenantID)
	{
		ArrayList rows = OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getUsrLst",
				"select c_id,c_nam,c_stf_id,c_dpt_id from ts_usr order by c_id", new String[0], false);
		Vector v = new Vector();
		// Users are flattened at four values each, so user i starts at index 4 * i. Example: the
		// second user's name is at index 5.
		for (int i = 0; i < rows.size(); i++)
			v.addAll((ArrayList) rows.get(i));
		return v;
	}

	// The user's mobile number(s), "" when none
	public String getMbl(String tenantID, String usrId)
	{
		return first(OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getMbl", "select c_mbl from ts_usr where c_id = ?", new String[] {usrId}, true));
	}

	// The user's receive label (how messages reach him when offline), "" when none
	public String getRecMsgLbl(String tenantID, String usrId)
	{
		// A null c_recmsglbl becomes "" through blankNulls before first trims it.
		return first(OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getRecMsgLbl", "select c_recmsglbl from ts_usr where c_id = ?", new String[] {usrId}, true));
	}

	// ArrayList: name, staff code (nulls as ""); empty for an unknown user
	public ArrayList getUsrNamStf(String tenantID, String usrId)
	{
		ArrayList rows = OptSesEJBBean.query("UsrPrmSesEJBBean", tenantID, "getUsrNamStf",
				"select c_nam,c_stf_id from ts_usr where c_id = ?", new String[] {usrId}, true);
		// Returns the helper's own row list, with nulls already blanked, not a copy.
		return rows.size() == 0 ? new ArrayList() : (ArrayList) rows.get(0);
	}

	// First column of the first row, trimmed, or ""
	private String first(ArrayList rows)
	{
		// Any extra rows are ignored.
		return rows.size() == 0 ? "" : ((String) ((ArrayList) rows.get(0)).get(0)).trim();
	}
}
