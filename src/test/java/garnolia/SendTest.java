/*
 * Drives MsgSesEJBBean's session and send paths end to end against the test databases, a local
 * GreenMail SMTP server and an in-process HTTP stub. Each test seeds users and options and sets
 * online state, either through usrLogon/msgChk or directly in UserState. It then sends and reads
 * back ts_msg, ts_mail, ts_msgarc or sendmsg_log to see which channel each receiver got. UserState
 * outlives a test, so stop pushes the shared seed users back to an old time and shuts down any
 * server a test started. Some paths are seen only through what they print, so capture swaps
 * System.out or System.err around a call.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.ejb.EJBException;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import staticobject.UserState;

// Session and send jobs of MsgSesEJBBean; user ids start with "st" (UserState and MsgCache are shared)
class SendTest extends DbTest {
	/**
	 * One hour before class load, far past the five-minute window, so a user stamped with it
	 * counts as offline.
	 */
	static final long OLD = System.currentTimeMillis() - 3600 * 1000L;
	GreenMail smtp;
	HttpServer http;

	// leaves the shared seed users offline (as good as unknown to every send path)
	@AfterEach
	void stop() {
		// Tests log these seed users on; left online, they would inflate the receiver lists of
		// broadcast sends in later tests.
		UserState.getInstance().setUserState("System", "L", OLD);
		UserState.getInstance().setUserState("admin", "L", OLD);
		if (smtp != null)
			smtp.stop();
		if (http != null)
			http.stop(0);
	}

	// "rcvstl:receiver" of every ts_msg row, sorted
	static List<String> msgs() throws Exception {
		List<String> l = new ArrayList<String>();
		// Reads only style and receiver, so assertions ignore serials and times; the sort makes
		// them independent of insert order.
		for (List<Object> r : rows("enterDBA", "select c_rcvstl, c_rcvusr_id from ts_msg"))
			l.add(r.get(0) + ":" + r.get(1));
		Collections.sort(l);
		return l;
	}

	static int count(String pool, String table) throws Exception {
		// Cast through Number so any integral type the driver returns for count(*) works.
		return ((Number) rows(pool, "select count(*) from " + table).get(0).get(0)).intValue();
	}

	// What the run printed on standard output (err=false) or standard error (err=true)
	static String capture(boolean err, Runnable r) {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush on and UTF-8 on both ends, so Chinese text in the output compares as written.
		PrintStream ps = new PrintStream(b, true, StandardCharsets.UTF_8);
		if (err)
			System.setErr(ps);
		else
			System.setOut(ps);
		// The finally restores the stream even when the runnable throws, for example on a failed
		// assertion inside it; otherwise later tests would print into this buffer.
		try {
			r.run();
		} finally {
			if (err)
				System.setErr(old);
			else
				System.setOut(old);
		}
		String s = b.toString(StandardCharsets.UTF_8);
		// Echoes the captured text to the real stream so it still shows in the test log.
		old.print(s);
		return s;
	}

	boolean snd(String rcvstl, String sndstl, String from, String to, String msg) {
		// The eleven-argument msgSnd, with empty strings for the four free fields and "Y" last.
		return bean.msgSnd("DBA", rcvstl, sndstl, from, to, msg, "", "", "", "", "Y");
	}

	// The sender st_s (张三, staff S01) with a mailbox on a local SMTP server
	void mailSetup() throws Exception {
		// dynamicPort picks a free port; the mail code learns it only through the mail.smtp.port
		// property set next.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		smtp.setUser("st_s@local.test", "st_s@local.test", "pw");
		// Set globally because the ts_mailparam row below leaves c_smtpport empty.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		user("st_s", "张三", "S01", "", "st_s@local.test", "L");
		exec("enterDBA", "insert into ts_mailparam(c_user,c_mailadd,c_mailusr,c_mailpsw,c_smtpadd,c_smtpsslflg,c_smtpport)"
				+ " values('st_s','st_s@local.test','st_s@local.test','pw','127.0.0.1','N','')");
	}

	// Options for the SMS jobs, sender st_s and receivers st_m1 (two valid numbers and a short one), st_m2
	void smsSetup(String spcomp) throws Exception {
		// SMS works only in mode O (see nothingSent); SPCOMP picks the path: T writes sendmsg_log,
		// B calls an HTTP platform, M goes through a printing client.
		opt("SMSOPERATIONMODE", "O");
		opt("SPCOMP", spcomp);
		// The 9 becomes the prefix of the sendmail_log userid, so staff S01 is logged as 9S01.
		opt("CORPMSGISPNOSELF", "9");
		user("st_s", "张三", "S01", "", "", "L");
		// 12345 is too short for a phone number, so st_m1 yields two SMS rows, not three.
		user("st_m1", "甲", "M01", "13800000001;13800000002;12345", "", "L");
		user("st_m2", "乙", "M02", "13900000003", "", "L");
	}

	// setService: later log lines carry the caller's IP and user
	@Test
	void setServiceTagsLogLines() {
		bean.setService("DBA", "10.1.2.3", "st_op");
		// A null tenant makes msgSnd fail with EJBException; here that only serves to produce an
		// ERROR log line.
		String err = capture(true, () -> assertThrows(EJBException.class, () -> bean.msgSnd(null, "L", "S", "System",
				"admin", "x", "", "", "", "", "Y")));
		// The log prefix carries the IP and user given to setService earlier, so the bean keeps
		// them for later calls.
		assertTrue(err.contains("[ERROR] 10.1.2.3 st_op MsgSesEJBBean.msgSnd"), err);
	}

	// usrLogon makes a user online with the given label; F/A reaches admin only while online
	@Test
	void usrLogonAndFA() throws Exception {
		// admin starts offline, so the first F/A send must produce no row.
		UserState.getInstance().setUserState("admin", "L", OLD);
		assertTrue(snd("F", "A", "System", "", "a1"));
		assertEquals(List.of(), msgs());
		// Logon both marks admin online and stores E as its receive label.
		bean.usrLogon("DBA", "admin", "E");
		assertEquals("E", UserState.getInstance().getOnlineUserStateOne("admin").getC_recmsglbl());
		snd("F", "A", "System", "", "a2");
		assertEquals(List.of("F:admin"), msgs());
		// Only the second text, a2, was stored.
		assertEquals("a2", rows("enterDBA", "select c_msg from ts_msg").get(0).get(0));
	}

	// msgChk: heartbeat (online again, label from ts_usr) and 1/0 for new messages until getAllNewMsg
	@Test
	void msgChk() throws Exception {
		user("st_c", "丙", "C01", "", "", "M");
		// st_c starts offline; msgChk itself brings it back and copies label M from the user's
		// row.
		UserState.getInstance().setUserState("st_c", "L", OLD);
		assertEquals(0, bean.msgChk("DBA", "st_c"));
		assertEquals("M", UserState.getInstance().getOnlineUserStateOne("st_c").getC_recmsglbl());
		snd("L", "S", "System", "st_c", "hello");
		assertEquals(1, bean.msgChk("DBA", "st_c"));
		// Reading all new messages clears the flag, so the next check returns 0.
		assertEquals("1", bean.getAllNewMsg("DBA", "st_c").get(1));
		assertEquals(0, bean.msgChk("DBA", "st_c"));
	}

	// F/G and L/G: each active member once (duplicates and c_usestalbl 'F' dropped); F/G only to online members
	@Test
	void groupSend() throws Exception {
		for (String u : new String[] { "st_g1", "st_g2", "st_g3", "st_g4" }) {
			user(u, u, u, "", "", "L");
			// Membership for all four; st_g1 gets a second row below to check de-duplication.
			exec("enterDBA", "insert into ts_grpusr(c_grpid,c_usrid) values('st_grp',?)", u);
			// Every member is logged on first; st_g4 is then backdated to offline.
			bean.usrLogon("DBA", u, "L");
		}
		exec("enterDBA", "insert into ts_grp(c_id,c_nam,c_remark) values('st_grp','G','')");
		exec("enterDBA", "insert into ts_grpusr(c_grpid,c_usrid) values('st_grp','st_g1')");
		// c_usestalbl F drops st_g2 from both group styles.
		exec("enterDBA", "update ts_usr set c_usestalbl='F' where c_id='st_g2'");
		UserState.getInstance().setUserState("st_g4", "L", OLD);
		assertTrue(snd("F", "G", "System", "st_grp", "g"));
		assertTrue(snd("L", "G", "System", "st_grp", "g"));
		// Worked result: st_g1 once despite two rows, st_g2 absent, st_g4 only in the L list
		// because it is offline.
		assertEquals(List.of("F:st_g1", "F:st_g3", "L:st_g1", "L:st_g3", "L:st_g4"), msgs());
	}

	// F/B reaches every online user, L/B every user, L/L the online users only
	@Test
	void broadcastAndOnline() throws Exception {
		user("st_b1", "b1", "B1", "", "", "L");
		user("st_b2", "b2", "B2", "", "", "L");
		for (String u : new String[] { "System", "admin", "st_b1", "st_b2" })
			bean.usrLogon("DBA", u, "L");
		snd("F", "B", "st_b1", "", "b");
		snd("L", "B", "st_b1", "", "b");
		assertEquals(List.of("F:System", "F:admin", "F:st_b1", "F:st_b2", "L:System", "L:admin", "L:st_b1", "L:st_b2"),
				msgs());
		// Clearing rows lets the second round be counted on its own.
		exec("enterDBA", "delete from ts_msg");
		UserState.getInstance().setUserState("st_b2", "L", OLD);
		snd("F", "B", "st_b1", "", "b");
		snd("L", "L", "st_b1", "", "b");
		// With st_b2 offline, both F/B and L/L skip it, while the other three still receive.
		assertEquals(List.of("F:System", "F:admin", "F:st_b1", "L:System", "L:admin", "L:st_b1"), msgs());
	}

	// F/S: every known receiver gets the message; an idle one with label E is also mailed, with a copy kept
	@Test
	void fsMailsIdleUser() throws Exception {
		mailSetup();
		user("st_i", "艾达", "I01", "", "st_i@local.test", "E");
		user("st_o", "欧文", "O01", "", "st_o@local.test", "E");
		bean.usrLogon("DBA", "st_i", "E");
		// st_i is logged on and then backdated to idle while st_o stays online, so only st_i
		// triggers a mail.
		UserState.getInstance().setUserState("st_i", "E", OLD);
		bean.usrLogon("DBA", "st_o", "E");
		assertTrue(snd("F", "S", "st_s", "st_i;st_o", "明天开会"));
		assertEquals(List.of("F:st_i", "F:st_o"), msgs());
		MimeMessage[] got = smtp.getReceivedMessages();
		// Exactly one mail, addressed to st_i, with the receiver's name in the subject.
		assertEquals(1, got.length);
		assertEquals("st_i@local.test", got[0].getAllRecipients()[0].toString());
		assertTrue(got[0].getSubject().contains("发给 (艾达)"), got[0].getSubject());
		assertEquals("明天开会", got[0].getContent().toString().trim());
		// The sender keeps a copy in ts_mail's sent folder, and ts_msgarc records the F message to
		// st_i with c_del Y.
		assertEquals(List.of(List.of("st_s", "已发送的邮件", "st_i@local.test", "明天开会")),
				rows("enterDBA", "select c_user,c_folder,c_to,c_body from ts_mail"));
		assertEquals(List.of(List.of("st_i", "F", "Y")), rows("enterDBA", "select c_rcv_id,c_rcvstl,c_del from ts_msgarc"));
	}

	// E/S: mail through the SMTP server, copy in ts_mail and ts_msgarc; a failed send files it in the outbox
	@Test
	void emailSend() throws Exception {
		mailSetup();
		user("st_e", "易", "E01", "", "st_e@local.test", "L");
		assertTrue(snd("E", "S", "st_s", "st_e", "报告"));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("st_e@local.test", got[0].getAllRecipients()[0].toString());
		assertEquals("报告", got[0].getContent().toString().trim());
		// E/S writes no ts_msg row; the record is in ts_msgarc with style E.
		assertEquals(List.of(), msgs());
		assertEquals(List.of(List.of("st_e", "E")), rows("enterDBA", "select c_rcv_id,c_rcvstl from ts_msgarc"));
		// With the server stopped the next send fails; nulling the field keeps stop() from
		// stopping it again.
		smtp.stop();
		smtp = null;
		snd("E", "S", "st_s", "st_e", "报告2");
		// Ordered by c_id: the delivered report in the sent folder, then the failed one filed in
		// the outbox.
		assertEquals(List.of(List.of("st_s@local.test", "已发送的邮件", "报告"), List.of("st_s@local.test", "发件箱", "报告2")),
				rows("enterDBA", "select c_mailadd,c_folder,c_body from ts_mail where c_user='st_s' order by c_id"));
	}

	// M/S with T: one sendmsg_log row per valid number, prefixed staff code, "(来自<sender>)" added once; then M/L
	@Test
	void msSmsCentre() throws Exception {
		smsSetup("T");
		// Each receiver also gets a ts_msg row with style M besides the SMS log rows.
		assertTrue(snd("M", "S", "st_s", "st_m1;st_m2", "开会"));
		assertEquals(List.of("M:st_m1", "M:st_m2"), msgs());
		List<List<Object>> log = rows("sms", "select userid,movetel,content,issend from sendmsg_log order by movetel");
		// Three rows, not four, because st_m1's 12345 is dropped; issend starts at 0 on every row.
		assertEquals(List.of(List.of("9S01", "13800000001", "开会(来自张三)", 0), List.of("9S01", "13800000002", "开会(来自张三)", 0),
				List.of("9S01", "13900000003", "开会(来自张三)", 0)), log);
		for (List<Object> r : rows("sms", "select senddate,sendtime from sendmsg_log")) {
			// Their string forms must match yyyy-MM-dd and HH:mm:ss.SSS.
			assertTrue(r.get(0).toString().matches("\\d{4}-\\d\\d-\\d\\d"), r.toString());
			assertTrue(r.get(1).toString().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), r.toString());
		}
		// M/L: users online by usrLogon or msgChk reach ts_usronl; only label M ones are texted
		exec("sms", "delete from sendmsg_log");
		// Label M on both makes them candidates; st_l1 has label L and a number but must not be
		// texted.
		exec("enterDBA", "update ts_usr set c_recmsglbl='M' where c_id in ('st_m1','st_m2')");
		user("st_l1", "丁", "L01", "13700000009", "", "L");
		bean.usrLogon("DBA", "st_m1", "M");
		bean.usrLogon("DBA", "st_l1", "L");
		// st_m2 comes online through msgChk, not logon, covering the other path into ts_usronl.
		bean.msgChk("DBA", "st_m2");
		assertTrue(snd("M", "L", "st_s", "", "在线"));
		assertEquals(List.of(List.of("13800000001"), List.of("13800000002"), List.of("13900000003")),
				rows("sms", "select movetel from sendmsg_log order by movetel"));
	}

	// msgMblSnd with T: raw numbers, bad lengths and empty entries skipped; an already tagged text is kept
	@Test
	void mblSnd() throws Exception {
		smsSetup("T");
		// Entries: a valid number, an empty one, a short one and a 13-digit one; only the empty
		// and short ones are skipped.
		assertTrue(bean.msgMblSnd("DBA", "st_s", "13800000001;;123;8613800000002", "hi"));
		// The text already carries a sender tag, so no second tag is added.
		assertTrue(bean.msgMblSnd("DBA", "st_s", "13900000003", "x(来自李四)"));
		// Sorted by movetel as text, so 139... comes before 861...
		assertEquals(List.of(List.of("9S01", "13800000001", "hi(来自张三)"), List.of("9S01", "13900000003", "x(来自李四)"),
				List.of("9S01", "8613800000002", "hi(来自张三)")),
				rows("sms", "select userid,movetel,content from sendmsg_log order by movetel"));
		// msgMblSnd takes raw numbers and writes no ts_msg row.
		assertEquals(List.of(), msgs());
	}

	// T: a failing sendmsg_log insert ends the send with an error and gives the SMS connection back to the pool
	@Test
	void smsLogFailureFreesConnection() throws Exception {
		smsSetup("T");
		// Session count of the SMS database before and after; a connection not given back would
		// leave it higher.
		String sessions = "select count(*) from information_schema.sessions";
		Object before = rows("sms", sessions).get(0).get(0);
		// Renaming the table makes every sendmsg_log insert fail.
		exec("sms", "alter table sendmsg_log rename to sendmsg_log_off");
		try {
			assertThrows(EJBException.class, () -> bean.msgMblSnd("DBA", "st_s", "13800000001", "a"));
			assertThrows(EJBException.class, () -> snd("M", "S", "st_s", "st_m2", "b"));
			// An F/S send whose receiver is a plain number also reaches the SMS log and fails the
			// same way.
			assertThrows(EJBException.class, () -> snd("F", "S", "st_s", "13800000009", "c"));
		} finally {
			// Restored in finally so later tests find the table whatever the assertions did.
			exec("sms", "alter table sendmsg_log_off rename to sendmsg_log");
		}
		assertEquals(before, rows("sms", sessions).get(0).get(0));
	}

	// SPCOMP B: msgSnd M/S and msgMblSnd ask the platform (URL from options) once per number
	@Test
	void platformB() throws Exception {
		smsSetup("B");
		List<String> asked = new CopyOnWriteArrayList<String>();
		// The stub records each request it gets in asked and answers every one with "0".
		http = http(asked, q -> "0");
		opt("SMSSENDURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/sms");
		opt("CLIENTID", "c1");
		opt("CLIENTPWD", "p1");
		assertTrue(snd("M", "S", "st_s", "st_m1", "开会"));
		assertTrue(bean.msgMblSnd("DBA", "st_s", "13900000003;12", "hi"));
		// Three calls, in order: st_m1's two valid numbers, then 13900000003; the two-digit 12 is
		// skipped.
		assertEquals(List.of("/sms?ClientID=c1&ClientPWD=p1&Msg=开会(来自张三)&UserID=S01&Phone=13800000001",
				"/sms?ClientID=c1&ClientPWD=p1&Msg=开会(来自张三)&UserID=S01&Phone=13800000002",
				"/sms?ClientID=c1&ClientPWD=p1&Msg=hi(来自张三)&UserID=S01&Phone=13900000003"), asked);
		// Platform B writes nothing to sendmsg_log.
		assertEquals(0, count("sms", "sendmsg_log"));
	}

	// SPCOMP M: msgSnd M/S (each valid stored number) and msgMblSnd go through the Emay client
	@Test
	void emayM() throws Exception {
		smsSetup("M");
		String out = capture(false, () -> {
			assertTrue(snd("M", "S", "st_s", "st_m1;st_m2", "开会"));
			assertTrue(bean.msgMblSnd("DBA", "st_s", "13800000001;13800000002", "hi"));
		});
		for (String n : new String[] { "13800000001", "13800000002", "13900000003" })
			assertTrue(out.contains("EmayClient sent to " + n + " (priority 3): 开会(来自张三)"), out);
		assertFalse(out.contains("sendEmaySMS-->error"), out);
		assertTrue(out.contains("EmayClient sent to 13800000001 (priority 3): hi(来自张三)"), out);
		assertTrue(out.contains("EmayClient sent to 13800000002 (priority 3): hi(来自张三)"), out);
		assertEquals(List.of("M:st_m1", "M:st_m2"), msgs());
		assertEquals(0, count("sms", "sendmsg_log"));
	}

	// Unknown rcvstl/sndstl send nothing; SMS off unless SMSOPERATIONMODE O; E without any mailbox sends nothing
	@Test
	void nothingSent() throws Exception {
		smsSetup("T");
		// Everyone gets an address, so E/S fails only because st_s has no ts_mailparam mailbox.
		exec("enterDBA", "update ts_usr set c_eml='st_m@local.test'");
		bean.usrLogon("DBA", "st_m1", "L");
		// Unknown receive style, unknown send style under F, L and M, and E/S without a mailbox;
		// each call still returns true.
		for (String[] s : new String[][] { { "X", "S" }, { "F", "Z" }, { "L", "Z" }, { "M", "Z" }, { "E", "S" } })
			assertTrue(snd(s[0], s[1], "st_s", "st_m1", "n"));
		// Mode C turns SMS off for msgMblSnd too.
		exec("enterDBA", "update ts_opt set c_optval='C' where c_optnam='SMSOPERATIONMODE'");
		bean.msgMblSnd("DBA", "st_s", "13800000001", "n");
		assertEquals(List.of(), msgs());
		assertEquals(0, count("sms", "sendmsg_log"));
		// The sum of both tables must be zero, so neither holds a row.
		assertEquals(0, count("enterDBA", "ts_mail") + count("enterDBA", "ts_msgarc"));
	}

	// msgMsnSnd: MSN to a staff member with an address; every known receiver is recorded
	@Test
	void msnSend() throws Exception {
		user("st_n1", "n1", "N01", "", "", "L");
		user("st_n2", "n2", "N02", "", "", "L");
		exec("usrDBA", "insert into ta_stfcod(c_stfnum,c_stfnam,c_ex2) values('N01','n1','st_n1@msn.test')");
		// N02's address is the literal text null, which must not be messaged.
		exec("usrDBA", "insert into ta_stfcod(c_stfnum,c_stfnam,c_ex2) values('N02','n2','null')");
		String out = capture(false, () -> bean.msgMsnSnd("DBA", "System", "st_n1;st_n2", "ping"));
		assertTrue(out.contains("MSN sent to st_n1@msn.test: ping"), out);
		assertFalse(out.contains("MSN sent to null"), out);
		// Both receivers are recorded with style N and sort msn, including the one that got no
		// MSN.
		assertEquals(List.of(List.of("st_n1", "N", "msn", "ping"), List.of("st_n2", "N", "msn", "ping")),
				rows("enterDBA", "select c_rcvusr_id,c_rcvstl,c_msgsort,c_msg from ts_msg order by c_rcvusr_id"));
	}

	// sendMsgToAuthor: a message to the auditor (no read receipt asked) and a WeChat notice
	@Test
	void sendMsgToAuthor() throws Exception {
		user("st_w", "w", "W01", "", "", "L");
		user("st_aud", "aud", "A01", "", "", "L");
		// The auditing row routes st_w's type M items to st_aud.
		exec("enterDBA", "insert into ts_auditing(c_usrid,c_type,c_audid) values('st_w','M','st_aud')");
		String out = capture(false, () -> bean.sendMsgToAuthor("DBA", "st_w", "Plan", "T1"));
		// c_needrtflag N means no read receipt is asked; the text names the requester and the
		// subject.
		assertEquals(List.of(List.of("st_w", "st_aud", "st_w的邮件[ 主题：Plan ]请求您的审核！", "N")),
				rows("enterDBA", "select c_usr_id,c_rcvusr_id,c_msg,c_needrtflag from ts_msg"));
		assertTrue(out.contains("WeChat sent to st_aud (tenant DBA): mail of st_w [Plan], task T1"), out);
	}

	// addNewTrkMsg: a follow-up message from System with the next 8-digit serial
	@Test
	void addNewTrkMsg() throws Exception {
		// An existing serial 00000041 sets the start; the new row must get 00000042, zero-padded
		// to 8 digits.
		exec("enterDBA", "insert into ts_msg(c_sernum,c_usr_id,c_rcvusr_id,c_msg,c_del) values('00000041','System','admin','x','N')");
		bean.addNewTrkMsg("DBA", "st_t", "3", "甲,乙");
		// Sent from System, with the count and the names placed in the text.
		assertEquals(Arrays.asList("00000042", "System", "你有3个客户已到跟进限天,请及时跟进:甲,乙", "N", "客户跟进消息"), rows("enterDBA",
				"select c_sernum,c_usr_id,c_msg,c_del,c_msgsort from ts_msg where c_rcvusr_id='st_t'").get(0));
	}
}
