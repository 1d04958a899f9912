/*
 * Wraps another AbstractCryptUtil and reverses the byte order of data going into it and coming out
 * of it; cipher creation and the symmetry flag are passed through unchanged.
 */
package com.solvolia.ch.utils.crypto;

import javax.crypto.Cipher;

public class RevertByteOrderCryptUtil extends AbstractCryptUtil {
    
    private AbstractCryptUtil impl;
    
    public RevertByteOrderCryptUtil(final AbstractCryptUtil impl) {
        this.impl = impl;
    }
    
    @Override
    protected Cipher createCipher(final CipherType cipherType) throws CryptoException {
        return impl.createCipher(cipherType);
    }

    @Override
    public boolean isSymmetric() {
        return impl.isSymmetric();
    }
    @Override
    public byte[] encrypt(final byte[] data) throws CryptoException {
        // Reversing into a copy leaves the caller's array unmodified.
        byte[] inCopy = revertAndCopy(data);
        byte[] ret = impl.encrypt(inCopy);
        return revertAndCopy(ret);
    }

    @Override
    public byte[] decrypt(final byte[] data) throws CryptoException {
        byte[] inCopy = revertAndCopy(data);
        byte[] ret = impl.decrypt(inCopy);
        // Unlike encrypt, this reverses the delegate's returned array in place and returns that
        // same array.
        return revert(ret);
    }
    
    /**
     * @param in
     * @return a new array with the bytes in reverse order
     */
    private byte[] revertAndCopy(final byte[] in) {
        final byte[] ret = new byte[in.length];
        for (int i=0; i<in.length; i++) {
            ret[i] = in[in.length-1 - i];
        }
        return ret;
    }
    
    /**
     * @param data
     * @return the same array with the bytes reversed in place
     */
    private byte[] revert(final byte[] data) {
        // For an odd length the middle byte stays put, and empty or one-byte arrays come back
        // unchanged.
        int swapIdx = data.length -1;
        for (int i=0; i<swapIdx; i++, swapIdx--) {
            byte tmp = data[i];
            data[i] = data[swapIdx];
            data[swapIdx] = tmp;
        }
        return data;
    }


}
