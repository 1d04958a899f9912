/*
 * Runs the AES helpers on patterned input from data(length) and compares with the JDK cipher where
 * the formats line up. CBCCryptUtil must match AES/CBC/NoPadding with a zero IV on whole blocks
 * and keep the length on partial ones. CTSCryptUtil and AESNSACryptUtil are checked by
 * length-preserving round trips. RevertByteOrderCryptUtil is checked by a round trip through a
 * wrapped SymmetricCryptUtil.
 */
package com.solvolia.ch.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The AES utilities: CBCCryptUtil, CTSCryptUtil, AESNSACryptUtil and RevertByteOrderCryptUtil.
 */
public class AESCryptUtilsTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private static final byte[] OTHER_KEY = "fedcba9876543210".getBytes();

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is i*7+1 cast to a byte, so byte 0 is 1 and byte 2 is 15, and no block
            // repeats another.
            data[i] = (byte) (i * 7 + 1);
        }
        return data;
    }

    private static byte[] jdkCbc(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Zero IV and no padding, so this reference accepts only whole 16-byte blocks.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    @Test
    public void cbcRoundTripForWholeAndPartialBlocks() throws Exception {
        // 16 and 48 are whole blocks; 20 and 37 end in a partial block, and every output keeps the
        // input length.
        for (int length : new int[] { 16, 48, 20, 37 }) {
            byte[] plain = data(length);
            byte[] encrypted = new CBCCryptUtil(KEY, plain).encrypt();
            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(plain, new CBCCryptUtil(KEY, encrypted).decrypt());
        }
        // On whole blocks the output equals the JDK's.
        assertArrayEquals(jdkCbc(KEY, data(48)), new CBCCryptUtil(KEY, data(48)).encrypt());
        byte[] partial = new CBCCryptUtil(KEY, data(20)).encrypt();
        // With 20 bytes, the first output block still equals plain CBC with a zero IV over the
        // first 16 input bytes.
        assertArrayEquals(jdkCbc(KEY, data(16)), Arrays.copyOf(partial, 16));
    }

    @Test
    public void cbcTakesNewKeyAndNewData() throws Exception {
        CBCCryptUtil util = new CBCCryptUtil(KEY, data(32));
        util.encrypt();
        // After one encrypt, both key and data can be replaced, and the next encrypt matches a
        // fresh JDK CBC under the new key.
        util.setNewKey(OTHER_KEY);
        util.setNewData(data(32));
        assertArrayEquals(jdkCbc(OTHER_KEY, data(32)), util.encrypt());
    }

    @Test(expected = CryptoException.class)
    public void cbcRefusesDataUnderOneBlock() throws Exception {
        // Fewer than 16 bytes is refused in the constructor with CryptoException.
        new CBCCryptUtil(KEY, data(15));
    }

    @Test
    public void ctsRoundTrip() throws Exception {
        // One and two whole blocks, then lengths ending in a partial block; each output keeps the
        // input length.
        for (int length : new int[] { 16, 32, 20, 33 }) {
            byte[] plain = data(length);
            byte[] encrypted = new CTSCryptUtil(KEY, plain).encrypt();
            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(plain, new CTSCryptUtil(KEY, encrypted).decrypt());
        }
    }

    @Test
    public void nsaRoundTripWithAndWithoutMscBytes() throws Exception {
        // Each pair is a count of leading bytes kept plain and a total length: the cases include a
        // 10-byte input shorter than one block and 4 + 9, which leaves a 9-byte encrypted part.
        int[][] cases = { { 0, 32 }, { 0, 20 }, { 0, 10 }, { 4, 4 + 37 }, { 4, 4 + 9 }, { 16, 16 + 32 }, { 20, 20 + 37 } };
        for (int[] c : cases) {
            AESNSACryptUtil util = new AESNSACryptUtil(c[0]);
            // Each util is keyed from KEY before it is used to encrypt and decrypt.
            util.createKeyFromData(KEY);
            byte[] plain = data(c[1]);
            byte[] encrypted = util.encrypt(plain);
            assertEquals(plain.length, encrypted.length);
            // The first c[0] bytes pass through unchanged.
            assertArrayEquals(Arrays.copyOf(plain, c[0]), Arrays.copyOf(encrypted, c[0]));
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(plain, util.decrypt(encrypted));
        }
    }

    @Test
    public void revertedUtilRoundTrip() throws Exception {
        SymmetricCryptUtil aes = new SymmetricCryptUtil();
        aes.createKeyFromData(KEY, null);
        RevertByteOrderCryptUtil util = new RevertByteOrderCryptUtil(aes);
        byte[] plain = data(32);
        byte[] encrypted = util.encrypt(plain);
        // The wrapper's output differs from encrypting the same data with the wrapped util
        // directly, yet the wrapper still decrypts it.
        assertFalse(Arrays.equals(aes.encrypt(plain), encrypted));
        assertArrayEquals(plain, util.decrypt(encrypted));
    }
}
