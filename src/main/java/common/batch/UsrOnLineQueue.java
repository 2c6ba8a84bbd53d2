package common.batch;

import garnolia.UsrPrmSesEJBBean;
import staticobject.UserState;

/** Marks users active in UserState. */
public class UsrOnLineQueue {

	private static final UsrOnLineQueue instance = new UsrOnLineQueue();

	public static UsrOnLineQueue getInstatce() {
		return instance;
	}

	/** The user is active now, with the receive label from the user's settings. */
	public void addQueue(String tenantID, String userId) {
		String label = new UsrPrmSesEJBBean().getRecMsgLbl(tenantID, userId);
		UserState.getInstance().setUserState(userId, label, System.currentTimeMillis());
	}
}
