/*
 * Exercises the helpers Sort, SortAl and ExceptionHandle with fixed inputs. It then runs two
 * database checks through the inherited bean and query helpers. The first is the five-minute
 * online window that decides who gets an L/L message. The second is that serial numbers stay
 * unique when many sends run at once. UserState is a process-wide singleton, so writing a user's
 * last-seen time there is how a test makes that user online or offline before calling msgSnd.
 */
package garnolia;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import melvavik.ExceptionHandle;
import org.junit.jupiter.api.Test;
import staticobject.UserState;

// The helpers and the rules the jobs rest on
class RulesTest extends DbTest {
	/**
	 * A flat list of letter/number pairs, read two at a time as records; the trailing "x" is an
	 * incomplete record and never appears in any sorted result.
	 */
	static final List<Object> RECS = Arrays.<Object>asList("d", 4, "b", 2, "c", 3, "a", 1, "x");

	// Sort.sort: Vector records by a field, ascending/descending, leftover dropped, other order empty
	@Test
	void sortVector() {
		Vector v = new Vector(RECS);
		// Width 2, sort on field 1 (the number): the values 4,2,3,1 ascending give the pairs
		// a,b,c,d.
		assertEquals(Arrays.asList("a", 1, "b", 2, "c", 3, "d", 4), Sort.sort(v, 2, 1, 0));
		assertEquals(Arrays.asList("d", 4, "c", 3, "b", 2, "a", 1), Sort.sort(v, 2, 0, 1));
		assertTrue(Sort.sort(v, 2, 1, 2).isEmpty());
	}

	// Sort.sortHashMap: each key then its values, records ordered by field 1
	@Test
	void sortHashMap() {
		HashMap m = new HashMap();
		m.put("k1", new ArrayList(Arrays.asList(5, "p")));
		m.put("k2", new ArrayList(Arrays.asList(2, "q")));
		m.put("k3", new ArrayList(Arrays.asList(9, "r")));
		// Each record is the key followed by its two list values; ascending on the numbers 2,5,9
		// puts k2 before k1 before k3.
		assertEquals(Arrays.asList("k2", 2, "q", "k1", 5, "p", "k3", 9, "r"), Sort.sortHashMap(m, 3, 0));
	}

	// SortAl.sort: the same over an ArrayList
	@Test
	void sortArrayList() {
		ArrayList l = new ArrayList(RECS);
		assertEquals(Arrays.asList("a", 1, "b", 2, "c", 3, "d", 4), SortAl.sort(l, 2, 1, 0));
		assertEquals(Arrays.asList("d", 4, "c", 3, "b", 2, "a", 1), SortAl.sort(l, 2, 0, 1));
		// Order value 5 gives an empty list here, the same as order 2 does for the Vector version.
		assertTrue(SortAl.sort(l, 2, 1, 5).isEmpty());
	}

	// ExceptionHandle: "time;code;chinese;english" for types 1-4, others throw
	@Test
	void exceptionHandle() {
		String[] p = ExceptionHandle.exceptionHandle(2, "no row").split(";");
		assertEquals(4, p.length);
		// Parsing the first field checks its format; Timestamp.valueOf throws
		// IllegalArgumentException unless the text is yyyy-mm-dd hh:mm:ss[.f].
		Timestamp.valueOf(p[0]);
		assertEquals(Arrays.asList("02", "该记录不存在", "no row"), Arrays.asList(p).subList(1, 4));
		assertTrue(ExceptionHandle.exceptionHandle(1, "e").contains(";01;该记录已存在;e"));
		assertTrue(ExceptionHandle.exceptionHandle(4, "e").contains(";04;无权限;e"));
		// Types 0 and 5, just outside 1-4, surface as an array index error instead of a returned
		// string.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ExceptionHandle.exceptionHandle(0, "e"));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ExceptionHandle.exceptionHandle(5, "e"));
	}

	// Online rule at the timeout (5 minutes): msgSnd L/L reaches only online users; then msgChk 1, getAllNewMsg, msgChk 0
	@Test
	void onlineTimeoutAndNewMessage() throws Exception {
		user("RTon", "On", "s1", "", "", "L");
		user("RToff", "Off", "s2", "", "", "L");
		// The two users sit ten seconds either side of the five-minute limit, so small delays
		// during the run cannot move either across it.
		long now = System.currentTimeMillis(), limit = 5 * 60 * 1000L;
		UserState.getInstance().setUserState("RTon", "L", now - limit + 10000);
		UserState.getInstance().setUserState("RToff", "L", now - limit - 10000);
		// System sends an L/L text; only the user inside the window should get a ts_msg row.
		assertTrue(bean.msgSnd("DBA", "L", "L", "System", "", "RT hi", "", "", "", ""));
		String q = "select c_msg from ts_msg where c_rcvusr_id=?";
		assertEquals(1, rows("enterDBA", q, "RTon").size());
		assertEquals(0, rows("enterDBA", q, "RToff").size());
		assertEquals(0, bean.msgChk("DBA", "RToff"));
		assertEquals(1, bean.msgChk("DBA", "RTon"));
		ArrayList got = bean.getAllNewMsg("DBA", "RTon");
		// Element 1 is the new-message count as a string; element 0 is a list whose index 3 holds
		// the text.
		assertEquals("1", got.get(1));
		assertEquals("RT hi", ((ArrayList) got.get(0)).get(3));
		assertEquals(0, bean.msgChk("DBA", "RTon"));
	}

	// Concurrent sends: each ts_msg row (onlSnd, wrkFlwSnd, addNewTrkMsg) and each ECP SMS gets its own serial
	@Test
	void concurrentSerials() throws Exception {
		user("RTc", "C", "s3", "", "", "L");
		// RTc is the only member of group RTg, so each F/G send adds exactly one row.
		exec("enterDBA", "insert into ts_grpusr(c_grpid,c_usrid) values('RTg','RTc')");
		// F/G reaches only online members, so RTc is stamped as seen now before the sends start.
		UserState.getInstance().setUserState("RTc", "L", System.currentTimeMillis());
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<Boolean>> jobs = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < 10; i++) {
			// Each task builds its own bean, so any repeated serial comes from concurrent
			// allocation against the shared database and not from a shared bean instance.
			jobs.add(pool.submit(() -> new MsgSesEJBBean().msgSnd("DBA", "L", "S", "System", "RTc", "l", "", "", "", "")));
			jobs.add(pool.submit(() -> new MsgSesEJBBean().msgSnd("DBA", "F", "G", "System", "RTg", "g", "", "", "", "")));
			jobs.add(pool.submit(() -> {
				new MsgSesEJBBean().addNewTrkMsg("DBA", "RTc", "1", "t");
				return true;
			}));
			jobs.add(pool.submit(() -> new MsgSesEJBBean().addEcpSMSList("DBA", "", "e", "13800000001", "0")));
		}
		// shutdown only refuses new tasks; each get() below waits for its task and rethrows a task
		// failure as ExecutionException.
		pool.shutdown();
		for (Future<Boolean> f : jobs)
			assertTrue(f.get());
		// Ten rounds of three ts_msg writers give 30 rows; count(distinct c_sernum) equal to
		// count(*) shows no serial was handed out twice. Both counts come back as Long.
		assertEquals(Arrays.asList(30L, 30L), rows("enterDBA", "select count(*),count(distinct c_sernum) from ts_msg").get(0));
		// The ten addEcpSMSList calls land in SMS.sms_send on a separate pool, again with ten
		// distinct ids.
		assertEquals(Arrays.asList(10L, 10L), rows("enterOracleDSDBA", "select count(*),count(distinct id) from SMS.sms_send").get(0));
	}
}
