/*
 * Encrypts and decrypts a stream with an AES-based CBC chain whose output is exactly as long as
 * its input. A set count of leading bytes is copied through as is. The chain's starting vector is
 * made by encrypting a block holding the total length and that count through aesImp, so both
 * directions need the same key, count and length. Full blocks use ordinary CBC, a partial tail
 * uses ciphertext stealing over the last two blocks, and payloads shorter than one block are only
 * XORed with the starting vector.
 */
package com.solvolia.ch.utils.crypto;

import com.solvolia.ch.utils.convert.ValueConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class AESNSACryptUtil extends AbstractCryptUtil {

    public static final int BLOCK_SIZE = 16;
    public SymmetricCryptUtil aesImp = new SymmetricCryptUtil();
    /**
     * Count of leading bytes written out unchanged; it also goes into the starting vector, so data
     * encrypted with one count only decrypts with the same count.
     */
    private int MSCBytes = 0;
    private Logger log = Logger.getLogger(AESNSACryptUtil.class);

    public AESNSACryptUtil(int MSCBytes ) {

        this.MSCBytes = MSCBytes;
    }

    public boolean isSymmetric() {

        return true;
    }

    public void createKeyFromData( byte[] data ) throws CryptoException {

        aesImp.createKeyFromData( data, null );
    }

    /**
     * Packs length and msc big-endian into one 16-byte block and encrypts it with aesImp, so the
     * vector depends on the total length; createKeyFromData must have run first.
     */
    private byte[] makeIV( long length, long msc ) throws CryptoException {

        ByteBuffer out = ByteBuffer.allocate(BLOCK_SIZE);
        out.putLong(length);
        out.putLong(msc);
        return aesImp.encrypt(out.array());
    }

    /**
     * Writes length bytes of in XOR in2 into out; out may be the same array as in, as the chain
     * calls use it, because each byte is read before it is written.
     */
    private void XOR(byte[] out, int offsetOut, byte[] in, int offsetIn, byte[] in2, int offsetIn2, int length) {

        for (int i = 0; i < length; i++) {
            out[offsetOut + i] = (byte) (in[offsetIn + i] ^ in2[offsetIn2 + i]);
        }
    }

    /**
     * Takes the whole array length as inputLength; the result has the same length as Input.
     */
    public byte[] encrypt( byte[] Input ) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(Input);
        this.encrypt(in, Input.length, out);
        return out.toByteArray();
    }

    public void encrypt( InputStream in, int inputLength, OutputStream out ) throws CryptoException {
        
        try {
            DataInputStream din = new DataInputStream(in);

            byte[] dataBlock = new byte[ BLOCK_SIZE ];

            if (MSCBytes > 0) {
                byte[] msc = new byte[MSCBytes];
                din.readFully(msc);
                out.write(msc);
            }

            byte[] Buffer = makeIV(inputLength, MSCBytes);
            if (log.isDebugEnabled()) {
                log.debug("NSA Encryption parameters:" + "\n\tMSC: " + MSCBytes + "\n\tInput length: " + inputLength + "\n\tIV: " + ValueConverter.bin2Hex(Buffer));
            }
            if ((inputLength - MSCBytes) >= BLOCK_SIZE) {
                int RegularPartEnd;

                // Example with no leading bytes and 36 input bytes: residue is 4, so the loop
                // stops at 36-4-16=16 after one block and the final round handles the last 20
                // bytes.
                int ResidueLength = (inputLength - MSCBytes) % BLOCK_SIZE;
                if (ResidueLength == 0) {
                    RegularPartEnd = inputLength;
                } else {
                    RegularPartEnd = inputLength - ResidueLength - BLOCK_SIZE;
                }

                int i;
                for ( i = MSCBytes;
                        i < RegularPartEnd;
                        i += BLOCK_SIZE ) {
                    din.readFully(dataBlock);
                    // CBC step: the previous chain value (the starting vector at first) is XORed
                    // with the plaintext block and encrypted, and Buffer carries the result on as
                    // the next chain value.
                    XOR(Buffer, 0, Buffer, 0, dataBlock, 0, BLOCK_SIZE);
                    Buffer = aesImp.encrypt(Buffer);
                    out.write(Buffer);
                }

                /*
                 * final round
                 */
                if (ResidueLength > 0) {
                    din.readFully(dataBlock);
                    XOR(Buffer, 0, Buffer, 0, dataBlock, 0, BLOCK_SIZE);
                    Buffer = aesImp.encrypt(Buffer);
                    i += BLOCK_SIZE;

                    // The start of the next-to-last ciphertext block is kept as the short tail of
                    // the output instead of the whole block.
                    byte[] lastBlock = new byte[inputLength - i];
                    System.arraycopy(Buffer, 0, lastBlock, 0, lastBlock.length);
                    din.readFully(dataBlock, 0, (inputLength - i));
                    // Only the leftover plaintext bytes are XORed in; the rest of Buffer keeps the
                    // next-to-last ciphertext, which decrypt later recovers to rebuild that block.
                    XOR(Buffer, 0, Buffer, 0, dataBlock, 0, inputLength - i);
                    Buffer = aesImp.encrypt(Buffer);
                    // The last full block is written before the kept bytes, so the output length
                    // equals inputLength.
                    out.write(Buffer);
                    out.write(lastBlock);
                }
            } else {
                /*
                 * handle data less than 128 bit.
                 */
                int ResidueLength = inputLength - MSCBytes;
                din.readFully(dataBlock, 0, ResidueLength);
                byte[] outData = new byte[ResidueLength];
                // Payload shorter than a block: it is only XORed with the starting vector, with no
                // block encryption, so decrypt does the same XOR.
                XOR(outData, 0, Buffer, 0, dataBlock, 0, inputLength - MSCBytes);
                out.write(outData);
            }
        } catch (IOException ex) {
            throw new CryptoException("can't encrypt : " + ex, ex);
        }
    }

    public byte[] decrypt(byte[] Input) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(Input);
        this.decrypt(in, Input.length, out);
        return out.toByteArray();
    }

    public void decrypt( InputStream in, int inputLength, OutputStream out ) throws CryptoException {
        try {
            DataInputStream din = new DataInputStream(in);
            byte[] dataBlock = new byte[BLOCK_SIZE];
            byte[] tmp = new byte[BLOCK_SIZE];
            if (MSCBytes > 0) {
                byte[] msc = new byte[MSCBytes];
                din.readFully(msc);
                out.write(msc);
            }

            byte[] Buffer = makeIV(inputLength, MSCBytes);
            if (log.isDebugEnabled()) {
                log.debug("NSA Decryption parameters:" + "\n\tMSC: " + MSCBytes + "\n\tInput length: " + inputLength + "\n\tIV: " + ValueConverter.bin2Hex(Buffer));
            }
            // Follows the encrypt layout step for step; the data must have been encrypted with the
            // same inputLength and leading-byte count.
            if ((inputLength - MSCBytes) >= BLOCK_SIZE) {
                int RegularPartEnd;

                int ResidueLength = (inputLength - MSCBytes) % BLOCK_SIZE;
                if (ResidueLength == 0) {
                    RegularPartEnd = inputLength;
                } else {
                    RegularPartEnd = inputLength - ResidueLength - BLOCK_SIZE;
                }

                int i;
                for (i = MSCBytes;
                        i < RegularPartEnd;
                        i += BLOCK_SIZE) {
                    din.readFully(tmp);
                    byte[] dec = aesImp.decrypt(tmp);
                    // CBC decrypt: the block decryption XOR the previous chain value gives the
                    // plaintext, and the ciphertext just read is saved as the next chain value.
                    XOR(dataBlock, 0, dec, 0, Buffer, 0, BLOCK_SIZE);
                    System.arraycopy(tmp, 0, Buffer, 0, BLOCK_SIZE);
                    out.write(dataBlock);
                }

                /*
                 * final round
                 */
                if (ResidueLength > 0) {
                    din.readFully(dataBlock);
                    // The full block read here is the one encrypt wrote last; decrypting it gives
                    // the next-to-last ciphertext XOR the zero-padded tail.
                    byte[] buffer2 = aesImp.decrypt(dataBlock);
                    i += BLOCK_SIZE;

                    byte[] lastBlock = new byte[inputLength - i];
                    din.readFully(dataBlock, 0, inputLength - i);
                    // The kept bytes XOR the start of that decryption give back the short
                    // plaintext tail.
                    XOR(lastBlock, 0, dataBlock, 0, buffer2, 0, inputLength - i);
                    // Putting the kept bytes back over the start restores the whole next-to-last
                    // ciphertext block.
                    System.arraycopy(dataBlock, 0, buffer2, 0, inputLength - i);
                    byte[] buffer3 = aesImp.decrypt(buffer2);
                    // Decrypting that block and XORing the previous chain value gives the
                    // next-to-last plaintext block, written before the tail.
                    XOR(tmp, 0, buffer3, 0, Buffer, 0, BLOCK_SIZE);
                    out.write(tmp);
                    out.write(lastBlock);
                }
            } else {
                /*
                 * handle data less than 128 bit.
                 */
                int ResidueLength = inputLength - MSCBytes;
                din.readFully(dataBlock, 0, ResidueLength);
                byte[] outData = new byte[ResidueLength];
                XOR(outData, 0, Buffer, 0, dataBlock, 0, inputLength - MSCBytes);
                out.write(outData);
            }
        } catch (IOException ex) {
            throw new CryptoException("can't decrypt : " + ex, ex);
        }
    }

    Cipher createCipher(CipherType cipherType) throws CryptoException {

        return null;
    }
}
