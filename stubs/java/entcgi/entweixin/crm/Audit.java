// Stand-in for the WeChat (enterprise) review notice: checks the notice and prints what it sent.
package entcgi.entweixin.crm;

import java.util.Map;

public class Audit {

	/** Tells the reviewer audMan that c_user's mail (subject, task c_tasknum) awaits review; true when sent. */
	public boolean sendWXMsg(Map map, String tenant) {
		String[] keys = { "c_tasknum", "c_user", "subject", "audMan" };
		if (tenant == null || tenant.length() == 0) {
			System.out.println("WeChat not sent: no tenant");
			return false;
		}
		for (int i = 0; i < keys.length; i++) {
			Object v = map == null ? null : map.get(keys[i]);
			// every key must be there; only the subject may be empty
			if (v == null || (!keys[i].equals("subject") && v.equals(""))) {
				System.out.println("WeChat not sent: missing " + keys[i]);
				return false;
			}
		}
		System.out.println("WeChat sent to " + map.get("audMan") + " (tenant " + tenant + "): mail of " + map.get("c_user")
				+ " [" + map.get("subject") + "], task " + map.get("c_tasknum") + ", awaits review");
		return true;
	}
}
