package com.solvolia.ch.rps.utils.cookie.validation;

import com.solvolia.ch.rps.utils.cookie.ImprovedCookie;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * 
 * Validates cookie with defined parameters.
 * NOTE: values of parameters are treated in compare operation as immutable (String?)
 *
 */
public final class Validator {

	static final Logger LOGGER = Logger.getLogger(Validator.class);
	
	private Validator(){
		//this class is not supposed to be instantiated
	}
	
	/**
	 * Validate cookie
	 * @param cookie - cookie to be validated
	 * @param params - names and values of  params, which are used as part of validation
	 * @return true if cookie is valid
	 */
	public static boolean validate(ImprovedCookie cookie, List<ValidationParam<?>> params){
		// Starts true, so an empty params list accepts any non-null cookie.
		boolean isValid = true;

		if (cookie == null && params == null) { // simple case, either null is
												// the same
			return true;
		}

		if (cookie == null || params == null) {// if one of null is null - invalid
			return false;
		}
		// then all cookie and params instances are not null

		for (ValidationParam<?> param : params) {
			// Matches the exact class, not instanceof, so a Short or another Number falls to the
			// unsupported branch. A null value throws NullPointerException here.
			if ((param.getValue().getClass() == Byte.class)
					|| (param.getValue().getClass() == Integer.class)
					|| (param.getValue().getClass() == Long.class)) {
				// The cookie value is requested as the same boxed class, and equals never treats
				// an Integer 5 as a Long 5.
				if (!param.getValue().equals(cookie.getSafe(Byte.valueOf(param.getTag()),
						param.getValue().getClass()))) {
					isValid = false;
					LOGGER.debug("Cookie is invalid. Expected value for tag "
							+ param.getTag() + " " + param.getValue().toString());
					// The first mismatch ends the loop.
					break;
				}
			} else if (param.getValue().getClass() == String.class) {
				if (!param.getValue().equals(
						cookie.getSafe(Byte.valueOf(param.getTag()),
								String.class))) {
					isValid = false;
					LOGGER.debug("Cookie is invalid. Expected value for tag "
							+ param.getTag() + " " + param.getValue());
					break;
				}
			} else if (param.getValue().getClass() == byte[].class) {
				// Compares contents, not references; two nulls count as equal.
				if (!Arrays.equals(
						cookie.getSafe(Byte.valueOf(param.getTag()),
								byte[].class), (byte[]) param.getValue())) {
					isValid = false;
					LOGGER.debug("Cookie is invalid. Expected value for tag "
							+ param.getTag() + " "
							+ new String(Hex.encodeHex((byte[]) param
									.getValue())));
					break;
				}
			} else {
				LOGGER.debug("Parameter with tag " + param.getTag()
						+ " is of unsupported type "
						+ param.getValue().getClass().getSimpleName());
				// There is no break here, so later params are still checked, but the result stays
				// false.
				isValid = false;
			}
		}

		return isValid;
	}
}
