/*
 * Signs and verifies byte ranges with an RSA signer over SHA-256 whose keys are loaded from files.
 * initSigning or initVerify must be called first, since sign and verify both use the signer they
 * create; each call replaces the signer.
 */
package com.solvolia.ch.utils.crypto;

import com.solvolia.ch.utils.crypto.internal.ReverseRSASigner;

import java.io.File;
import java.io.FileInputStream;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class AssymetricReverseSignerUtil implements AbstractSignerUtil {
	private ReverseRSASigner sign;
	/**
	 * getSignatureLength reports this fixed value whatever key was loaded.
	 */
	public static final int RSA_SIGNATURE_DESCRIPTOR_DATA_LENGTH = 128;// 1024/8
	@Override
	public byte[] sign(byte[] array, int offset, int length)
			throws CryptoException {
		try {
			// Feeds the range to the signer, then produces the signature; any error comes back as
			// CryptoException.
			sign.update(array, offset, length);
			return sign.generateSignature();
		} catch (Exception ex) {
			throw new CryptoException("Failed to sign", ex);
		}
	}

	@Override
	public boolean verify(byte[] array, int offset, int length,
			byte[] signData) throws CryptoException {
		boolean verify = false;
		try {
			sign.update(array, offset, length);
			verify = sign.verifySignature(signData);
		} catch (Exception ex) {
			throw new CryptoException("Failed to verify HMAC", ex);
		}
		return verify;
	}

	@Override
	public int getSignatureLength() {
		return RSA_SIGNATURE_DESCRIPTOR_DATA_LENGTH;
	}

	public void initSigning(String privateKeyFile) throws CryptoException {
		KeyLoader keyLoader=new KeyLoader();
		try {
			final FileInputStream input = new FileInputStream(new File(
					privateKeyFile));
		    // The key file is read through KeyLoader as RSA private CRT parameters.
		    final RSAPrivateCrtKeySpec pkeySpec = keyLoader.loadPrivateKeySpec(input);
		    sign=new ReverseRSASigner(new SHA256Digest());
		    sign.initForSigning(pkeySpec);
			
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	public void initVerify(String keyFile) throws CryptoException {
		KeyLoader keyLoader=new KeyLoader();
		try {
			final FileInputStream input = new FileInputStream(new File(keyFile));
		    // A new signer set up for verifying replaces any signer set up for signing, so an
		    // instance serves one role at a time.
		    final RSAPublicKeySpec spec = keyLoader.loadPublicKeySpec(input);
		    sign=new ReverseRSASigner(new SHA256Digest());
		    sign.initForVerifying(spec);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		
	}
	

	@Override
	public boolean isSymmetric() {
		return false;
	}

}
