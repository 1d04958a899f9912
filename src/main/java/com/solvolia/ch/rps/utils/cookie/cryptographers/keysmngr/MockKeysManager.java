/*
 * Loads two fixed hex keys, one for signing and one for encryption, from configuration and hands
 * them out as cookie keys. setConfiguration must run first: it decodes both keys and builds the
 * current key set. Later getCookieKeys calls reuse the same two byte arrays under whatever
 * generation id is requested.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * 
 * Mock keys manager with fixed keys.
 * 
 * Should not be used in production system! 
 *
 */
public class MockKeysManager implements CookieKeysManager {
	private static final Logger LOGGER = Logger.getLogger(MockKeysManager.class);
	private byte[] signatureKey = null;
	private byte[] encryptionKey = null;
	private CookieKeys keys = null;
	
	/* (non-Javadoc)
	 * @see com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysManager#setConfiguration(org.apache.commons.configuration.Configuration)
	 */
	@Override
	public void setConfiguration(Configuration configuration) {
		try {
			// Hex.decodeHex throws DecoderException for odd-length or non-hex strings; for
			// example, "0a1B" decodes to the two bytes 0x0a and 0x1b.
			encryptionKey = Hex.decodeHex(configuration.getString("cookieCryptographer.keysManager.mock.encryptionKey").toCharArray());
			signatureKey = Hex.decodeHex(configuration.getString("cookieCryptographer.keysManager.mock.signatureKey").toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Encryption/signature key is invalid. Shouuld be 32 characters hexadecimal string. " + e.getMessage() , e);
		}
		// The current keys are built once here and always carry generation 1, so
		// getCurrentCookieKeys returns null until setConfiguration has run.
		keys = new CookieKeys(1, signatureKey, encryptionKey);
		LOGGER.info("Mock keys manager set with keys from configuration:\n" + keys.toString());
	}

	/* (non-Javadoc)
	 * @see com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysManager#getCookieKeys(int)
	 */
	@Override
	public CookieKeys getCookieKeys(int generationId) {
		// No lookup takes place: any requested id, such as 7, gets the same two keys labelled 7.
		return new CookieKeys(generationId, signatureKey, encryptionKey);
	}

	/* (non-Javadoc)
	 * @see com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysManager#getCurrentCookieKeys()
	 */
	@Override
	public CookieKeys getCurrentCookieKeys() {
		return keys;
	}

}
