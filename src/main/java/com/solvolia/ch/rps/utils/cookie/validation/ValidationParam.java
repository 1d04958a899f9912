package com.solvolia.ch.rps.utils.cookie.validation;

/**
 * 
 * Bean connects TLV param's ID with value
 *
 * @param <E> TLV param's value class
 */
public class ValidationParam<E extends Object> {
	/**
	 * Passed by Validator as the lookup key into the cookie's values.
	 */
	private final byte tag;
	private final E value;
	
	/**
	 * @param tag
	 * @param value
	 */
	public ValidationParam(byte tag, E value) {
		this.tag = tag;
		this.value = value;
	}

	/**
	 * @return the tag
	 */
	public byte getTag() {
		return tag;
	}

	/**
	 * @return the value
	 */
	public E getValue() {
		return value;
	}
	
}
