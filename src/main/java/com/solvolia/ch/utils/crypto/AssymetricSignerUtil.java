/*
 * Wraps a JCA Signature for RSA signing and verifying behind the AbstractSignerUtil interface. It
 * also offers static factories that return that Signature already initialized. Signing factories
 * take a private key or a key file read through KeyLoader. Verifying factories take an X.509
 * certificate, a certificate file or a public key. All factories default to SHA256WithRSA and
 * rethrow any failure as CryptoException. An instance only works in the mode its Signature was
 * initialized for: sign needs a signing one, verify a verifying one.
 */
package com.solvolia.ch.utils.crypto;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AssymetricSignerUtil implements AbstractSignerUtil {

	/**
	 * Fixed size in bytes that getSignatureLength returns without looking at the key; 128 bytes is
	 * what a 1024-bit RSA key produces.
	 */
	public static final int RSA_SIGNATURE_DESCRIPTOR_DATA_LENGTH = 128;

    /**
     * Used by every overload that takes no algorithm argument; the key must be an RSA key for this
     * algorithm to accept it.
     */
    private static final String ALGORITHM = "SHA256WithRSA";

	/**
	 * Shared by sign and verify, so calls on one instance must not interleave; each call's update
	 * and final step work on this one object's state.
	 */
	private Signature signature;

    public AssymetricSignerUtil(Signature signer) {
		this.signature = signer;
	}

	public int getSignatureLength() {
		return RSA_SIGNATURE_DESCRIPTOR_DATA_LENGTH;
	}

	@Override
	public byte[] sign(byte[] array, int offset, int length) throws CryptoException {
		try {
			signature.update(array, offset, length);
			return signature.sign();
		} catch (Exception ex) {
			throw new CryptoException("Failed to sign",  ex);
		}

	}

	@Override
	public boolean verify(byte[] array, int offset, int length, byte[] signData) throws CryptoException {
		try {
			signature.update(array, offset, length);
			return signature.verify(signData);

		} catch (Exception ex) {
			throw new CryptoException("Failed to verify HMAC", ex);
		}

	}

	@Override
	public boolean isSymmetric() {
		return false;
	}

	/**
	 * Get signer from key file
	 * @param privateKeyFile - private key file
	 * @param algorithm - algorithm to be used
	 * @return JCE signature
	 * @throws CryptoException
	 */
	public static Signature getSigner(String privateKeyFile, String algorithm) throws CryptoException {
        // Reading the key file is left to KeyLoader; its failures, like an unknown algorithm name,
        // surface as CryptoException wrapping the cause.
        KeyLoader keyLoader = new KeyLoader();

		Signature sign = null;
		try {
			PrivateKey pkey = keyLoader.loadPrivateKey(privateKeyFile);
			sign = Signature.getInstance(algorithm);
			sign.initSign(pkey);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return sign;
	}

	public static Signature getSigner(String privateKeyFile) throws CryptoException {
		return getSigner(privateKeyFile, ALGORITHM);
	}

	public static Signature getSignerFromKey(PrivateKey pkey, String algorithm) throws CryptoException {
		Signature sign = null;
		try {
			sign = Signature.getInstance(algorithm);
			sign.initSign(pkey);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return sign;
	}

	public static Signature getSignerFromKey(PrivateKey pkey) throws CryptoException {
		return getSignerFromKey(pkey, ALGORITHM);
	}


	/**
	 * Verifies against the public key carried in the parsed certificate; the certificate's
	 * validity dates are not checked here.
	 */
	public static Signature getVerifier(String certFile, String algorithm) throws CryptoException {
		Signature sign = null;
		try {
			CertificateFactory cfact = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate)cfact.generateCertificate(new FileInputStream(certFile));
			sign = Signature.getInstance(algorithm);
			sign.initVerify(cert);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return sign;
	}

	public static Signature getVerifier(String certFile) throws CryptoException {
		return getVerifier(certFile, ALGORITHM);
	}

	public static Signature getVerifier(X509Certificate cert, String algorithm) throws CryptoException {
		Signature sign = null;
		try {
			sign = Signature.getInstance(algorithm);
			sign.initVerify(cert);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		return sign;
	}

	public static Signature getVerifier(PublicKey key, String algorithm) throws CryptoException {
		Signature sign = null;
		try {
			sign = Signature.getInstance(algorithm);
			sign.initVerify(key);
		} catch (Exception e) {
		    throw new CryptoException(e);
		}
		return sign;
	}

	public static Signature getVerifier(PublicKey key) throws CryptoException {
		return getVerifier(key, ALGORITHM);
	}

	public static Signature getVerifier(X509Certificate cert) throws CryptoException {
		return getVerifier(cert, ALGORITHM);
	}

}
