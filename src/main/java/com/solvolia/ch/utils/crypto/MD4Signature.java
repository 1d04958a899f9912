/*
 * Computes an 8-byte keyed signature by appending the key to the data, running a 32-bit-word block
 * hash over the result, then folding its five-word state down to two words. sign copies the
 * requested slice and hashes it with the stored key. verify recomputes that value and compares it
 * with the given bytes, so both sides must hold the same key, which is why isSymmetric reports
 * true. The hash first lays the input out in pad, then splits it into 64-byte blocks, expands each
 * block to 80 words and runs 80 rounds whose functions and constants come from roundFunction and
 * roundConstant.
 */
package com.solvolia.ch.utils.crypto;

import com.solvolia.ch.utils.convert.ValueConverter;

import java.security.MessageDigest;

public class MD4Signature implements AbstractSignerUtil {

    
    /**
     * Equals the size of every non-null md4 result, which is always two 4-byte words.
     */
    public static final int MD4SignatureLength = 8;
    /**
     * Kept by reference exactly as passed to the constructor, so later changes to the caller's
     * array change the signatures produced.
     */
    private byte[] signatureKey;
    
    public MD4Signature(byte[] key) {
        this.signatureKey = key;
    }
    
    @Override
    public int getSignatureLength() {
        return MD4SignatureLength;
    }
    
    @Override
    public boolean isSymmetric() {
        return true;
    }
    
    @Override
    public byte[] sign(byte[] array, int offset, int length) throws CryptoException {
        final byte[] cp = new byte[length];
        // Copying the slice lets getSignatureBinary hash a whole array; an offset or length
        // outside the array makes arraycopy throw.
        System.arraycopy(array, offset, cp, 0, length);
        return getSignatureBinary(cp, this.signatureKey);
    }
    
    @Override
    public boolean verify(byte[] array, int offset, int length, byte[] signData) throws CryptoException {
        byte[] r = sign(array, offset, length);
        // False whenever the recomputed 8 bytes differ from signData in any byte or in length.
        return MessageDigest.isEqual(r, signData);
    }

    public static String nDSSignature(final byte[] packet, final byte[] key) throws CryptoException {
        return ValueConverter.bin2Hex(getSignatureBinary(packet, key), MD4SignatureLength);
    }

    /**
     * The key goes after the data, so 3 data bytes and a 16-byte key give a 19-byte buffer; the
     * result is null if md4 fails.
     */
    public static byte[] getSignatureBinary(final byte[] data, final byte[] key) {
        final byte[] tdata = new byte[data.length + key.length];
        System.arraycopy(data, 0, tdata, 0, data.length);
        System.arraycopy(key, 0, tdata, data.length, key.length);
        return md4(tdata, tdata.length);
    }
    
    private static final int    ULONG_BITS_SIZE = 32;
    private static final int    ULONG_BYTES_SIZE = 4;
    /**
     * Top bit of a word; pad writes it alone as the marker word when the message ends exactly on a
     * 4-byte boundary.
     */
    private static final int FIRST_BIT_MASK =  0x80000000;
    
    private static byte[] md4(final byte[] input, final int input_len)
    {
        // Define W
        final byte W[] = new byte[80*ULONG_BYTES_SIZE];
        final byte tmpByte[] = new byte[ULONG_BYTES_SIZE];
        
        byte out[] = null;
        final int bitslen = input_len * 8;
        // ll is the smallest multiple of 512 bits with room for the message, one marker bit and a
        // 64-bit length: 10 bytes give (80+576)/512*512 = 512 bits, one block, while 56 bytes give
        // (448+576)/512*512 = 1024 bits, two blocks.
        int ll = (bitslen + 576) / 512 * 512;
        final int ltmp = (ll + 7) / 8;
        final byte ptr[] = new byte[ltmp];
        int ptrCount = 0;
        
        try
        {
            pad(input, bitslen, ptr, ll);

            // Define h0, h1, h2, h3 and h4
            int h0 = 0x67452301;
            int h1 = 0xefcdab89;
            int h2 = 0x98badcfe;
            int h3 = 0x10325476;
            int h4 = 0xc3d2e1f0;
    
            // From here ll counts 64-byte blocks and is decremented once per pass.
            ll /= 512;
    
            while (ll > 0)
            {
                short t;
    
                ///////////////////////////////
                // Prepare block to process
                ///////////////////////////////
                for (t = 0; t < 16; t++)
                {
                    for (int m = 0; m < 4; m++)
                    {
                        // Reversing each group of four bytes undoes the per-word reversal done in
                        // pad.
                        W[((t+1)*4)-1-m] = ptr[ptrCount++];
                    }
                }
    
                for (t = 16; t <= 79; t++)
                {
                    // Words 16 to 79 are the XOR of words t-3, t-8, t-14 and t-16, read back from
                    // W's byte form, with no rotation.
                    int one = ValueConverter.byteArrayToInt(W, (t-3)*4);
                    int two = ValueConverter.byteArrayToInt(W, (t-8)*4);
                    int three = ValueConverter.byteArrayToInt(W, (t-14)*4);
                    int four = ValueConverter.byteArrayToInt(W, (t-16)*4);
                    ValueConverter.intToByteArray(one ^ two ^ three ^ four, tmpByte);
                    System.arraycopy(tmpByte, 0, W, t*4, 4);
                }
    
                ////////////////////////////////////////////////
                // Initialize A, B, C, D and E with values h0, h1, h2, h3, h4
                ////////////////////////////////////////////////
               int  A = h0; 
               int  B = h1; 
               int  C = h2; 
               int  D = h3;
               int  E = h4;
    
                ///////////////////////////////
                // Rounds
                ///////////////////////////////
    
                for (t = 0; t <= 79; t++)
                {
                    // Each round adds the rotated A, the round function of B, C and D, E, word t
                    // and the round constant, with int overflow wrapping; the registers then shift
                    // down and B is rotated left by 30 into C.
                    int s_tmp = rotateLeft((short)5, A);
                    int f_tmp = roundFunction(t, B, C, D);
                    int k_tmp = roundConstant(t);
                
                    int TEMP = s_tmp + f_tmp + E +
                            ValueConverter.byteArrayToInt(W, t*4) + k_tmp;
                    E = D; D = C; C = rotateLeft((short)30, B); B = A; A = TEMP;
                }
    
                ////////////////////////////////
                // Add: h0 += A, h1 += B, h2 += C, h3 += D, h4 += E
                ///////////////////////////////
                h0 += A; h1 += B; h2 += C; h3 += D; h4 += E;
    
                ll--;
            }
            //
            // the following code scrambles the output in a way that
            // it will not match to the original specification
            //
            h1 = h1 ^ h0;
            // h0 is not written out itself; it reaches the result only through these XORs.
            h2 = h2 ^ h0;
            h3 = h3 ^ h0;
            h4 = h4 ^ h0;
            
            out = new byte[8];
            // The output is (h1+h2) followed by (h3+h4), each laid out by intToByteArray.
            ValueConverter.intToByteArray(h1 + h2, tmpByte);
            System.arraycopy(tmpByte, 0, out, 0, ULONG_BYTES_SIZE);
            ValueConverter.intToByteArray(h3 + h4, tmpByte);
            System.arraycopy(tmpByte, 0, out, ULONG_BYTES_SIZE, ULONG_BYTES_SIZE);
        }
        catch (final Exception ex)
        {
        }
        // If any step throws, the empty catch leaves out null, so null is returned.
        return out;
    }

    /**
     * Picks the function by 20-round group: choose for 0 to 19, XOR for 20 to 39 and 60 to 79,
     * majority for 40 to 59; t outside 0 to 79 throws.
     */
    private static int roundFunction(final short t,
            final int x,
            final int y, final int z) throws CryptoException
    {
        int retVal = 0;
        if (t>-1 && t<20)
        {
            retVal = (x & y) | ((~x) & z);
        }
        else
        {
            if (t>19 && t<40)
            {
                retVal = x ^ y ^ z;
            }
            else
            {
                if (t>39 && t< 60)
                {
                    retVal = (x & y) | (x & z) | (y & z);
                }
                else
                {
                    if (t>59 && t <80)
                    {
                        retVal = x ^ y ^ z;
                    }
                    else
                    {
                        throw new CryptoException("f:t out of range :" + t);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * The constant changes with the same four 20-round groups as roundFunction; t outside 0 to 79
     * throws.
     */
    private static int roundConstant(final short t) throws CryptoException 
    {
        int retVal = 0;
        if (t>-1 && t<20)
        {
            retVal = 0x5A827999;
        }
        else
        {
            if (t>19 && t<40)
            {
                retVal = 0x6ED9EBA1;
            }
            else
            {
                if (t>39 && t< 60)
                {
                    retVal = 0x8F1BBCDC;
                }
                else
                {
                    if (t>59 && t <80)
                    {
                        retVal = 0xCA62C1D6;
                    }
                    else
                    {
                        throw new CryptoException("K: t out of range :" + t);
                    }
                }
            }
        }
        return retVal;
    }
    
    private static int rotateLeft(final short t, final int X) throws CryptoException
    {
        if (t>-1 && t<32)
        {
            // For t = 0 the right shift by 32 is masked to 0 by Java, so the result is X itself.
            return (X << t) | (X >>> (32-t));
        }
        else
        {
            throw new CryptoException("S: t out of range :" + t);
        }
    }
    
    /**
     * Fills to with exactly l2/8 bytes: the whole words of from, each byte-reversed, then the
     * marker word, zero words, four zero bytes and the 32-bit bit length, also byte-reversed.
     */
    private static void pad(final byte[] from, 
                            final int len,
                            final byte[] to,
                            final int l2)
    {
        final byte tmpByte[] = new byte[4];
        // Copy the complete 32-bit words of the message, reversing the byte order of each
        int longsBytesCount = (len / ULONG_BITS_SIZE)*ULONG_BYTES_SIZE;
        for (int nn=0; nn<longsBytesCount; nn+=4)
        {
            for (int k=0; k<ULONG_BYTES_SIZE; k++)
            {
                // Each pass copies the same four bytes again and reverses them, so the word ends
                // up reversed exactly once.
                System.arraycopy(from, nn, to, nn, 4);
                ValueConverter.reverseBytes(to, nn, 4);
            }
        }

        // longsBytesCount*ULONG_BYTES_SIZE*2 equals longsBytesCount*8, the bits already copied; a
        // 10-byte message gives 512 - 64 = 448.
        int restLengthInBits = l2 - longsBytesCount*ULONG_BYTES_SIZE*2;

        // Clear the remaining bits, and set a '1' to the left after the message
        int tmp = FIRST_BIT_MASK;

        // Bits in the trailing partial word; always a multiple of 8 here because len is a byte
        // count times 8.
        short i = (short)(len % ULONG_BITS_SIZE);
        
        if (i>0)
        {
            
            int wrk_one = 1;
            int mask = 0xFFFFFFFF;
            // j is the bit just after the last message bit: two trailing bytes give i = 16 and j =
            // 15.
            int j = (ULONG_BITS_SIZE - i -1) & 0xFFFF;
            tmp = memoryViolationWorkaround(from, longsBytesCount, i / 8);
            
            // The mask keeps the top i+1 bits and clears the 0xFD filler, then bit j is set;
            // trailing bytes AB CD give 0xABCDFDFD, which becomes 0xABCD8000.
            mask <<= j;
            wrk_one <<= j;
            tmp &= mask;
            tmp |= wrk_one;
        }
        
        ValueConverter.intToByteArray(tmp, tmpByte);
        ValueConverter.reverseBytes(tmpByte, 0, 4);
        System.arraycopy(tmpByte, 0, to, longsBytesCount, tmpByte.length);
        
        longsBytesCount+=ULONG_BYTES_SIZE;
        restLengthInBits -= ULONG_BITS_SIZE;
        
        // Zero words are added while more than 64 bits remain; for 10 bytes, 416 bits remain after
        // the marker word, giving 11 zero words and leaving 64.
        for (; restLengthInBits > ULONG_BITS_SIZE*2; restLengthInBits -= ULONG_BITS_SIZE)
        {
            for (int counti=0; counti<4; counti++)
            {
                to[longsBytesCount++] = (byte)0x00;
            }
        }
        
        // set the next 4 bytes to 00
        for (int counti=0; counti<4; counti++)
        {
            // The upper half of the 64-bit length is always zero, since only the int len is stored
            // after it.
            to[longsBytesCount++] = (byte)0x00;
        }
        
        // append the message length in bits
        ValueConverter.intToByteArray(len, tmpByte);
        ValueConverter.reverseBytes(tmpByte, 0, 4);
        System.arraycopy(tmpByte, 0, to, longsBytesCount, tmpByte.length);
        
        
    }

    /**
     * Builds a big-endian word from the trailing message bytes, filling the missing bytes with 0xFD.
     *
     * @param from
     * @param longsBytesCount offset of the trailing bytes
     * @param restOfBytes number of trailing bytes
     */
    private static int memoryViolationWorkaround(final byte[] from, final int longsBytesCount, final int restOfBytes) {
        // After four 8-bit shifts the starting value has fully left the word; only restOfBytes
        // bytes are read from from, and the rest are 0xFD.
        int ret = 0x80000000;
        for (int i=0; i<restOfBytes; i++) {
            ret = ret << 8 | (from[i + longsBytesCount] & 0x000000FF);
        }
        for (int i=restOfBytes; i<4; i++) {
            ret = ret << 8 | 0x000000FD;
        }
        return ret;
    }  
}
