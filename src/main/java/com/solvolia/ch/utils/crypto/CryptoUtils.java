package com.solvolia.ch.utils.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoUtils {

    private static SecureRandom s_random = null;

    private DigestUtil digestSHA256 = null;
    private DigestUtil digestMD5    = null;
    private DigestUtil digestSHA1   = null;

    public static int MASTER_KEY_LENGTH = 16;

	public static void init() throws CryptoException {
		try {
			synchronized (CryptoUtils.class) {
				if (null == s_random) {
					s_random = SecureRandom.getInstance("SHA1PRNG");
				}
			}
		} catch (NoSuchAlgorithmException e) {
		    throw new CryptoException("Initialization of SecureRandom failed: " + e.getMessage(), e);
		}
	}

	/**
	* Calculates the SHA digest over a buffer
	* @param buff input data
	* @return Sha digest calculated
	*/
	public byte[] sha( byte[] buff ) throws CryptoException {
		if (digestSHA1 == null) {
	        digestSHA1 = new DigestUtil("SHA1");
		}
		return digestSHA1.digest(buff);
	}

	/**
	 * Calculates the first 16 bytes of the SHA digest over a buffer.
	 *
	 * @param buff input data
	 * @return 128-bit hash
	 */
	public byte[] sha16(byte[] buff) throws CryptoException {
		byte[] sha16 = new byte[16];
		byte[] sha = sha(buff);
		System.arraycopy(sha, 0, sha16, 0, Math.min(sha16.length, sha.length));
		return sha16;
	}

	/**
	 * Computes SHA-256 hash of the passed message
	 * @param message input message
	 * @return SHA-256 hash
	 */
	public byte[] calculateSHA256(byte[] message) throws CryptoException {
		if (digestSHA256 == null) {
			digestSHA256 = new DigestUtil(null);
		}
		return digestSHA256.digest(message);
	}

	/**
	 * Computes SHA-256 hash of the passed message
	 * @param message input message
	 * @return SHA-256 hash
	 */
	public byte[] calculateSHA256(String message) throws CryptoException {
		if (digestSHA256 == null) {
			digestSHA256 = new DigestUtil(null);
		}
		return digestSHA256.digest(message.getBytes());
	}

	/**
	 * Calculates the MD5 digest over a message followed by a key.
	 *
	 * @param message input data
	 * @param key data appended after the message
	 * @return md5 digest value
	 */
	public byte[] calculateMD5(byte[] message, byte[] key) throws CryptoException {
	    if (digestMD5 == null) {
	        digestMD5 = new DigestUtil("MD5");
	    }
	    return digestMD5.digest(message, key);
	}

	/**
     * Create a degraded key: a combination of a random 8 bytes of data and their HMAC signature.
     *
     * @param masterKey Master key to sign with.
     * @return An 16-byte array.
	 */
	public static byte[] createDegraded128BitKey(byte[] masterKey) throws CryptoException {
	    if (masterKey.length != MASTER_KEY_LENGTH) {
	        throw new CryptoException("Master key with "+MASTER_KEY_LENGTH+" bytes expected");
	    }

	    try {
            byte[] key64 = getRandomByteArray(MASTER_KEY_LENGTH/2);
            HMACSignerUtil macSHA1 = new HMACSignerUtil("HmacSHA1");
            macSHA1.createKeyFromData(masterKey);
            byte[] sign = macSHA1.sign(key64, 0, key64.length);
            byte[] res = new byte[key64.length * 2];
            System.arraycopy(key64, 0, res, 0, key64.length);
            System.arraycopy(sign, 0, res, key64.length, key64.length);
            return res;
        } catch (Exception ex) {
            throw new CryptoException("Failed to created degraded key "+ex);
        }
    }

	/**
	 * Generates random byte array of specified length
	 *
	 * @param size array size
	 * @return generated random byte array
	 * @throws CryptoException thrown when problems with generating byte array
	 */
	 public static byte[] getRandomByteArray(int size) throws CryptoException {
         try {
             byte[] random = new byte[size];

             synchronized (CryptoUtils.class) {
                 if (null == s_random) {
                     s_random = SecureRandom.getInstance("SHA1PRNG");
                 }
                 s_random.nextBytes(random);
            }

            return random;
        } catch (Exception e) {
            throw new CryptoException("Failed to generate random byte array: " + e.getMessage(), e);
        }
    }

}
