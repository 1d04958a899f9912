/*
 * Encrypts or decrypts the inherited data buffer in place with ciphertext stealing, so output
 * length equals input length. Encryption runs the whole blocks through the inherited encrypt. It
 * then builds a final block from the short tail plus bytes stolen from the end of that ciphertext
 * and stores the last two blocks swapped, the stolen-from one cut short. Decryption reverses these
 * steps.
 */
package com.solvolia.ch.utils.crypto;

/**
 * Implements CBC ciphertext stealing.
 */
public class CTSCryptUtil extends AbstractAESCryptUtil {
    public CTSCryptUtil(byte[] key, byte[] data) throws CryptoException {
        super(key, data);
    }

    @Override
    protected void callMultiBlock(boolean encrypt) throws CryptoException {
        if (encrypt) {
            ctsEncrypt();
        } else {
            ctsDecrypt();
        }
    }

    private void ctsDecrypt() throws CryptoException {
        int lastBlockLen = data.length % BLOCK_LENGTH;
        byte[] paddedData = new byte[data.length - lastBlockLen];
        byte[] endData = new byte[BLOCK_LENGTH];

        // Start of the full block that encryption placed before the short tail; decrypting it
        // gives the tail plaintext followed by the stolen bytes.
        int without2BlocksLen = data.length - BLOCK_LENGTH - lastBlockLen;
        System.arraycopy(data, without2BlocksLen, endData, 0, BLOCK_LENGTH);
        byte[] decryptedEnd = decrypt(endData);

        System.arraycopy(data, 0, paddedData, 0, without2BlocksLen);
        if (lastBlockLen != 0) {
            System.arraycopy(data, data.length - lastBlockLen, paddedData,
                    without2BlocksLen, lastBlockLen);
        }
        // Rebuilds the cut-short ciphertext block from its stored head plus the stolen bytes, so
        // the whole-block part decrypts in one call.
        System.arraycopy(decryptedEnd, lastBlockLen, paddedData,
                without2BlocksLen + lastBlockLen, BLOCK_LENGTH - lastBlockLen);

        byte[] decryptedPadded = decrypt(paddedData);
        System.arraycopy(decryptedPadded, 0, data, 0, decryptedPadded.length);
        if (lastBlockLen != 0) {
            System.arraycopy(decryptedEnd, 0, data, decryptedPadded.length,
                    lastBlockLen);
        }
    }

    private void ctsEncrypt() throws CryptoException {
        int lastBlockLen = data.length % BLOCK_LENGTH;
        byte[] startData = new byte[data.length - lastBlockLen];
        byte[] endData = new byte[BLOCK_LENGTH];

        System.arraycopy(data, 0, startData, 0, startData.length);
        if (lastBlockLen != 0) {
            System.arraycopy(data, startData.length, endData, 0, lastBlockLen);
        }

        byte[] encryptedStart = encrypt(startData);

        // E.g. 37 bytes with 16-byte blocks: lastBlockLen is 5, so the last 11 encrypted bytes
        // fill endData after the 5 tail bytes. The output is encryptedStart[0..16), then
        // encryptedEnd at 16 to 31, then encryptedStart[16..21) at 32 to 36.
        int stealLength = BLOCK_LENGTH - lastBlockLen;
        System.arraycopy(encryptedStart, encryptedStart.length - stealLength,
                endData, lastBlockLen, stealLength);

        byte[] encryptedEnd = encrypt(endData);

        int without2BlocksLen = encryptedStart.length - BLOCK_LENGTH;
        System.arraycopy(encryptedStart, 0, data, 0, without2BlocksLen);
        System.arraycopy(encryptedEnd, 0, data, without2BlocksLen,
                encryptedEnd.length);

        if (lastBlockLen != 0) {
            System.arraycopy(encryptedStart, without2BlocksLen, data,
                    data.length - lastBlockLen, lastBlockLen);
        }
    }
}
