/*
 * Holds typed values keyed by a one-byte tag, and converts them to and from a compact binary blob.
 * Each typed put wraps its value in an EntryObject with its Types kind. The getters cast the
 * stored value back. serialize hands the map to the nested Marshaller, and the blob constructor
 * rebuilds the map through it, throwing IllegalArgumentException on malformed input. Inside this
 * class, the nested Types, EntryObject and Marshaller shadow the package-level classes of the same
 * names.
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

import org.apache.commons.codec.binary.Hex;

public class Cookie {
	
	/**
	 * Declaration order fixes each kind's ordinal, and that ordinal is written as the type code in
	 * the blob: STR 0, BYTE_ARR 1, BYTE 2, INT 3, LONG 4. Reordering the constants changes how
	 * existing blobs are read.
	 */
	private enum Types {
		STR(String.class),
		BYTE_ARR(byte[].class),
		BYTE(Byte.class),
		INT(Integer.class),
		LONG(Long.class);

		private final Class<?> clazz;

		private Types(Class<?> clazz) {
			this.clazz = clazz;
		}
		
		public Class<?> getKlass() {
			return clazz;
		}
	} 

	private final Map<Byte, EntryObject> values;
	
	public Cookie() {
		values = new HashMap<Byte, EntryObject>();
	}
	
	public Cookie(byte[] cookieBlob) {
		values = Marshaller.unmarshall(cookieBlob);
	}	

	/**
	 * A put under a tag that is already present replaces the entry, even when the old value had
	 * another kind.
	 */
	public Cookie put(byte tag, byte value) {
		values.put(tag, new EntryObject(Types.BYTE, value));		
		return this;
	}
	
	public Cookie put(byte tag, int value) {
		values.put(tag, new EntryObject(Types.INT, value));
		return this;
	}
	
	public Cookie put(byte tag, long value) {
		values.put(tag, new EntryObject(Types.LONG, value));
		return this;
	}
	
	/**
	 * The cast throws ClassCastException when the tag holds a value of another kind, such as a
	 * String stored with put(tag, "x").
	 */
	public Byte getByte(byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : (Byte) obj.value;
	}
	
	public Integer getInt(byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : (Integer) obj.value;
	}	
	
	public Long getLong(byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : (Long) obj.value;
	}
	
	public Cookie put(byte tag, String value) {
		if (value == null) throw new IllegalArgumentException("value");
		values.put(tag, new EntryObject(Types.STR, value));
		return this;
	}
	
	public String getString(byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : (String) obj.value;
	}
	
	/**
	 * The array is stored by reference, so later changes the caller makes to it show up in
	 * getArray and serialize.
	 */
	public Cookie put(byte tag, byte[] value) {
		if (value == null) throw new IllegalArgumentException("value");
		values.put(tag, new EntryObject(Types.BYTE_ARR, value));
		return this;
	}
	
	public byte[] getArray(byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : (byte[]) obj.value;
	}
	
	public byte[] serialize() throws IOException {
		return Marshaller.marshall(values);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		// Entries are appended without separators, in HashMap iteration order.
		for (Map.Entry<Byte, EntryObject> entry : values.entrySet()) {
			builder.append("Key: ").append(entry.getKey()).append(", Value: ").append(entry.getValue().toString());
		}
		builder.append(']').append(EOL);
		return builder.toString();
	}
	
	private static final String EOL = System.getProperty("line.separator");
	
	/**
	 * Pairs a value with its kind; the constructor's cast rejects a value whose class does not
	 * match the kind's class.
	 */
	private static class EntryObject {
		public final Types type;
		public final Object value;
		
		public EntryObject(Types type, Object value) {
			this.type = type;
			this.value = this.type.getKlass().cast(value);
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append('[');
			builder.append(this.type.getKlass().getSimpleName()).append(": ");
			switch (type) {
			case STR:
			case BYTE:
			case INT:
			case LONG:
				builder.append(this.type.getKlass().cast(this.value).toString());
				break;
			case BYTE_ARR:
				// Byte arrays print as lowercase hex: {0x0a, (byte) 0xff} gives "[byte[]: 0aff]".
				builder.append(Hex.encodeHex((byte[]) value));
				break;
			default:
				builder.append(this.value);
				break;
			}
			
			
			builder.append(']');
			return builder.toString();
		}
	}
	
	// Each entry is written as: tag byte, type ordinal byte, then the value (strings and arrays length-prefixed).
	private static class Marshaller {
		/**
		 * Example: an int 7 under tag 1 becomes 01 03 00 00 00 07, since DataOutputStream writes
		 * multi-byte values big-endian.
		 */
		public static byte[] marshall(Map<Byte, EntryObject> map) throws IOException {
			String tmpStr;
			byte[] tmpByteArr;
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(aos);
			for (Map.Entry<Byte, EntryObject> entry : map.entrySet()) {
				dos.writeByte(entry.getKey());
				dos.writeByte(entry.getValue().type.ordinal());
				switch (entry.getValue().type) {
				case STR:
					tmpStr = (String) entry.getValue().value;
					// Encoded with the platform default charset, which unmarshall also uses to
					// decode.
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
			return aos.toByteArray();
		}
		
		/**
		 * A negative length, or one longer than the remaining data, becomes
		 * BufferUnderflowException before any array is allocated, so the caller reports it as a
		 * bad buffer.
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
		
		/**
		 * An empty blob gives an empty map; a tag repeated in the blob keeps its last value.
		 */
		public static Map<Byte, EntryObject> unmarshall(byte[] buffer) {
			Map<Byte, EntryObject> map = new HashMap<Byte, EntryObject>();
			ByteBuffer buf = ByteBuffer.wrap(buffer);
			try {
				while (buf.remaining() > 0) {
					byte tag = buf.get();
					// A type byte outside 0..4, including negative bytes such as 0xFF, throws
					// ArrayIndexOutOfBoundsException, which is turned into
					// IllegalArgumentException below.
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
						throw new IllegalArgumentException("buffer");
					}
				}
				return map;
			} catch (BufferUnderflowException e) {
				throw new IllegalArgumentException("buffer");
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new IllegalArgumentException("buffer");
			}			
		}		
	}
}
