/*
 * Holds one process-wide UserStateOne per user id in a map guarded by the instance lock. Whether a
 * user is online is worked out from each entry's getOnlineState at the moment of the call. Entries
 * are replaced whole and never changed in place, so a caller holding one keeps a fixed label and
 * time.
 */
package staticobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In-memory state of the users, one entry per user id. */
public class UserState {

	/** A user counts as online for 5 minutes after the last activity. */
	static final long ONLINE_TIMEOUT = 5 * 60 * 1000L;

	private static final UserState instance = new UserState();
	private final Map<String, UserStateOne> users = new HashMap<String, UserStateOne>();

	private UserState() {
	}

	public static UserState getInstance() {
		return instance;
	}

	public synchronized void setUserState(String userId, String recmsglbl, long time) {
		// A later call for the same id replaces the earlier entry, so only the latest label and
		// time remain.
		users.put(userId, new UserStateOne(userId, recmsglbl, time));
	}

	public synchronized UserStateOne getUserStateOne(String userId) {
		return users.get(userId);
	}

	public synchronized UserStateOne getOnlineUserStateOne(String userId) {
		UserStateOne one = users.get(userId);
		// Returns null both for an unknown id and for a user whose last activity lies past the
		// timeout.
		return one != null && "Y".equals(one.getOnlineState()) ? one : null;
	}

	public synchronized List<UserStateOne> getUsers() {
		// Returns a new list, so callers can iterate over it without holding the lock while
		// setUserState runs.
		return new ArrayList<UserStateOne>(users.values());
	}

	public synchronized List<UserStateOne> getOnlineUsers() {
		List<UserStateOne> list = new ArrayList<UserStateOne>();
		for (UserStateOne one : users.values())
			if ("Y".equals(one.getOnlineState()))
				list.add(one);
		return list;
	}
}
