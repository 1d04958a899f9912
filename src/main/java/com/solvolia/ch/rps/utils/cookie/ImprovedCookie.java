/*
 * Tag-keyed store of typed values built on the package-level EntryObject, Types and Marshaller.
 * Every put goes through one private method that rejects null tags and values, then replaces any
 * entry under that tag. The blob constructor does not throw on malformed data: Marshaller logs the
 * problem and the cookie starts empty. LOGGER is shared with Marshaller for that logging.
 */
package com.solvolia.ch.rps.utils.cookie;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImprovedCookie {

	static final Logger LOGGER = Logger.getLogger(ImprovedCookie.class);
	
	private final Map<Byte, EntryObject> values;

	public ImprovedCookie() {
		values = new HashMap<Byte, EntryObject>();
	}

	public ImprovedCookie(ImprovedCookie cookie) {
		// Shallow copy: the entries, including any byte arrays they hold, are shared with the
		// source cookie.
		values = new HashMap<Byte, EntryObject>(cookie.values);
	}	

	public ImprovedCookie(byte[] cookieBlob) {
		values = Marshaller.unmarshall(cookieBlob);
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}
	
	public int size() {
		return values.size();
	}
	
	/**
	 * Returns a new map, so changing it does not affect the cookie.
	 */
	public Map<Byte, Class<?>> getTypedTags() {
		Map<Byte, Class<?>> typedTags = new HashMap<Byte, Class<?>>();
		for (Map.Entry<Byte, EntryObject> entry : values.entrySet()) {
			typedTags.put(entry.getKey(), entry.getValue().type.getKlass());
		}
		return typedTags;
	}

	public Object get(Byte tag) {
		EntryObject obj = values.get(tag);
		return obj == null ? null : obj.value;
	}

	/**
	 * Matches the class exactly with equals, so asking for Object.class returns null even when the
	 * tag holds a String. A null tag throws NullPointerException on byteValue.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSafe(Byte tag, Class<T> clazz) {
		EntryObject obj = values.get(tag.byteValue());
		return obj != null && obj.type.getKlass().equals(clazz) ? (T) obj.value : null;
	}

	public Object getSafe(Byte tag, Types type) {
		return getSafe(tag, type.getKlass());
	}

	private ImprovedCookie put(Byte tag, Types type, Object value) {
		if (tag == null)
			throw new IllegalArgumentException("Tag must not be null.");
		if (value == null)
			throw new IllegalArgumentException("Value must not be null.");
		values.put(tag, new EntryObject(type, value));
		return this;
	}

	public ImprovedCookie put(Byte tag, Byte value) {
		return put(tag, Types.BYTE, value);
	}

	public ImprovedCookie put(Byte tag, Integer value) {
		return put(tag, Types.INT, value);
	}

	public ImprovedCookie put(Byte tag, Long value) {
		return put(tag, Types.LONG, value);
	}

	public ImprovedCookie put(Byte tag, String value) {
		return put(tag, Types.STR, value);
	}

	public ImprovedCookie put(Byte tag, byte[] value) {
		return put(tag, Types.BYTE_ARR, value);
	}

	public byte[] serialize() throws IOException {
		return Marshaller.marshall(values);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (Map.Entry<Byte, EntryObject> entry : values.entrySet()) {
			builder.append("Key: ").append(entry.getKey()).append(", Value: ").append(entry.getValue().toString());
		}
		builder.append(']').append(EOL);
		return builder.toString();
	}

	private static final String EOL = System.getProperty("line.separator");
}
