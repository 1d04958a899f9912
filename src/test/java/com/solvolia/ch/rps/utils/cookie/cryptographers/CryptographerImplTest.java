/*
 * Checks that CryptographerImpl turns data and an expiration time into a cookie and back. It also
 * checks that an altered or malformed cookie makes extraction throw CookieManagerException. Before
 * each test, setUp writes a fresh random keys file into a JUnit temporary folder and builds a
 * FileBasedCookieKeys manager on it. It then configures and starts a new cryptographer, so no keys
 * or state carry over between tests.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solvolia.ch.rps.utils.cookie.CookieManagerException;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.FileBasedCookieKeys;

import java.io.File;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptographerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CryptographerImpl cryptographer;

	private final byte[] data = "twenty bytes of data".getBytes();

	/**
	 * One minute after the test instance is built, so cookies made with it read back as OK rather
	 * than Expired.
	 */
	private final long expiration = System.currentTimeMillis() + 60000L;

	@Before
	public void setUp() throws Exception {
		String keysFile = new File(folder.getRoot(), "CookieKeys.dat").getPath();
		// The keys file has to exist before FileBasedCookieKeys is constructed on its path.
		FileBasedCookieKeys.writeRandomFile(keysFile);
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.setProperty("cookieCryptographer.keysManager.fileBased.generationAge", "3600");
		FileBasedCookieKeys keys = new FileBasedCookieKeys(keysFile);
		keys.setConfiguration(configuration);
		cryptographer = new CryptographerImpl();
		// Configuration and keys manager are both set before startup, the same order the other
		// cryptographer tests use.
		cryptographer.setConfiguration(configuration);
		cryptographer.setKeysManager(keys);
		cryptographer.startup();
	}

	@Test
	public void createdCookieGivesBackDataAndExpiration() throws Exception {
		ExtractedCookie extracted = cryptographer.extractData(cryptographer.createCookie(data, expiration));
		assertArrayEquals(data, extracted.getData());
		assertEquals(expiration, extracted.getExpiration());
		assertEquals(CookieCryptographer.OpStatus.OK, extracted.getStatus());

		// 1000 ms after the epoch is long past, so extraction reports Expired, yet it still hands
		// back the decrypted data.
		ExtractedCookie expired = cryptographer.extractData(cryptographer.createCookie(data, 1000L));
		assertEquals(CookieCryptographer.OpStatus.Expired, expired.getStatus());
		assertArrayEquals(data, expired.getData());
	}

	@Test
	public void tamperedOrShortCookieIsRejected() throws Exception {
		byte[] cookie = cryptographer.createCookie(data, expiration);
		// Three rejects: a copy with one bit flipped in byte 6, a copy with its last byte flipped,
		// and 32 zero bytes that createCookie never produced.
		byte[][] bad = { cookie.clone(), cookie.clone(), new byte[32] };
		bad[0][6] ^= 1;
		bad[1][cookie.length - 1] ^= 1;
		for (byte[] eCookie : bad) {
			try {
				cryptographer.extractData(eCookie);
				// Reached only if extractData returned normally for a bad cookie.
				fail("CookieManagerException expected");
			} catch (CookieManagerException e) {
				// expected
			}
		}
	}
}
