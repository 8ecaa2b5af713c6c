/*
 * Checks the byte helpers of Binary and StringUtil that line handling and key file names rest on:
 * splitting on CRLF, searches at the edges of the data, hex round trips and the %xx file-name
 * encoding.
 */
package com.belnonex.crypt.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The byte and string rules that the relay relies on.
 */
public class BinaryTest {

	/**
	 * Turns each byte piece back into a String so a whole split result can be compared with
	 * assertArrayEquals.
	 */
	private static String[] strings(List<byte[]> pieces) {
		String[] ret = new String[pieces.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new String(pieces.get(i));
		}
		return ret;
	}

	@Test
	public void splitKeepsEachDelimiterAtTheEndOfItsPiece() {
		// A leading CRLF forms a piece of its own, and text after the last CRLF stays as a final
		// piece without one; data with no CRLF comes back whole as one piece.
		assertArrayEquals(new String[] { "\r\n", "xsend\ta\r\n", "b" },
				strings(new Binary("\r\nxsend\ta\r\nb").split("\r\n")));
		assertArrayEquals(new String[] { "a\r\n" }, strings(new Binary("a\r\n").split("\r\n")));
		assertArrayEquals(new String[] { "abc" }, strings(new Binary("abc").split("\r\n")));
		assertArrayEquals(new String[] { "a" }, strings(new Binary("a").split("\r\n")));
	}

	@Test
	public void searchesHoldAtTheEdges() {
		Binary data = new Binary("ab\r\nab");
		assertEquals(4, data.lastIndexOf("ab"));
		assertEquals(0, new Binary("ab\r\n").lastIndexOf("ab"));
		assertEquals(-1, data.lastIndexOf("ba"));
		// A pattern longer than the data is simply not found.
		assertEquals(-1, data.lastIndexOf("ab\r\nabc"));
		assertTrue(data.startsWith("ab\r\nab"));
		assertFalse(data.startsWith("ab\r\nabc"));
		// An empty prefix does not match, so startsWith needs at least one byte.
		assertFalse(data.startsWith(""));
		assertTrue(data.endsWith("\r\nab"));
		assertFalse(data.endsWith("xab\r\nab"));
		assertFalse(data.endsWith("a"));
	}

	@Test
	public void hexAndFileNameEncoding() {
		byte[] block = { 0, 15, 16, (byte) 0xff };
		assertEquals("000f10ff", StringUtil.toHexString(block));
		assertArrayEquals(block, StringUtil.toByte("000f10ff"));
		// Dots become %2e while letters, digits and underscore pass through; the CJK character
		// below is written as its three UTF-8 bytes, each as lower-case %xx.
		assertEquals("127%2e0%2e0%2e1", StringUtil.encode("127.0.0.1"));
		assertEquals("a_Z9", StringUtil.encode("a_Z9"));
		assertEquals("%e9%8d%b5", StringUtil.encode("\u9375"));
	}
}
