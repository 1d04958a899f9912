/*
 * Checks Validator.validate against an ImprovedCookie holding a byte, an int, a long, a String and
 * a byte array under tags 1 to 5. Validation passes when each param's tag and value match. It
 * fails on any differing value or value type, and null inputs behave as the asserts below show.
 */
package com.solvolia.ch.rps.utils.cookie.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvolia.ch.rps.utils.cookie.ImprovedCookie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValidatorTest {

	private final ImprovedCookie cookie = new ImprovedCookie().put((byte) 1, (byte) 7).put((byte) 2, 8)
			.put((byte) 3, 9L).put((byte) 4, "text").put((byte) 5, new byte[] { 1, 2 });

	/**
	 * Copies into an ArrayList so the list is resizable, unlike the fixed-size view Arrays.asList
	 * returns.
	 */
	private static List<ValidationParam<?>> params(ValidationParam<?>... params) {
		return new ArrayList<ValidationParam<?>>(Arrays.asList(params));
	}

	@Test
	public void matchingParamsOfEachTypeAreValid() {
		// The byte[] param is a new array with equal contents, so byte arrays are compared by
		// content, not by identity.
		assertTrue(Validator.validate(cookie, params(new ValidationParam<Byte>((byte) 1, (byte) 7),
				new ValidationParam<Integer>((byte) 2, 8), new ValidationParam<Long>((byte) 3, 9L),
				new ValidationParam<String>((byte) 4, "text"), new ValidationParam<byte[]>((byte) 5, new byte[] { 1, 2 }))));
		// A null cookie together with a null param list counts as valid.
		assertTrue(Validator.validate(null, null));
	}

	@Test
	public void mismatchingParamsAreInvalid() {
		// Tag 2 holds the int 8, so a Long 8L or a Short 8 fails on its type although the number
		// is equal; the other lists change only the value.
		List<List<ValidationParam<?>>> invalid = Arrays.asList(
				params(new ValidationParam<Byte>((byte) 1, (byte) 6)),
				params(new ValidationParam<Long>((byte) 2, 8L)),
				params(new ValidationParam<Long>((byte) 3, 10L)),
				params(new ValidationParam<String>((byte) 4, "other")),
				params(new ValidationParam<byte[]>((byte) 5, new byte[] { 1 })),
				params(new ValidationParam<Short>((byte) 2, (short) 8)));
		for (List<ValidationParam<?>> params : invalid) {
			assertFalse(Validator.validate(cookie, params));
		}
		// A null cookie with an empty param list is invalid, unlike the null and null case above.
		assertFalse(Validator.validate(null, params()));
		// A real cookie with a null param list is invalid.
		assertFalse(Validator.validate(cookie, null));
	}
}
