/*
 * Loads the fixed /rsa keys and certificate from the test classpath and checks that KeyLoader's
 * keys work together, whether built from files or from hex strings. Data encrypted or signed with
 * one key of a pair must decrypt or verify with the other. Verification must fail once a byte of
 * the data changes. Each test builds its own loaders and utils, so only the resource paths are
 * shared.
 */
package com.solvolia.ch.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KeyLoader, AsymmetricCryptUtil and the RSA signers, with the keys of src/test/resources/rsa.
 */
public class RSAKeysTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String PRIVATE_KEY_FILE = path("private_key.txt");

    private static final String PUBLIC_KEY_FILE = path("public_key.txt");

    private static final String CERTIFICATE_FILE = path("certificate.pem");

    /**
     * Two tests flip a byte in this array; JUnit builds a new instance for each test, so the
     * change does not carry over.
     */
    private final byte[] data = "data to sign or encrypt".getBytes();

    private static String path(String name) {
        // Turns a classpath resource into a file-system path for the loaders, which take file
        // names; this works only while the resources are plain files, not entries in a jar.
        return RSAKeysTest.class.getResource("/rsa/" + name).getPath();
    }

    @Test
    public void keyLoaderReadsKeyFilesAndHexStrings() throws Exception {
        // The private key file yields a CRT key, so its primes can be checked below.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) new KeyLoader().loadPrivateKey(PRIVATE_KEY_FILE);
        RSAPublicKey publicKey = (RSAPublicKey) new KeyLoader().loadPublicKey(PUBLIC_KEY_FILE);
        // A 1024-bit modulus, public exponent 65537, and p times q equal to the shared modulus
        // show that the two files form one key pair.
        assertEquals(1024, publicKey.getModulus().bitLength());
        assertEquals(publicKey.getModulus(), privateKey.getModulus());
        assertEquals(BigInteger.valueOf(65537), publicKey.getPublicExponent());
        assertEquals(privateKey.getModulus(), privateKey.getPrimeP().multiply(privateKey.getPrimeQ()));

        String modulus = publicKey.getModulus().toString(16);
        // "10001" is 65537 in hex; the public key rebuilt from hex equals the loaded one.
        PublicKey made = new KeyLoader().makePublicKey(modulus, "10001");
        assertEquals(publicKey, made);
        PrivateKey madePrivate = new KeyLoader().makePrivateKey(modulus, privateKey.getPrivateExponent().toString(16));
        // Encrypting with the rebuilt public key and decrypting with the rebuilt private key shows
        // that both halves built from hex strings fit together.
        byte[] encrypted = new AsymmetricCryptUtil(made).encrypt(data);
        assertArrayEquals(data, new AsymmetricCryptUtil(madePrivate).decrypt(encrypted));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String modulus2048 = ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
        // Pads the private exponent with leading zeros to 512 hex digits, the full width of 2048
        // bits, which toString(16) may drop, so makePrivateKey gets a fixed-width string.
        String exponent2048 = String.format("%512s", ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent().toString(16)).replace(' ', '0');
        made = new KeyLoader().makePublicKey(modulus2048, "10001");
        assertEquals(pair.getPublic(), made);
        encrypted = new AsymmetricCryptUtil(made).encrypt(data);
        madePrivate = new KeyLoader().makePrivateKey(modulus2048, exponent2048);
        assertArrayEquals(data, new AsymmetricCryptUtil(madePrivate).decrypt(encrypted));
    }

    @Test
    public void privateKeyFileMayEndWithTheCoefficient() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(PRIVATE_KEY_FILE)), "US-ASCII");
        File truncated = folder.newFile();
        // Keeps only the text before the first -----BEGIN marker; loading that part alone must
        // give an equal private key.
        Files.write(truncated.toPath(), text.substring(0, text.indexOf("-----BEGIN")).getBytes("US-ASCII"));
        assertEquals(new KeyLoader().loadPrivateKey(PRIVATE_KEY_FILE), new KeyLoader().loadPrivateKey(truncated.getPath()));
    }

    @Test
    public void asymmetricCryptUtilDecryptsWithTheOtherKey() throws Exception {
        PrivateKey privateKey = new KeyLoader().loadPrivateKey(PRIVATE_KEY_FILE);
        PublicKey publicKey = new KeyLoader().loadPublicKey(PUBLIC_KEY_FILE);
        AsymmetricCryptUtil withPublic = new AsymmetricCryptUtil(publicKey);
        AsymmetricCryptUtil withPrivate = new AsymmetricCryptUtil(privateKey);
        assertArrayEquals(data, withPrivate.decrypt(withPublic.encrypt(data)));
        // Both directions work: data encrypted with the private key is recovered with the public
        // key too.
        assertArrayEquals(data, withPublic.decrypt(withPrivate.encrypt(data)));
    }

    @Test
    public void signerVerifiesWithPublicKeyAndCertificate() throws Exception {
        byte[] signature = new AssymetricSignerUtil(AssymetricSignerUtil.getSigner(PRIVATE_KEY_FILE)).sign(data, 0, data.length);
        // The signature length equals the constant in AssymetricSignerUtil.
        assertEquals(AssymetricSignerUtil.RSA_SIGNATURE_DESCRIPTOR_DATA_LENGTH, signature.length);
        PublicKey publicKey = new KeyLoader().loadPublicKey(PUBLIC_KEY_FILE);
        assertTrue(new AssymetricSignerUtil(AssymetricSignerUtil.getVerifier(publicKey)).verify(data, 0, data.length, signature));
        // A verifier built from the certificate file accepts the same signature as one built from
        // the public key.
        assertTrue(new AssymetricSignerUtil(AssymetricSignerUtil.getVerifier(CERTIFICATE_FILE)).verify(data, 0, data.length, signature));
        // One flipped bit in the signed data makes verification fail.
        data[0] ^= 1;
        assertFalse(new AssymetricSignerUtil(AssymetricSignerUtil.getVerifier(CERTIFICATE_FILE)).verify(data, 0, data.length, signature));
    }

    @Test
    public void reverseSignerGivesTheSignatureBackwards() throws Exception {
        AssymetricReverseSignerUtil signer = new AssymetricReverseSignerUtil();
        // initSigning runs before sign, just as initVerify runs before verify below.
        signer.initSigning(PRIVATE_KEY_FILE);
        byte[] signature = signer.sign(data, 0, data.length);

        byte[] forward = new AssymetricSignerUtil(AssymetricSignerUtil.getSigner(PRIVATE_KEY_FILE)).sign(data, 0, data.length);
        // Byte i of the normal signature is byte length-1-i of the reversed one; the comparison
        // relies on two signatures over the same data being equal.
        for (int i = 0; i < forward.length; i++) {
            assertEquals(forward[i], signature[signature.length - 1 - i]);
        }

        AssymetricReverseSignerUtil verifier = new AssymetricReverseSignerUtil();
        verifier.initVerify(PUBLIC_KEY_FILE);
        assertTrue(verifier.verify(data, 0, data.length, signature));
        data[3] ^= 1;
        assertFalse(verifier.verify(data, 0, data.length, signature));
    }
}
