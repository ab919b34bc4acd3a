-- The tables that AdminDao reads; db/setup.sh loads this file, and loading it again changes nothing.
CREATE TABLE IF NOT EXISTS acct_history (
	txID VARCHAR(64),
	userID VARCHAR(64),
	agentID VARCHAR(64),
	tti VARCHAR(8),
	amount DOUBLE,
	lastUpdate DATETIME
);

CREATE TABLE IF NOT EXISTS transactions (
	txID VARCHAR(64),
	txTime DATETIME
);
