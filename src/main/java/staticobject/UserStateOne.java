/*
 * An immutable record of one user's receive label and last-active time in milliseconds; online
 * status comes from the clock on every call and is never stored.
 */
package staticobject;

/** The state of one user: receive label and last-active time. */
public class UserStateOne {

	private final String userId;
	private final String c_recmsglbl;
	private final long time;

	UserStateOne(String userId, String c_recmsglbl, long time) {
		this.userId = userId;
		this.c_recmsglbl = c_recmsglbl;
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public String getC_recmsglbl() {
		return c_recmsglbl;
	}

	/** "Y" while the last activity lies within the online timeout, else "N". */
	public String getOnlineState() {
		// Example: time 1000 and now 301000 differ by exactly 300000, the timeout, so this still
		// gives "Y"; one millisecond later it gives "N".
		return System.currentTimeMillis() - time <= UserState.ONLINE_TIMEOUT ? "Y" : "N";
	}
}
