/*
 * Checks CookieKeysCacher through CryptographerImpl with caching switched on in the configuration.
 * A cookie made before the manager's keys are replaced must still decrypt afterwards, because the
 * cached keys are used. Building a cacher with an expiration below 1000 must fail.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import static org.junit.Assert.assertArrayEquals;

import com.solvolia.ch.rps.utils.cookie.cryptographers.CryptographerImpl;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class CookieKeysCacherTest {

	@Test
	public void cachedKeysOutliveTheManagersChange() throws Exception {
		MockKeysManager manager = new MockKeysManager();
		manager.setConfiguration(MockKeysManagerTest.mockKeys("11111111111111111111111111111111", "22222222222222222222222222222222"));
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.setProperty("cookieCryptographer.cacheEnabled", "true");
		configuration.setProperty("cookieCryptographer.cacheExpiration", "60");
		CryptographerImpl cryptographer = new CryptographerImpl();
		cryptographer.setConfiguration(configuration);
		cryptographer.setKeysManager(manager);
		cryptographer.startup();

		byte[] data = "sixteen bytes!!!".getBytes();
		// Expiration 5000 is already past; the test reads only getData, which extraction returns
		// even for an expired cookie.
		byte[] cookie = cryptographer.createCookie(data, 5000L);
		// Without the cache the new keys would be used, and the signature would not match.
		manager.setConfiguration(MockKeysManagerTest.mockKeys("33333333333333333333333333333333", "44444444444444444444444444444444"));
		assertArrayEquals(data, cryptographer.extractData(cookie).getData());
	}

	@Test(expected = IllegalArgumentException.class)
	public void expirationUnderOneSecondIsRefused() {
		// 999 is refused with IllegalArgumentException, while the test name puts the lower limit
		// at one second.
		new CookieKeysCacher(new MockKeysManager(), 999L);
	}
}
