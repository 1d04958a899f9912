/*
 * Signs or verifies data in two levels. The input is cut into blockSize chunks, each chunk is
 * hashed with the hash signer, and the concatenated chunk hashes go to the signature signer.
 * Byte-array and InputStream inputs share firstLevelHash, so equal bytes yield the same gathered
 * hashes either way. Signature length, symmetry and the verify result all come from the signature
 * signer.
 */
package com.solvolia.ch.utils.crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HashTreeSignerUtil implements AbstractSignerUtil {

	public static final int DEFAULT_HASH_TREE_BLOCK_SIZE = 8192;

	private AbstractSignerUtil hash;
	private AbstractSignerUtil signature;
	/**
	 * Chunk size in bytes and the size of the per-call read buffer; it must be positive, since the
	 * block count divides by it.
	 */
	private int blockSize;

	public HashTreeSignerUtil(AbstractSignerUtil hash, AbstractSignerUtil signature, int blockSize) {
		this.hash = hash;
		this.signature = signature;
		this.blockSize = blockSize;
	}

	@Override
	public int getSignatureLength() {
		return signature.getSignatureLength();
	}

	@Override
	public boolean isSymmetric() {
		return signature.isSymmetric();
	}

	private byte[] firstLevelHash(byte[] array, int offset, int length) throws CryptoException {
		ByteArrayInputStream bin = new ByteArrayInputStream(array,
				offset, length);
		return firstLevelHash(bin, length);
	}

	private byte[] firstLevelHash(InputStream in, long length) throws CryptoException {
		DataInputStream din = new DataInputStream(in);
		byte[] blockData = new byte[blockSize];
		// Ceiling of length / blockSize: e.g. 20000 bytes with 8192-byte blocks gives 2 full
		// chunks plus 1 partial, so 3 hashes; zero length gives an empty array to sign.
		int blockCount = (int)(length / blockSize + (length % blockSize != 0 ? 1 : 0));
		int oneHashLength = hash.getSignatureLength();
		byte[] gatheredHashes = new byte[oneHashLength * blockCount];
		int gatheredHashesPos = 0;
		for(long i = 0; i < length; i += blockSize) {
			long next = i + blockSize;
			if(next > length) {
				next = length;
			}
			try {
				// readFully throws if the stream ends before length bytes, reported as
				// CryptoException with the offset reached; stale bytes left in blockData are never
				// hashed.
				din.readFully(blockData, 0, (int) (next - i));
			} catch (IOException ex) {
				throw new CryptoException("Failed to read from data source, offset " + i + " : "+ex);
			}
			byte[] res = hash.sign(blockData, 0, (int) (next - i));
			// Copies exactly oneHashLength bytes, so the hash signer's output must be at least as
			// long as its reported getSignatureLength.
			System.arraycopy(res, 0, gatheredHashes, gatheredHashesPos, oneHashLength);
			gatheredHashesPos += oneHashLength;
		}
		return gatheredHashes;
	}

	public byte[] sign(InputStream in, long length) throws CryptoException {
		byte[] gatheredHashes = firstLevelHash(in, length);
		return signature.sign(gatheredHashes, 0, gatheredHashes.length);
	}

	@Override
	public byte[] sign(byte[] array, int offset, int length)
			throws CryptoException {
		byte[] gatheredHashes = firstLevelHash(array, offset, length);
		return signature.sign(gatheredHashes, 0, gatheredHashes.length);
	}

	@Override
	public boolean verify(byte[] array, int offset, int length, byte[] signData)
			throws CryptoException {
		byte[] gatheredHashes = firstLevelHash(array, offset, length);
		return signature.verify(gatheredHashes, 0, gatheredHashes.length, signData);
	}

	public boolean verify(InputStream in, long length, byte[] signData) throws CryptoException {
		byte[] gatheredHashes = firstLevelHash(in, length);
		return signature.verify(gatheredHashes, 0, gatheredHashes.length, signData);
	}

}
