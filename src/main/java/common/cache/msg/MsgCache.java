/*
 * Keeps named in-memory caches of new messages, each mapping "tenant/receiver" to a list in
 * arrival order. addNewMsg appends, hasNewMsg and getAllNewMsg read, and setReaded drops the whole
 * list. Every access locks the cache instance.
 */
package common.cache.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** New (unread) messages per tenant and receiver. */
public class MsgCache {

	/**
	 * Shared by all callers. getInstance creates a name's cache on first use under the class lock,
	 * so each name maps to exactly one instance.
	 */
	private static final Map<String, MsgCache> caches = new HashMap<String, MsgCache>();
	private final Map<String, ArrayList<MsgDTO>> msgs = new HashMap<String, ArrayList<MsgDTO>>();

	public static synchronized MsgCache getInstance(String name) {
		MsgCache cache = caches.get(name);
		if (cache == null) {
			cache = new MsgCache();
			caches.put(name, cache);
		}
		return cache;
	}

	private static String key(String tenantID, String rcvUsrId) {
		// Example: tenant "T1" and receiver "u7" give the key "T1/u7".
		return tenantID + "/" + rcvUsrId;
	}

	public synchronized void addNewMsg(String tenantID, String rcvUsrId, MsgDTO msg) {
		ArrayList<MsgDTO> list = msgs.get(key(tenantID, rcvUsrId));
		if (list == null) {
			list = new ArrayList<MsgDTO>();
			msgs.put(key(tenantID, rcvUsrId), list);
		}
		list.add(msg);
	}

	public synchronized boolean hasNewMsg(String tenantID, String rcvUsrId) {
		ArrayList<MsgDTO> list = msgs.get(key(tenantID, rcvUsrId));
		return list != null && !list.isEmpty();
	}

	/** A copy of the receiver's new messages, oldest first. */
	public synchronized ArrayList<MsgDTO> getAllNewMsg(String tenantID, String rcvUsrId) {
		ArrayList<MsgDTO> list = msgs.get(key(tenantID, rcvUsrId));
		return list == null ? new ArrayList<MsgDTO>() : new ArrayList<MsgDTO>(list);
	}

	public synchronized void setReaded(String tenantID, String rcvUsrId) {
		msgs.remove(key(tenantID, rcvUsrId));
	}
}
