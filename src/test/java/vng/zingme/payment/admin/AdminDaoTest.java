/*
 * Integration tests that insert acct_history and transactions rows dated 2001, call each AdminDao
 * report, and check totals, returned rows and per-action filtering. Each test starts from cleared
 * tables. Some tests compare the server's count of open prepared statements before and after a
 * report, to show the report closes what it prepares, and one checks that rejected calls leave the
 * connection pool usable.
 */
package vng.zingme.payment.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vng.zingme.payment.model.util.Config;
import vng.zingme.payment.thrift.T_Transaction;

/**
 * Runs the reports against the MariaDB that db/setup.sh starts, on rows of the year 2001 that
 * each test puts in.
 */
public class AdminDaoTest {
	private static final String SIG = Config.adminSignature;
	private static final String START = "2001-01-01 00:00:00";
	private static final String END = "2001-12-31 23:59:59";

	/**
	 * Server-side prepares, uncached, let the server count the statements that a report leaves open.
	 */
	@BeforeClass
	public static void serverPrepares() {
		// The appended query starts with '?', so dbUrl must carry no parameters of its own; the
		// pool reads Config.dbUrl for each new connection, so reports use these settings too.
		Config.dbUrl += "?useServerPrepStmts=true&cachePrepStmts=false";
	}

	private static String prepared() throws Exception {
		try (Connection connection = DriverManager.getConnection(Config.dbUrl, Config.dbUser, Config.dbPassword);
				ResultSet rs = connection.createStatement().executeQuery("show global status like 'Prepared_stmt_count'")) {
			rs.next();
			return rs.getString(2);
		}
	}

	@Before
	public void clear() throws Exception {
		// Removes all acct_history rows dated before 2002, not only test- rows, so each test's
		// 2001 range holds only its own inserts.
		sql("delete from acct_history where lastUpdate<'2002-01-01'");
		sql("delete from transactions where txID like 'test-%'");
	}

	private static void sql(String statement, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection(Config.dbUrl, Config.dbUser, Config.dbPassword);
				PreparedStatement ps = connection.prepareStatement(statement)) {
			// Parameters are 1-based, so values[0] binds to the first placeholder.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	private static void row(String txID, String userID, String agentID, String tti, double amount, String lastUpdate)
			throws Exception {
		sql("insert into acct_history (txID, userID, agentID, tti, amount, lastUpdate) values (?,?,?,?,?,?)",
				txID, userID, agentID, tti, amount, lastUpdate);
	}

	@Test
	public void totalOnApp() throws Exception {
		row("test-1", "u1", "a1", "20", 10, "2001-01-01 10:00:00");
		row("test-2", "u1", "a1", "20", 5, "2001-03-01 10:00:00");
		row("test-3", "u2", "a2", "22", 7, "2001-01-01 12:00:00");
		String prepared = prepared();
		// Only a1's rows count: 10 + 5 = 15.
		assertEquals(15, AdminDao.getTotalMoneyTransferredOnApp("a1", START, END, SIG), 0);
		assertEquals(prepared, prepared());
		// The test expects agent W to total all three rows: 10 + 5 + 7 = 22.
		assertEquals(22, AdminDao.getTotalMoneyTransferredOnApp("W", START, END, SIG), 0);
		assertEquals(10, AdminDao.getTotalMoneyTransferredOnApp("a1", START, "2001-02-01 00:00:00", SIG), 0);
		// With end "0" the test expects no upper bound, which leaves only the March row of 5.
		assertEquals(5, AdminDao.getTotalMoneyTransferredOnApp("a1", "2001-02-01 00:00:00", "0", SIG), 0);
	}

	@Test
	public void totalOnUserByAction() throws Exception {
		row("test-1", "u1", "a1", "20", 1, "2001-01-01 10:00:00");
		row("test-2", "u1", "a1", "22", 2, "2001-01-01 10:00:00");
		row("test-3", "u1", "a2", "30", 4, "2001-01-01 10:00:00");
		row("test-4", "u2", "a1", "20", 8, "2001-01-01 10:00:00");
		assertEquals(1, AdminDao.getTotalMoneyTransferredOnUser("u1", START, END, AdminDao.ACTION_PUSH, SIG), 0);
		assertEquals(2, AdminDao.getTotalMoneyTransferredOnUser("u1", START, END, AdminDao.ACTION_BILL, SIG), 0);
		// PUSH and BILL pick u1's tti 20 and 22 rows; PULL is expected to sum all of u1's rows, 1
		// + 2 + 4 = 7, and u2's 8 never counts.
		assertEquals(7, AdminDao.getTotalMoneyTransferredOnUser("u1", START, END, AdminDao.ACTION_PULL, SIG), 0);
	}

	@Test
	public void transactionsOnApp() throws Exception {
		row("test-1", "u1", "a1", "20", 10.5, "2001-01-01 10:00:00");
		row("test-2", "u2", "a1", "22", 3, "2001-01-02 10:00:00");
		row("test-3", "u2", "a2", "22", 7, "2001-01-02 10:00:00");
		// Only test-1 gets a transactions row, so its txTime comes from there, while test-2's is
		// expected to equal its lastUpdate.
		sql("insert into transactions (txID, txTime) values (?,?)", "test-1", "2001-01-01 09:59:00");
		String prepared = prepared();
		Map<String, T_Transaction> byID = new HashMap<String, T_Transaction>();
		for (T_Transaction t : AdminDao.getTransactionsOnApp("a1", START, END, SIG))
			byID.put(t.txID, t);
		assertEquals(prepared, prepared());
		// test-3 belongs to a2, so two of the three rows match.
		assertEquals(2, byID.size());
		T_Transaction t = byID.get("test-1");
		assertEquals("u1", t.userID);
		assertEquals("20", t.tti);
		assertEquals("a1", t.agentID);
		assertEquals(10.5, t.amount, 0);
		assertEquals("2001-01-01 09:59:00", t.txTime);
		assertEquals("2001-01-02 10:00:00", byID.get("test-2").txTime);
	}

	@Test
	public void transactionsOnUser() throws Exception {
		row("test-1", "u1", "a1", "20", 10, "2001-01-01 10:00:00");
		row("test-2", "u2", "a1", "22", 3, "2001-01-02 10:00:00");
		List<T_Transaction> list = AdminDao.getTransactionsOnUser("u2", START, END, SIG);
		assertEquals(1, list.size());
		assertEquals("test-2", list.get(0).txID);
		assertEquals(3, list.get(0).amount, 0);
	}

	@Test(timeout = 20000)
	public void rejectedCallsGiveNothingAndKeepThePool() throws Exception {
		row("test-1", "u1", "a1", "20", 10, "2001-01-01 10:00:00");
		// A wrong signature yields 0, a null one yields null, and a start after the end yields 0.
		assertEquals(0, AdminDao.getTotalMoneyTransferredOnApp("w", START, END, "wrong"), 0);
		assertNull(AdminDao.getTransactionsOnUser("u1", START, END, null));
		assertEquals(0, AdminDao.getTotalMoneyTransferredOnApp("a1", END, START, SIG), 0);
		// Each of the maxConnections + 1 passes makes two reports over an empty range; if a report
		// kept its pooled connection, later calls would block once the pool ran out, so finishing
		// inside the 20-second limit shows each report hands it back.
		for (int i = 0; i <= Config.maxConnections; i++) {
			assertEquals(0, AdminDao.getTotalMoneyTransferredOnApp("w", "2999-01-01 00:00:00", "0", SIG), 0);
			assertTrue(AdminDao.getTransactionsOnApp("w", "2999-01-01 00:00:00", "0", SIG).isEmpty());
		}
		// The pool still serves a normal report after all those calls.
		assertEquals(10, AdminDao.getTotalMoneyTransferredOnApp("a1", START, END, SIG), 0);
	}
}
