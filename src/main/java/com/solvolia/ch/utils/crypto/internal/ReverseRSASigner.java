/*
 * Signs and verifies data with PKCS#1 v1.5 RSA through a Bouncy Castle digest signer, storing
 * signatures with their bytes reversed. One of the two init methods must run before update, and
 * update feeds the data into the signer's digest. generateSignature reverses the signer's output;
 * verifySignature reverses its argument back before checking, so it accepts only signatures in
 * this reversed order.
 */
package com.solvolia.ch.utils.crypto.internal;

import com.solvolia.ch.utils.convert.ValueConverter;

import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * PKCS#1 v1.5 RSA signer whose signature bytes are kept in reverse order.
 */
public class ReverseRSASigner {

    private final RSADigestSigner signer;

    public ReverseRSASigner(Digest digest) {
        this.signer = new RSADigestSigner(digest);
    }

    public void initForSigning(RSAPrivateCrtKeySpec spec) {
        // The private key is given in CRT form, so all eight components of the spec are passed
        // through.
        signer.init(true, new RSAPrivateCrtKeyParameters(spec.getModulus(), spec.getPublicExponent(),
                spec.getPrivateExponent(), spec.getPrimeP(), spec.getPrimeQ(), spec.getPrimeExponentP(),
                spec.getPrimeExponentQ(), spec.getCrtCoefficient()));
    }

    public void initForVerifying(RSAPublicKeySpec spec) {
        signer.init(false, new RSAKeyParameters(false, spec.getModulus(), spec.getPublicExponent()));
    }

    public void update(byte[] data, int offset, int length) {
        signer.update(data, offset, length);
    }

    public byte[] generateSignature() throws CryptoException {
        return reverse(signer.generateSignature());
    }

    public boolean verifySignature(byte[] signature) {
        return signer.verifySignature(reverse(signature));
    }

    /**
     * @return a new array with the bytes in reverse order
     */
    private static byte[] reverse(byte[] in) {
        // Cloning leaves the caller's array as given, since the reversal is applied to ret itself.
        byte[] ret = in.clone();
        ValueConverter.reverseBytes(ret, 0, ret.length);
        return ret;
    }
}
