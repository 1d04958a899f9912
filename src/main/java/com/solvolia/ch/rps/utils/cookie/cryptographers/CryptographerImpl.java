package com.solvolia.ch.rps.utils.cookie.cryptographers;

import com.solvolia.ch.rps.utils.cookie.CookieManagerException;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeys;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysCacher;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysManager;
import com.solvolia.ch.utils.crypto.AbstractAESCryptUtil;
import com.solvolia.ch.utils.crypto.CBCCryptUtil;
import com.solvolia.ch.utils.crypto.CryptoException;
import com.solvolia.ch.utils.crypto.CryptoUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;

public class CryptographerImpl implements CookieCryptographer {
	/** size of SHA-1 hash */
	private static final int SHA_LENGTH = 20;

	/** Minimal size of a valid cookie. */
	private static final int MIN_COOKIE_SIZE = 33;

	private static final Logger LOGGER = Logger.getLogger(CryptographerImpl.class);
	
	private static final String LOG_PREFIX = "[Cookie Cryptographer]";
	
	/** Default cache expiration, in seconds */
	private static final int CACHE_EXPIRATION = 300000;
			
	/** Cookie keys manager */
	private CookieKeysManager keysManager = null;
	
	/** Tells whether the keys manager should use caching or not */
	private boolean useCache = false;
	
	/** Cookie keys cache expiration time in seconds */
	private int cacheExpiration = 0;
	
	public CryptographerImpl() throws CookieManagerException {
		
		try {
			// Init the crypto library.
			CryptoUtils.init();
		} catch (CryptoException e) {
				throw new CookieManagerException("Failed to initialize crypto library.", e);
		}
	}

	/**
	 * Setter for the injected cookie keys manager.
	 * @param manager
	 */
	public void setKeysManager(CookieKeysManager manager) {
		this.keysManager = manager;
	}
	/**
	 * Reads the cache settings from the configuration.
	 * @param configuration
	 * @throws CookieManagerException
	 */
	public void setConfiguration(Configuration configuration) throws CookieManagerException {
		this.useCache = 
			configuration.getBoolean("cookieCryptographer.cacheEnabled", false);
		
		this.cacheExpiration = 
			configuration.getInt("cookieCryptographer.cacheExpiration", CACHE_EXPIRATION);
	}
	/**
	 * Performs initialization once all the properties were set.
	 */
	public void startup() {
		if (null == this.keysManager)
			throw new NullArgumentException("keysManager");
		
		if (this.useCache) {
			// Set the cached keys manager
			this.keysManager = new CookieKeysCacher(this.keysManager, this.cacheExpiration * 1000L);
		}
	}
	
	/**
	 * Packs the cookie data and expiration time to a cookie and returns the 
	 * resulting cookie blob. This method will encrypt and sign the cookie.
	 * 
	 * @param data - cookie data
	 * @param exp - cookie expiration time
	 * 
	 * @return byte[] of the resulting cookie.
	 * 
	 * @throws CookieManagerException if the keys are missing or the cookie cannot be created.
	 */
	public byte[] createCookie(byte[] data, long exp) throws CookieManagerException {
		if (LOGGER.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder();
			buff.append(LOG_PREFIX).append("Building cookie from blob: ")
				.append(Hex.encodeHex(data))
				.append(" which will expire at: ")
				.append(exp);
			LOGGER.debug(buff.toString());
		}
		
		// Get the current cookie keys
		CookieKeys keys = this.keysManager.getCurrentCookieKeys();
		if (null == keys) {
			throw new CookieManagerException("Cannot create cookie, failed to retrieve the keys.");
		}
		
		ByteBuffer clearCookieBuff = ByteBuffer.allocate(data.length + 8);
		clearCookieBuff.putLong(exp);
		clearCookieBuff.put(data);
		
		// The encrypted cookie and its signature
		byte[] eCookie = null;
		byte[] cookieSigning = null;
		
		try{
			// Encrypt cookie data - expiration and data
			AbstractAESCryptUtil util;
			
			util = new CBCCryptUtil(keys.getEncryptionKey(), clearCookieBuff.array());
			
			eCookie = util.encrypt();
			
			cookieSigning = signCookie(clearCookieBuff.array(), keys.getSigningKey());
		} catch (CryptoException e) {
			throw new CookieManagerException("Failed to create the cookie: " +e.getMessage(), e);
		} 
		
		
		// Create the final cookie buffer
		ByteBuffer esCookie = ByteBuffer.allocate(4 + eCookie.length + cookieSigning.length);
		
		esCookie.putInt(keys.getGenerationId());
		esCookie.put(eCookie);
		esCookie.put(cookieSigning);
		
		if (LOGGER.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder();
			buff.append(LOG_PREFIX).append("Created cookie: ")
				.append(Hex.encodeHex(esCookie.array()));
			LOGGER.debug(buff.toString());
		}
		
		return esCookie.array();
	}
	
	/**
	 * Parses <code>esCookie</code>, decrypts and returns the extracted cookie information.
	 * 
	 * @param esCookie
	 * @return ExtractedCookie - the extracted data
	 */
	public ExtractedCookie extractData(byte[] esCookie) throws CookieManagerException {
		
		if(null == esCookie) {
			throw new NullArgumentException("esCookie");
		} else if (esCookie.length < MIN_COOKIE_SIZE) {
			throw new CookieManagerException("Parsing error: cookie is too short, should be at " +
				"least " + MIN_COOKIE_SIZE + " bytes");
		}
			
		ExtractedCookieImpl extractedCookie = new ExtractedCookieImpl();
		
		// Set default status of OK. We will change it to 
		// expired if necessary.
		extractedCookie.setStatus(OpStatus.OK);
	
		byte[] clearData = null;
		
		// Wrap the cookie by a buffer
		ByteBuffer esCookieBuff = ByteBuffer.wrap(esCookie);
		
		// Get the generation of the cookie
		int generationId = esCookieBuff.getInt();
		
		// Up to the signature, the buffer is the encrypted cookie data.
		byte[] encData = new byte[esCookieBuff.remaining() - SHA_LENGTH];
		esCookieBuff.get(encData);
		
		// The last 20 bytes are the cookie signature
		byte[] signature = new byte[SHA_LENGTH];
		esCookieBuff.get(signature);

		CookieKeys cookieKeys = null;
		try {
			// First, get keys based on generation number. 
			cookieKeys = this.keysManager.getCookieKeys(generationId);
			byte[] key = cookieKeys.getEncryptionKey();
			
			// Second, decrypt the cookie data
			synchronized(extractedCookie) {
				clearData = new CBCCryptUtil(key, encData).decrypt();
			}
			
		} catch (CryptoException e) {
			LOGGER.error(LOG_PREFIX + "Cannot decrypt the cookie: " + e.getMessage());
			throw new CookieManagerException("Cannot decrypt the cookie: " +
					e.getMessage(), e);
		} 
		
		LOGGER.debug(String.format("ES Cookie: %s, Clear Cookie: %s", 
				Hex.encodeHex(esCookie), Hex.encodeHex(clearData)));
		
		try {
			if(false == this.validateCookieSignature(clearData, signature, cookieKeys.getSigningKey()))
				throw new CookieManagerException("Cookie signature is invalid");
		} catch (CryptoException e) {
			LOGGER.error(LOG_PREFIX + "Cannot validate the cookie: " + e.getMessage());
			throw new CookieManagerException("Cannot validate the cookie: " +
					e.getMessage(), e);
		} 
		
		ByteBuffer buff2 = ByteBuffer.wrap(clearData);
		extractedCookie.setExpiration(buff2.getLong());
		
		if (extractedCookie.getExpiration() < System.currentTimeMillis()) {
			extractedCookie.setStatus(OpStatus.Expired);
		}
		
		clearData = new byte[buff2.remaining()];
		buff2.get(clearData);
		
		extractedCookie.setData(clearData);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(LOG_PREFIX + "Extracted cookie: " + extractedCookie.toString());
		}
		
		return extractedCookie;
	}
	
	/**
	 * Returns the signing of the specified cookie and signing key. 
	 * 
	 * @param cookie - The cookie to create SHA1 hash for
	 * @param signatureKey - signing key
	 * 
	 * @return byte[] - cookie signature
	 * 
	 * @throws CryptoException - if the SHA1 algorithm is not supported.
	 */
	private byte[] signCookie(byte[] cookie, byte[] signatureKey) throws CryptoException {
		ByteBuffer toHash = ByteBuffer.allocate(signatureKey.length + cookie.length);
		toHash.put(signatureKey);
		toHash.put(cookie);
		
        try {
			return MessageDigest.getInstance("SHA1").digest(toHash.array());
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Failed to create SHA1 digest.", e);
		}
	}
	
	/**
	 * Validates that signing of <code>cookie</code> is equal <code>clientSigning</code> 
	 * using key <code>signingKey</code>. 
	 * 
	 * @param cookie
	 * @param clientSigning
	 * @param signingKey
	 * 
	 * @return boolean - true if the validation succeeded, otherwise false.
	 * 
	 * @throws CryptoException - if the SHA1 algorithm is not supported.
	 */
	private boolean validateCookieSignature(byte[] cookie, byte[] clientSigning,
			byte[] signingKey) throws CryptoException {
		byte[] serverSigning = signCookie(cookie, signingKey);
		
		boolean isCorrect = MessageDigest.isEqual(clientSigning, serverSigning); 
		
		if (!isCorrect && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Cookie signature is invalid. Clear cookie:" +
					" %s, Client signature: %s, Server signature: %s",
					Hex.encodeHex(cookie), Hex.encodeHex(clientSigning), 
					Hex.encodeHex(serverSigning)));
		}
		return isCorrect;
	}
}
