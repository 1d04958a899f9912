/*
 * Holds the signing and encryption keys of one key generation. Key arrays are cloned on the way in
 * and on the way out, so no caller shares the stored arrays.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import com.solvolia.ch.utils.crypto.CryptoException;
import com.solvolia.ch.utils.crypto.CryptoUtils;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * Signing and encryption keys of a cookie keys generation.
 */
public class CookieKeys  {
	private int generationId;
	private byte[] signingKey;
	private byte[] encryptionKey;
	
	/**
	 * Passing a null key array fails here when it is cloned.
	 */
	public CookieKeys(int generationId, byte[] signingKey, byte[] encryptionKey) {
		this.generationId = generationId;
		this.signingKey = signingKey.clone();
		this.encryptionKey = encryptionKey.clone();
	}
	
	/**
	 * Both keys come from separate CryptoUtils random calls, and any CryptoException they raise is
	 * passed on.
	 */
	public CookieKeys(int generationId) throws CryptoException {
		this(generationId, CryptoUtils.getRandomByteArray(16), 
				CryptoUtils.getRandomByteArray(16));
	}
	
	@Override
	public boolean equals(Object obj) {
		CookieKeys other = (CookieKeys)obj;
		
		// Key arrays are compared by content, so two instances built separately for the same
		// generation are equal.
		return ( generationId == other.generationId &&
							Arrays.equals(this.signingKey, other.signingKey) && 
							Arrays.equals(this.encryptionKey, other.encryptionKey) );
	}
	
	@Override
	public int hashCode() {
		// Hashing on the generation id alone stays consistent with equals, because equal instances
		// always share that id.
		return this.generationId;
	}

	public byte[] getEncryptionKey() {
		return this.encryptionKey.clone();
	}

	public int getGenerationId() {
		return this.generationId;
	}

	public byte[] getSigningKey() {
		return this.signingKey.clone();
	}
	
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("GenerationId=").append(this.generationId);
		buff.append("\r\nSigningKey=").append(Hex.encodeHex(this.signingKey));
		buff.append("\r\nEnDeKey=").append(Hex.encodeHex(this.encryptionKey));
		
		return buff.toString();
	}
}
