/*
 * Base for crypt helpers that run a whole byte array through a javax.crypto Cipher in one doFinal
 * call. Subclasses supply the cipher for each direction through createCipher; any failure,
 * including while creating the cipher, comes back as CryptoException.
 */
package com.solvolia.ch.utils.crypto;

import javax.crypto.Cipher;

public abstract class AbstractCryptUtil {

    protected transient Cipher decryptCipher = null;
    protected transient Cipher encryptCipher = null;
    protected transient String cipher_algorithm;

    protected enum CipherType {
        Encrypt, Decrypt;
    }

    /**
     * Creates the cipher for the given operation type.
     */
    abstract Cipher createCipher(CipherType cipherType) throws CryptoException;

    public abstract boolean isSymmetric();

    public byte[] encrypt( byte[] data )
            throws CryptoException {

        try {
            // Each cipher is created on first use and then reused by later calls on this instance.
            if (null == encryptCipher) {
                encryptCipher = createCipher(CipherType.Encrypt);
            }
            return encryptCipher.doFinal(data);

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public byte[] decrypt( byte[] data ) throws CryptoException {

        try {
            if (null == decryptCipher) {
                decryptCipher = createCipher(CipherType.Decrypt);
            }
            return decryptCipher.doFinal(data);

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
