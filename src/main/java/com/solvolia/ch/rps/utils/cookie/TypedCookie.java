/*
 * Adds primitive-named accessors over ImprovedCookie. Each put boxes its argument into the
 * matching overload and returns this, typed as TypedCookie, for chaining. Each get casts the
 * result of get: it throws ClassCastException when the tag holds another kind and returns null
 * when the tag is absent.
 */
package com.solvolia.ch.rps.utils.cookie;

public class TypedCookie extends ImprovedCookie {
	
	public TypedCookie putByte(byte tag, byte value) {
		super.put(tag, value);
		return this;
	}
	
	public Byte getByte(byte tag) {
		return (Byte) super.get(tag);
	}
	
	public TypedCookie putInt(byte tag, int value) {
		super.put(tag, value);
		return this;
	}
	
	public Integer getInt(byte tag) {
		return (Integer) super.get(tag);
	}	
	
	public TypedCookie putLong(byte tag, long value) {
		super.put(tag, value);
		return this;
	}
	
	public Long getLong(byte tag) {
		return (Long) super.get(tag);
	}
	
	public TypedCookie putString(byte tag, String value) {
		super.put(tag, value);
		return this;
	}
	
	public String getString(byte tag) {
		return (String) super.get(tag);
	}
	
	public TypedCookie putArray(byte tag, byte[] value) {
		super.put(tag, value);
		return this;
	}
	
	public byte[] getArray(byte tag) {
		return (byte[]) super.get(tag);
	}	
}
