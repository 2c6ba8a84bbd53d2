/*
 * Tests the SMS paths of MsgSesEJBBean against the databases named "enterDBA", "sms", "srv" and
 * "enterOracleDSDBA", using helpers inherited from DbTest. Each test sets options with opt and
 * users with user, then seeds replies in backmsg_log or the ECP queue in SMS.sms_send. It calls
 * one bean method and reads back ts_msg, backmsg_log, sendmsg_log or sms_send to check what
 * changed. The provider B and replySMS tests start a local HttpServer through http, which records
 * each request in a list and answers with the given function. They stop it in finally, so a
 * failing call still frees the server.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

// SMS gateways: replies in (T, B), the client relay, replies out, the ECP queue
class SmsTest extends DbTest {

	/**
	 * Uses the port the server actually bound, so options such as SMSRECURL can point at it.
	 */
	static String url(HttpServer s, String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	/**
	 * Sender, receiver, text and both style columns of every ts_msg row, in c_sernum order, so
	 * whole lists can be compared.
	 */
	static List<List<Object>> msgs() throws Exception {
		return rows("enterDBA", "select c_usr_id,c_rcvusr_id,c_msg,c_sndstl,c_rcvstl from ts_msg order by c_sernum");
	}

	/**
	 * Queues one incoming reply; read is the isread flag, where 0 means the bean has not handled
	 * it yet.
	 */
	static void back(String userid, String tel, String content, int read) throws Exception {
		exec("sms", "insert into backmsg_log(userid,movetel,content,isread) values(?,?,?,?)", userid, tel, content, read);
	}

	/**
	 * Contents of the replies still at isread=0, by id, which shows what the bean left untouched.
	 */
	static List<Object> unread() throws Exception {
		List<Object> l = new ArrayList<Object>();
		for (List<Object> r : rows("sms", "select content from backmsg_log where isread=0 order by id"))
			l.add(r.get(0));
		return l;
	}

	/**
	 * A null plan leaves plan_time empty, and the tests treat such a row as due at once.
	 */
	static void ecp(int id, String mobile, String content, int prio, String plan) throws Exception {
		exec("enterOracleDSDBA", "insert into SMS.sms_send(id,mobile,content,priority,plan_time) values(?,?,?,?,?)", id,
				mobile, content, prio, plan);
	}

	/**
	 * In these tests "0" means waiting, "2" means sent and "a" means refused.
	 */
	static List<Object> results() throws Exception {
		List<Object> l = new ArrayList<Object>();
		for (List<Object> r : rows("enterOracleDSDBA", "select result from SMS.sms_send order by id"))
			l.add(r.get(0));
		return l;
	}

	// mblMsgCtr, provider T (SPCOMP unset): files matching replies as messages, copies them as SMS to an offline M user
	@Test
	void mblMsgCtrT() throws Exception {
		opt("SMSOPERATIONMODE", "O");
		opt("CORPMSGISPNOSELF", "123");
		user("smRcv", "Rcv", "7101", "13900000001", "", "M");
		user("smSnd", "Bob", "7102", "13800000002", "", "L");
		exec("enterDBA", "insert into ts_usronl(c_usrnum,c_onllbl) values('smRcv','N')");
		// Both 991237101 and 1237101 are read as prefix 123 plus staff code 7101, so both reach
		// smRcv. Code 9999 matches no user, and 4567101 lacks the prefix.
		back("991237101", "13800000002", "hi", 0);
		back("1237101", "13700000000", "yo", 0);
		back("991239999", "13800000002", "lost", 0);
		back("994567101", "13800000002", "other", 0);
		bean.mblMsgCtr("");
		// The first sender is found by phone as smSnd (Bob); the unknown phone 13700000000 becomes
		// System and is named by number.
		assertEquals(Arrays.asList(Arrays.asList("smSnd", "smRcv", "hi(来自Bob手机)", "M", "M"),
				Arrays.asList("System", "smRcv", "yo(来自手机13700000000)", "M", "M")), msgs());
		// The reply for code 9999 is marked read though nothing is filed; only the one without the
		// prefix stays unread.
		assertEquals(Arrays.asList("other"), unread());
		List<List<Object>> sent = rows("sms", "select userid,movetel,content,senddate,sendtime,issend from sendmsg_log order by id");
		assertEquals(2, sent.size());
		// userid is the prefix plus the sender's staff code (123 + 7102); the unknown sender gets
		// the bare prefix 123. smRcv is offline and has style M, so both copies go to its mobile.
		assertEquals(Arrays.asList("1237102", "13900000001", "hi(来自Bob手机)"), sent.get(0).subList(0, 3));
		assertEquals(Arrays.asList("123", "13900000001", "yo(来自手机13700000000)"), sent.get(1).subList(0, 3));
		assertEquals(LocalDate.now().toString(), sent.get(0).get(3));
		assertTrue(((String) sent.get(0).get(4)).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals(0, sent.get(0).get(5));
	}

	// mblMsgCtr T: a receiver without a mobile still gets the reply, a sender without a staff code is named by phone
	@Test
	void mblMsgCtrNullFields() throws Exception {
		opt("SMSOPERATIONMODE", "O");
		opt("CORPMSGISPNOSELF", "123");
		user("smRcv", "Rcv", "7101", null, "", "M");
		user("smSnd", "Bob", null, "13800000002", "", "L");
		back("1237101", "13800000002", "hi", 0);
		bean.mblMsgCtr("DBA");
		assertEquals(Arrays.asList(Arrays.asList("smSnd", "smRcv", "hi(来自手机13800000002)", "M", "M")), msgs());
		assertTrue(unread().isEmpty());
	}

	// mblMsgCtr reads nothing unless the mode is O and a prefix is set; no SMS copy to an online user
	@Test
	void mblMsgCtrNeedsModeAndPrefix() throws Exception {
		user("smRcv", "Rcv", "7101", "13900000001", "", "M");
		exec("enterDBA", "insert into ts_usronl(c_usrnum,c_onllbl) values('smRcv','Y')");
		back("991237101", "13800000002", "hi", 0);
		opt("CORPMSGISPNOSELF", "123");
		// SMSOPERATIONMODE is unset here, so this call leaves the reply unread.
		bean.mblMsgCtr("DBA");
		exec("enterDBA", "delete from ts_opt");
		opt("SMSOPERATIONMODE", "O");
		// The text "null" counts as no prefix, as the unread assertion after the next call shows.
		opt("CORPMSGISPNOSELF", "null");
		bean.mblMsgCtr("DBA");
		assertEquals(Arrays.asList("hi"), unread());
		assertTrue(msgs().isEmpty());
		exec("enterDBA", "update ts_opt set c_optval='123' where c_optnam='CORPMSGISPNOSELF'");
		bean.mblMsgCtr("DBA");
		assertEquals(1, msgs().size());
		assertTrue(unread().isEmpty());
		// smRcv is marked online ('Y'), so the filed reply gets no SMS copy.
		assertTrue(rows("sms", "select * from sendmsg_log").isEmpty());
	}

	// mblMsgCtr, provider B: reads the reply XML over HTTP and names the sender (user, address book, phone)
	@Test
	void mblMsgCtrB() throws Exception {
		List<String> got = new ArrayList<String>();
		// Replies a, b, c and e go to staff code 7101 (smRcv). a's phone belongs to Bob, b's is
		// "Ann" in smRcv's address book, and c's is unknown. Row d's code 9999 matches no user and
		// is dropped. e's phone belongs to smAnon, who has no name, so e is named by phone but
		// sent as smAnon.
		String xml = "<root><row><UserID>7101</UserID><Msg>a</Msg><Phone>13800000002</Phone></row>"
				+ "<row><UserID>7101</UserID><Msg>b</Msg><Phone>13600000000</Phone></row>"
				+ "<row><UserID>7101</UserID><Msg>c</Msg><Phone>13500000000</Phone></row>"
				+ "<row><UserID>9999</UserID><Msg>d</Msg><Phone>13500000000</Phone></row>"
				+ "<row><UserID>7101</UserID><Msg>e</Msg><Phone>13400000000</Phone></row></root>";
		HttpServer s = http(got, q -> xml);
		try {
			opt("SMSOPERATIONMODE", "O");
			opt("SPCOMP", "B");
			opt("SMSRECURL", url(s, "/rec"));
			opt("CLIENTID", "c9");
			opt("CLIENTPWD", "p9");
			user("smRcv", "Rcv", "7101", "", "", "L");
			user("smSnd", "Bob", "7102", "13800000002", "", "L");
			user("smAnon", null, "7103", "13400000000", "", "L");
			exec("enterDBA", "insert into ts_mailbook(c_usr,c_mbl,c_mailnam) values('smRcv','13600000000','Ann')");
			bean.mblMsgCtr("DBA");
		} finally {
			s.stop(0);
		}
		// A single request carries the client id and password as query parameters.
		assertEquals(Arrays.asList("/rec?ClientID=c9&ClientPWD=p9"), got);
		assertEquals(Arrays.asList(Arrays.asList("smSnd", "smRcv", "a(来自Bob:13800000002的手机)", "M", "M"),
				Arrays.asList("System", "smRcv", "b(来自Ann:13600000000的手机)", "M", "M"),
				Arrays.asList("System", "smRcv", "c(来自手机13500000000)", "M", "M"),
				Arrays.asList("smAnon", "smRcv", "e(来自手机13400000000)", "M", "M")), msgs());
	}

	// sendSMS: a known client with the right (trimmed) password gets one sendmsg_log row; others are refused
	@Test
	void sendSMS() throws Exception {
		exec("srv", "insert into smsnoconfigure(clientid,pwd,no,replyurl) values('smc','pw','321','http://127.0.0.1:1/')");
		// The password is compared after trimming, so " pw " matches "pw".
		assertEquals("success", bean.sendSMS("smc", " pw ", "13800000000", "hello", "0001"));
		assertNotEquals("success", bean.sendSMS("smc", "bad", "13800000000", "x", "0002"));
		assertNotEquals("success", bean.sendSMS("nobody", "pw", "13800000000", "x", "0003"));
		List<List<Object>> sent = rows("sms", "select userid,movetel,content,senddate,sendtime,issend from sendmsg_log");
		assertEquals(1, sent.size());
		// userid is the client's number 321 followed by the serial 0001.
		assertEquals(Arrays.asList("3210001", "13800000000", "hello", LocalDate.now().toString()), sent.get(0).subList(0, 4));
		assertTrue(((String) sent.get(0).get(4)).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals(0, sent.get(0).get(5));
	}

	// replySMS: forwards a client's unread replies to its URL, marks read only on "success"
	@Test
	void replySMS() throws Exception {
		List<String> got = new ArrayList<String>();
		// Any answer other than "keep" is " success\n", so the check tolerates surrounding
		// whitespace.
		HttpServer s = http(got, q -> q.startsWith("msg=keep") ? "no" : " success\n");
		try {
			exec("srv", "insert into smsnoconfigure(clientid,pwd,no,replyurl) values('smc','pw','321',?)", url(s, "/reply"));
			back("993210001", "13800000000", "你好 a", 0);
			back("3210002", "13800000000", "keep", 0);
			back("5550003", "13800000000", "other", 0);
			// 3210002 is refused by the server and stays unread. 5550003 is not client 321's, and
			// 3210004 is already read, so neither is sent.
			back("3210004", "13800000000", "old", 1);
			bean.replySMS();
		} finally {
			s.stop(0);
		}
		// uid is what follows 321 in the userid, so 993210001 gives 0001.
		assertEquals(Arrays.asList("/reply?msg=你好 a&uid=0001", "/reply?msg=keep&uid=0002"), got);
		assertEquals(Arrays.asList("keep", "other"), unread());
	}

	// sendEcpSMS: sends due rows (2), marks refused ones a, leaves future ones waiting
	@Test
	void sendEcpSMS() throws Exception {
		opt("SYSBACKTELEPLEPHONESET", "01012345678");
		opt("SENDECPSMSACCOUNT", "acc");
		ecp(1, "13800000001", "past", 1, "2000-01-01 00:00:00");
		ecp(2, "13800000002", "future", 1, "2999-01-01 00:00:00");
		ecp(3, "123", "bad", 1, null);
		ecp(4, "13800000004", "now", 1, null);
		bean.sendEcpSMS("");
		// Row 1 is past due and row 4 has no plan, so both are sent. Row 2 is in the future and
		// waits. Row 3's mobile "123" is refused.
		assertEquals(Arrays.asList("2", "0", "a", "2"), results());
		List<List<Object>> t = rows("enterOracleDSDBA", "select send_time from SMS.sms_send where id in (1,4)");
		// Sent rows get a send_time stamped as yyyy-MM-dd HH:mm:ss.
		assertTrue(((String) t.get(0).get(0)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	// sendEcpSMS sends nothing without an account, then at most 18 rows a call, lowest priority first
	@Test
	void sendEcpSMSBatch() throws Exception {
		opt("SYSBACKTELEPLEPHONESET", "01012345678");
		for (int i = 1; i <= 20; i++)
			ecp(i, "138000000" + (10 + i), "m" + i, i <= 2 ? 9 : 1, null);
		bean.sendEcpSMS("DBA");
		// Without SENDECPSMSACCOUNT the call changes nothing, and all 20 rows stay waiting.
		assertEquals(20, results().stream().filter("0"::equals).count());
		opt("SENDECPSMSACCOUNT", "acc");
		bean.sendEcpSMS("DBA");
		List<Object> r = results();
		// The 18 sent rows are the priority-1 ones; the third call sends the two left.
		assertEquals(Arrays.asList("0", "0"), r.subList(0, 2));
		assertEquals(18, r.stream().filter("2"::equals).count());
		bean.sendEcpSMS("DBA");
		assertEquals(20, results().stream().filter("2"::equals).count());
	}

	// addEcpSMSList: one row a number (ids from max+1), plan time only with check "1", nothing (false) without content
	@Test
	void addEcpSMSList() throws Exception {
		ecp(5, "13800000000", "old", 1, null);
		// The empty entry between ";;" is skipped, so rows 6 and 7 are added, numbered from the
		// existing max id 5.
		assertTrue(bean.addEcpSMSList("", "2000-01-01 00:00:00", "hi", "13800000001;;13800000002", "1"));
		// Check "0" stores no plan time, as row 8 shows.
		assertTrue(bean.addEcpSMSList("DBA", "2000-01-01 00:00:00", "yo", "13800000003", "0"));
		// Empty content returns false and adds no row.
		assertFalse(bean.addEcpSMSList("DBA", "", "", "13800000004", "1"));
		assertEquals(Arrays.asList(Arrays.asList(6, "13800000001", "hi", "2000-01-01 00:00:00", "0"),
				Arrays.asList(7, "13800000002", "hi", "2000-01-01 00:00:00", "0"),
				Arrays.asList(8, "13800000003", "yo", null, "0")),
				rows("enterOracleDSDBA", "select cast(id as int),mobile,content,plan_time,result from SMS.sms_send where id>5 order by id"));
	}

	// getEcpSMSParameter: the call-back number and account, trimmed, empty when unset
	@Test
	void getEcpSMSParameter() throws Exception {
		opt("SYSBACKTELEPLEPHONESET", " 01012345678 ");
		String xml = bean.getEcpSMSParameter("").get("strXML").toString();
		// The call-back number is trimmed; the unset account gives empty CDATA.
		assertTrue(xml.contains("<item name=\"backno\"><![CDATA[01012345678]]></item>"), xml);
		assertTrue(xml.contains("<item name=\"account\"><![CDATA[]]></item>"), xml);
	}

	// isDateBefore: "yyyy-MM-dd HH:mm:ss" in the past is due; future or unreadable is not
	@Test
	void isDateBefore() {
		assertTrue(MsgSesEJBBean.isDateBefore("2000-01-01 00:00:00"));
		assertFalse(MsgSesEJBBean.isDateBefore("2999-01-01 00:00:00"));
		// Text that does not parse counts as not due.
		assertFalse(MsgSesEJBBean.isDateBefore("soon"));
	}
}
