package vng.zingme.payment.admin;

import vng.zingme.payment.model.util.Config;

public class AdminModel {
	/**
	 * Returns -1011 when the signature is the configured admin signature, -1 otherwise.
	 */
	public static int checkAdmin(String signature) {
		if (signature != null && signature.equals(Config.adminSignature))
			return -1011;
		return -1;
	}
}
