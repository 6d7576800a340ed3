package com.selbenix.codec;

public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Four dotted decimal parts of 0..255, as in "10.10.100.254".
	 */
	public static boolean isIpAddress(String text) {
		return text != null && text.matches(
				"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * Twelve hex digits, bare or in pairs split by ':' or '-', as in "ACCF23A1B2C3".
	 */
	public static boolean isMacAddress(String text) {
		return text != null && text.matches("[0-9A-Fa-f]{12}|([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");
	}
}
