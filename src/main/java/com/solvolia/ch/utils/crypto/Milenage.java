/*
 * Derives authentication values from a key k, an operator value op, a random challenge rand, a
 * sequence number and amf, using only XOR with opc, byte rotations and encryptBlock. opc turns op
 * into opc, and f1 and f2345 then take opc directly. f1 yields the two 8-byte MACs, and f2345
 * yields res, ck, ik, ak and akstar from one shared first encryption. generate chains these into
 * autn and res, and auts reverses the concealment on a resynchronisation token and checks its MAC.
 */
package com.solvolia.ch.utils.crypto;

import java.security.MessageDigest;

/**
 * Milenage algoritham implementation.
 */
public final class Milenage {
    
    private Milenage() {
        
    }
    
    /**
     * AES-128 encryption function wrapper
     * 
     * @param data
     * @param key
     * @return
     * @throws CryptoException 
     */
    private static byte[] encryptBlock(byte[] data, byte[] key) throws CryptoException {
          
        // Each call builds a new util and sets its key again, so no cipher state is kept between
        // blocks.
        SymmetricCryptUtil aesEncryptor  = new SymmetricCryptUtil();
        
        aesEncryptor.createKeyFromData(key, null);
        
        return aesEncryptor.encrypt(data);
    }
    
    /**
     * Computation of OPC
     * @param op
     * @param k
     * @return
     * @throws CryptoException 
     */
    public static byte[] opc(final byte[] op, final byte[] k) throws CryptoException {
        
        // Only op's length is checked; k is passed to encryptBlock unchecked.
        if (op.length != 16) {
            throw new CryptoException("Milenage algorithm: OPC computation: OP array length is not equal to 16");
        }
        
        byte[] opc = encryptBlock(op, k);
        
        for (int i=0; i<16; i++) {
            opc[i] ^= op[i];
        }
        
        return opc;
    }
    
    /**
     * MAC Generation
     * @param opc
     * @param k
     * @param rand
     * @param sqn
     * @param amf
     * @param mac_a
     * @param mac_s
     * @throws CryptoException 
     */
    public static void f1(final byte[] opc, final byte[] k, final byte[] rand, 
                          byte[] sqn, byte[] amf, byte[] mac_a, byte[] mac_s) throws CryptoException {
        
        byte tmp1[] = new byte[16];
        byte tmp2[] = new byte[16];
        byte tmp3[] = new byte[16];
        
        for (int i=0; i<16; i++) {
            // rand and opc must each have at least 16 bytes.
            tmp1[i] = (byte)(rand[i] ^ opc[i]);
        }
        
        tmp1 = encryptBlock(tmp1, k);
        
        //
        //  SQN+AMF
        //
        
        System.arraycopy(sqn, 0, tmp2, 0, 6);// SQN
        System.arraycopy(amf, 0, tmp2, 6, 2);
        // Copying the first 8 bytes into the second half gives SQN, AMF, SQN, AMF in 16 bytes.
        System.arraycopy(tmp2, 0, tmp2, 8, 8);
        
        for (int i=0; i<16; i++) {
            // Byte i goes to (i+8)%16, which swaps the two 8-byte halves after the XOR with opc.
            tmp3[(i+8)%16] = (byte)(tmp2[i] ^ opc[i]);
        }
        
        for (int i=0; i<16; i++) {
            tmp3[i] ^= tmp1[i];
        }
        
        tmp1 = encryptBlock(tmp3, k);
        
        for (int i=0; i<16; i++) {
            tmp1[i] ^= opc[i];
        }
        
        // Either MAC may be skipped with null; mac_a takes bytes 0 to 7 and mac_s bytes 8 to 15.
        if (mac_a != null) {
            System.arraycopy(tmp1, 0, mac_a, 0, 8);
        }
        
        if (mac_s != null) {
            System.arraycopy(tmp1, 8, mac_s, 0, 8);
        }
    }
    
    /**
     * CK/IK/RES/AK generation
     * 
     * @param opc
     * @param k
     * @param rand
     * @param res
     * @param ck
     * @param ik
     * @param ak
     * @param akstar
     * @throws CryptoException 
     */
    public static void f2345(final byte[] opc, final byte[] k, final byte[] rand, 
                             byte[] res, byte[] ck, byte[] ik, byte[] ak, byte[] akstar) throws CryptoException  {
        
        byte tmp1[] = new byte[16];
        byte tmp2[] = new byte[16];
        byte tmp3[] = new byte[16];

        for (int i=0; i<16; i++) {
            tmp1[i] = (byte)(rand[i] ^ opc[i]);
        }
        
        tmp2 = encryptBlock(tmp1, k); // tmp2 keeps output for the use in f3,f4,f5
        
        for (int i=0; i<16; i++) {
            // The encrypted block is XORed with opc again before the constant is applied to its
            // last byte.
            tmp1[i] = (byte)(tmp2[i] ^opc[i]);
        }
        
        tmp1[15] = (byte)(tmp1[15] ^ 1); //C2 operation dependent const
        
        tmp3 = encryptBlock(tmp1, k);
        
        for (int i=0; i<16; i++) {
            tmp3[i] = (byte)(tmp3[i] ^ opc[i]);
        }
        
        if (res != null) {
            // res and ak come from the same block: res from bytes 8 to 15, ak from bytes 0 to 5.
            System.arraycopy(tmp3, 8, res, 0, 8);
        }
        
        if (ak != null) {
            System.arraycopy(tmp3, 0, ak, 0, 6);
        }
        
        if (ck != null) {
            for (int i=0; i<16; i++) {
                // Each optional output rebuilds all 16 bytes of tmp1 from tmp2 before applying its
                // constant, so the branches don't depend on one another; here byte i goes to
                // (i+12)%16, so byte 4 lands at 0.
                tmp1[(i+12)%16] = (byte)(tmp2[i] ^ opc[i]);
            }
            
            tmp1[15] = (byte)(tmp1[15] ^ 2);//C3 operation constant
            
            // ck must be exactly 16 bytes: a longer array makes arraycopy throw, and a shorter one
            // fails in the XOR loop.
            System.arraycopy(encryptBlock(tmp1, k), 0, ck, 0, ck.length);
            
            for (int i=0; i<16; i++) {
                ck[i] = (byte)(ck[i] ^ opc[i]);
            }
        }
        
        if (ik != null) {
            for (int i=0; i<16; i++) {
                // Same steps as for ck but rotated by 8 bytes, and ik must likewise be exactly 16
                // bytes.
                tmp1[(i+8)%16] = (byte)(tmp2[i] ^ opc[i]);
            }
            
            tmp1[15] = (byte)(tmp1[15] ^ 4);//C4 operation constant
            
            System.arraycopy(encryptBlock(tmp1, k), 0, ik, 0, ik.length);
            
            for (int i=0; i<16; i++) {
                ik[i] = (byte)(ik[i] ^ opc[i]);
            }
        }
        
        if (akstar != null) {
            for (int i=0; i<16; i++) {
                // Rotated by 4 bytes; only the first 6 bytes of the result are kept.
                tmp1[(i+4)%16] = (byte)(tmp2[i] ^ opc[i]);
            }
            
            tmp1[15] = (byte)(tmp1[15] ^ 8);//C5 operation constant
            
            tmp1 = encryptBlock(tmp1, k);
            
            for (int i=0; i<6; i++) {
                akstar[i] = (byte)(tmp1[i] ^ opc[i]);
            }
        }
    }

    /**
     * Recovers SQN from AUTS and checks its MAC-S.
     */
    public static boolean auts(final byte[] op, final byte[] k, final byte[] rand,
                               final byte[] auts, final byte[] sqn) throws CryptoException {
        final byte amf[] = { 0x0, 0x0 };
        final byte ak[] = new byte[6];
        final byte mac_s[] = new byte[8];
        final byte tmp[] = new byte[8];

        final byte[] opc = opc(op, k);
        // Only akstar is requested, so the other outputs are skipped.
        f2345(opc, k, rand, null, null, null, null, ak);

        for (int i=0; i<6; i++) {
            // sqn must hold at least 6 bytes and is written even when the MAC check below fails.
            sqn[i] = (byte)(auts[i]^ak[i]);
        }

        for (int i=0; i<8; i++) {
            tmp[i] = auts[i+6];
        }

        // The MAC is recomputed with a fixed all-zero amf.
        f1(opc, k, rand, sqn, amf, null, mac_s);

        // True only when the computed mac_s matches auts bytes 6 to 13.
        return MessageDigest.isEqual(mac_s, tmp);
    }
                   
    /**
     * Generates AUTN, IK, CK, AK and RES.
     * 
     * @param op
     * @param amf
     * @param k
     * @param sqn
     * @param rand
     * @param autn
     * @param ik
     * @param ck
     * @param ak
     * @param res
     * @return
     * @throws CryptoException 
     */
    public static int generate(final byte[] op, final byte[] amf, final byte[] k,
                               final byte[] sqn, final byte[] rand,
                               byte[] autn, byte[] ik, byte[] ck, byte[] ak, byte[] res) throws CryptoException {

        int res_len = res.length;
        
        final byte[] mac_a = new byte[16];

        // If res is shorter than 8 bytes, nothing is computed, no output is written and 0 is
        // returned.
        if (res_len < 8) {
            res_len = 0;
        } else {
            res_len = 8;
            final byte[] opc = opc(op, k);
            // mac_a has 16 bytes, but f1 writes only the first 8, which are all that is used.
            f1(opc, k, rand, sqn, amf, mac_a, null);
            f2345(opc, k, rand, res, ck, ik, ak, null);

            for (int i=0; i<6; i++) {
                // ak must be non-null with at least 6 bytes, because f2345 fills it only when it
                // is non-null; autn needs 16 bytes: concealed SQN, then AMF, then MAC-A.
                autn[i] = (byte)(sqn[i]^ak[i]);
            }

            System.arraycopy(amf, 0, autn, 6, 2);
            System.arraycopy(mac_a, 0, autn, 8, 8);
        }
        return res_len;

    }

}
