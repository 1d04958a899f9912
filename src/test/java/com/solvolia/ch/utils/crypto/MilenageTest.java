/*
 * Checks Milenage's f1, f2345, generate and auts against the test set values. Each call fills
 * output arrays that the caller allocates. A null may be passed for an output the caller does not
 * need, as the AUTS construction shows.
 */
package com.solvolia.ch.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/**
 * Milenage against 3GPP TS 35.208, test set 1.
 */
public class MilenageTest {

    private static final byte[] K = hex("465b5ce8b199b49faa5f0a2ee238a6bc");
    private static final byte[] RAND = hex("23553cbe9637a89d218ae64dae47bf35");
    private static final byte[] SQN = hex("ff9bb4d0b607");
    private static final byte[] AMF = hex("b9b9");
    private static final byte[] OP = hex("cdc202d5123e20f62b6d676ac72cb318");
    private static final byte[] OPC = hex("cd63cb71954a9f4e48a5994e37a02baf");

    /**
     * Wraps decodeHex's checked exception so the constants can be built in static field
     * initializers.
     */
    private static byte[] hex(String hex) {
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    public void functionsGiveTheTestSetValues() throws Exception {
        // OPc is derived from OP and K.
        assertArrayEquals(OPC, Milenage.opc(OP, K));

        byte[] macA = new byte[8];
        byte[] macS = new byte[8];
        // Fills the two eight-byte outputs with MAC-A and MAC-S.
        Milenage.f1(OPC, K, RAND, SQN, AMF, macA, macS);
        assertArrayEquals(hex("4a9ffac354dfafb3"), macA);
        assertArrayEquals(hex("01cfaf9ec4e871e9"), macS);

        byte[] res = new byte[8], ck = new byte[16], ik = new byte[16], ak = new byte[6], akStar = new byte[6];
        Milenage.f2345(OPC, K, RAND, res, ck, ik, ak, akStar);
        assertArrayEquals(hex("a54211d5e3ba50bf"), res);
        assertArrayEquals(hex("b40ba9a3c58b2a05bbf0d987b21bf8cb"), ck);
        assertArrayEquals(hex("f769bcd751044604127672711c6d3441"), ik);
        assertArrayEquals(hex("aa689c648370"), ak);
        assertArrayEquals(hex("451e8beca43b"), akStar);
    }

    @Test
    public void generateBuildsAutnAndAutsRecoversSqn() throws Exception {
        byte[] autn = new byte[16], ik = new byte[16], ck = new byte[16], ak = new byte[6], res = new byte[8];
        // Takes OP rather than OPc and returns 8, and its RES equals the one f2345 gave above.
        assertEquals(8, Milenage.generate(OP, AMF, K, SQN, RAND, autn, ik, ck, ak, res));
        // AUTN is SQN xor AK, then AMF, then MAC-A: ff9bb4d0b607 xor aa689c648370 gives
        // 55f328b43577, followed by b9b9 and the MAC-A from f1.
        assertArrayEquals(hex("55f328b43577b9b94a9ffac354dfafb3"), autn);
        assertArrayEquals(hex("a54211d5e3ba50bf"), res);

        // AUTS is SQN xor AK* followed by MAC-S computed with a zero AMF.
        byte[] auts = new byte[14];
        byte[] akStar = new byte[6];
        // Only AK* is wanted, so the other outputs are null.
        Milenage.f2345(OPC, K, RAND, null, null, null, null, akStar);
        for (int i = 0; i < 6; i++) {
            auts[i] = (byte) (SQN[i] ^ akStar[i]);
        }
        byte[] macS = new byte[8];
        // new byte[2] is the zero AMF; MAC-A is not needed, so its output is null.
        Milenage.f1(OPC, K, RAND, SQN, new byte[2], null, macS);
        System.arraycopy(macS, 0, auts, 6, 8);

        byte[] sqn = new byte[6];
        // Recovers SQN from the first six bytes into sqn and returns true when the trailing MAC-S
        // checks out.
        assertTrue(Milenage.auts(OP, K, RAND, auts, sqn));
        assertArrayEquals(SQN, sqn);
        // Flipping a bit in the last MAC-S byte makes auts return false.
        auts[13] ^= 1;
        assertFalse(Milenage.auts(OP, K, RAND, auts, sqn));
    }
}
