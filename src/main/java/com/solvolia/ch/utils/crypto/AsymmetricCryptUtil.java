package com.solvolia.ch.utils.crypto;

import java.security.Key;

import javax.crypto.Cipher;

public class AsymmetricCryptUtil extends AbstractCryptUtil {
	/**
	 * Default algorithm.
	 */
	private static final String DEFAULT_ALGORITHM = "RSA/ECB/PKCS1Padding";

	/** Key. */
	private transient Key key;

	/**
	 * Creates a new AsymmetricCryptUtil instance.
	 *
	 * @param key Key.
	 * @param algoName Algorithm name.
	 */
	public AsymmetricCryptUtil(Key key, String algoName) {
		cipher_algorithm = algoName;
		setKey(key);
	}

    /**
     * Creates a new AsymmetricCryptUtil instance with default algorithm RSA/ECB/PKCS1Padding.
     *
     * @param key Key.
     */
	public AsymmetricCryptUtil(Key key) {
	    this(key, DEFAULT_ALGORITHM);
	}

	@Override
	public boolean isSymmetric() {
		return false;
	}

	/**
	 * Set key.
	 * @param key Key.
	 */
	public final void setKey(Key key) {
		this.key = key;
	}

	@Override
	protected Cipher createCipher(CipherType cipherType) throws CryptoException {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(cipher_algorithm);
			switch (cipherType) {
			case Encrypt:
				cipher.init(Cipher.ENCRYPT_MODE, key);
				break;
			case Decrypt:
				cipher.init(Cipher.DECRYPT_MODE, key);
				break;
			default:
				break;
			}
		} catch (Exception e) {
            throw new CryptoException("Cannot create cipher: " + e.toString(), e);
		}
		return cipher;
	}
}
