/*
 * Tests ImprovedCookie reading a TypedCookie's serialized form and reading values through its
 * typed getters. It also checks that a copy is independent of its source, that null tags and
 * values are refused, and how unreadable input is handled.
 */
package com.solvolia.ch.rps.utils.cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class ImprovedCookieTest {

	@Test
	public void typedCookieRoundTripAndSafeReads() throws Exception {
		TypedCookie cookie = new TypedCookie();
		cookie.putByte((byte) 1, (byte) 7).putInt((byte) 2, 8).putLong((byte) 3, 9L).putString((byte) 4, "text")
				.putArray((byte) 5, new byte[] { 1, 2 });

		ImprovedCookie copy = new ImprovedCookie(cookie.serialize());
		assertEquals(5, copy.size());
		assertEquals("text", copy.get((byte) 4));
		assertArrayEquals(new byte[] { 1, 2 }, copy.getSafe((byte) 5, byte[].class));
		// getSafe returns the value only when it has the requested type; the int at tag 2 read as
		// Long gives null instead of throwing.
		assertEquals(Integer.valueOf(8), copy.getSafe((byte) 2, Integer.class));
		assertNull(copy.getSafe((byte) 2, Long.class));
		// A Types constant can be passed in place of a Class.
		assertEquals(Long.valueOf(9L), copy.getSafe((byte) 3, Types.LONG));

		// getTypedTags maps each tag to the class of its stored value.
		Map<Byte, Class<?>> tags = copy.getTypedTags();
		assertEquals(Byte.class, tags.get((byte) 1));
		assertEquals(byte[].class, tags.get((byte) 5));
	}

	@Test
	public void copyIsIndependentOfItsSource() {
		ImprovedCookie source = new ImprovedCookie().put((byte) 1, "a");
		ImprovedCookie copy = new ImprovedCookie(source);
		// Adding to the copy must leave the source with its single entry.
		copy.put((byte) 2, "b");
		assertEquals(1, source.size());
		assertEquals("a", copy.get((byte) 1));
	}

	@Test
	public void nullTagOrValueIsRefused() {
		try {
			new ImprovedCookie().put((Byte) null, "a");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Tag must not be null.", e.getMessage());
		}
		try {
			new ImprovedCookie().put((byte) 1, (String) null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Value must not be null.", e.getMessage());
		}
	}

	@Test
	public void malformedBlobGivesEmptyCookie() {
		// Unlike Cookie, a malformed blob or null input gives an empty cookie rather than an
		// exception.
		assertTrue(new ImprovedCookie(new byte[] { 1, 4, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0 }).isEmpty());
		assertTrue(new ImprovedCookie(new byte[] { 1, 9 }).isEmpty());
		assertTrue(new ImprovedCookie((byte[]) null).isEmpty());
	}
}
