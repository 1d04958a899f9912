package com.solvolia.ch.utils.convert;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.UUID;

/**
 * Helper value converter class.
 */
public final class ValueConverter {

    private static final char[] HEX = {
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
                'A',
                'B',
                'C',
                'D',
                'E',
                'F'
    };

    /**
     * Converts a part of the specified array to an upper-case hexadecimal string.
     *
     * @param binary buffer to convert to ASCII hex.
     * @param offset offset in the buffer to start at.
     * @param length bytes in buffer to convert (limited to the end of the buffer).
     * @return ASCII hexadecimal based on input buffer; null if binary is null
     * or offset is beyond the buffer.
     */
    public static String bin2Hex( byte[] binary, int offset, int length ) {

        String retVal = null;

        if( null != binary && offset < binary.length ) {

            int actualLen = Math.min( length, binary.length - offset );

            char[] hexaResult = new char[actualLen * 2];
            int index = 0;

            for( int i = offset; i < offset + actualLen; ++i ) {

                int nValue = binary[i] & 0xFF;
                hexaResult[index++] = HEX[nValue / 0x10];
                hexaResult[index++] = HEX[nValue % 0x10];
            }

            retVal = new String( hexaResult );
        }

        return retVal;
    }

    /**
     * Converts the specified array to a hexadecimal string.
     * @param binary buffer to convert to ASCII hex
     * @return ASCII hexadecimal based on input buffer; null if binary is null.
     */
    public static String bin2Hex( byte[] binary ) {
        String retVal = null;

        if( null != binary ) {
            retVal = bin2Hex( binary, binary.length );
        }

        return retVal;
    }

    /**
     * Converts the specified array to a hexadecimal string.
     * @param binary buffer to convert to ASCII hex
     * @param length length to convert (from the buffer start).
     * @return ASCII hexadecimal based on input buffer.
     */
    public static String bin2Hex( byte[] binary, int length ) {
        return bin2Hex(binary, 0, length);
    }

    /**
     * Converts the specified single byte to a hexadecimal string.
     * @param byteValue byte value to convert.
     * @return two-character ASCII hexadecimal based on input value.
     */
    public static String bin2Hex(byte byteValue) {
        byte[] oneByte = {byteValue};
        return bin2Hex(oneByte);
    }

    /**
     * @param oneByte from which unsigned value will be returned.
     * @return Unsigned value of oneByte.
     */
    public static short unsignedByte(byte oneByte) {
        return (short) (oneByte & 0xFF);
    }

    /**
     * @param shValue short number to convert.
     * @return unsigned value of input.
     */
    public static int unsignedShort(short shValue) {
        return shValue & 0xFFFF;
    }

    /**
     * @param iValue int number to convert.
     * @return unsigned representation of iValue.
     */
    public static long unsignedInt(int iValue) {
        return (((long)iValue) & 0xFFFFFFFFL);
    }

    /**
     * Converts a hexadecimal string to a byte array.
     * @param hexString hexadecimal string; its length should be even.
     * @return binary values made up from the specified string.
     */
    public static byte[] hex2bin( String hexString ) {

        byte[] retVal = null;

        if( null != hexString ) {
            retVal = hex2bin( hexString, hexString.length() );
        }

        return retVal;
    }

    /**
     * Converts a hexadecimal string to a byte array.
     * @param hexString hexadecimal string.
     * @param length of the hexString to be converted; should be even.
     * @return binary values, representation from the specified string.
     */
    public static byte[] hex2bin( String hexString, int length ) {
        byte[] binBuffer = null;

        if( null != hexString ) {
            binBuffer = new byte[length / 2];

            for(int i = 0; i < length - 1; i += 2) {

                binBuffer[i / 2] = (byte)
                    ( (Character.digit(hexString.charAt(i), 16) << 4) +
                    Character.digit(hexString.charAt(i + 1), 16) );
            }
        }

        return binBuffer;
    }

    /** Splits a short value into a byte array.
     *
     * @param value a short value
     * @return byte array which contains the short value
     */
    public static byte[] shortToByteArray( short value ) {

        byte[] ret = new byte[2];

        shortToByteArray( value, ret );

        return ret;
    }

    /** Splits a short value into a byte array.
     *
     * @param value short value to fill in byte array
     * @param ret the byte array
     */
    public static void shortToByteArray( short value, byte[] ret ) {

        if ( null != ret && ret.length >= 2 ) {

            /* byte big endian */
            ret[0] = (byte) (value >>> 8);
            ret[1] = (byte) (value & 0xFF);
        }
    }

    /** Converts two leftmost bytes of an array into a short value.
     *
     * @param value byte array which contains the short value
     * @return a short value
     */
    public static short byteArrayToShort( byte[] value ) {

        return byteArrayToShort(value, 0);
    }

    /** Converts two bytes from an array, which starts from specified offset, into a short value.
     *
     * @param value byte array which contains the short value
     * @param offset - offset in the array to start at
     * @return a short value
     */
    public static short byteArrayToShort(byte[] value, int offset) {

        return (short)byteArrayToNumber(value, offset, 2);
    }

    protected static long byteArrayToNumber(byte[] inData, int offset, int numLen) {

        // implementation for big-endian; bytes beyond the array count as zero
        long ret = 0;

        if (null != inData) {

            int len = inData.length;
            for (int i = 0; i < numLen; i++) {

                if ( ( i + offset ) >= len ) {
                    ret = ret << 8;
                } else {
                    ret = (ret << 8) | (inData[i + offset] & 0xFF);
                }
            }
        }

        return ret;
    }

    /**
     * Converts four bytes of an array into an int value.
     *
     * @param value byte array which contains the int value
     * @return an int value
     */
    public static int byteArrayToInt( byte[] value ) {

        return byteArrayToInt(value, 0);
    }

    /**
     * Converts four bytes of an array, which starts from specified offset, into an int value.
     * @param inData byte array which contains the int value
     * @param offset - offset in the array to start at
     * @return an int value
     */
    public static int byteArrayToInt(byte[] inData, int offset) {

        return (int)byteArrayToNumber(inData, offset, 4);
    }

    /** Splits an integer value into a byte array.
     *
     * @param inData an integer value
     * @param ret byte array which receives the int value
     */
    public static void intToByteArray( int inData, byte[] ret ) {

        if ( null != ret && ret.length >= 4 ) {

            /* int big endian */
            ret[0] = (byte) (inData >>> 24);
            ret[1] = (byte) ((inData >> 16) & 0xFF);
            ret[2] = (byte) ((inData >> 8) & 0xFF);
            ret[3] = (byte) (inData & 0xFF);
        }
    }

    /** Splits an integer value into a byte array.
     *
     * @param value an integer value
     * @return byte array which contains the int value
     */
    public static byte[] intToByteArray( int value ) {

        byte[] ret = new byte[4];

        intToByteArray( value, ret );

        return ret;
    }

    /** Splits a long value into a byte array.
     *
     * @param value a long value
     * @return byte array which contains the long value
     */
    public static byte[] longToByteArray( long value ) {

        byte[] ret = new byte[8];

        longToByteArray( value, ret );

        return ret;
    }

    /** Splits a long value into a byte array.
     *
     * @param ret byte array which receives the long value
     * @param value a long value
     */
    public static void longToByteArray( long value, byte[] ret ) {

        if (null != ret && ret.length >= 8) {

            // big endian case
            ret[0] = (byte) (value >>> 56);
            ret[1] = (byte) ((value >> 48) & 0xFF);
            ret[2] = (byte) ((value >> 40) & 0xFF);
            ret[3] = (byte) ((value >> 32) & 0xFF);
            ret[4] = (byte) ((value >> 24) & 0xFF);
            ret[5] = (byte) ((value >> 16) & 0xFF);
            ret[6] = (byte) ((value >> 8) & 0xFF);
            ret[7] = (byte) (value & 0xFF);
        }
    }

    /**
     * Converts an array of 64 bit numbers to an byte array (keeping the lowest byte of each).
     * @param value an long value array to convert.
     * @return converted byte array (if value is null or value is zero length returns null).
     */
    public static byte[] longArrayToByteArray(long[] value) {

        byte[] retVal = null;

        if ( null != value && value.length > 0 ) {

            retVal = new byte[value.length];
            for (int i = 0; i < value.length; ++i) {

                retVal[i] = (byte) (value[i] & 0xFF);
            }
        }

        return retVal;
    }

    /**
     * Converts a byte array to an array of unsigned 64 bit numbers.
     * @param value a byte array to convert.
     * @return converted long array (if value is null or value is zero length returns null).
     */
    public static long[] byteArrayToLongArray(byte[] value) {

        long[] retVal = null;

        if ( null != value && value.length > 0 ) {

            retVal = new long[value.length];
            for (int i = 0; i < retVal.length; ++i) {

                retVal[i] = ValueConverter.unsignedByte(value[i]);
            }
        }

        return retVal;
    }

    /**
     * Inserts the specified number big-endian into the specified buffer.
     * @param num number to insert.
     * @param wide how much bytes should be inserted.
     * @param buffer buffer into which number bytes to insert.
     * @param offset offset into buffer to place the most significant byte.
     * @return wide if buffer is null; 0 otherwise (also when the number does not fit
     * or the buffer is too short).
     */
    public static int insertNumToByteArray(long num, int wide,
            byte[] buffer, int offset) {

        int retVal = wide;
        long number = num;

        if (null != buffer) {
            if (!(((retVal < 8) && ((number >> (retVal << 3)) > 0)) || (buffer.length < (offset + retVal)))) {
                while (retVal > 0) {
                    buffer[offset + --retVal] = (byte) (number & 0xFF);
                    number = number >> 8;
                }
            } else {
                retVal = 0;
            }
        }

        return retVal;
    }

    /** Converts eight bytes of an array, starting at the offset, into a long value.
     *
     * @param inData byte array which contains the long value
     * @param offset - offset into inData.
     * @return a long value
     */
    public static long byteArrayToLong(byte[] inData, int offset) {

        return byteArrayToNumber(inData, offset, 8);
    }

    /** Converts eight leftmost bytes of an array into a long value.
     *
     * @param value byte array which contains the long value
     * @return a long value
     */
    public static long byteArrayToLong( byte[] value ) {

        return byteArrayToLong(value, 0);
    }

    /**
     * Reverses the order of bytes in the given part of the array, in place.
     *
     * @param array - byte array to revert
     * @param startIndex - starting offset
     * @param count how many bytes to revert.
     * @return true if bytes were reverted; if any parameter is invalid returns false;
     */
    public static boolean reverseBytes(byte[] array, int startIndex, int count) {

        boolean retVal = false;

        if (null != array && array.length >= startIndex + count) {

            byte[] reverted = new byte[count];
            for (int i = 0; i < count; ++i) {

                reverted[count - i - 1] = array[startIndex + i];
            }

            System.arraycopy(reverted, 0, array, startIndex, reverted.length);

            retVal = true;
        }

        return retVal;
    }

    /**
     * @param buffer to be converted to IP address string.
     * @param offset in buffer.
     * @return IP string representation of four bytes at the specified offset.
     */
    public static String bin2IpString(byte[] buffer, int offset) {

        String retVal = null;

        if (null != buffer &&
                buffer.length >= (offset + 4)) {
            int offs = offset;

            StringBuilder builder = new StringBuilder(15);

            builder.append(unsignedByte(buffer[offs++]));

            for (int i = 1; i < 4; ++i) {

                builder.append('.');
                builder.append(unsignedByte(buffer[offs++]));
            }

            retVal = builder.toString();
        }

        return retVal;
    }

    /**
     * @param ipAddress string to be converted to the four-bytes array.
     * @return four byte array representing IPv4 addresss.
     * @throws InvalidParameterException when invalid ipAddress supplied.
     */
    public static byte[] ipString2Bin(String ipAddress)
            throws InvalidParameterException {

        byte[] binIp = null;

        if (null != ipAddress) {

            String[] digits = ipAddress.split("\\.");

            if (digits.length != 4) {

                throw new InvalidParameterException(
                        "Invalid IP string supplied.");
            }

            binIp = new byte[4];
            short dig;

            try {

                for (int i = 0; i < 4; ++i) {

                    dig = Short.parseShort(digits[i]);

                    if (dig < 0 || dig > 255) {

                        throw new InvalidParameterException(
                                "The digit value is more than 1 byte.");
                    }

                    binIp[i] = (byte) dig;
                }
            } catch (Exception ex) {

                throw new InvalidParameterException(
                        "Invalid IP string supplied: " + ex.toString());
            }
        }

        return binIp;
    }


    /**
     * Generates the bytes of a new random UUID.
     * @return 16 bytes of a random UUID (most significant bits first).
     */
    public static byte[] getUUIDinBytes() {
        ByteBuffer uuidBuffer = ByteBuffer.allocate(16);
        UUID uuid = UUID.randomUUID();
        uuidBuffer.putLong(uuid.getMostSignificantBits());
        uuidBuffer.putLong(uuid.getLeastSignificantBits());
        uuidBuffer.flip();
        return uuidBuffer.array();
    }

    private ValueConverter() {
        // no inst - utility class
    }
}
