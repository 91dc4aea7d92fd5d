package utils;

import org.apache.commons.lang.StringUtils;

public class StrUtils {

	/** Splits on the literal delimiter and keeps empty fields, so "a||b" gives three. */
	public static String[] split(String line, String delim) {
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(line, delim);
	}

	/** True for null, blank text, or text made only of zeros such as "000". */
	public static boolean isBlankOrZeroString(String s) {
		return StringUtils.isBlank(s) || StringUtils.containsOnly(s, "0");
	}
}
