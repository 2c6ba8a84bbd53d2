/*
 * Loads entsys.properties once, when the class is initialised, and serves three settings from it.
 * Each setting has a fallback that is used when the file or the key is absent.
 */
package enterbean;

import java.io.InputStream;
import java.util.Properties;

/** System settings, read once from entsys.properties on the classpath. */
public class EntSys {

	private static final Properties props = new Properties();

	static {
		try (InputStream in = EntSys.class.getResourceAsStream("/entsys.properties")) {
			if (in != null)
				props.load(in);
		} catch (Exception e) {
			System.err.println("EntSys: cannot read entsys.properties: " + e.getMessage());
		}
	}

	public static String getDbname() {
		return props.getProperty("dbname", "");
	}

	public static String getJbossPath() {
		return props.getProperty("jbosspath", "jboss/");
	}

	public static boolean getSysOnline() {
		// Compared case-insensitively after trimming: " TRUE " gives true, and any other value
		// gives false.
		return "true".equalsIgnoreCase(props.getProperty("sysonline", "false").trim());
	}
}
