/*
 * Small static helpers for escaping strings in SQL text, supplying null defaults and getting the
 * naming context.
 */
package common.utils;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Utils {

	/** Doubles single quotes for use inside an SQL string literal. */
	public static String pasteStr(String s) {
		// Example: O'Hara becomes O''Hara; null stays null.
		return s == null ? null : s.replace("'", "''");
	}

	/** Escapes the LIKE wildcards with the default escape character "\" (H2), so the term matches literally. */
	public static String replaceFuzzy(String s) {
		if (s == null)
			return null;
		// Backslashes are doubled first, because doing it later would also double the escapes just
		// added. Example: 5%_a\b becomes 5\%\_a\\b.
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public static String specCharInSQL(String s) {
		return replaceFuzzy(s);
	}

	public static String nullToSpace(String s) {
		return s == null ? "" : s;
	}

	public static String nullToDefault(String s, String def) {
		return s == null ? def : s;
	}

	/** The naming context of the container (set by jndi.properties). */
	public static InitialContext getEjbProp() {
		try {
			return new InitialContext();
		} catch (NamingException e) {
			// The checked NamingException is rethrown unchecked, with the original kept as its
			// cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
