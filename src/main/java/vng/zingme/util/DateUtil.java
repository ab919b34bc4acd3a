/*
 * Formats a date with a pattern, using a new formatter per call.
 */
package vng.zingme.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
