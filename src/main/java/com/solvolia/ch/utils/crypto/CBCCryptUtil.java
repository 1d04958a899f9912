/*
 * Encrypts or decrypts the inherited data buffer in place without changing its length. Whole
 * blocks go through the inherited encrypt or decrypt, and a trailing partial block is XORed with
 * the encryption of the last full ciphertext block.
 */
package com.solvolia.ch.utils.crypto;

public class CBCCryptUtil extends AbstractAESCryptUtil {
    public CBCCryptUtil(byte[] key, byte[] data) throws CryptoException {
        super(key, data);
    }

    public CBCCryptUtil(byte[] key, byte[] data, byte[] iv) throws CryptoException {
        super(key, data, iv);
    }

    @Override
    protected void callMultiBlock(boolean encrypt) throws CryptoException {
        // Lengths that are a whole number of blocks need no tail handling.
        if (data.length % BLOCK_LENGTH == 0) {
            callOneBlock(encrypt);
        } else {
            int lastBlockLen = data.length % BLOCK_LENGTH;
            byte[] startData = new byte[data.length - lastBlockLen];
            byte[] secondToEndBlock = new byte[BLOCK_LENGTH];

            System.arraycopy(data, 0, startData, 0, startData.length);
            byte[] encryptedStart = encrypt ? encrypt(startData) : decrypt(startData);

            int without2BlocksLen = encryptedStart.length - BLOCK_LENGTH;
            // Takes the last full ciphertext block, which is the fresh output when encrypting and
            // the input when decrypting. E.g. 37 bytes with 16-byte blocks gives lastBlockLen 5
            // and startData of 32 bytes, so this copies bytes 16 to 31.
            System.arraycopy(encrypt ? encryptedStart : data, without2BlocksLen, secondToEndBlock, 0, BLOCK_LENGTH);
            xorLast2Blocks(lastBlockLen, startData, secondToEndBlock, encryptedStart);
        }
    }

    private void xorLast2Blocks(int lastBlockLen, byte[] startData,
            byte[] secondToEndBlock, byte[] encryptedStart)
            throws CryptoException {

        // Always encrypts, even when decrypting, so both directions derive the same mask and the
        // XOR undoes itself; only the first lastBlockLen bytes are used.
        byte[] secondToEndData = encrypt(secondToEndBlock);
        byte[] endData = new byte[lastBlockLen];
        System.arraycopy(data, startData.length, endData, 0, lastBlockLen);

        byte[] prevData = new byte[lastBlockLen];
        System.arraycopy(secondToEndData, 0, prevData, 0, lastBlockLen);

        byte[] xor = new byte[lastBlockLen];
        for (int i = 0; i < lastBlockLen; i++) {
            xor[i] = (byte)(prevData[i] ^ endData[i]);
        }

        System.arraycopy(encryptedStart, 0, data, 0, encryptedStart.length);
        System.arraycopy(xor, 0, data, encryptedStart.length, xor.length);
    }

}
