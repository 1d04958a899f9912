/*
 * Tests SacClient against a local SacServer that is started before each test and stopped after it.
 * Each test builds a client whose configured URL points at that server on a chosen path. Where
 * cookies are made, the client is wired in as the keys manager of a CryptographerImpl. A served
 * path yields keys that encrypt and sign cookies, while an unserved path leaves the client with
 * none.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solvolia.ch.rps.utils.cookie.CookieManagerException;
import com.solvolia.ch.rps.utils.cookie.cryptographers.CryptographerImpl;
import com.solvolia.ch.rps.utils.cookie.cryptographers.ExtractedCookie;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeys;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.SacClient;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SacClient against the SAC server stand-in of stubs/.
 */
public class SacClientTest {

	private SacServer server;

	@Before
	public void setUp() throws Exception {
		server = new SacServer(0, 7200);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SacClient client(String path) {
		BaseConfiguration configuration = new BaseConfiguration();
		// The port is read back from the running server, so the URL follows whatever port it bound
		// to.
		configuration.setProperty("cookieCryptographer.keysManager.sac.url", "http://localhost:" + server.getPort() + path);
		configuration.setProperty("cookieCryptographer.keysManager.sac.timeout", "5");
		SacClient client = new SacClient();
		client.setConfiguration(configuration);
		client.startup();
		return client;
	}

	private static CryptographerImpl cryptographer(SacClient client) throws Exception {
		CryptographerImpl cryptographer = new CryptographerImpl();
		cryptographer.setConfiguration(new BaseConfiguration());
		cryptographer.setKeysManager(client);
		// The keys manager is set before startup, so the cryptographer starts with the SAC client
		// already attached.
		cryptographer.startup();
		return cryptographer;
	}

	@Test
	public void keysFromServerEncryptCookies() throws Exception {
		byte[] data = "twenty bytes of data".getBytes();
		SacClient client = client("/sac/");
		CryptographerImpl cryptographer = cryptographer(client);
		// The cookie is created and extracted by the same cryptographer, so both steps use the
		// keys fetched from the server.
		ExtractedCookie extracted = cryptographer.extractData(cryptographer.createCookie(data, 5000L));
		assertArrayEquals(data, extracted.getData());
		assertEquals(5000L, extracted.getExpiration());

		CookieKeys current = client.getCurrentCookieKeys();
		// Looking the current keys up by their own generation id must return an equal object.
		assertEquals(current, client.getCookieKeys(current.getGenerationId()));
		assertEquals(16, current.getSigningKey().length);
	}

	@Test
	public void serverErrorGivesNoKeys() throws Exception {
		SacClient client = client("/missing/");
		// An unserved path leaves no current keys, and creating a cookie then fails with the
		// message checked below.
		assertNull(client.getCurrentCookieKeys());
		try {
			cryptographer(client).createCookie("twenty bytes of data".getBytes(), 5000L);
			fail("CookieManagerException expected");
		} catch (CookieManagerException e) {
			assertEquals("Cannot create cookie, failed to retrieve the keys.", e.getMessage());
		}
	}
}
