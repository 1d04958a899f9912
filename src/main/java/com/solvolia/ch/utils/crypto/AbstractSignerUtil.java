/*
 * Contract for signing and verifying a slice of a byte array, reporting signature size and
 * symmetry.
 */
package com.solvolia.ch.utils.crypto;

public interface AbstractSignerUtil {

    public byte[] sign(byte[] data, int offset, int length) throws CryptoException;

    public boolean verify(byte[] data, int offset, int length, byte[] signature) throws CryptoException;

    int getSignatureLength();

    boolean isSymmetric();
}
