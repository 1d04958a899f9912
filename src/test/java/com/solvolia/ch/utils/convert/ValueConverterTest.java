/*
 * Checks ValueConverter's byte helpers: hex encoding and decoding, big-endian packing of shorts,
 * ints and longs, range-checked writes into buffers, in-place reversal, dotted IPv4 parsing, and
 * random version-4 UUID bytes.
 */
package com.solvolia.ch.utils.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;
import java.util.Arrays;

import org.junit.Test;

public class ValueConverterTest {

    @Test
    public void hexAndBinary() {
        byte[] bytes = { 0x01, (byte) 0xab, 0x7f, (byte) 0x80 };
        // Hex output is upper-case, while hex2bin below accepts mixed case.
        assertEquals("01AB7F80", ValueConverter.bin2Hex(bytes));
        assertEquals("AB7F", ValueConverter.bin2Hex(bytes, 1, 2));
        // Length 10 from offset 2 runs past the end, and only the two remaining bytes are encoded.
        assertEquals("7F80", ValueConverter.bin2Hex(bytes, 2, 10));
        // Offset 4 equals the array length, which gives null rather than an empty string.
        assertNull(ValueConverter.bin2Hex(bytes, 4, 1));
        assertEquals("FF", ValueConverter.bin2Hex((byte) -1));
        assertArrayEquals(bytes, ValueConverter.hex2bin("01ab7F80"));
    }

    @Test
    public void numbersToAndFromByteArrays() {
        assertArrayEquals(new byte[] { 1, 2 }, ValueConverter.shortToByteArray((short) 0x0102));
        // FF FE read as a signed big-endian short is -2.
        assertEquals((short) -2, ValueConverter.byteArrayToShort(new byte[] { (byte) 0xff, (byte) 0xfe }));
        assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 1 }, ValueConverter.intToByteArray(0x80000001));
        // Reads four bytes starting at offset 1, skipping the leading 9.
        assertEquals(0x80000001, ValueConverter.byteArrayToInt(new byte[] { 9, (byte) 0x80, 0, 0, 1 }, 1));
        // Five bytes fill the high end of the long and the rest is zero: 00 00 00 01 02 00 00 00
        // is 0x0102000000.
        assertEquals(0x0102000000L, ValueConverter.byteArrayToLong(new byte[] { 0, 0, 0, 1, 2 }));
        // longToByteArray and byteArrayToLong undo each other, negative values included.
        assertEquals(-5L, ValueConverter.byteArrayToLong(ValueConverter.longToByteArray(-5L)));
        // (byte) 200 is -56; unsignedByte gives back 200, and unsignedInt(-2) gives 0xFFFFFFFE.
        assertEquals(200, ValueConverter.unsignedByte((byte) 200));
        assertEquals(0xfffffffeL, ValueConverter.unsignedInt(-2));

        byte[] buffer = new byte[4];
        // Writes 0x0102 as two bytes at offset 1 and returns 0.
        assertEquals(0, ValueConverter.insertNumToByteArray(0x0102, 2, buffer, 1));
        assertArrayEquals(new byte[] { 0, 1, 2, 0 }, buffer);
        // 0x10000 needs more than two bytes, and offset 3 plus two bytes passes the end of the
        // four-byte buffer; neither call changes the buffer, as the next assert shows.
        ValueConverter.insertNumToByteArray(0x10000, 2, buffer, 0);
        ValueConverter.insertNumToByteArray(0x0303, 2, buffer, 3);
        assertArrayEquals(new byte[] { 0, 1, 2, 0 }, buffer);
        // A null buffer makes the call return 2 instead of 0.
        assertEquals(2, ValueConverter.insertNumToByteArray(1, 2, null, 0));
        byte[] eight = new byte[8];
        // Eight bytes take the whole long, most significant byte first.
        ValueConverter.insertNumToByteArray(0x0102030405060708L, 8, eight, 0);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, eight);

        byte[] values = { 1, (byte) 0xff };
        // Each byte becomes one long read unsigned, so 0xFF becomes 255 and converts back to 0xFF.
        assertArrayEquals(values, ValueConverter.longArrayToByteArray(ValueConverter.byteArrayToLongArray(values)));
        assertEquals(255L, ValueConverter.byteArrayToLongArray(values)[1]);
    }

    @Test
    public void reverseBytesInPlace() {
        byte[] bytes = { 1, 2, 3, 4, 5 };
        // Reverses three bytes starting at offset 1, swapping 2 and 4 and leaving 3 in the middle.
        assertEquals(true, ValueConverter.reverseBytes(bytes, 1, 3));
        assertArrayEquals(new byte[] { 1, 4, 3, 2, 5 }, bytes);
        // Offset 3 with length 3 runs past the five bytes, and the call returns false.
        assertFalse(ValueConverter.reverseBytes(bytes, 3, 3));
    }

    @Test
    public void ipStrings() {
        byte[] ip = ValueConverter.ipString2Bin("192.168.0.255");
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 0, (byte) 255 }, ip);
        assertEquals("192.168.0.255", ValueConverter.bin2IpString(ip, 0));
        // Too few parts, a part over 255, a non-numeric part and a negative part must each throw
        // InvalidParameterException.
        for (String bad : new String[] { "1.2.3", "1.2.3.256", "1.2.x.4", "1.2.3.-1" }) {
            try {
                ValueConverter.ipString2Bin(bad);
                fail("InvalidParameterException expected for " + bad);
            } catch (InvalidParameterException e) {
                // expected
            }
        }
    }

    @Test
    public void uuidBytesAreRandomVersionFour() {
        byte[] uuid = ValueConverter.getUUIDinBytes();
        assertEquals(16, uuid.length);
        // The high nibble of byte 6 holds the UUID version, here 4.
        assertEquals(4, (uuid[6] >> 4) & 0x0f);
        // Two calls returning equal bytes would fail this check.
        assertFalse(Arrays.equals(uuid, ValueConverter.getUUIDinBytes()));
    }
}
