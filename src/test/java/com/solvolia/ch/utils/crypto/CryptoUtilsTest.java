/*
 * Checks CryptoUtils against the JDK: its hashes against MessageDigest, the degraded key against
 * HmacSHA1, and its random bytes against a second draw.
 */
package com.solvolia.ch.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoUtilsTest {

    private final byte[] data = "message".getBytes();

    @Test
    public void digestsMatchMessageDigest() throws Exception {
        CryptoUtils utils = new CryptoUtils();
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        assertArrayEquals(sha1, utils.sha(data));
        // sha16 is the 20-byte SHA-1 digest cut to its first 16 bytes.
        assertArrayEquals(Arrays.copyOf(sha1, 16), utils.sha16(data));
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data);
        assertArrayEquals(sha256, utils.calculateSHA256(data));
        assertArrayEquals(sha256, utils.calculateSHA256("message"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        // calculateMD5 hashes the data followed by the key, the same as update(data) then
        // digest(key).
        assertArrayEquals(md5.digest("key".getBytes()), utils.calculateMD5(data, "key".getBytes()));
    }

    @Test
    public void degradedKeyIsRandomHalfAndItsHmac() throws Exception {
        byte[] master = "0123456789abcdef".getBytes();
        // A 16-byte result whose last eight bytes are the first eight bytes of HMAC-SHA1 over its
        // first eight bytes, keyed with the master key.
        byte[] degraded = CryptoUtils.createDegraded128BitKey(master);
        assertEquals(16, degraded.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(master, "HmacSHA1"));
        byte[] sign = mac.doFinal(Arrays.copyOf(degraded, 8));
        assertArrayEquals(Arrays.copyOf(sign, 8), Arrays.copyOfRange(degraded, 8, 16));
    }

    @Test(expected = CryptoException.class)
    public void degradedKeyNeedsSixteenByteMaster() throws Exception {
        // A 15-byte master key is refused with CryptoException.
        CryptoUtils.createDegraded128BitKey(new byte[15]);
    }

    @Test
    public void randomBytesDiffer() throws Exception {
        // init is called before getRandomByteArray is used.
        CryptoUtils.init();
        byte[] first = CryptoUtils.getRandomByteArray(32);
        assertEquals(32, first.length);
        // Two 32-byte draws that came out equal would fail the test.
        assertFalse(Arrays.equals(first, CryptoUtils.getRandomByteArray(32)));
    }
}
