/*
 * Runs each signer through the shared check on bytes 2 to 21 of the data. It then compares the
 * signer's output with a JDK reference or with an instance keyed differently. HashTreeSignerUtil
 * is checked by rebuilding its input: SHA-256 hashes of 8-byte blocks, concatenated and then
 * signed with HMAC.
 */
package com.solvolia.ch.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DigestUtil, HMACSignerUtil, MD5Signature, MD4Signature and HashTreeSignerUtil.
 */
public class SignersTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] data = "some data, signed and then verified".getBytes();

    /** Signs a part of the data, verifies it, and checks that a changed byte fails. */
    private byte[] assertSignsAndVerifies(AbstractSignerUtil signer) throws Exception {
        // Offset 2 and length 20 cover bytes 2 to 21; the byte changed below, index 10, lies
        // inside that range, so its verification must fail.
        byte[] signature = signer.sign(data, 2, 20);
        assertEquals(signer.getSignatureLength(), signature.length);
        assertTrue(signer.verify(data, 2, 20, signature));
        byte[] changed = data.clone();
        changed[10] ^= 1;
        assertFalse(signer.verify(changed, 2, 20, signature));
        return signature;
    }

    @Test
    public void digestMatchesMessageDigest() throws Exception {
        byte[] part = Arrays.copyOfRange(data, 2, 22);
        // DigestUtil defaults to SHA-256 and also accepts another algorithm name such as MD5.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(part), assertSignsAndVerifies(new DigestUtil()));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(part), assertSignsAndVerifies(new DigestUtil("MD5")));
    }

    @Test
    public void hmacMatchesMacAndSurvivesStoreAndLoad() throws Exception {
        HMACSignerUtil hmac = new HMACSignerUtil();
        hmac.createKeyFromData(KEY);
        // With KEY, HMACSignerUtil's output matches HmacSHA256 over the same 20 bytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        mac.update(data, 2, 20);
        assertArrayEquals(mac.doFinal(), assertSignsAndVerifies(hmac));

        String keyFile = new File(folder.getRoot(), "hmac.key").getPath();
        HMACSignerUtil stored = new HMACSignerUtil();
        // storeKey writes a key to the file, using the given SecureRandom, and loadKey reads it
        // into a separate instance.
        stored.storeKey(keyFile, new SecureRandom());
        HMACSignerUtil loaded = new HMACSignerUtil();
        loaded.loadKey(keyFile);
        assertTrue(loaded.verify(data, 0, data.length, stored.sign(data, 0, data.length)));
        // The signature from the instance keyed with KEY is rejected by the loaded key, so the
        // stored key is not KEY.
        assertFalse(loaded.verify(data, 0, data.length, hmac.sign(data, 0, data.length)));
    }

    @Test
    public void keyedSignaturesDependOnTheKey() throws Exception {
        byte[] md5 = assertSignsAndVerifies(new MD5Signature(KEY));
        // The same data checked under another key does not verify, for both MD5 and MD4.
        assertFalse(new MD5Signature("another key".getBytes()).verify(data, 2, 20, md5));
        byte[] md4 = assertSignsAndVerifies(new MD4Signature(KEY));
        assertFalse(new MD4Signature("another key".getBytes()).verify(data, 2, 20, md4));
    }

    @Test
    public void hashTreeSignsTheBlockHashes() throws Exception {
        HMACSignerUtil hmac = new HMACSignerUtil();
        hmac.createKeyFromData(KEY);
        // Block size 8 over the 20 signed bytes.
        byte[] signature = assertSignsAndVerifies(new HashTreeSignerUtil(new DigestUtil(), hmac, 8));

        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        // Blocks start at offsets 2, 10 and 18 with lengths 8, 8 and 4, the last one cut by
        // Math.min at the end of the range; three 32-byte SHA-256 hashes give 96 bytes.
        for (int offset = 2; offset < 22; offset += 8) {
            hashes.write(new DigestUtil().sign(data, offset, Math.min(8, 22 - offset)));
        }
        byte[] gathered = hashes.toByteArray();
        // The tree signature equals the HMAC over the concatenated block hashes.
        assertArrayEquals(hmac.sign(gathered, 0, gathered.length), signature);
    }
}
