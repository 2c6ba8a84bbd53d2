/*
 * Static wrappers that bind arguments by position into fixed SQL and run it on a connection the
 * caller supplies. Queries return an open ResultSet and updates return the affected row count.
 * They cover sent, archived and unread messages, cregdtl rows, mails with their sender-to-user
 * assignments, and message inserts. No connection is borrowed or freed here; the caller owns it
 * and every ResultSet.
 */
package common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/** The DBA.entsp_* stored procedures of the main database, as H2 functions (see schema/enter.sql). */
public class EntSp {

	/**
	 * Filled by String.format. The four plain %s take, in order, the send-time column, receiver
	 * column, receive-time column and table, and %2$s reuses the receiver column for the join to
	 * the receiver's ts_usr row. Rows whose c_delflg is null, '' or 'N' are kept.
	 */
	static final String SENT = "select c.c_usr_id cid,a.c_nam cnam,c.%s csentim,c.%s crcvid,b.c_nam crcvnam,c.c_msg cmsg,"
			+ "c.%s crcvtim,c.c_title ctitle,c.c_wrkflwnum wrkflwnum from %s c join ts_usr a on a.c_id=c.c_usr_id"
			+ " join ts_usr b on b.c_id=c.%2$s where c.c_usr_id=? and isnull(c.c_delflg,'N') in ('','N')";
	/**
	 * A column list without "select". The two callers prefix it, so in ForLook c_sernum comes
	 * first and every other column sits one index later than in ForShow.
	 */
	static final String RCV = "c_usr_id,c_sentim,c_rcvtim,c_msg,c_wrkflwnum,c_curbnsnum,c_innnam from ts_msg"
			+ " where c_rcvusr_id=? order by c_sentim desc";

	private static PreparedStatement ps(Connection c, String sql, Object[] a) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		// a[i] goes to parameter i + 1, so the order of the arguments must match the order of the
		// ? marks in the SQL.
		for (int i = 0; i < a.length; i++)
			ps.setObject(i + 1, a[i]);
		return ps;
	}

	private static ResultSet q(Connection c, String sql, Object... a) throws SQLException {
		// The caller reads and closes the returned ResultSet; its statement is reachable through
		// getStatement.
		return ps(c, sql, a).executeQuery();
	}

	private static int u(Connection c, String sql, Object... a) throws SQLException {
		PreparedStatement ps = ps(c, sql, a);
		int n = ps.executeUpdate();
		ps.close();
		return n;
	}

	// Messages the user sent, still in ts_msg / already archived
	public static ResultSet tsmsg_getAllSndMsg(Connection c, String usr) throws SQLException {
		// Example: SENT becomes c.c_sentim csentim, c.c_rcvusr_id crcvid, c.c_rcvtim crcvtim from
		// ts_msg c. The archive variant reads c_sndtim, c_rcv_id and c_rectim from ts_msgarc under
		// the same aliases, so one reader handles both.
		return q(c, String.format(SENT, "c_sentim", "c_rcvusr_id", "c_rcvtim", "ts_msg"), usr);
	}

	public static ResultSet tsmsgarc_getAllDelMsg(Connection c, String usr) throws SQLException {
		return q(c, String.format(SENT, "c_sndtim", "c_rcv_id", "c_rectim", "ts_msgarc"), usr);
	}

	// The receiver's unread messages sent at or after the time, newest first
	public static ResultSet tsmsg_msgRcvOne(Connection c, String usr, Timestamp t) throws SQLException {
		// Unread means c_rcvtim is still null and c_del is 'N'. A null t matches nothing, since
		// c_sentim>=null is never true.
		return q(c, "select a.c_usr_id cid,b.c_nam cnam,a.c_sentim csentim,a.c_msg cmsg,a.c_rcvtim crcvtim from ts_msg a"
				+ " join ts_usr b on b.c_id=a.c_usr_id where a.c_rcvusr_id=? and a.c_del='N' and a.c_rcvtim is null"
				+ " and a.c_sentim>=? order by a.c_sentim desc", usr, t);
	}

	public static ResultSet tsmsg_findByCRcvusrIdForLook(Connection c, String usr) throws SQLException {
		return q(c, "select c_sernum," + RCV, usr);
	}

	public static ResultSet tsmsg_findByCRcvusrIdForShow(Connection c, String usr) throws SQLException {
		return q(c, "select " + RCV, usr);
	}

	public static int cregdtl_add(Connection c, Timestamp dat, String comnam, String depnam, String nam, String tel,
			String email, String purpose, String desstr, String ip) throws SQLException {
		return u(c, "insert into cregdtl(c_dat,c_comnam,c_depnam,c_nam,c_tel,c_email,c_purpose,c_desstr,c_ip)"
				+ " values(?,?,?,?,?,?,?,?,?)", dat, comnam, depnam, nam, tel, email, purpose, desstr, ip);
	}

	public static int cregdtl_Upd(Connection c, String comnam, String depnam, String nam, String chkmrk)
			throws SQLException {
		return u(c, "update cregdtl set c_chkmrk=? where c_comnam=? and c_depnam=? and c_nam=?", chkmrk, comnam,
				depnam, nam);
	}

	public static ResultSet cregdtl_getAll(Connection c, String chkmrk) throws SQLException {
		return q(c, "select c_dat,c_comnam,c_depnam,c_nam,c_tel,c_email,c_purpose,c_desstr,c_ip from cregdtl"
				+ " where c_chkmrk=? order by c_dat desc", chkmrk);
	}

	// The user's mails outside the given mailbox address
	public static ResultSet tsmail_findAllEx(Connection c, String usr, String mailadd) throws SQLException {
		// Rows with a null c_mailadd are left out as well, because <> against null is not true.
		return q(c, "select c_user,c_mailadd,c_folder,c_id,c_from,c_copycc,c_subject,c_bodyid,c_body,c_filenam,c_size,"
				+ "c_secretflg,c_senddate,c_readflg,c_audflg from ts_mail where c_user=? and c_mailadd<>?"
				+ " order by c_senddate desc", usr, mailadd);
	}

	// Senders of the mails in a mailbox, each with the user it is assigned to
	public static ResultSet tsmail_findAllMail(Connection c, String mailadd) throws SQLException {
		// The left join keeps senders with no ts_mailusr row, giving them a null c_usrid. A sender
		// assigned to several users appears once per user, and order by 1 sorts by c_from.
		return q(c, "select distinct m.c_from,u.c_usrid from ts_mail m left join ts_mailusr u on u.c_mailadd=m.c_from"
				+ " where m.c_mailadd=? order by 1", mailadd);
	}

	public static int tsmailusr_delbyUsr(Connection c, String usr) throws SQLException {
		return u(c, "delete from ts_mailusr where c_usrid=?", usr);
	}

	public static int tsmailusr_addbymail(Connection c, String mailadd, String nam, String usr) throws SQLException {
		return u(c, "insert into ts_mailusr(c_mailadd,c_mailnam,c_usrid) values(?,?,?)", mailadd, nam, usr);
	}

	// Hands admin's mails from the sender to the user; delbyDeploy gives the user's mails of a mailbox back
	public static int tsmail_updbyUsr(Connection c, String usr, String from) throws SQLException {
		// Only mails still owned by 'admin' move, so mails already given to another user keep
		// their owner.
		return u(c, "update ts_mail set c_user=? where c_from=? and c_user='admin'", usr, from);
	}

	public static int tsmail_delbyDeploy(Connection c, String usr, String mailadd) throws SQLException {
		return u(c, "update ts_mail set c_user='admin' where c_user=? and c_mailadd=?", usr, mailadd);
	}

	public static ResultSet tsmsg_sernumMax(Connection c) throws SQLException {
		// Always returns one row; c_sernum is null when ts_msg is empty.
		return q(c, "select max(c_sernum) c_sernum from ts_msg");
	}

	public static int tsmsg_add(Connection c, String sernum, String usr, Timestamp sentim, String rcvusr, String msg,
			String del, Timestamp rcvtim, String title, String sndstl, String rcvstl, String wrkflwnum,
			String curbnsnum, String innnam, String msgsort) throws SQLException {
		// The fourteen Java parameters are bound in column-list order, so adding a column means
		// changing both lists together.
		return u(c, "insert into ts_msg(c_sernum,c_usr_id,c_sentim,c_rcvusr_id,c_msg,c_del,c_rcvtim,c_title,c_sndstl,"
				+ "c_rcvstl,c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", sernum, usr,
				sentim, rcvusr, msg, del, rcvtim, title, sndstl, rcvstl, wrkflwnum, curbnsnum, innnam, msgsort);
	}
}
