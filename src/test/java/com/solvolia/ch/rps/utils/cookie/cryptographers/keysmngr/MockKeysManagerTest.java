/*
 * Checks that MockKeysManager takes hex-encoded encryption and signature keys from configuration.
 * It also checks that a CryptographerImpl using that manager can round-trip a cookie. The mockKeys
 * helper is package-visible and also builds the key configurations for CookieKeysCacherTest.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvolia.ch.rps.utils.cookie.cryptographers.CryptographerImpl;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class MockKeysManagerTest {

	static BaseConfiguration mockKeys(String encryptionKey, String signatureKey) {
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.setProperty("cookieCryptographer.keysManager.mock.encryptionKey", encryptionKey);
		configuration.setProperty("cookieCryptographer.keysManager.mock.signatureKey", signatureKey);
		return configuration;
	}

	@Test
	public void keysFromConfigurationEncryptCookies() throws Exception {
		MockKeysManager manager = new MockKeysManager();
		manager.setConfiguration(mockKeys("000102030405060708090a0b0c0d0e0f", "f094df3ececc6422e0769bf7d1c7002e"));
		CookieKeys keys = manager.getCurrentCookieKeys();
		// The current keys carry generation id 1.
		assertEquals(1, keys.getGenerationId());
		assertArrayEquals(Hex.decodeHex("000102030405060708090a0b0c0d0e0f".toCharArray()), keys.getEncryptionKey());
		// Asking for generation 7 gives keys whose id is 7, the id that was requested.
		assertEquals(7, manager.getCookieKeys(7).getGenerationId());

		CryptographerImpl cryptographer = new CryptographerImpl();
		// An empty configuration leaves every cryptographer setting at its default.
		cryptographer.setConfiguration(new BaseConfiguration());
		cryptographer.setKeysManager(manager);
		cryptographer.startup();
		byte[] data = "sixteen bytes!!!".getBytes();
		byte[] cookie = cryptographer.createCookie(data, 5000L);
		// The cookie begins with 00 00 00 01, the current generation id 1 written as a four-byte
		// big-endian number.
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, java.util.Arrays.copyOf(cookie, 4));
		// Expiration 5000 is already past, but getData is still filled for an expired cookie.
		assertArrayEquals(data, cryptographer.extractData(cookie).getData());
	}

	@Test(expected = IllegalArgumentException.class)
	public void invalidHexKeyIsRejected() {
		// 'g' is not a hex digit, so setConfiguration throws IllegalArgumentException.
		new MockKeysManager().setConfiguration(mockKeys("0g", "00"));
	}
}
