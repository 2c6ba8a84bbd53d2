/*
 * Hands out JDBC connections per named pool and takes them back, through one process-wide instance
 * configured from db.properties. getConnection reuses the most recently freed open connection of
 * the pool, or else opens a new one with the pool's driver, URL and credentials. freeConnection
 * puts a connection back on its pool's free list. Callers build the pool name from a base name
 * plus tenant, so both calls must use the same string.
 */
package common.db;

import common.log.Logger;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Connection pools read from db.properties on the classpath: per pool "pool.driver", ".url", ".user",
 * ".password" and ".schema" (classpath script run on the pool's first connection).
 */
public class DBConnectionManager {

	private static DBConnectionManager instance;
	private Properties props = new Properties();
	/**
	 * Free connections per pool name. There is no size limit, and listed connections stay open.
	 */
	private Hashtable<String, Vector<Connection>> free = new Hashtable<String, Vector<Connection>>();
	/**
	 * Pools whose schema script has already run in this process.
	 */
	private HashSet<String> ready = new HashSet<String>();
	private Logger log = new Logger();

	private DBConnectionManager() {
		try (InputStream in = DBConnectionManager.class.getResourceAsStream("/db.properties")) {
			// A missing resource makes load throw. The error is logged and props stays empty, so
			// every later getConnection fails with "no pool".
			props.load(in);
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "DBConnectionManager", "init", "cannot read db.properties: " + e.getMessage());
		}
	}

	public static synchronized DBConnectionManager getInstance() {
		if (instance == null)
			instance = new DBConnectionManager();
		return instance;
	}

	public Connection getConnection(String name, String tenant) {
		// Example: ("enter", "DBA") asks for pool "enterDBA".
		return getConnection(name + tenant);
	}

	// A free connection of the pool, else a new one; null (logged) when it cannot connect
	public synchronized Connection getConnection(String pool) {
		try {
			Vector<Connection> v = free.get(pool);
			while (v != null && !v.isEmpty()) {
				Connection c = v.remove(v.size() - 1);
				// Closed connections popped here are dropped rather than returned.
				if (!c.isClosed())
					return c;
			}
			String url = props.getProperty(pool + ".url");
			if (url == null)
				throw new Exception("no pool " + pool + " in db.properties");
			Class.forName(props.getProperty(pool + ".driver"));
			Connection c = DriverManager.getConnection(url, props.getProperty(pool + ".user", ""),
					props.getProperty(pool + ".password", ""));
			String script = props.getProperty(pool + ".schema");
			// The script runs only for the pool's first new connection. ready is set afterwards,
			// so a script that fails is run again on the next new connection.
			if (script != null && !ready.contains(pool)) {
				Statement st = c.createStatement();
				st.execute("RUNSCRIPT FROM 'classpath:" + script + "' CHARSET 'UTF-8'");
				st.close();
			}
			ready.add(pool);
			return c;
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "DBConnectionManager", "getConnection", pool + ": " + e.getMessage());
			return null;
		}
	}

	// Hands the connection back to the pool's free list
	public synchronized void freeConnection(String pool, Connection c) {
		// Null or closed connections are ignored. Every call locks the manager, as getConnection
		// does.
		try {
			if (c != null && !c.isClosed()) {
				if (free.get(pool) == null)
					free.put(pool, new Vector<Connection>());
				free.get(pool).add(c);
			}
		} catch (Exception e) {
			log.writeLog("ERROR", "", "", "DBConnectionManager", "freeConnection", pool + ": " + e.getMessage());
		}
	}
}
