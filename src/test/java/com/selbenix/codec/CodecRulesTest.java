/*
 * Checks how HexUtils converts between bytes, hex text and binary text. Also checks the IP, MAC
 * and command-format rules of StringUtil and AtUtils, with accepted and rejected inputs listed
 * side by side.
 */
package com.selbenix.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrenia.atcmd.AtUtils;

import org.junit.Test;

public class CodecRulesTest {

	@Test
	public void hexAndBinaryRoundTrip() {
		assertEquals("05", HexUtils.byteToHex((byte) 5));
		assertEquals("00000101", HexUtils.hexToBinary("05"));
		// A single hex digit still expands to a full eight bits, padded with zeros on the left.
		assertEquals("00000101", HexUtils.hexToBinary("5"));
		assertEquals("05", HexUtils.binaryToHex("00000101"));
		assertEquals("A5", HexUtils.byteToHex((byte) 0xA5));
		// (byte) 0xA5 is -91 as a signed Java byte, and unsignedByte reads it in the 0..255 range,
		// giving 165.
		assertEquals(165, HexUtils.unsignedByte((byte) 0xA5));
		assertEquals("1010010100001111", HexUtils.hexToBinary("A50F"));
		assertEquals("A50F", HexUtils.binaryToHex("1010010100001111"));
	}

	@Test
	public void addressAndCommandRules() {
		for (String ip : new String[] { "10.10.100.254", "0.0.0.0", "255.255.255.255" }) {
			// Both validators must agree on every address in each list.
			assertTrue(ip, StringUtil.isIpAddress(ip) && AtUtils.isValid(ip));
		}
		for (String ip : new String[] { null, "256.1.1.1", "10.10.100", "10.10.100.254.1", "01.2.3.4", "HF-A11" }) {
			assertFalse(ip, StringUtil.isIpAddress(ip) || AtUtils.isValid(ip));
		}
		for (String mac : new String[] { "ACCF23A1B2C3", "ac:cf:23:a1:b2:c3", "AC-CF-23-A1-B2-C3" }) {
			assertTrue(mac, StringUtil.isMacAddress(mac));
		}
		for (String mac : new String[] { null, "ACCF23A1B2C", "ACCF23A1B2C3D", "ACCF23A1B2CG", "AC:CF:23:A1:B2" }) {
			assertFalse(mac, StringUtil.isMacAddress(mac));
		}
		// formatCommand ends a command with one carriage return, and a trailing CRLF is cut back
		// to that single CR.
		assertEquals("AT+Z\r", AtUtils.formatCommand("AT+Z"));
		assertEquals("AT+WSKEY=WPA2PSK,AES,k\r", AtUtils.formatCommand("AT+WSKEY=WPA2PSK,AES,k\r\n"));
	}
}
