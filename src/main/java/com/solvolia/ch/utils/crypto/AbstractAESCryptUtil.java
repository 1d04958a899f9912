package com.solvolia.ch.utils.crypto;

/**
 * Abstract base class for crypt utilities working on a data buffer
 * with the AES/CBC/NoPadding cipher algorithm.
 *
 */
public abstract class AbstractAESCryptUtil extends SymmetricCryptUtil {

    protected static final byte[] ZERO_BYTE_ARRAY =  {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00
    };

    /**
     * Length of the each cipher function execution.
     */
    protected static final int BLOCK_LENGTH = 16;

    /**
     * Data buffer to be encrypted/decrypted (modified when crypt() is called)..
     */
    protected transient byte[] data = null;
    
    /**
     * AES-base key (16 bytes)
     */
    protected transient byte[] key = null;

    protected AbstractAESCryptUtil(byte[] key, byte[] data)
            throws CryptoException {
        this.key = key;
        createCryptUtil(data, null);
    }

    protected AbstractAESCryptUtil(byte[] key, byte[] data, byte[] iv)
            throws CryptoException {
        this.key = key;
        createCryptUtil(data, iv);
    }

    /**
     * Allows to reuse existing class with new data buffer - to avoid new instance allocation.
     * @param data new data to encrypt/decrypt.
     */
    public void setNewData(byte[] data)
            throws CryptoException {

        createCryptUtil(data, null);
    }

    public void setNewKey(byte[] key)
            throws CryptoException {
        this.key = key.clone();
        createKeyFromData(this.key, ZERO_BYTE_ARRAY);
    }

    public void setNewKey(byte[] key, byte[] iv)
            throws CryptoException {
        this.key = key.clone();
        createKeyFromData(this.key, iv);
    }
    
    /**
     * Encrypts input buffer passed by the constructor of this object.
     * @return encrypted buffer.
     * @throws CryptoException
     */
    public byte[] encrypt()
            throws CryptoException {

        if (null != key && null != data) {
            return crypt(true);
        } else {
            throw new CryptoException("Encryption key or data was not specified.");
        }
    }

    /**
     * @return decrypted buffer.
     *
     * @throws CryptoException
     */
    public byte[] decrypt()
            throws CryptoException {

        if (null != key && null != data) {
            return crypt(false);
        } else {
            throw new CryptoException("Decryption key or data was not specified.");
        }
    }

    /**
     * This method is called once if data length is 16 bytes (one block of AES).
     * @param encrypt - true - encryption, else - decryption
     */
    protected void callOneBlock(boolean encrypt)
        throws CryptoException {

        byte[] result;
        if (encrypt) {
            result = encrypt(data);
        } else {
            result = decrypt(data);
        }
        System.arraycopy(result, 0, data, 0, data.length);
    }

    /**
     * This method is called once if data length is more than 16 bytes (block of AES).
     * @param encrypt - true - encryption, else - decryption
     */
    protected abstract void callMultiBlock(boolean encrypt)
        throws CryptoException;

    /**
     * Constructs the class with selected data buffer with selected IV.
     * @param data data buffer to work on.
     * @param iv to work with. if set to null, 16 bytes of 0x00 are used.
     */
    protected final void createCryptUtil(byte[] data, byte[] iv)
            throws CryptoException {

        this.data = data.clone();
        if (this.data.length < BLOCK_LENGTH) {
            throw new CryptoException(
                    "Length of buffer to be encrypted/decrypted is less than block size "
                    + BLOCK_LENGTH);
        }

        init("AES/CBC/NoPadding");
        createKeyFromData(key, null == iv ? ZERO_BYTE_ARRAY : iv);
    }

    /**
     * Encrypts/decrypts the configured data buffer.
     *
     * @param bEncrypt True if the method should encrypt data, else if decrypt.
     *
     * @return Encrypted / decrypted buffer.
     *
     * @throws CryptoException
     */
    protected byte[] crypt(boolean bEncrypt)
            throws CryptoException {

        if (data.length == BLOCK_LENGTH) {
            callOneBlock(bEncrypt);
        } else {
            callMultiBlock(bEncrypt);
        }

        return data.clone();
    }
}
