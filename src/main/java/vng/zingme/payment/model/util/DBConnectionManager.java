package vng.zingme.payment.model.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A pool of at most Config.maxConnections JDBC connections to Config.dbUrl.
 */
public class DBConnectionManager {
	private static final Logger log = Logger.getLogger(DBConnectionManager.class.getName());
	private static final DBConnectionManager instance = new DBConnectionManager();
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private int open = 0;

	public static DBConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Returns an idle connection, or a new one while fewer than the most are open; otherwise
	 * waits up to timeout milliseconds for one to come back, then throws.
	 */
	public synchronized Connection getConnection(int timeout) throws SQLException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (idle.isEmpty() && open >= Config.maxConnections) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new SQLException("no free connection after " + timeout + " ms");
			wait(left);
		}
		if (!idle.isEmpty())
			return idle.removeFirst();
		Connection connection = DriverManager.getConnection(Config.dbUrl, Config.dbUser, Config.dbPassword);
		open++;
		return connection;
	}

	public synchronized void returnConnection(Connection connection) {
		idle.addLast(connection);
		notify();
	}

	/**
	 * Closes the connection quietly and frees its place in the pool; does nothing for null.
	 */
	public synchronized void invalidateConnection(Connection connection) {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (Exception e) {
			log.warn("DBConnectionManager:invalidateConnection " + e.getMessage());
		}
		open--;
		notify();
	}
}
