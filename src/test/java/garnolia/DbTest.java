/*
 * Gives each test a new MsgSesEJBBean over databases emptied before every test, together with
 * helpers that run SQL through the same named pools. exec and rows open a connection by pool name,
 * bind their arguments by position and always hand the connection back through release. user and
 * opt seed rows. http starts a local server that records each request and answers it through a
 * supplied function.
 */
package garnolia;

import common.db.DBConnectionManager;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import org.junit.jupiter.api.BeforeEach;

// Base of the tests: a new bean as the host makes it, over emptied databases (only the seed users stay)
abstract class DbTest {
	/**
	 * Each entry is pool:table; reset splits on the colon and deletes in this order.
	 */
	static final String[] TABLES = { "enterDBA:ts_msg", "enterDBA:ts_msgarc", "enterDBA:ts_mail", "enterDBA:ts_mailparam",
			"enterDBA:ts_mailusr", "enterDBA:ts_mailbody", "enterDBA:ts_mailbook", "enterDBA:ts_sysreg", "enterDBA:ts_usronl",
			"enterDBA:ts_wrkflwcurbns", "enterDBA:ts_auditing", "enterDBA:cregdtl", "enterDBA:ts_opt", "enterDBA:ts_usropt",
			"enterDBA:ts_grp", "enterDBA:ts_grpusr", "enterDBA:ts_dpt", "usrDBA:ta_stfcod", "usrDBA:tbi_docinf",
			"sms:sendmsg_log", "sms:backmsg_log", "enterOracleDSDBA:SMS.sms_send", "srv:smsnoconfigure" };

	MsgSesEJBBean bean;

	@BeforeEach
	void reset() throws Exception {
		for (String t : TABLES) {
			String[] pt = t.split(":");
			exec(pt[0], "delete from " + pt[1]);
		}
		// Only System and admin survive; the next statement resets their contact fields, labels
		// and department, so every test starts from the same two users.
		exec("enterDBA", "delete from ts_usr where c_id not in ('System','admin')");
		exec("enterDBA", "update ts_usr set c_mbl='', c_eml='', c_recmsglbl='L', c_usestalbl='T', c_dpt_id=null");
		// Built after the reset, one bean per test, so no instance state carries over between
		// tests.
		bean = new MsgSesEJBBean();
	}

	// A connection to a pool, or to the SMS relay's database ("srv")
	static Connection connect(String pool) throws Exception {
		// Every name except srv goes to DBConnectionManager; srv reads url, user and pwd from a
		// properties file relative to the working directory and opens a plain JDBC connection.
		if (!pool.equals("srv"))
			return DBConnectionManager.getInstance().getConnection(pool);
		Properties p = new Properties();
		p.load(new FileInputStream("jboss/EnterCRM/bin/srvdb.properties"));
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("pwd"));
	}

	static int exec(String pool, String sql, Object... args) throws Exception {
		Connection c = connect(pool);
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			// Returns how many rows the statement changed.
			return ps.executeUpdate();
		} finally {
			release(pool, c);
		}
	}

	// Rows of a query, each a list of column values
	static List<List<Object>> rows(String pool, String sql, Object... args) throws Exception {
		Connection c = connect(pool);
		List<List<Object>> rows = new ArrayList<List<Object>>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				// Every column index is read, nulls included, so all rows of one query have the
				// same width.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		} finally {
			release(pool, c);
		}
		return rows;
	}

	private static void release(String pool, Connection c) throws Exception {
		// The pool name must be the one used to connect: srv connections are closed, all others go
		// back to the manager.
		if (pool.equals("srv"))
			c.close();
		else
			DBConnectionManager.getInstance().freeConnection(pool, c);
	}

	// Adds a user: id, name, staff code, mobile, mail, receive label
	static void user(String id, String nam, String stf, String mbl, String eml, String lbl) throws Exception {
		exec("enterDBA", "insert into ts_usr(c_id,c_nam,c_stf_id,c_mbl,c_eml,c_recmsglbl) values(?,?,?,?,?,?)", id, nam, stf,
				mbl, eml, lbl);
	}

	// A local HTTP server: records each request's path and decoded query, answers from the query
	static HttpServer http(List<String> got, Function<String, String> answer) throws Exception {
		// Port 0 lets the system pick a free port; callers read the bound port from the returned
		// server's address.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// The query is decoded once as UTF-8 before it is recorded and handed to answer, so
			// both see plain text.
			String q = URLDecoder.decode(x.getRequestURI().getRawQuery(), "UTF-8");
			got.add(x.getRequestURI().getPath() + "?" + q);
			byte[] b = answer.apply(q).getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// The length is the byte count of the UTF-8 body, so answers with multibyte characters
			// are framed correctly.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		// The server keeps running until the caller stops it.
		s.start();
		return s;
	}

	static void opt(String name, String value) throws Exception {
		// reset empties ts_opt before each test, so options set here last for one test only.
		exec("enterDBA", "insert into ts_opt(c_optnam,c_optval) values(?,?)", name, value);
	}
}
