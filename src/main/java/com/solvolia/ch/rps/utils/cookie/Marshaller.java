/*
 * Converts a tag-to-EntryObject map to the binary blob and back for ImprovedCookie. Both
 * directions accept null: a null map gives an empty array, and a null buffer gives an empty map.
 * Parsing is all-or-nothing: on truncated input or a bad type byte the error is logged and an
 * empty map is returned, never a partial map or an exception.
 */
package com.solvolia.ch.rps.utils.cookie;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

// Each entry is written as: tag byte, type ordinal byte, then the value (strings and arrays length-prefixed).
class Marshaller {
	
	private Marshaller() {}
	
	public static byte[] marshall(Map<Byte, EntryObject> map) throws IOException {
		String tmpStr;
		byte[] tmpByteArr;
		ByteArrayOutputStream aos = new ByteArrayOutputStream();
		if (map != null) {
			DataOutputStream dos = new DataOutputStream(aos);
			for (Map.Entry<Byte, EntryObject> entry : map.entrySet()) {
				dos.writeByte(entry.getKey());
				// The type code is the Types ordinal, so the declaration order of Types defines
				// the format. For example, a Long is written as code 4 followed by eight
				// big-endian bytes.
				dos.writeByte(entry.getValue().type.ordinal());
				switch (entry.getValue().type) {
				case STR:
					tmpStr = (String) entry.getValue().value;
					// Platform default charset, matched by new String in unmarshall.
					byte[] strBytes = tmpStr.getBytes();
					dos.writeInt(strBytes.length);
					dos.write(strBytes);
					break;
				case BYTE_ARR:
					tmpByteArr = (byte[]) entry.getValue().value;
					dos.writeInt(tmpByteArr.length);
					dos.write(tmpByteArr);
					break;
				case BYTE:
					dos.writeByte((Byte) entry.getValue().value);
					break;
				case INT:
					dos.writeInt((Integer) entry.getValue().value);
					break;
				case LONG:
					dos.writeLong((Long) entry.getValue().value);
					break;
				default:
					throw new NotSerializableException();
				}
			}
			dos.flush();
		}
		return aos.toByteArray();
	}

	/**
	 * Negative or over-long lengths become BufferUnderflowException before allocation, so they
	 * follow the same failure path as truncated data.
	 */
	private static byte[] readLengthPrefixed(ByteBuffer buf) {
		int length = buf.getInt();
		if (length < 0 || length > buf.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[length];
		buf.get(bytes);
		return bytes;
	}

	public static Map<Byte, EntryObject> unmarshall(byte[] buffer) {
		Map<Byte, EntryObject> map = new HashMap<Byte, EntryObject>();
		if (buffer != null) {
			ByteBuffer buf = ByteBuffer.wrap(buffer);
			try {
				// A tag repeated in the blob keeps its last value.
				while (buf.remaining() > 0) {
					byte tag = buf.get();
					// Type bytes outside 0..4, negative ones included, throw
					// ArrayIndexOutOfBoundsException, which is caught below. Example: the bytes 05
					// 07 give an empty map.
					Types type = Types.values()[buf.get()];
					byte[] tmpStr;
					byte[] tmpArr;
					switch (type) {
					case STR:
						tmpStr = readLengthPrefixed(buf);
						map.put(tag, new EntryObject(type, new String(tmpStr)));
						break;
					case BYTE_ARR:
						tmpArr = readLengthPrefixed(buf);
						map.put(tag, new EntryObject(type, tmpArr));
						break;
					case BYTE:
						map.put(tag, new EntryObject(type, buf.get()));
						break;
					case INT:
						map.put(tag, new EntryObject(type, buf.getInt()));
						break;
					case LONG:
						map.put(tag, new EntryObject(type, buf.getLong()));
						break;
					default:
						ImprovedCookie.LOGGER.debug("Invalid cookie blob - unable to parse.");
						map.clear();
						if (buf.remaining() > 0) {
							byte[] eatAll = new byte[buf.remaining()];
							buf.get(eatAll);
						}
						break;
					}
				}
			} catch (BufferUnderflowException e) {
				ImprovedCookie.LOGGER.error("Failed to parse cookie blob: " + e.getMessage(), e);
				map.clear();
			} catch (ArrayIndexOutOfBoundsException e) {
				ImprovedCookie.LOGGER.error("Failed to parse cookie blob: " + e.getMessage(), e);
				map.clear();
			}
		}
		return map;
	}
}
