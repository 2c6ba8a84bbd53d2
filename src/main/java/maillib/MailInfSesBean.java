/*
 * Inserts one mail row into a tenant's ts_mail, using a connection borrowed from the "enter" pool
 * and returned in the finally block. Errors reach the caller as SQLException.
 */
package maillib;

import common.db.DBConnectionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Mail records (ts_mail). */
public class MailInfSesBean {

	DBConnectionManager manager = DBConnectionManager.getInstance();

	// Stores one mail of the user's mailbox "mailadd" in the folder; arguments s13 and s19-s24 have no column here
	public void addOneMailEx(String tenantID, String user, String mailadd, String folder, String to, String copycc,
			String subject, String body, String filenam, int size, String secretflg, Timestamp senddate, String s13,
			String priority, String fromip, String origfrom, String audflg, String readflg, String s19, String s20,
			String s21, String s22, String s23, String s24, String bodyid, String strangeflag) throws SQLException {
		// Done before connecting, so the pool name used to free the connection matches the one
		// used to take it.
		if (tenantID.equals(""))
			tenantID = "DBA";
		Connection conn = manager.getConnection("enter", tenantID);
		// The manager returns null rather than throwing, so this turns a failed connect into an
		// SQLException before any statement is built.
		if (conn == null)
			throw new SQLException("no connection to enter" + tenantID);
		try {
			PreparedStatement ps = conn.prepareStatement("insert into ts_mail(c_user,c_mailadd,c_folder,c_from,c_to,"
					+ "c_copycc,c_subject,c_body,c_filenam,c_size,c_secretflg,c_senddate,c_priority,c_fromip,c_origfrom,"
					+ "c_audflg,c_readflg,c_bodyid,c_strangeflag) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Values follow the column list. mailadd fills both c_mailadd and c_from, and size is
			// boxed to Integer for setObject.
			Object[] v = {user, mailadd, folder, mailadd, to, copycc, subject, body, filenam, size, secretflg, senddate,
					priority, fromip, origfrom, audflg, readflg, bodyid, strangeflag};
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ps.executeUpdate();
			ps.close();
		} finally {
			manager.freeConnection("enter" + tenantID, conn);
		}
	}
}
