/*
 * Contract for packing data and an expiration time into cookie bytes, and unpacking them into an
 * ExtractedCookie carrying a status.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers;

import com.solvolia.ch.rps.utils.cookie.CookieManagerException;

public interface CookieCryptographer {
	public static enum OpStatus {
		OK,
		Expired;
	}

	public byte[] createCookie(byte[] data, long expiration) throws CookieManagerException;
	
	public ExtractedCookie extractData(byte[] eCookie) throws CookieManagerException;
}
