/*
 * Computes an 8-byte keyed signature: MD5 over the data slice followed by the key, with the
 * 16-byte digest folded in half by XOR. sign uses the key given at construction, and verify
 * recomputes the value and compares it with the given bytes.
 */
package com.solvolia.ch.utils.crypto;

import com.solvolia.ch.utils.convert.ValueConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Signature implements AbstractSignerUtil {

    public static final int MD5SignatureLength = 8;
    private byte[] signatureKey;

    public MD5Signature(byte[] key) {
        this.signatureKey = key;
    }

    public int getSignatureLength() {
        return MD5SignatureLength;
    }
    
    public boolean isSymmetric() {
        return true;
    }
    
    @Override
    public byte[] sign(byte[] array, int offset, int length) throws CryptoException {
        return MD5SignatureBinary(array, offset, length, this.signatureKey);
    }
    
    @Override
    public boolean verify(byte[] array, int offset, int length, byte[] signData) throws CryptoException {
        byte[] r = sign(array, offset, length);
        return MessageDigest.isEqual(r, signData);
    }

    public static String mD5Signature(final byte[] packet, final byte[] key) throws CryptoException {
        // Covers the whole packet, from offset 0 to its full length.
        return ValueConverter.bin2Hex(MD5SignatureBinary(packet, 0, packet.length, key));
    }

    public static byte[] MD5SignatureBinary(final byte[] packet, final int offset, final int length, final byte[] key) throws CryptoException {

        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException ex) {
            throw new CryptoException("Failed to get MD5 algorithm", ex);
        }
        md5.update(packet, offset, length);
        // digest(key) adds the key after the slice before finishing, so the hash covers data then
        // key.
        final byte[] md5Result = md5.digest(key);

        // 8 for MD5's 16-byte digest.
        final int len = md5Result.length / 2;

        final byte[] first = new byte[len];
        final byte[] second = new byte[len];

        for (int i = 0; i < md5Result.length; i++) {
            if (i < len) {
                first[i] = md5Result[i];
            } else {
                second[i - len] = md5Result[i];
            }
        }

        for (int j = 0; j < len; j++) {
            // Each output byte is digest byte j XOR digest byte j+8; byte 0 combines digest bytes
            // 0 and 8.
            first[j] ^= second[j];
        }

        return first;
    }
}
