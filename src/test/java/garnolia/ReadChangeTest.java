/*
 * Runs MsgSesEJBBean's message paths end to end: sending with msgSnd, listing and reading, marking
 * read, archiving to ts_msgarc, delete flags, archiving by age, workflow checks and registrations.
 * Each send between the three seeded users has its c_sentim overwritten to a fixed minute past
 * BASE, so order and times are known, and send returns the new serial through max(c_sernum).
 * Before each test MsgCache marks the three users read for DBA. After each test the attachment
 * files and the empty directories above them are removed under the relative WAR path. Paged
 * results are a list with the flat page at element 0 and the total as a string at element 1.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.*;

import common.cache.msg.MsgCache;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Reading, changing and deleting messages; registrations
class ReadChangeTest extends DbTest {
	static final String A = "RctA", B = "RctB", C = "RctC";
	/**
	 * Relative to the working directory; msgDel reads attachments from its tmp folder and writes
	 * backups to baktmp.
	 */
	static final String WAR = "jboss/EnterCRM/server/default/deploy/entsoft.war/";
	static final long BASE = Timestamp.valueOf("2024-05-01 08:00:00").getTime();

	@BeforeEach
	void users() throws Exception {
		user(A, "Ann", "S1", "", "", "L");
		user(B, "Bob", "S2", "", "", "L");
		user(C, "Cat", "S3", "", "", "L");
		for (String u : new String[] {A, B, C})
			MsgCache.getInstance("").setReaded("DBA", u);
	}

	@AfterEach
	void files() {
		// Files go first, then tmp, baktmp and the WAR folder itself; File.delete removes a
		// directory only when it is empty, so the order matters.
		for (String f : new String[] {"tmp/RctA.txt", "tmp/RctB.txt", "tmp/RctC.txt", "baktmp/RctA.txt", "baktmp/RctB.txt",
				"baktmp/RctC.txt", "RctOut.txt",
				"tmp", "baktmp", ""})
			new File(WAR + f).delete();
		// Walks back up through the parents, each removed only if empty.
		for (String d : new String[] {"/default/deploy", "/default", ""})
			new File("jboss/EnterCRM/server" + d).delete();
	}

	static Timestamp at(int min) {
		// Example: at(2) is BASE plus 120000 ms, which is 08:02.
		return new Timestamp(BASE + min * 60000L);
	}

	// msgSnd L/S; x = wrkflwnum, curbnsnum, innnam, msgsort, rtflag. Sent time set to at(min); returns the serial
	String send(String from, String to, String msg, int min, String... x) throws Exception {
		// Defaults are no workflow number, step, inner name or sort, with receipt flag Y; given
		// values overwrite from the left.
		String[] v = {"", "", "", "", "Y"};
		System.arraycopy(x, 0, v, 0, x.length);
		assertTrue(bean.msgSnd("DBA", "L", "S", from, to, msg, v[0], v[1], v[2], v[3], v[4]));
		// max works because serials are fixed-width 8-digit strings, so text order equals number
		// order.
		String sn = (String) col("select max(c_sernum) from ts_msg").get(0);
		// Overwrites the send time, so each message's minute is exactly min.
		exec("enterDBA", "update ts_msg set c_sentim=? where c_sernum=?", at(min), sn);
		return sn;
	}

	static List<Object> col(String sql, Object... a) throws Exception {
		List<Object> r = new ArrayList<Object>();
		for (List<Object> row : rows("enterDBA", sql, a))
			r.add(row.get(0));
		return r;
	}

	static List page(Collection c) {
		return (List) ((List) c).get(0);
	}

	// Field k of each record of w entries
	static List pick(Collection c, int w, int k) {
		List l = (List) c, r = new ArrayList();
		// Example: w 6 and k 5 read entries 5, 11 and 17.
		for (int i = k; i < l.size(); i += w)
			r.add(l.get(i));
		return r;
	}

	static void readAt(String sn, Timestamp t) throws Exception {
		exec("enterDBA", "update ts_msg set c_rcvtim=? where c_sernum=?", t, sn);
	}

	// msgRcvAll (2 args): the receiver's messages, 6 entries each, newest first; nothing marked read
	@Test
	void msgRcvAllLists() throws Exception {
		String s1 = send(A, B, "first", 1);
		String s2 = send(C, B, "second", 2);
		send(A, C, "other", 3);
		// Two messages for B, six entries each; record 0 is the newest, from C at minute 2.
		List l = (List) bean.msgRcvAll("", B);
		assertEquals(12, l.size());
		assertEquals(Arrays.asList(C, "Cat", at(2), "second"), l.subList(0, 4));
		assertEquals(Arrays.asList(s2, s1), pick(l, 6, 5));
		assertEquals(Arrays.asList(A, "first"), Arrays.asList(l.get(6), l.get(9)));
		// Both stay unread, because this call marks nothing.
		assertEquals(2, col("select 1 from ts_msg where c_rcvusr_id=? and c_rcvtim is null", B).size());
		// msgChk gives 1 while any unread message waits.
		assertEquals(1, bean.msgChk("DBA", B));
	}

	// Paging: while the unread fill less than a page, all messages are paged (boundaries, unread flag, total)
	@Test
	void msgRcvAllPages() throws Exception {
		for (int i = 1; i <= 3; i++)
			send(A, B, "old" + i, i);
		// old1 to old3 become read, so only new4 and new5 are unread, fewer than the page size of
		// 3.
		bean.flagUnreadMsg("DBA", B);
		send(A, B, "new4", 4);
		send(A, B, "new5", 5);
		List r = (List) bean.msgRcvAll("DBA", B, 3, 1, "");
		// The total is 5 because all messages are paged, newest first, 14 entries each, with Y at
		// entry 7 for unread.
		assertEquals("5", r.get(1));
		assertEquals(42, page(r).size());
		assertEquals(Arrays.asList("new5", "new4", "old3"), pick(page(r), 14, 3));
		assertEquals(Arrays.asList("Y", "Y", "N"), pick(page(r), 14, 7));
		r = (List) bean.msgRcvAll("DBA", B, 3, 2, "");
		assertEquals(Arrays.asList("old2", "old1"), pick(page(r), 14, 3));
		assertEquals(Arrays.asList("N", "N"), pick(page(r), 14, 7));
		assertEquals("5", r.get(1));
		// Page 3 of size 3 over five messages is empty.
		assertEquals(0, page(bean.msgRcvAll("DBA", B, 3, 3, "")).size());
	}

	// Paging: unread messages filling a page come all at once whatever the index, a receipt a sender; then all read, msgChk 0
	@Test
	void msgRcvAllUnreadFirst() throws Exception {
		send(A, B, "r1", 1);
		bean.flagUnreadMsg("DBA", B);
		send(A, B, "u2", 2);
		// u3 asks for no receipt (last argument N).
		send(C, B, "u3", 3, "", "", "", "", "N");
		send(A, B, "u4", 4);
		assertEquals(1, bean.msgChk("DBA", B));
		// Three unread fill the page of 3, so index 5 still returns them, while the total counts
		// all four.
		List r = (List) bean.msgRcvAll("DBA", B, 3, 5, "");
		assertEquals("4", r.get(1));
		assertEquals(Arrays.asList("u4", "u3", "u2"), pick(page(r), 14, 3));
		assertEquals(Arrays.asList("Y", "Y", "Y"), pick(page(r), 14, 7));
		// Only A gets a receipt, quoting its oldest unread u2; C asked for none. right(c_msg,2)
		// keeps the last two characters of the text.
		assertEquals(Arrays.asList(A + "u2"), col("select c_rcvusr_id||right(c_msg,2) from ts_msg where c_usr_id='System' order by 1"));
		// Listing the unread marks them read, so msgChk drops to 0.
		assertEquals(0, bean.msgChk("DBA", B));
		assertTrue(col("select 1 from ts_msg where c_rcvusr_id=? and c_rcvtim is null", B).isEmpty());
	}

	// msgRcvAll paged: hlpmark restricts rows and total; LIKE wildcards in it match literally
	@Test
	void msgRcvAllSearch() throws Exception {
		send(A, B, "cost 50%", 1);
		send(A, B, "cost 50x", 2);
		send(A, B, "other", 3);
		// The percent sign counts as a plain character: only "cost 50%" matches, and the total is
		// 1.
		List r = (List) bean.msgRcvAll("DBA", B, 10, 1, "50%");
		assertEquals("1", r.get(1));
		assertEquals(Arrays.asList("cost 50%"), pick(page(r), 14, 3));
		// A plain term matches two messages.
		assertEquals("2", ((List) bean.msgRcvAll("DBA", B, 10, 1, "cost")).get(1));
	}

	// Read receipt (msgRcvAll): one a sender with its oldest unread text; none for System or needrtflag N; updMsgRtnFlg
	@Test
	void readReceipts() throws Exception {
		send(A, B, "a1", 1);
		String a2 = send(A, B, "a2", 2);
		send(C, B, "c1", 3, "", "", "", "", "N");
		send("System", B, "sys", 4);
		// One receipt per sender: A gets one quoting its oldest unread a1, while C and System get
		// none.
		bean.msgRcvAll("DBA", B, 10, 1, "");
		List<List<Object>> rc = rows("enterDBA", "select c_rcvusr_id,c_msg from ts_msg where c_usr_id='System' and c_rcvusr_id<>?", B);
		assertEquals(1, rc.size());
		assertEquals(A, rc.get(0).get(0));
		// Bob is B's c_nam, and the receipt text ends with a1.
		assertTrue(((String) rc.get(0).get(1)).matches("Bob已收到您发送的消息.*a1"), (String) rc.get(0).get(1));
		assertEquals(1, bean.msgChk("DBA", A));
		assertEquals(0, bean.msgChk("DBA", C));
		// Sets c_rtnflag to 2 on a2 only.
		bean.updMsgRtnFlg("", a2);
		assertEquals(Arrays.asList("2"), col("select c_rtnflag from ts_msg where c_rtnflag is not null"));
		// Field 13 of each record holds c_rtnflag; newest first, a2 is the third of sys, c1, a2,
		// a1.
		assertEquals(Arrays.asList(null, null, "2", null), pick(page(bean.msgRcvAll("DBA", B, 10, 1, "")), 14, 13));
	}

	// msgRcvOne: first unread message sent at or after the time (its fraction dropped)
	@Test
	void msgRcvOne() throws Exception {
		send(A, B, "one", 10);
		send(A, B, "two", 20);
		Timestamp t = at(20);
		// Half a second past at(20); the fraction is dropped, so "two", sent at at(20), still
		// matches.
		t.setNanos(500000000);
		assertEquals(Arrays.asList(A, "Ann", at(20), "two", null), bean.msgRcvOne("", B, t));
		// From at(5) both messages qualify, and "two" is the one returned.
		assertEquals(Arrays.asList(A, "Ann", at(20), "two", null), bean.msgRcvOne("DBA", B, at(5)));
		assertTrue(bean.msgRcvOne("DBA", B, at(21)).isEmpty());
		bean.flagUnreadMsg("DBA", B);
		// After flagUnreadMsg marks everything read, nothing is returned.
		assertTrue(bean.msgRcvOne("DBA", B, at(5)).isEmpty());
	}

	// getAllNewMsg: cached new messages, 14 entries each; a receipt a message (not for needrtflag N); then read
	@Test
	void getAllNewMsg() throws Exception {
		String n1 = send(A, B, "n1", 1, "w.1", "c1", "i1");
		send(C, B, "n2", 2, "", "", "", "", "N");
		assertEquals(1, bean.msgChk("DBA", B));
		// Both messages are new, and the total is the string 2.
		List r = bean.getAllNewMsg("", B);
		assertEquals("2", r.get(1));
		List l = page(r);
		assertEquals(28, l.size());
		assertEquals(Arrays.asList(A, "Ann"), l.subList(0, 2));
		assertEquals(Arrays.asList("n1", "i1"), l.subList(3, 5));
		// Entries 6 to 12 are the serial, receipt flag Y, workflow number, step, null, S and L.
		assertEquals(Arrays.asList(n1, "Y", "w.1", "c1", null, "S", "L"), l.subList(6, 13));
		assertEquals(Arrays.asList(C, "n2"), Arrays.asList(l.get(14), l.get(17)));
		List<Object> rc = col("select c_msg from ts_msg where c_usr_id='System' and c_rcvusr_id=?", A);
		assertEquals(1, rc.size());
		assertTrue(((String) rc.get(0)).matches("Bob已收到您发送的消息.*n1"));
		// C asked for no receipt, so it gets none.
		assertTrue(col("select 1 from ts_msg where c_usr_id='System' and c_rcvusr_id=?", C).isEmpty());
		assertEquals(0, bean.msgChk("DBA", B));
		assertTrue(col("select 1 from ts_msg where c_rcvusr_id=? and c_rcvtim is null", B).isEmpty());
		// A second call finds nothing new: an empty page and the total 0.
		assertEquals(Arrays.asList(new ArrayList(), "0"), bean.getAllNewMsg("DBA", B));
	}

	// flagUnreadMsg: marks only this receiver's unread messages, keeps earlier read times, clears the cache
	@Test
	void flagUnreadMsg() throws Exception {
		String s1 = send(A, B, "x", 1);
		readAt(s1, at(30));
		String s2 = send(A, B, "y", 2);
		String s3 = send(A, C, "z", 3);
		bean.flagUnreadMsg("DBA", B);
		// The earlier read time is kept, not overwritten.
		assertEquals(at(30), col("select c_rcvtim from ts_msg where c_sernum=?", s1).get(0));
		// s2 gets a read time, while C's s3 stays unread.
		assertNotNull(col("select c_rcvtim from ts_msg where c_sernum=?", s2).get(0));
		assertNull(col("select c_rcvtim from ts_msg where c_sernum=?", s3).get(0));
		assertEquals(0, bean.msgChk("DBA", B));
		assertEquals(1, bean.msgChk("DBA", C));
	}

	// msgDialog: both directions, live and archived, newest first, paged by messages
	@Test
	void msgDialog() throws Exception {
		String d1 = send(A, B, "d1", 1);
		send(B, A, "d2", 2);
		send(A, C, "x", 3);
		send(A, B, "d3", 4);
		// d1 moves to ts_msgarc but still counts in the dialog.
		assertTrue(bean.msgDel("DBA", d1));
		List r = (List) bean.msgDialog("", A, B, 2, 1);
		// Three messages between A and B (d1, d2, d3), with the one to C left out; records are 8
		// wide, with the text at 5 and the receiver at 1.
		assertEquals("3", r.get(1));
		assertEquals(Arrays.asList("d3", "d2"), pick(page(r), 8, 5));
		assertEquals(Arrays.asList(B, A), pick(page(r), 8, 1));
		// Either order of the two users gives the dialog; page 2 holds the archived d1 with its
		// serial at entry 0.
		r = (List) bean.msgDialog("DBA", B, A, 2, 2);
		assertEquals(Arrays.asList("00000001", B, A, "Ann"), page(r).subList(0, 4));
		assertEquals("d1", page(r).get(5));
	}

	// msgGetAll: all the receiver's messages, 13 trimmed strings each; none for an empty receiver
	@Test
	void msgGetAll() throws Exception {
		String g1 = send(A, B, "g1", 1, "w", "c", "i");
		bean.flagUnreadMsg("DBA", B);
		String g2 = send(C, B, "g2", 2);
		// g1 was marked read by flagUnreadMsg and g2 was not; 13 entries each, newest first.
		List l = (List) bean.msgGetAll("", B);
		assertEquals(26, l.size());
		assertEquals(Arrays.asList(C, "", "g2", "", "", "", "", "S", "L", "", g2, "Cat"),
				Arrays.asList(l.get(0), l.get(2), l.get(3), l.get(4), l.get(5), l.get(6), l.get(7), l.get(8), l.get(9),
						l.get(10), l.get(11), l.get(12)));
		assertTrue(((String) l.get(1)).startsWith("2024-05-01 08:02"));
		assertEquals(Arrays.asList("g1", "w", "c", "i", g1, "Ann"), Arrays.asList(l.get(16), l.get(17), l.get(18),
				l.get(19), l.get(24), l.get(25)));
		// Entry 2 of a record is the read time: "" for the unread g2, set for g1 at 13 + 2 = 15.
		assertFalse(((String) l.get(15)).isEmpty());
		// An empty receiver gives an empty list.
		assertTrue(bean.msgGetAll("DBA", "").isEmpty());
	}

	// msgGetBySort: the receiver's messages of one sort, first 14 columns by position
	@Test
	void msgGetBySort() throws Exception {
		String s1 = send(A, B, "m1", 1, "w", "c", "i", "K1");
		send(A, B, "m2", 2, "", "", "", "K2");
		send(A, C, "m3", 3, "", "", "", "K1");
		// Only B's K1 message comes back; m3 is K1 too but went to C.
		List l = (List) bean.msgGetBySort("", B, "K1");
		assertEquals(Arrays.asList(s1, A), l.subList(0, 2));
		assertTrue(((String) l.get(2)).startsWith("2024-05-01 08:01"));
		assertEquals(Arrays.asList(B, "m1", "N", null, null, "S", "L", "w", "c", "i", "K1"), l.subList(3, 14));
	}

	// msgGetAllForDeal: only messages with both an inner name and a business step
	@Test
	void msgGetAllForDeal() throws Exception {
		send(A, B, "plain", 1);
		String s2 = send(A, B, "flow", 2, "", "c1", "i1");
		send(A, B, "half", 3, "", "c2", "");
		// Only flow has both an inner name and a step; half has a step but an empty inner name.
		List l = (List) bean.msgGetAllForDeal("", B);
		assertEquals(8, l.size());
		assertEquals(Arrays.asList(s2, A), l.subList(0, 2));
		assertEquals(Arrays.asList(null, "flow", "", "c1", "i1"), l.subList(3, 8));
	}

	// msgGetAllForLook / msgGetAllForShow: the receiver's messages through the procedures, 8 / 7 entries each
	@Test
	void msgGetAllForLookAndShow() throws Exception {
		String s1 = send(A, B, "l1", 1, "w", "c", "i");
		String s2 = send(A, B, "l2", 2);
		send(A, C, "z", 3);
		List l = (List) bean.msgGetAllForLook("", B);
		// Look records are 8 wide, newest first, with the serial at 0.
		assertEquals(Arrays.asList(s2, s1), pick(l, 8, 0));
		assertEquals(Arrays.asList(A, null, "l1", "w", "c", "i"), Arrays.asList(l.get(9), l.get(11), l.get(12),
				l.get(13), l.get(14), l.get(15)));
		l = (List) bean.msgGetAllForShow("DBA", B);
		// Show records are 7 wide, with the text at 3.
		assertEquals(14, l.size());
		assertEquals(Arrays.asList("l2", "l1"), pick(l, 7, 3));
		assertEquals(Arrays.asList(A, null, "l1", "w", "c", "i"), Arrays.asList(l.get(7), l.get(9), l.get(10),
				l.get(11), l.get(12), l.get(13)));
	}

	// msgGetOne: the message's 12 values; empty for an unknown serial
	@Test
	void msgGetOne() throws Exception {
		String s = send(A, B, "one", 1, "w", "c", "i");
		// Twelve values: the sender at 0 and the serial at 11.
		List v = bean.msgGetOne("", s);
		assertEquals(A, v.get(0));
		assertEquals(Arrays.asList(null, "one", "w", "c", "i", null, "S", "L", null, s), v.subList(2, 12));
		assertTrue(bean.msgGetOne("DBA", "99999999").isEmpty());
	}

	// getAllSndMsg (2 args): sent messages, live and archived, newest first; workflow-number suffix rule
	@Test
	void getAllSndMsg() throws Exception {
		// The first extra argument is the workflow number, and it shows in parentheses after the
		// text.
		String s1 = send(A, B, "s1", 1, "a.1;b.2");
		send(A, C, "s2", 2, "x.1;y");
		send(A, B, "s3", 3, "abc");
		send(A, C, "s4", 4, "a.1");
		send(B, A, "not mine", 5);
		assertTrue(bean.msgDel("DBA", s1));
		List l = (List) bean.getAllSndMsg("", A);
		// Four messages sent by A, the archived s1 included; B's message to A is left out, 8
		// entries each.
		assertEquals(32, l.size());
		// "a.1;b.2" becomes "(a.1 b.2 )", each part followed by a space; a single dotted "a.1"
		// becomes "(a.1)"; "abc" without a dot adds nothing; "x.1;y" keeps y.
		assertEquals(Arrays.asList("s4(a.1)", "s3", "s2(x.1 y )", "s1(a.1 b.2 )"), pick(l, 8, 5));
		assertEquals(Arrays.asList(A, "Ann", at(4), C, "Cat"), l.subList(0, 5));
		assertEquals(Arrays.asList(B, "Bob"), l.subList(11, 13));
		// The archived s1 comes last, with its send time at 24 + 2.
		assertEquals(at(1), l.get(26));
	}

	// getAllSndMsg paged: 10 entries a message from both tables, page boundaries, total, search, deleted left out
	@Test
	void getAllSndMsgPaged() throws Exception {
		String p1 = send(A, B, "p1 50%", 1);
		String p2 = send(A, B, "p2", 2, "f.doc");
		send(A, C, "p3 50x", 3);
		send(A, B, "p4", 4);
		send(B, A, "p5", 5);
		assertTrue(bean.msgDel("DBA", p1));
		// p1 is archived and p5 is not A's, so the total is four; page 1 of size 3 holds p4, p3
		// and p2.
		List r = (List) bean.getAllSndMsg("", A, 3, 1, "");
		assertEquals("4", r.get(1));
		assertEquals(Arrays.asList("p4", "p3 50x", "p2"), pick(page(r), 10, 5));
		// p2's record starts at 20, with the attachment name at 8 and the serial at 9.
		assertEquals(Arrays.asList("f.doc", p2), page(r).subList(28, 30));
		r = (List) bean.getAllSndMsg("DBA", A, 3, 2, "");
		assertEquals(Arrays.asList("p1 50%"), pick(page(r), 10, 5));
		// The archived p1 keeps serial 00000001 at entry 9.
		assertEquals("00000001", page(r).get(9));
		// "50%" matches p1 only, reading the percent sign as a plain character.
		r = (List) bean.getAllSndMsg("DBA", A, 3, 1, "50%");
		assertEquals("1", r.get(1));
		assertEquals(Arrays.asList("p1 50%"), pick(page(r), 10, 5));
		bean.delSentMsg("DBA", p2);
		// delSentMsg drops p2 from the total.
		assertEquals("3", ((List) bean.getAllSndMsg("DBA", A, 3, 1, "")).get(1));
	}

	// getAllDelMsg: the receiver's archived messages, latest read first, paged, with total and search
	@Test
	void getAllDelMsg() throws Exception {
		// k4 went to C, so B's archive holds k1 to k3.
		String[] s = {send(A, B, "k1", 1), send(C, B, "k2", 2), send(A, B, "k3", 3), send(A, C, "k4", 4)};
		for (int i = 0; i < 4; i++) {
			readAt(s[i], at(10 + i));
			assertTrue(bean.msgDel("DBA", s[i]));
		}
		List r = (List) bean.getAllDelMsg("", B, 2, 1, "");
		assertEquals("3", r.get(1));
		// Ordered by read time, latest first: k3, read at minute 12, then k2.
		assertEquals(Arrays.asList("k3", "k2"), pick(page(r), 8, 4));
		// Each record holds the sender, name, send time, receiver, text, read time, "" and serial.
		assertEquals(Arrays.asList(A, "Ann", at(3), B, "k3", at(12), "", "00000003"), page(r).subList(0, 8));
		r = (List) bean.getAllDelMsg("DBA", B, 2, 2, "");
		assertEquals(Arrays.asList("k1"), pick(page(r), 8, 4));
		// A search by text finds k2, from C.
		r = (List) bean.getAllDelMsg("DBA", B, 2, 1, "k2");
		assertEquals("1", r.get(1));
		assertEquals(Arrays.asList(C), pick(page(r), 8, 0));
	}

	// Serial numbers: ts_msg and ts_msgarc each take MAX+1 in 8 digits (also after delMsgarc removes a row)
	@Test
	void serialNumbers() throws Exception {
		String[] s = {send(A, B, "a", 1), send(A, B, "b", 2), send(A, B, "c", 3), send(A, B, "d", 4)};
		// With ts_msg empty, serials start at 00000001.
		assertArrayEquals(new String[] {"00000001", "00000002", "00000003", "00000004"}, s);
		for (int i = 0; i < 3; i++)
			assertTrue(bean.msgDel("DBA", s[i]));
		assertEquals(Arrays.asList("00000001", "00000002", "00000003"), col("select c_sernum from ts_msgarc order by 1"));
		bean.delMsgarc("", "00000001");
		assertEquals(Arrays.asList("00000002", "00000003"), col("select c_sernum from ts_msgarc order by 1"));
		assertEquals("2", ((List) bean.getAllDelMsg("DBA", B, 10, 1, "")).get(1));
		// ts_msg now holds only 00000004, so the next serial is 00000005.
		assertEquals("00000005", send(A, B, "e", 5));
		assertTrue(bean.msgDel("DBA", s[3]));
		// The archived row carries serial 00000004 and the text d.
		assertEquals(Arrays.asList("d"), col("select c_msg from ts_msgarc where c_sernum='00000004'"));
	}

	// msgDel: archives the message (receiver, text, flags) and moves its attachment files to baktmp
	@Test
	void msgDel() throws Exception {
		new File(WAR + "tmp").mkdirs();
		// Attachments are named in the workflow-number field and read from tmp; RctOut.txt sits
		// one level up, outside tmp.
		Files.write(new File(WAR + "tmp/RctA.txt").toPath(), "att".getBytes());
		Files.write(new File(WAR + "tmp/RctB.txt").toPath(), "bb".getBytes());
		Files.write(new File(WAR + "RctOut.txt").toPath(), "out".getBytes());
		String m1 = send(A, B, "m1", 1, "RctA.txt", "c", "i");
		String m2 = send(A, C, "m2", 2, "RctA.txt;RctB.txt;../RctOut.txt");
		String m3 = send(A, C, "m3", 3, "../RctOut.txt");
		assertTrue(bean.msgDel("", m1));
		assertTrue(col("select 1 from ts_msg where c_sernum=?", m1).isEmpty());
		assertEquals(Arrays.asList("00000001", A, at(1), B, "m1", "Y", null, "S", "L", "RctA.txt", "c", "i", "", "N"),
				rows("enterDBA", "select c_sernum,c_usr_id,c_sndtim,c_rcv_id,c_msg,c_del,c_rectim,c_sndstl,c_rcvstl,"
						+ "c_wrkflwnum,c_curbnsnum,c_innnam,c_msgsort,c_delflg from ts_msgarc").get(0));
		// A copy reaches baktmp, while tmp/RctA.txt stays after this first delete.
		assertEquals("att", new String(Files.readAllBytes(new File(WAR + "baktmp/RctA.txt").toPath())));
		assertTrue(new File(WAR + "tmp/RctA.txt").exists());
		assertTrue(bean.msgDel("DBA", m2));
		// Deleting m2 removes both tmp files, and RctB.txt is now backed up.
		assertFalse(new File(WAR + "tmp/RctA.txt").exists());
		assertFalse(new File(WAR + "tmp/RctB.txt").exists());
		assertEquals("bb", new String(Files.readAllBytes(new File(WAR + "baktmp/RctB.txt").toPath())));
		assertTrue(bean.msgDel("DBA", m3));
		// ../RctOut.txt, outside tmp, is left untouched.
		assertEquals("out", new String(Files.readAllBytes(new File(WAR + "RctOut.txt").toPath())));
		// An unknown serial gives false.
		assertFalse(bean.msgDel("DBA", "99999999"));
		String m4 = send(A, B, "m4", 4, "", "", "RctFlow");
		exec("enterDBA", "insert into ts_wrkflwcurbns(c_innnam) values('RctFlow')");
		// A message whose inner name is a current workflow node is not archived and stays in
		// ts_msg.
		assertFalse(bean.msgDel("DBA", m4));
		assertEquals(1, col("select 1 from ts_msg where c_sernum=?", m4).size());
		assertEquals(3, col("select 1 from ts_msgarc").size());
		// a backup that cannot be written keeps the attachment and the message
		Files.write(new File(WAR + "tmp/RctC.txt").toPath(), "cc".getBytes());
		// A directory in the backup's place makes the copy fail.
		new File(WAR + "baktmp/RctC.txt").mkdirs();
		String m5 = send(A, B, "m5", 5, "RctC.txt");
		// The delete is refused: the attachment, the message and the archive count stay as they
		// were.
		assertFalse(bean.msgDel("DBA", m5));
		assertTrue(new File(WAR + "tmp/RctC.txt").exists());
		assertEquals(1, col("select 1 from ts_msg where c_sernum=?", m5).size());
		assertEquals(3, col("select 1 from ts_msgarc").size());
	}

	// msgDelEx: deletes the message without archiving it
	@Test
	void msgDelEx() throws Exception {
		String s1 = send(A, B, "a", 1);
		String s2 = send(A, B, "b", 2);
		bean.msgDelEx("", s1);
		assertEquals(Arrays.asList(s2), col("select c_sernum from ts_msg"));
		assertTrue(col("select 1 from ts_msgarc").isEmpty());
	}

	// delSentMsg: flags the serial deleted in ts_msg and ts_msgarc; the rows stay, the sent lists drop them
	@Test
	void delSentMsg() throws Exception {
		String k1 = send(A, B, "k1", 1);
		String k2 = send(A, B, "k2", 2);
		assertTrue(bean.msgDel("DBA", k1));
		// Flags the live k2; the next call flags the archived k1 by its serial.
		bean.delSentMsg("", k2);
		bean.delSentMsg("DBA", "00000001");
		assertEquals(Arrays.asList("Y"), col("select c_delflg from ts_msg"));
		assertEquals(Arrays.asList("Y"), col("select c_delflg from ts_msgarc"));
		// Both sent lists now leave them out: the unpaged list is empty and the paged total is 0.
		assertTrue(bean.getAllSndMsg("DBA", A).isEmpty());
		assertEquals("0", ((List) bean.getAllSndMsg("DBA", A, 10, 1, "")).get(1));
	}

	// msgAutDelItvTim: archives read messages read by midnight N days ago (MSGAUTDELITVTIM), unless in a workflow
	@Test
	void msgAutDelItvTim() throws Exception {
		// B keeps read messages for 3 days, and RctFlow is a current workflow node.
		exec("enterDBA", "insert into ts_usropt(c_usrid,c_optnam,c_optval) values(?,'MSGAUTDELITVTIM','3')", B);
		exec("enterDBA", "insert into ts_wrkflwcurbns(c_innnam) values('RctFlow')");
		LocalDate d = LocalDate.now();
		String o1 = send(A, B, "o1", 1), o2 = send(A, B, "o2", 2), k1 = send(A, B, "k1", 3), k2 = send(A, B, "k2", 4);
		String k3 = send(A, B, "k3", 5, "", "", "RctFlow"), o3 = send(A, B, "o3", 6, "", "", "RctGone");
		String c1 = send(A, C, "c1", 7);
		// The cut-off is midnight three days ago: o1 (four days, noon) and o2 (exactly midnight)
		// go, while k1, one second later, stays, and k2 is unread.
		readAt(o1, Timestamp.valueOf(d.minusDays(4).atTime(12, 0)));
		readAt(o2, Timestamp.valueOf(d.minusDays(3).atStartOfDay()));
		readAt(k1, Timestamp.valueOf(d.minusDays(3).atTime(0, 0, 1)));
		// k3 is old but its inner name RctFlow is a workflow node, so it stays; o3 names no node
		// and goes.
		readAt(k3, Timestamp.valueOf(d.minusDays(10).atStartOfDay()));
		readAt(o3, Timestamp.valueOf(d.minusDays(10).atStartOfDay()));
		readAt(c1, Timestamp.valueOf(d.minusDays(10).atStartOfDay()));
		bean.msgAutDelItvTim("", B);
		// C has no option row, so c1 stays despite its age.
		bean.msgAutDelItvTim("DBA", C);
		assertEquals(Arrays.asList(k1, k2, k3, c1), col("select c_sernum from ts_msg order by 1"));
		assertEquals(Arrays.asList("o1", "o2", "o3"), col("select c_msg from ts_msgarc order by 1"));
		// A setting of 0 archives nothing.
		exec("enterDBA", "update ts_usropt set c_optval='0'");
		bean.msgAutDelItvTim("DBA", B);
		assertEquals(4, col("select 1 from ts_msg").size());
	}

	// isFilEntFlw / isFilEntFlwfor: Y when a workflow node has the inner name; a null name reuses the previous
	@Test
	void isFilEntFlw() throws Exception {
		exec("enterDBA", "insert into ts_wrkflwcurbns(c_innnam) values('RctN1')");
		assertEquals("Y", bean.isFilEntFlw("", "RctN1"));
		assertEquals("N", bean.isFilEntFlw("DBA", "RctN2"));
		ArrayList in = new ArrayList();
		// Records are 14 wide, with the inner name at entry 4; "RctN1 " with its trailing space
		// still matches, and null repeats the previous answer, Y.
		for (String n : new String[] {"RctN2", "RctN1 ", null})
			for (int i = 0; i < 14; i++)
				in.add(i == 4 ? n : "x");
		assertEquals(Arrays.asList("N", "Y", "Y"), bean.isFilEntFlwfor("", in));
	}

	// addNewReg / updAllReg / getAllReg: registrations listed by check mark, 9 entries each
	@Test
	void registrations() throws Exception {
		Timestamp t1 = at(1), t2 = at(2);
		// Two registrations, both listed under check mark N.
		bean.addNewReg("", t1, "Co1", "Dep1", "Nam1", "123", "a@b.c", "try", "desc", "127.0.0.1");
		bean.addNewReg("DBA", t2, "Co2", "Dep2", "Nam2", "456", "d@e.f", "buy", "more", "127.0.0.2");
		List l = (List) bean.getAllReg("", "N");
		assertEquals(18, l.size());
		assertTrue(l.containsAll(Arrays.asList(t1, "Co1", "Dep1", "Nam1", "123", "a@b.c", "try", "desc", "127.0.0.1")));
		// Marks the Co2/Dep2/Nam2 registration Y.
		bean.updAllReg("", "Co2", "Dep2", "Nam2", "Y");
		assertEquals(Arrays.asList(t2, "Co2", "Dep2", "Nam2", "456", "d@e.f", "buy", "more", "127.0.0.2"),
				bean.getAllReg("DBA", "Y"));
		// Nam1 stays under N, at entry 3.
		assertEquals("Nam1", ((List) bean.getAllReg("DBA", "N")).get(3));
		assertEquals(9, bean.getAllReg("DBA", "N").size());
	}
}
