// Stand-in for the Sybase SQL Anywhere JDBC driver: takes "jdbc:sqlanywhere:<H2 URL>", opens H2 (MODE=MSSQLServer)
// and rewrites only the SQL Anywhere forms H2 lacks; everything else goes through unchanged.
package sqlanywhere;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SADriver implements Driver {
	static final String PREFIX = "jdbc:sqlanywhere:";
	static final Pattern TOP = Pattern.compile("(?is)^(\\s*select\\s+)top\\s+(\\d+)\\s+start\\s+at\\s+(\\d+)\\s(.*)$");
	static final Pattern ROWCOUNT = Pattern.compile("(?is)^\\s*set\\s+rowcount\\s+(\\d+)\\s+(.*?)\\s*set\\s+rowcount\\s+0\\s*$");

	static {
		try {
			DriverManager.registerDriver(new SADriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// The SQL Anywhere forms H2 lacks, turned into H2 ones
	public static String rewrite(String sql) {
		Matcher m = TOP.matcher(sql);
		if (m.find())
			sql = m.group(1) + m.group(4) + " OFFSET " + (Long.parseLong(m.group(3)) - 1) + " ROWS FETCH NEXT "
					+ m.group(2) + " ROWS ONLY";
		m = ROWCOUNT.matcher(sql);
		if (m.find())
			sql = m.group(2) + (Long.parseLong(m.group(1)) > 0 ? " FETCH FIRST " + m.group(1) + " ROWS ONLY" : "");
		sql = sql.replaceAll("(?i)\\bselect\\s+(\\w+)\\s*=\\s*(max\\s*\\([^)]*\\))", "select $2 AS $1");
		return sql.replaceAll("(?i)\\bconvert\\s*\\(\\s*date\\s*,\\s*'(\\d{4}-\\d{2}-\\d{2})[^']*'\\s*\\)", "convert(date,'$1')");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// Opens H2 from the rest of the URL and rewrites SQL through the proxy, unlike the real
		// SQL Anywhere driver, which connects to a SQL Anywhere server.
		return (Connection) wrap(DriverManager.getConnection(url.substring(PREFIX.length()), info), Connection.class);
	}

	// Proxy that rewrites the SQL text given to prepareStatement/prepareCall/nativeSQL and Statement.execute*/addBatch
	static Object wrap(final Object target, Class type) {
		return Proxy.newProxyInstance(SADriver.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				if (args != null && args.length > 0 && args[0] instanceof String && (n.startsWith("prepare")
						|| n.startsWith("execute") || n.equals("addBatch") || n.equals("nativeSQL")))
					args[0] = rewrite((String) args[0]);
				try {
					Object r = m.invoke(target, args);
					return n.equals("createStatement") ? wrap(r, Statement.class) : r;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
