/*
 * Answers admin queries over acct_history: total amounts moved and transaction lists, filtered by
 * time range and optionally by agent or user. The public entry points check the admin signature,
 * then call getMoney or getTransaction in a loop until the result is not a failure. Both helpers
 * borrow a pooled connection and build their SQL and bound values through getStatment. They then
 * return the connection to the pool, or invalidate it on error. Failure is signalled by -1 for
 * amounts and null for lists, which is what the retry loops test.
 */
package vng.zingme.payment.admin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import vng.zingme.payment.model.util.Config;
import vng.zingme.payment.model.util.DBConnectionManager;
import vng.zingme.payment.thrift.T_Transaction;
import vng.zingme.util.DateUtil;

public class AdminDao {
	private static final Logger log = Logger.getLogger(AdminDao.class.getName());
	/**
	 * Milliseconds; used only after a SQL error, divided down to seconds for the isValid check.
	 */
	public static final int DEFAULT_TIMEOUT = 1000;

	/**
	 * Action codes for getTotalMoneyTransferredOnUser: PUSH and BILL add a tti filter in
	 * getStatment, while PULL or any other value adds none.
	 */
	public static final int ACTION_PUSH = 1;
	
	public static final int ACTION_BILL = 2;
	
	public static final int ACTION_PULL = 3;
	
	public static double getTotalMoneyTransferredOnApp(String agentID, String startTime, String endTime,
			String signature) {
		log.info("getTotalMoneyTransferredOnApp has been call: agentID= " + agentID + " startTime="
				+ startTime + " EndTime=" + endTime);
		// Only a checkAdmin result of -1011 lets the query run; any other result is logged and
		// answered with 0.
		if (AdminModel.checkAdmin(signature) == -1011) {
			double money = -1;
			// An agentID of "w", in any case, drops the agent filter so the total covers every
			// agent.
			if ("w".compareToIgnoreCase(agentID) == 0)
				agentID = null;
			
			// retry until the query succeeds
			while (money < 0) {
				// getMoney returns -1 only on failure; a rejected time range yields 0, so it ends
				// the loop and comes back as 0 rather than as an error.
				money = getMoney(agentID, null, startTime, endTime,0);
			}
			
			return money;
		}
		log.info("Not valid admin-signature!: agentID= " + agentID + " startTime=" + startTime
				+ " EndTime=" + endTime);
		return 0;
	}

	public static double getTotalMoneyTransferredOnUser(String userID, String startTime, String endTime,int action,
			String signature) {
		log.info("getTotalMoneyTransferredOnUser has been call: userID= " + userID + " startTime="
				+ startTime + " EndTime=" + endTime);
		if (AdminModel.checkAdmin(signature) == -1011) {
			double money = -1;
			
			// retry until the query succeeds
			while (money < 0) {
				// action narrows the query only here, because getStatment applies it only when
				// userID is set; e.g. ACTION_BILL adds tti='22'.
				money = getMoney(null, userID, startTime, endTime,action);
			}
			
			return money;
		}
		log.info("Not valid admin-signature!: userID= " + userID + " startTime=" + startTime
				+ " EndTime=" + endTime);
		return 0;
	}

	public static List<T_Transaction> getTransactionsOnApp(String agentID, String startTime,
			String endTime, String signature) {
		log.info("getTransactionsOnApp has been call: agentID= " + agentID + " startTime=" + startTime
				+ " EndTime=" + endTime);
		if (AdminModel.checkAdmin(signature) == -1011) {
			if ("w".compareToIgnoreCase(agentID) == 0)
				agentID = null;
			
			// retry until the query succeeds
			List<T_Transaction> list = null;
			while (list == null) {
				// A rejected time range gives an empty list, not null, so it also ends the loop.
				list = getTransaction(agentID, null, startTime, endTime);
			}
			
			return list;
		}
		log.info("Not valid admin-signature!: agentID= " + agentID + " startTime=" + startTime
				+ " EndTime=" + endTime);
		return null;
	}

	public static List<T_Transaction> getTransactionsOnUser(String userID, String startTime,
			String endTime, String signature) {
		log.info("getTransactionsOnUser has been call: userID= " + userID + " startTime="
				+ startTime + " EndTime=" + endTime);
		if (AdminModel.checkAdmin(signature) == -1011) {
			// retry until the query succeeds
			List<T_Transaction> list = null;
			while (list == null) {
				list = getTransaction(null, userID, startTime, endTime);
			}
			
			return list;
		}
		log.info("Not valid admin-signature!: userID= " + userID + " startTime=" + startTime
				+ " EndTime=" + endTime);
		return null;
	}

	/**
	 * Returns null on any connection or query failure, which callers treat as a signal to retry.
	 * The connection goes back to the pool on success and on a rejected time range; every failure
	 * path invalidates it.
	 */
	public static List<T_Transaction> getTransaction(String agentID, String userID, 
			String startTime,String endTime) {
		List<T_Transaction> result = null;
		Connection connection = null;
		try {
			// Waits up to Config.timeOut for a pooled connection; any exception leaves connection
			// null and leads to the null return below.
			connection = DBConnectionManager.getInstance().getConnection(Config.timeOut);
		} catch (Exception e) {
			DBConnectionManager.getInstance().invalidateConnection(connection);
			log.warn("AdminDao:getTransaction getConnection: " + e.getMessage());
		}

		if (connection == null) {
			log.warn("AdminDao:getTransaction connection-db null!");
			return null;
		}
		// The list is created only after a connection is held, so the rejected-range path below
		// returns an empty list that callers accept.
		result = new LinkedList<T_Transaction>();
		List<String> params = new LinkedList<String>();
		String statment = getStatment(agentID, userID, startTime, endTime,false,0,params);
		log.info("Select statment: "+statment);
		if (statment == null) {
			DBConnectionManager.getInstance().returnConnection(connection);
			return result;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(statment);
			for (int i = 0; i < params.size(); i++)
				ps.setString(i + 1, params.get(i));
			ResultSet rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					T_Transaction transaction = new T_Transaction();
					transaction.userID = rs.getString("userID");
					transaction.tti = rs.getString("tti");
					transaction.agentID = rs.getString("agentID");
					transaction.txID = rs.getString("txID");
					transaction.amount = rs.getDouble("amount");
					// lastUpdate is the fallback time; the lookup below replaces it when
					// transactions has a row with the same txID, so each result row costs one
					// extra query on the same connection.
					transaction.txTime = rs.getString("lastUpdate");
					// prefer the original transaction time when it exists
					PreparedStatement psTxTime = connection.prepareStatement(
							"select txTime from transactions t where t.txID=?");
					psTxTime.setString(1, transaction.txID);
					ResultSet rsTxTime = psTxTime.executeQuery();
					if (rsTxTime != null) {
						if (rsTxTime.next())
							transaction.txTime = rsTxTime.getString("txTime");
					}
					psTxTime.close();
					result.add(transaction);
				}
			}
			ps.close();
			// The connection goes back only after all rows and their lookups are read, since the
			// lookups reuse it.
			DBConnectionManager.getInstance().returnConnection(connection);
		} catch (SQLException e) {
			log.warn(e);
			// The connection is closed here only if it is still open and fails isValid, which takes
			// seconds where DEFAULT_TIMEOUT is in milliseconds.
			try {
				if (connection != null && !connection.isClosed() && !connection.isValid(DEFAULT_TIMEOUT / 1000))
					connection.close();
			} catch (Exception e1) {
				log.warn(e1);
			}// end try
			DBConnectionManager.getInstance().invalidateConnection(connection);
			result =null;
		} catch (Exception e) {
			DBConnectionManager.getInstance().invalidateConnection(connection);
			log.warn(e);
			result =null;
		}
		return result;
	}

	/**
	 * Returns the summed amount for the filters, 0 for a rejected time range, and -1 on any
	 * connection or query failure, which the callers retry.
	 */
	public static double getMoney(String agentID, String userID, String startTime, String endTime,int action) {
		double money = 0;
		Connection connection = null;
		try {
			connection = DBConnectionManager.getInstance().getConnection(Config.timeOut);
		} catch (Exception e) {
			DBConnectionManager.getInstance().invalidateConnection(connection);
			log.warn("AdminDao:getMoney getConnection: " + e.getMessage());
		}

		if (connection == null) {
			log.warn("AdminDao:getTransaction connection-db null!");
			return -1;
		}

		List<String> params = new LinkedList<String>();
		String statment = getStatment(agentID, userID, startTime, endTime,true,action,params);
		log.info("Select statment: "+statment);
		if (statment == null) {
			DBConnectionManager.getInstance().returnConnection(connection);
			return money;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(statment);
			for (int i = 0; i < params.size(); i++)
				ps.setString(i + 1, params.get(i));
			ResultSet rs = ps.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					// sum(amount) over no matching rows is SQL NULL, which getDouble reads as 0,
					// so an empty range also gives 0.
					money = rs.getDouble(1);
				}
			}
			ps.close();
			DBConnectionManager.getInstance().returnConnection(connection);
		} catch (SQLException e) {
			log.warn(e);
			try {
				if (connection != null && !connection.isClosed() && !connection.isValid(DEFAULT_TIMEOUT / 1000))
					connection.close();
			} catch (Exception e1) {
				log.warn(e1);
			}
			DBConnectionManager.getInstance().invalidateConnection(connection);
			money =-1;
		} catch (Exception e) {
			DBConnectionManager.getInstance().invalidateConnection(connection);
			log.warn(e);
			money =-1;
		}
		return money;

	}

	/**
	 * Builds the acct_history query and fills params with the values to bind.
	 * Returns null when startTime is not in the past or lies after endTime
	 * ("0" means no end time).
	 */
	private static String getStatment(String agentID, String userID, String startTime, String endTime,boolean isSum,int action,List<String> params) {
		// Timestamps are compared as strings, which matches time order only when startTime and
		// endTime use the same yyyy-MM-dd HH:mm:ss layout as the formatted current time.
		if (startTime.compareToIgnoreCase(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")) >= 0
				|| (!endTime.equals("0") && startTime.compareToIgnoreCase(endTime) > 0))
			return null;

		String statement = null;
		if (isSum)
			 statement = "select sum(amount) from acct_history where lastUpdate>=?";
		else
			statement = "select * from acct_history where lastUpdate>=?";
		// params mirrors the placeholders one to one, so every ? appended below is paired with an
		// add in the same order.
		params.add(startTime);
		if (!endTime.equals("0")) {
			statement += " and lastUpdate<=?";
			params.add(endTime);
		}
		if (agentID != null) {
			statement += " and agentID=?";
			params.add(agentID);
		}
		if (userID != null) {
			statement += " and userID=?";
			params.add(userID);
			// The tti filter is written into the SQL rather than bound; e.g. userID "u1", endTime
			// "0", isSum true and ACTION_BILL give select sum(amount) from acct_history where
			// lastUpdate>=? and userID=? and tti='22' with params [startTime, u1].
			switch (action) {
			case ACTION_PUSH:
				statement+=" and tti='20'";
				break;
			case ACTION_BILL:
				statement+=" and tti='22'";
				break;
			default:
			}
		}
		return statement;
	}
}
