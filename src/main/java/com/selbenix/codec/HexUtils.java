package com.selbenix.codec;

import java.util.Locale;

/**
 * Hex and binary text conversions used for the host's settings bytes. Hex text is upper case and
 * two digits a byte; binary text is eight digits a byte, most significant bit first.
 */
public class HexUtils {

	public static String byteToHex(byte b) {
		return String.format(Locale.US, "%02X", b & 0xFF);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(byteToHex(b));
		}
		return builder.toString();
	}

	/**
	 * "05" gives "00000101"; each hex digit gives four binary digits, and a single digit is read
	 * as a whole byte, so "5" gives "00000101" too.
	 */
	public static String hexToBinary(String hex) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
			builder.append("0000".substring(bits.length())).append(bits);
		}
		return builder.length() < 8 ? "00000000".substring(builder.length()) + builder : builder.toString();
	}

	/**
	 * "00000101" gives "05"; each four binary digits give one hex digit.
	 */
	public static String binaryToHex(String binary) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i + 4 <= binary.length(); i += 4) {
			builder.append(Integer.toHexString(Integer.parseInt(binary.substring(i, i + 4), 2)));
		}
		return builder.toString().toUpperCase(Locale.US);
	}

	public static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	public static boolean isHexString(String text) {
		return text != null && text.matches("[0-9A-Fa-f]+");
	}
}
