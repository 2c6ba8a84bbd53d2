/*
 * Seeds ts_mail, ts_mailparam, ts_mailusr, ts_mailbody and ts_dpt directly, then checks the
 * mail-list queries of MsgSesEJBBean: paging, sorting, search, and which mailboxes each list
 * covers. Each list comes back as a flat Vector of fixed-width records under a key named after the
 * method, and subj reads one column by stepping through it with the record width. rowCount holds
 * the total, as a string for most methods and as an Integer for getMaiLstAllExbysechNew. ex, nw
 * and self fix the tenant, user and folder, so tests vary only sort, order, page size, page index
 * and search.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

// The mail-list jobs of MsgSesEJBBean over ts_mail and its procedures
class MailListTest extends DbTest {
	/**
	 * param makes ADM and ADM2 admin's mailbox addresses; OWN serves as a user's own mailbox and
	 * DPT as a department's.
	 */
	static final String ADM = "a1@ml.test", ADM2 = "a2@ml.test", OWN = "own@ml.test", DPT = "dpt@ml.test", BOX = "草稿";
	static final String INBOX = "收件箱";

	static void param(String usr, String add) throws Exception {
		// The SMTP port is left empty and SSL is off; only the user and the address vary.
		exec("enterDBA", "insert into ts_mailparam(c_user,c_mailadd,c_mailusr,c_mailpsw,c_smtpadd,c_smtpsslflg,c_smtpport)"
				+ " values(?,?,'u','p','127.0.0.1','N','')", usr, add);
	}

	// One mail, sent i minutes after a fixed time
	static void mail(String usr, String add, String folder, String from, String subj, int i) throws Exception {
		// Example: i = 3 gives 10:03 on the fixed day, so send order follows i.
		exec("enterDBA", "insert into ts_mail(c_user,c_mailadd,c_folder,c_from,c_subject,c_senddate) values(?,?,?,?,?,?)",
				usr, add, folder, from, subj, new Timestamp(Timestamp.valueOf("2024-01-01 10:00:00").getTime() + i * 60000L));
	}

	static void set(String sql, Object... args) throws Exception {
		// Without a where clause every ts_mail row changes; args bind any ? marks in the text.
		exec("enterDBA", "update ts_mail set " + sql, args);
	}

	// s1..s5 of MLa, in admin's mailbox and again in OWN; senders sort as s4,s2,s5,s1,s3
	static void five() throws Exception {
		// Makes ten rows: each subject once under ADM and once under OWN, with sender from[i-1].
		param("admin", ADM);
		String[] from = { "d@o.test", "b@o.test", "e@o.test", "a@o.test", "c@o.test" };
		for (int i = 1; i <= 5; i++) {
			mail("MLa", ADM, BOX, from[i - 1], "s" + i, i);
			mail("MLa", OWN, BOX, from[i - 1], "s" + i, i);
		}
	}

	static List<Object> subj(Hashtable h, String key, int stride) {
		Vector v = (Vector) h.get(key);
		// A length that is not a multiple of stride means the assumed record width is wrong, so
		// the test fails here first.
		assertEquals(0, v.size() % stride);
		List<Object> r = new ArrayList<Object>();
		// Index 6 is the subject in these records; for example, stride 17 reads positions 6, 23
		// and 40.
		for (int i = 6; i < v.size(); i += stride)
			r.add(v.get(i));
		return r;
	}

	static List<Object> sx(Hashtable h) {
		// getMaiLstAllEx records are 17 entries wide; getMaiLstAll, getMaiLstAllSelfEx and
		// getMailNotSetandRead records are 14.
		return subj(h, "getMaiLstAllEx", 17);
	}

	static List<Object> s(Object... o) {
		return Arrays.asList(o);
	}

	Hashtable ex(String srt, int ord, int cnt, int idx, String sea) {
		// The last flag set to Y lists only the mails marked rubbish instead, as the
		// getMaiLstAllExbysech test shows.
		return bean.getMaiLstAllExbysech("", "MLa", BOX, srt, ord, cnt, idx, sea, "N", "N");
	}

	Hashtable nw(String srt, int ord, int cnt, int idx, String sea) {
		// The same arguments as ex, plus two empty trailing strings.
		return bean.getMaiLstAllExbysechNew("", "MLa", BOX, srt, ord, cnt, idx, sea, "N", "N", "", "");
	}

	Hashtable self(String usr, String srt, String rub, int cnt, int idx) {
		// The order flag is fixed at 0. With rub ALL the user's live mails are listed; with N,
		// only those whose c_delflg is 1.
		return bean.getMaiLstAllSelfEx("", usr, srt, rub, 0, cnt, idx);
	}

	// getMaiLstById: mailbox address and attachment names of one mail
	@Test
	void getMaiLstById() throws Exception {
		mail("MLa", OWN, INBOX, "x@o.test", "s", 1);
		set("c_filenam='a.txt'");
		// c_id is generated by the database, and with one row id + 1 names none, so the second
		// list is empty.
		int id = ((Number) rows("enterDBA", "select c_id from ts_mail").get(0).get(0)).intValue();
		assertEquals(s(OWN, "a.txt"), bean.getMaiLstById("", id).get("getMaiLstById"));
		assertEquals(s(), bean.getMaiLstById("", id + 1).get("getMaiLstById"));
	}

	// getMaiLstAllEx (both overloads): the copy msgSnd E/S keeps of a sent mail shows in the sender's folder
	@Test
	void getMaiLstAllExShowsMailCopy() throws Exception {
		user("MLa", "甲", "S1", "", "", "L");
		user("MLb", "乙", "S2", "", "mlb@ml.test", "L");
		param("admin", ADM);
		// GreenMail receives on a free port; mail.smtp.port points at it and is afterwards
		// restored, or cleared if it was unset.
		GreenMail gm = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		gm.start();
		gm.setUser(ADM, "u", "p");
		String port = System.getProperty("mail.smtp.port");
		try {
			System.setProperty("mail.smtp.port", String.valueOf(gm.getSmtp().getPort()));
			// Type E, style S sends from MLa to MLb's address through admin's mailbox ADM, whose
			// u/p login GreenMail accepts.
			assertTrue(bean.msgSnd("", "E", "S", "MLa", "MLb", "hi", "", "", "", ""));
			assertEquals(1, gm.getReceivedMessages().length);
		} finally {
			gm.stop();
			if (port == null)
				System.clearProperty("mail.smtp.port");
			else
				System.setProperty("mail.smtp.port", port);
		}
		String folder = "已发送的邮件";
		// The kept copy lands in this folder of MLa under admin's address, with a subject naming
		// both users by c_nam.
		Hashtable h = bean.getMaiLstAllEx("", "MLa", folder, "", 0, 10, 1);
		Vector v = (Vector) h.get("getMaiLstAllEx");
		assertEquals(s("MLa", ADM, folder), v.subList(0, 3));
		assertEquals("甲  发给 (乙) 的邮件", v.get(6));
		assertEquals("1", h.get("rowCount"));
		// The eight-argument overload with an empty last argument gives the same rows.
		assertEquals(v, bean.getMaiLstAllEx("", "MLa", folder, "", 0, 10, 1, "").get("getMaiLstAllEx"));
		// MLb, the receiver, has no copy in this folder.
		assertEquals(s(), sx(bean.getMaiLstAllEx("", "MLb", folder, "", 0, 10, 1)));
	}

	// getMaiLstAllExbysech (3 overloads): the asked page; rubbish apart; a searched mailbox instead of admin's
	@Test
	void getMaiLstAllExbysech() throws Exception {
		five();
		// Page size 2, index 2 over five mails by send date gives the third and fourth, s3 and s4,
		// while rowCount still counts all five.
		Hashtable h = bean.getMaiLstAllExbysech("", "MLa", BOX, "c_senddate", 0, 2, 2, "", "N");
		assertEquals(s("s3", "s4"), sx(h));
		assertEquals("5", h.get("rowCount"));
		set("c_rubmailflg='1' where c_subject='s5'");
		// With the last flag Y only rubbish mails show; the plain list then counts 4.
		assertEquals(s("s5"), sx(bean.getMaiLstAllExbysech("", "MLa", BOX, "", 0, 10, 1, "", "N", "Y")));
		assertEquals("4", ex("", 0, 2, 2, "").get("rowCount"));
		// Giving OWN as the searched mailbox lists the same subjects from that copy; entry 1 of
		// each record is the mailbox address.
		h = bean.getMaiLstAllExbysech("", "MLa", BOX, "c_senddate", 0, 2, 2, "", "N", "N", OWN, "");
		assertEquals(s("s3", "s4"), sx(h));
		assertEquals(OWN, ((Vector) h.get("getMaiLstAllEx")).get(1));
	}

	// getMaiLstAllExbysechNew: the asked page and the count; the user's department mailbox shows too
	@Test
	void getMaiLstAllExbysechNew() throws Exception {
		five();
		Hashtable h = nw("c_senddate", 0, 2, 2, "");
		assertEquals(s("s3", "s4"), sx(h));
		// Here rowCount is an Integer, not a string as in ex.
		assertEquals(5, h.get("rowCount"));
		user("MLa", "甲", "S1", "", "", "L");
		// The third column of ts_dpt holds the department's mailbox address; MLa joins DP1 next.
		exec("enterDBA", "insert into ts_dpt values('DP1','部门',?,'')", DPT);
		exec("enterDBA", "update ts_usr set c_dpt_id='DP1' where c_id='MLa'");
		mail("MLa", DPT, BOX, "x@o.test", "dpt", 6);
		// Newest first by default: dpt at minute 6 leads, then s5, filling the page of 2.
		assertEquals(s("dpt", "s5"), sx(nw("", 0, 2, 1, "")));
	}

	// getMaiLstAll: the user's mails outside admin's mailbox, bodies kept apart read by body id, paged
	@Test
	void getMaiLstAll() throws Exception {
		param("admin", ADM);
		mail("MLa", OWN, INBOX, "x@o.test", "s1", 1);
		mail("MLa", OWN, INBOX, "x@o.test", "s2", 2);
		mail("MLa", ADM, INBOX, "x@o.test", "adm", 3);
		mail("MLb", OWN, INBOX, "x@o.test", "other", 4);
		set("c_bodyid='B1' where c_subject='s1'");
		set("c_body='inline' where c_subject='s2'");
		exec("enterDBA", "insert into ts_mailbody values('B1','kept apart')");
		// Page size 1, page 2, newest first: s2 fills page 1, so page 2 holds s1, whose body is
		// read from ts_mailbody through c_bodyid B1.
		Hashtable h = bean.getMaiLstAll("", "MLa", 1, 2);
		Vector v = (Vector) h.get("getMaiLstAll");
		assertEquals(s("s1", "kept apart"), v.subList(6, 8));
		// One 14-entry record; rowCount is 2 because admin's mailbox and MLb's mail are left out.
		assertEquals(14, v.size());
		assertEquals("2", h.get("rowCount"));
		// Page 1 holds s2, whose body comes from its own c_body column at entry 7.
		assertEquals("inline", ((Vector) bean.getMaiLstAll("", "MLa", 1, 1).get("getMaiLstAll")).get(7));
	}

	// getMaiLstAllSelfEx: rows through set rowcount, without admin's and the departments' mailboxes
	@Test
	void getMaiLstAllSelfEx() throws Exception {
		param("admin", ADM);
		exec("enterDBA", "insert into ts_dpt values('DP1','部门',?,'')", DPT);
		for (int i = 1; i <= 3; i++)
			mail("MLa", OWN, BOX, "x@o.test", "s" + i, i);
		mail("MLa", ADM, BOX, "x@o.test", "adm", 4);
		mail("MLa", DPT, BOX, "x@o.test", "dpt", 5);
		mail("MLb", OWN, BOX, "x@o.test", "other", 6);
		mail("MLa", OWN, BOX, "x@o.test", "gone", 7);
		set("c_delflg='1' where c_subject='gone'");
		// Page size 2, page 1, newest first gives s3 and s2; the total of 3 leaves out the ADM,
		// DPT, MLb and deleted mails.
		Hashtable h = self("MLa", "", "ALL", 2, 1);
		assertEquals(s("s3", "s2"), subj(h, "getMaiLstAllSelfEx", 14));
		assertEquals("3", h.get("rowCount"));
		assertEquals(s("s1"), subj(self("MLa", "", "ALL", 2, 2), "getMaiLstAllSelfEx", 14));
		assertEquals(s("gone"), subj(self("MLa", "", "N", 9, 1), "getMaiLstAllSelfEx", 14));
		// A null user counts the mails of all users outside admin's and department mailboxes: s1
		// to s3 and other.
		assertEquals("4", self(null, "", "ALL", 9, 1).get("rowCount"));
	}

	// getMaiLst: the senders in admin's mailboxes (each of several) and the user each is assigned to
	@Test
	void getMaiLst() throws Exception {
		param("admin", ADM);
		mail("admin", ADM, INBOX, "x@o.test", "m1", 1);
		mail("admin", ADM, INBOX, "y@o.test", "m2", 2);
		mail("MLa", OWN, INBOX, "z@o.test", "m3", 3);
		exec("enterDBA", "insert into ts_mailusr values('x@o.test','','MLa')");
		assertEquals(s("x@o.test", "MLa", "y@o.test", null), bean.getMaiLst(""));
		param("admin", ADM2);
		mail("admin", ADM2, INBOX, "w@o.test", "m4", 4);
		// A second admin mailbox adds its senders after those of the first.
		assertEquals(s("x@o.test", "MLa", "y@o.test", null, "w@o.test", null), bean.getMaiLst(""));
	}

	// setMaiusr: assigns sender addresses to a user (their mails follow), replacing and giving back the old ones
	@Test
	void setMaiusr() throws Exception {
		param("admin", ADM);
		mail("admin", ADM, INBOX, "x@o.test", "m1", 1);
		mail("MLa", ADM, INBOX, "y@o.test", "m2", 2);
		exec("enterDBA", "insert into ts_mailusr values('y@o.test','','MLa')");
		// MLa's old assignment of y is replaced by x: y's mail goes back to admin, and x's mail
		// moves to MLa.
		bean.setMaiusr("", new String[] { "x@o.test" }, "MLa");
		assertEquals(s(s("x@o.test", "", "MLa")), rows("enterDBA", "select * from ts_mailusr"));
		String users = "select c_user from ts_mail order by c_subject";
		assertEquals(s(s("MLa"), s("admin")), rows("enterDBA", users));
		// An empty array removes every assignment of MLa and returns all its mails to admin.
		bean.setMaiusr("", new String[0], "MLa");
		assertEquals(s(), rows("enterDBA", "select * from ts_mailusr"));
		assertEquals(s(s("admin"), s("admin")), rows("enterDBA", users));
	}

	// getMailaddOwner: the user of a mailbox address, admin as "Admin", "" for none
	@Test
	void getMailaddOwner() throws Exception {
		param("MLa", OWN);
		param("admin", ADM);
		assertEquals("MLa", bean.getMailaddOwner("", OWN));
		assertEquals("Admin", bean.getMailaddOwner("", ADM));
		// An address with a quote that matches no row gives the empty string.
		assertEquals("", bean.getMailaddOwner("", "o'x@ml.test"));
	}

	// getMailNotSetandRead (both overloads): newest inbox mails of the given mailboxes, bodies kept apart by body id
	@Test
	void getMailNotSetandRead() throws Exception {
		for (int i = 1; i <= 7; i++)
			mail("MLa", OWN, INBOX, "x@o.test", "i" + i, i);
		mail("MLa", ADM2, INBOX, "x@o.test", "j", 8);
		mail("MLa", OWN, BOX, "x@o.test", "draft", 9);
		mail("MLa", OWN, INBOX, "x@o.test", "gone", 10);
		mail("MLb", OWN, INBOX, "x@o.test", "other", 11);
		set("c_delflg='1' where c_subject='gone'");
		set("c_bodyid='B7' where c_subject='i7'");
		set("c_body='six' where c_subject='i6'");
		exec("enterDBA", "insert into ts_mailbody values('B7','body seven')");
		// Newest first, 14 entries a record: i7's body comes from ts_mailbody, and i6's from
		// c_body, at 14 + 6 = 20.
		Vector v = (Vector) bean.getMailNotSetandRead("", "MLa", OWN).get("getMaiLstAllEx");
		assertEquals(s("i7", "body seven"), v.subList(6, 8));
		assertEquals(s("i6", "six"), v.subList(20, 22));
		// At most six come back: i1 drops off, and the draft, the deleted mail and MLb's mail are
		// never included.
		assertEquals(s("i7", "i6", "i5", "i4", "i3", "i2"), subj(bean.getMailNotSetandRead("", "MLa", OWN), "getMaiLstAllEx", 14));
		String both = OWN + ";" + ADM2;
		// Mailboxes are joined with ';'. j at minute 8 is newest, so it leads and i2 falls out of
		// the six.
		assertEquals(s("j", "i7", "i6", "i5", "i4", "i3"), subj(bean.getMailNotSetandRead("", "MLa", both), "getMaiLstAllEx", 14));
		// The fourth argument sets the count: 2 gives j and i7, and i7's body sits at 14 + 7 = 21.
		Hashtable h = bean.getMailNotSetandRead("", "MLa", both, 2);
		assertEquals(s("j", "i7"), subj(h, "getMaiLstAllEx", 14));
		assertEquals("body seven", ((Vector) h.get("getMaiLstAllEx")).get(21));
		// A count of 0 returns all eight inbox mails of both mailboxes.
		assertEquals(8, subj(bean.getMailNotSetandRead("", "MLa", both, 0), "getMaiLstAllEx", 14).size());
	}

	// getMailNotSetandReadCount: inbox mails of the given mailboxes, deleted ones left out
	@Test
	void getMailNotSetandReadCount() throws Exception {
		mail("MLa", OWN, INBOX, "x@o.test", "a", 1);
		mail("MLa", ADM2, INBOX, "x@o.test", "b", 2);
		mail("MLa", OWN, INBOX, "x@o.test", "gone", 3);
		mail("MLa", OWN, BOX, "x@o.test", "draft", 4);
		set("c_delflg='1' where c_subject='gone'");
		// Only a counts, the one live mail in OWN's inbox, and the count is an Integer.
		assertEquals(1, bean.getMailNotSetandReadCount("", "MLa", OWN, 6).get("count"));
		// Adding ADM2 brings in b, giving 2.
		assertEquals(2, bean.getMailNotSetandReadCount("", "MLa", OWN + ";" + ADM2, 6).get("count"));
	}

	// setUnlockDoc: frees the documents the user holds locked in the usr pool
	@Test
	void setUnlockDoc() throws Exception {
		Timestamp t = Timestamp.valueOf("2024-01-01 10:00:00");
		exec("usrDBA", "insert into tbi_docinf values('D1','a','MLa',?),('D2','b','MLb',?)", t, t);
		bean.setUnlockDoc("", "MLa");
		// Only MLa's row is released: the holder becomes "" and the time null, while MLb's row
		// keeps both.
		assertEquals(s(s("D1", "", null), s("D2", "MLb", t)),
				rows("usrDBA", "select c_docid,c_ex2,c_datetime1 from tbi_docinf order by 1"));
	}

	// Paging: first, last partial and past-the-end pages; oversized and zero page sizes; -1/-1 for all rows
	@Test
	void pagingBoundaries() throws Exception {
		five();
		// With page size 2 over five mails oldest first, page 1 is s1 and s2, page 3 is s5 alone,
		// and page 4 is empty.
		assertEquals(s("s1", "s2"), sx(ex("c_senddate", 0, 2, 1, "")));
		assertEquals(s("s5"), sx(ex("c_senddate", 0, 2, 3, "")));
		assertEquals(s(), sx(ex("c_senddate", 0, 2, 4, "")));
		// A page size of 1001 returns only s1, not all five rows.
		assertEquals(s("s1"), sx(ex("c_senddate", 0, 1001, 1, "")));
		assertEquals(s("s5"), sx(nw("c_senddate", 0, 2, 3, "")));
		assertEquals(s(), sx(nw("c_senddate", 0, 2, 4, "")));
		// For nw, index 0 with size 5 gives s1 alone, while -1/-1 returns all five.
		assertEquals(s("s1"), sx(nw("c_senddate", 0, 5, 0, "")));
		assertEquals(5, sx(nw("c_senddate", 0, -1, -1, "")).size());
		// self lists newest first, so page 3 of size 2 holds the oldest, s1.
		assertEquals(s("s1"), subj(self("MLa", "", "ALL", 2, 3), "getMaiLstAllSelfEx", 14));
		assertEquals(s(), subj(self("MLa", "", "ALL", 2, 4), "getMaiLstAllSelfEx", 14));
		assertEquals(s("s1"), subj(bean.getMaiLstAll("", "MLa", 2, 3), "getMaiLstAll", 14));
		assertEquals(s(), subj(bean.getMaiLstAll("", "MLa", 2, 4), "getMaiLstAll", 14));
	}

	// Search terms: % and _ match literally, case is ignored, quotes are safe; subject, sender or mailbox
	@Test
	void searchTermsMatchLiterally() throws Exception {
		five();
		String[] subj = { "50% off", "500 off", "a_b", "axb", "O'Neil" };
		for (int i = 0; i < 5; i++)
			set("c_subject=? where c_subject=?", subj[i], "s" + (i + 1));
		for (int n = 0; n < 2; n++) {
			boolean isNew = n == 1;
			// "0%" matches only "50% off": the percent sign counts as a plain character, so "500
			// off" stays out.
			assertEquals(s("50% off"), sx(isNew ? nw("", 0, 10, 1, "0%") : ex("", 0, 10, 1, "0%")));
			// "A_B" matches a_b but not axb: the underscore is a plain character and case is
			// ignored.
			assertEquals(s("a_b"), sx(isNew ? nw("", 0, 10, 1, "A_B") : ex("", 0, 10, 1, "A_B")));
			// Spaces around the term are trimmed, and the quote is matched as text.
			assertEquals(s("O'Neil"), sx(isNew ? nw("", 0, 10, 1, " o'n ") : ex("", 0, 10, 1, " o'n ")));
			// e@o matches the sender of the third mail, whose subject is now a_b.
			assertEquals(s("a_b"), sx(isNew ? nw("", 0, 10, 1, "e@o") : ex("", 0, 10, 1, "e@o")));
			// A1@ML matches admin's mailbox address, so all five rows come back.
			assertEquals(5, sx(isNew ? nw("", 0, 10, 1, "A1@ML") : ex("", 0, 10, 1, "A1@ML")).size());
		}
		assertEquals("1", ex("", 0, 10, 1, "0%").get("rowCount"));
		// nw's rowCount honors the search too, counting 1.
		assertEquals(1, nw("", 0, 10, 1, "a_b").get("rowCount"));
	}

	// Sort keys: a listed column sorts both ways; any other key falls back to newest first and runs no SQL of its own
	@Test
	void sortKeyWhitelist() throws Exception {
		five();
		// Sorted by sender a, b, c, d, e, the subjects come out s4, s2, s5, s1, s3.
		List<Object> byFrom = s("s4", "s2", "s5", "s1", "s3"), newest = s("s5", "s4", "s3", "s2", "s1");
		// Spaces and case around a listed column are ignored.
		assertEquals(byFrom, sx(ex(" C_FROM ", 0, 10, 1, "")));
		assertEquals(s("s3", "s1", "s5", "s2", "s4"), sx(ex("c_from", 1, 10, 1, "")));
		// A key followed by more SQL falls back to newest first.
		assertEquals(newest, sx(ex("c_from; delete from ts_mail", 0, 10, 1, "")));
		// c_body is not a listed sort column, so it also falls back.
		assertEquals(newest, sx(ex("c_body", 0, 10, 1, "")));
		assertEquals(byFrom, sx(nw("c_from", 0, 10, 1, "")));
		assertEquals(s("s3", "s1", "s5", "s2", "s4"), sx(nw("c_from", 1, 10, 1, "")));
		assertEquals(newest, sx(nw("c_from desc; delete from ts_mail", 0, 10, 1, "")));
		assertEquals(newest, sx(nw("(select 1)", 0, 10, 1, "")));
		assertEquals(byFrom, subj(self("MLa", "c_from", "ALL", 9, 1), "getMaiLstAllSelfEx", 14));
		assertEquals(newest, subj(self("MLa", "c_body", "ALL", 9, 1), "getMaiLstAllSelfEx", 14));
		assertEquals(newest, subj(self("MLa", "c_from;drop table ts_mail", "ALL", 9, 1), "getMaiLstAllSelfEx", 14));
		// five() made ten rows, and all of them remain after the sort keys carrying delete and
		// drop text.
		assertEquals(10, rows("enterDBA", "select * from ts_mail").size());
	}
}
