package com.solvolia.ch.utils.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

public class DigestUtil implements AbstractSignerUtil {

    public static final String DEFAULT_ALGORITHM = "SHA-256";

	private final transient MessageDigest messDigest;

	public DigestUtil() throws CryptoException {
		try {
		    messDigest = MessageDigest.getInstance(DEFAULT_ALGORITHM);
		} catch (Exception e) {
		    throw new CryptoException(DEFAULT_ALGORITHM + " signing failed: " + e.getMessage(), e);
		}
	}

   /**
    * Initialize Digest algorithm
    * @param algorithm to be used
    */
	public DigestUtil(String algorithm) throws CryptoException {
	    String algorithmName = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
	    try {
	        messDigest = MessageDigest.getInstance(algorithmName);
	    } catch (Exception e) {
	        throw new CryptoException(algorithm + " signing failed: " + e.getMessage(), e);
	    }
	}

	@Override
	public byte[] sign(byte[] array, int offset, int length) throws CryptoException {
		messDigest.update(array, offset, length);
		return messDigest.digest();
	}

	@Override
	public boolean verify(byte[] array, int offset, int length, byte[] signData) throws CryptoException {
		byte[] sgn = sign(array, offset, length);
		return Arrays.equals(sgn, signData);
	}

	@Override
	public int getSignatureLength() {
       return messDigest.getDigestLength();
	}

	@Override
	public boolean isSymmetric() {
		return true;
	}

    /**
     * perform the digest operation, putting the results into the array.
     * @param buf output buffer for the digest operation
     * @param offset offest into the out array
     * @param len the number of bytes to place into out
     * @return the number of bytes placed into out
     * @throws CryptoException on error
     */
    public int digest(byte[] buf,int offset,int len) throws CryptoException{
    	try {
    		return messDigest.digest(buf,offset,len);
    	} catch (Exception e) {
    		throw new CryptoException("The digest operation failed: " + e.getMessage());
    	}
    }

    public byte[] digest(byte[] buf) {
    	return messDigest.digest(buf);
    }

    public byte[] digest(byte[] buf, byte[] key) {
    	messDigest.update(buf);
    	return messDigest.digest(key);
    }

}
