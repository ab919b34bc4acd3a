package vng.zingme.payment.thrift;

/**
 * One acct_history row as the admin reports return it.
 */
public class T_Transaction {
	public String userID;
	public String tti;
	public String agentID;
	public String txID;
	public String txTime;
	public double amount;
}
