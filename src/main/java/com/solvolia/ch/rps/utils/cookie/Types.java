/*
 * The value kinds a cookie supports, each with its Java class; the ordinal is the serialized type
 * code.
 */
package com.solvolia.ch.rps.utils.cookie;

public enum Types {
	STR(String.class),
	BYTE_ARR(byte[].class),
	BYTE(Byte.class),
	INT(Integer.class),
	LONG(Long.class);

	final Class<?> clazz;

	private Types(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	public Class<?> getKlass() {
		return clazz;
	}
}
