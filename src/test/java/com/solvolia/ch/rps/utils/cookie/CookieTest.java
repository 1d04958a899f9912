/*
 * Checks that Cookie's tagged values keep their types through serialize and parse, and that
 * malformed blobs are rejected with IllegalArgumentException.
 */
package com.solvolia.ch.rps.utils.cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CookieTest {

	@Test
	public void typedValuesSurviveSerialization() throws Exception {
		Cookie cookie = new Cookie().put((byte) 1, (byte) 7).put((byte) 2, 8).put((byte) 3, 9L)
				.put((byte) 4, "text").put((byte) 5, new byte[] { 1, 2 });
		Cookie copy = new Cookie(cookie.serialize());
		assertEquals(Byte.valueOf((byte) 7), copy.getByte((byte) 1));
		assertEquals(Integer.valueOf(8), copy.getInt((byte) 2));
		assertEquals(Long.valueOf(9L), copy.getLong((byte) 3));
		assertEquals("text", copy.getString((byte) 4));
		assertArrayEquals(new byte[] { 1, 2 }, copy.getArray((byte) 5));
		assertNull(copy.getString((byte) 6));
		// Each entry is a tag, a type code and then the value: tag 5, code 3 for an int, and 1 as
		// four big-endian bytes.
		assertArrayEquals(new byte[] { 5, 3, 0, 0, 0, 1 }, new Cookie().put((byte) 5, 1).serialize());
	}

	@Test
	public void malformedBlobIsRejected() {
		// These blobs have values cut short or lengths that do not fit the data, and each is
		// refused with the same message.
		byte[][] malformed = { { 1, 9 }, { 1, 3, 0 }, { 1, 0, 0, 0, 0, 5, 'a' }, { 1, 0, -1, -1, -1, -1 } };
		for (byte[] blob : malformed) {
			try {
				new Cookie(blob);
				fail("IllegalArgumentException expected");
			} catch (IllegalArgumentException e) {
				assertEquals("buffer", e.getMessage());
			}
		}
	}
}
