/*
 * Loads database, pool and admin settings from config.properties into public static fields when
 * the class is first used; other classes read these fields directly, and they can be reassigned at
 * run time.
 */
package vng.zingme.payment.model.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read once from config.properties on the classpath.
 */
public class Config {
	private static final Logger log = Logger.getLogger(Config.class.getName());
	public static String dbUrl;
	public static String dbUser;
	public static String dbPassword;
	public static int maxConnections;
	public static String adminSignature;
	// milliseconds a caller waits for a pooled connection
	public static int timeOut;

	static {
		Properties props = new Properties();
		// A missing file makes the stream null, so load fails and is only logged; the parseInt
		// calls below then get null and throw, and the class cannot initialize.
		try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
			props.load(in);
		} catch (Exception e) {
			log.error("Config: config.properties not read: " + e);
		}
		dbUrl = props.getProperty("dbUrl");
		dbUser = props.getProperty("dbUser");
		dbPassword = props.getProperty("dbPassword");
		maxConnections = Integer.parseInt(props.getProperty("maxConnections"));
		adminSignature = props.getProperty("adminSignature");
		timeOut = Integer.parseInt(props.getProperty("timeOut"));
	}
}
