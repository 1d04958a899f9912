package com.solvolia.ch.utils.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher utility. Without a call to init it works on single raw AES blocks.
 */
public class SymmetricCryptUtil extends AbstractCryptUtil {

    private static final String DEFAULT_ALGORITHM = "AES/ECB/NoPadding";

    /** AES key. */
    private transient SecretKeySpec secretKey = null;

    /** Initialization vector, or null when the mode takes none. */
    private transient IvParameterSpec ivSpec = null;

    public SymmetricCryptUtil() {
        init(DEFAULT_ALGORITHM);
    }

    /**
     * Sets the cipher algorithm, for example "AES/CBC/NoPadding".
     * @param algorithm cipher transformation name.
     */
    public void init(String algorithm) {
        cipher_algorithm = algorithm;
        encryptCipher = null;
        decryptCipher = null;
    }

    /**
     * Creates the AES key, and the IV when one is given, from the provided data.
     * @param key key data.
     * @param iv initialization vector, or null for none.
     * @throws CryptoException on error
     */
    public void createKeyFromData(byte[] key, byte[] iv) throws CryptoException {
        try {
            secretKey = new SecretKeySpec(key.clone(), "AES");
            ivSpec = (null == iv) ? null : new IvParameterSpec(iv.clone());
        } catch (Exception e) {
            throw new CryptoException("Create AES key from binary data failed: " + e.getMessage(), e);
        }
        encryptCipher = null;
        decryptCipher = null;
    }

    @Override
    protected Cipher createCipher(CipherType cipherType) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(cipher_algorithm);
            int mode = (CipherType.Encrypt == cipherType) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (null == ivSpec) {
                cipher.init(mode, secretKey);
            } else {
                cipher.init(mode, secretKey, ivSpec);
            }
            return cipher;
        } catch (Exception e) {
            throw new CryptoException("Cannot create cipher: " + e.toString(), e);
        }
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }
}
