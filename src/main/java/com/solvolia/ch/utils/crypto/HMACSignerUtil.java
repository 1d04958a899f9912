package com.solvolia.ch.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HMACSignerUtil implements AbstractSignerUtil {

	private static final String DEFAULT_ALGORITHM = "HmacSHA256";

	private transient SecretKey key;
	private transient Mac mac;
	private transient String algorithm;

    /**
     * Instantiate HMAC signer with the default to SHA-256 algorithm.
     */
    public HMACSignerUtil() {
        this(DEFAULT_ALGORITHM);
    }

    /**
     * Instantiate HMAC signer with the specified algorithm.
     * @param algoName MAC algorithm name, or null for the default
     */
    public HMACSignerUtil(String algoName) {
        algorithm = (algoName == null) ? DEFAULT_ALGORITHM : algoName;
    }

    /**
     * Create a random key and initialize it with the default 256 bit.
     *
     * @param rand Random engine to use.
     * @throws CryptoException on error
     */
    public void createRandomKey(SecureRandom rand) throws CryptoException {
        try {
            createKey(rand);
            init();
        } catch (Exception e) {
            throw new CryptoException("Create a random MAC key failed: " + e.getMessage(), e);
        }
    }

    /**
     * Initialize key using provided data.
     * @param keyData Key data to initialize key with.
     * @throws CryptoException on error
     */
    public void createKeyFromData(byte[] keyData) throws CryptoException {
        try {
            key = new SecretKeySpec(keyData.clone(), algorithm);
            init();
        } catch (Exception e) {
            throw new CryptoException("Create MAC key from binary data failed; " + e.getMessage(), e);
        }
    }

    /**
     * Load a serialized key from a file.
     * @param fileName Name of the key file.
     * @throws CryptoException on error
     */
    public void loadKey(String fileName) throws CryptoException {
        File file = new File(fileName);
        if (file.exists()) {
            try {
                ObjectInputStream oin  = new ObjectInputStream(new FileInputStream(fileName));
                try {
                    key = (SecretKeySpec) oin.readObject();
                } finally {
                    oin.close();
                }
                init();
            } catch (Exception e) {
                throw new CryptoException("Failed to load key: " + e.getMessage(), e);
            }
        } else {
            throw new CryptoException("The specified key file " + fileName + " does not exist.");
        }
    }

    /**
     * Create a random MAC key in memory and store it in a file.
     *
     * @param fileName File to store key in.
     * @param rand Random engine to use.
     * @throws CryptoException on error
     */
    public void storeKey(String fileName, SecureRandom rand) throws CryptoException {
        try {
            createKey(rand);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName));
            out.writeObject(key);
            out.close();
            init();
        } catch (Exception e) {
            throw new CryptoException("Create and store MAC key failed: " + e.getMessage(), e);
        }
    }

    private void init() throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(algorithm);
        mac.init(key);
    }

    private void createKey(SecureRandom rand) throws CryptoException {
        try {
            byte keyData[] = new byte[32];
            rand.nextBytes(keyData);
            key = new SecretKeySpec(keyData, algorithm);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

	@Override
	public int getSignatureLength() {
        return mac.getMacLength();
	}

	@Override
	public byte[] sign(byte[] array, int offset, int length) throws CryptoException {
		byte[] result;
        try {
        	mac.reset();
            mac.update(array, offset, length);
            result = mac.doFinal();
        } catch (Exception ex) {
            throw new CryptoException("Failed to sign",  ex);
        }

        return result;
	}

	@Override
	public boolean verify(byte[] array, int offset, int length, byte[] signData) throws CryptoException {
		byte[] sgn = sign(array, offset, length);
		return Arrays.equals(sgn, signData);
	}

	@Override
	public boolean isSymmetric() {
		return true;
	}

}
