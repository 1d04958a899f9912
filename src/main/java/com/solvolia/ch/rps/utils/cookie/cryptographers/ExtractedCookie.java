/*
 * Read-only view of a decoded cookie: its status, payload and expiration.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers;

public interface ExtractedCookie {

	public abstract CookieCryptographer.OpStatus getStatus();

	public abstract byte[] getData();

	public abstract long getExpiration();

}
