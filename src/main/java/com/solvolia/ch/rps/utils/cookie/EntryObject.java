/*
 * Pairs a value with its Types kind in final fields. The constructor casts the value to the kind's
 * class and fails on a mismatch. toString prints arrays as lowercase hex and other kinds through
 * their own toString.
 */
package com.solvolia.ch.rps.utils.cookie;

import org.apache.commons.codec.binary.Hex;

class EntryObject {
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
