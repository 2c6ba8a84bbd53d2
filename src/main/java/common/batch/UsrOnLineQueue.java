/*
 * Records that a user is active, then writes the online flag of every user UserState holds into
 * the tenant's ts_usronl table. The in-memory state is updated first, so it changes even when the
 * database step fails. One borrowed "enter" connection serves the whole loop and is handed back in
 * the finally block.
 */
package common.batch;

import common.db.DBConnectionManager;
import garnolia.UsrPrmSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import staticobject.UserState;
import staticobject.UserStateOne;

/** Marks users active in UserState and keeps the tenant's ts_usronl in line with it. */
public class UsrOnLineQueue {

	/**
	 * Created eagerly with the class, so getInstatce needs no locking.
	 */
	private static final UsrOnLineQueue instance = new UsrOnLineQueue();

	public static UsrOnLineQueue getInstatce() {
		return instance;
	}

	/**
	 * The user is active now, with the receive label from the user's settings. Then every user that
	 * UserState knows gets c_onllbl 'Y' in ts_usronl while online, else 'N' (the row is added if missing).
	 */
	public void addQueue(String tenantID, String userId) throws SQLException {
		String label = new UsrPrmSesEJBBean().getRecMsgLbl(tenantID, userId);
		UserState.getInstance().setUserState(userId, label, System.currentTimeMillis());
		DBConnectionManager manager = DBConnectionManager.getInstance();
		// A null connection from the manager fails at prepareStatement, and freeConnection ignores
		// null.
		Connection conn = manager.getConnection("enter", tenantID);
		try (PreparedStatement upd = conn.prepareStatement("update ts_usronl set c_onllbl = ? where c_usrnum = ?");
				PreparedStatement ins = conn.prepareStatement("insert into ts_usronl(c_onllbl,c_usrnum) values(?,?)")) {
			for (UserStateOne one : UserState.getInstance().getUsers()) {
				String state = one.getOnlineState();
				upd.setString(1, state);
				upd.setString(2, one.getUserId());
				// An update count of 0 means the user has no row yet, so the same values are
				// inserted. Both statements are prepared once and rebound for each user.
				if (upd.executeUpdate() == 0) {
					ins.setString(1, state);
					ins.setString(2, one.getUserId());
					ins.executeUpdate();
				}
			}
		} finally {
			manager.freeConnection("enter" + tenantID, conn);
		}
	}
}
