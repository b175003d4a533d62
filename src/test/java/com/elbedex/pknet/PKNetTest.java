/*
 * arraycompare compares two byte ranges, each given as array, offset and length, treating bytes as
 * unsigned (0x80 ranks above 0x7F); when one range is a prefix of the other, the longer ranks
 * higher.
 */
package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PKNetTest {

	@Test
	void arraycompareIsUnsignedAndZeroOnlyWhenEqual() {
		byte[] a = { 1, 2, (byte) 0xFF, 9 };
		byte[] b = { 0, 1, 2, (byte) 0xFF };
		assertEquals(0, PKNet.arraycompare(a, 0, 3, b, 1, 3));
		assertTrue(PKNet.arraycompare(a, 0, 4, b, 1, 3) > 0);
		assertTrue(PKNet.arraycompare(b, 0, 2, a, 0, 2) < 0);
		assertTrue(PKNet.arraycompare(new byte[] { (byte) 0x80 }, 0, 1, new byte[] { 0x7F }, 0, 1) > 0);
	}
}
