/*
 * Checks how TgsUtils looks up token types by byte code and how it refuses missing required
 * parameters, with a message naming the parameter and the type.
 */
package com.solvolia.ch.drm.tokenGenerator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;

import java.util.Collections;

import org.junit.Test;

public class TgsUtilsTest {

	@Test
	public void tokenTypeFromByteCode() {
		assertEquals(TgsUtils.TokenType.Linear, TgsUtils.TokenType.valueOf(Byte.valueOf((byte) 1)));
		assertEquals(TgsUtils.TokenType.VODDownload, TgsUtils.TokenType.valueOf(Byte.valueOf((byte) 3)));
		// An unknown code and null both give null rather than throwing.
		assertNull(TgsUtils.TokenType.valueOf(Byte.valueOf((byte) 4)));
		assertNull(TgsUtils.TokenType.valueOf((Byte) null));
	}

	@Test
	public void requiredParamRejectsNullBlankAndEmptySet() {
		TgsUtils.validateRequiredParam("name", "value");
		TgsUtils.validateRequiredParam("ids", Collections.singleton("1"));
		// Null, whitespace-only text and an empty set each count as missing.
		Object[] invalid = { null, " \t", Collections.emptySet() };
		for (Object value : invalid) {
			try {
				TgsUtils.validateRequiredParam("name", value, TgsUtils.TokenType.VODStreaming);
				fail("TokenProcessingException expected for " + value);
			} catch (TokenProcessingException e) {
				assertEquals(TokenProcessingException.Reason.InvalidInputParameter, e.getReason());
				// The message names the type together with its code, as in VODStreaming(=2).
				assertTrue(e.getMessage(), e.getMessage().contains("name is required for tokenType of VODStreaming(=2)"));
			}
		}
	}
}
