/*
 * Wraps one connection borrowed at construction and runs unparameterised SQL text on it. Use it in
 * this order: construct, then execSQL or execUpdate, then disConnect to return the connection.
 */
package common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/** One pooled connection (pool name + tenant) for plain SQL text. */
public class DBManipulation1 {

	private String pool;
	private Connection conn;

	public DBManipulation1(String name, String tenant) {
		pool = name + tenant;
		// May be null when the manager cannot connect. The exec methods then throw
		// NullPointerException.
		conn = DBConnectionManager.getInstance().getConnection(pool);
	}

	// Rows of the query, each an ArrayList of the first "columns" values as strings
	public ArrayList execSQL(String sql, int columns) throws SQLException {
		ArrayList rows = new ArrayList();
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(sql);
		while (rs.next()) {
			ArrayList row = new ArrayList();
			for (int i = 1; i <= columns; i++)
				row.add(rs.getString(i));
			rows.add(row);
		}
		rs.close();
		st.close();
		return rows;
	}

	public int execUpdate(String sql) throws SQLException {
		Statement st = conn.createStatement();
		int n = st.executeUpdate(sql);
		st.close();
		return n;
	}

	public void disConnect() {
		if (conn != null)
			DBConnectionManager.getInstance().freeConnection(pool, conn);
		// Nulling conn makes a second disConnect do nothing.
		conn = null;
	}
}
