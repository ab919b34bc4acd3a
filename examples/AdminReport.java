/*
 * Command-line tool that picks one AdminDao report by its first argument, passes the other four
 * arguments through unchanged, and prints either a single total or one line per transaction.
 */
import java.util.List;

import vng.zingme.payment.admin.AdminDao;
import vng.zingme.payment.thrift.T_Transaction;

/**
 * Runs one admin report and prints it. Arguments:
 * app-total|user-push|user-bill|user-pull|app-tx|user-tx agentOrUserID startTime endTime signature
 */
public class AdminReport {
	public static void main(String[] args) {
		String report = args[0], id = args[1], start = args[2], end = args[3], signature = args[4];
		// Only the three user-* names give a nonzero action, so app-total and both transaction
		// reports reach the later branches.
		int action = report.equals("user-push") ? AdminDao.ACTION_PUSH : report.equals("user-bill")
				? AdminDao.ACTION_BILL : report.equals("user-pull") ? AdminDao.ACTION_PULL : 0;
		if (report.equals("app-total")) {
			System.out.println(AdminDao.getTotalMoneyTransferredOnApp(id, start, end, signature));
		} else if (action != 0) {
			System.out.println(AdminDao.getTotalMoneyTransferredOnUser(id, start, end, action, signature));
		} else {
			// Any name other than app-tx, including an unknown one, runs the per-user transaction
			// report.
			List<T_Transaction> list = report.equals("app-tx") ? AdminDao.getTransactionsOnApp(id, start, end, signature)
					: AdminDao.getTransactionsOnUser(id, start, end, signature);
			for (T_Transaction t : list)
				System.out.println(t.txID + " " + t.userID + " " + t.agentID + " " + t.tti + " " + t.amount + " " + t.txTime);
		}
	}
}
