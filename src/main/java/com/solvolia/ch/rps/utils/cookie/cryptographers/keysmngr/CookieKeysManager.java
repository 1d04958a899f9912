package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

public interface CookieKeysManager {
	
	/**
	 * Returns the current cookie keys to be used.
	 * 
	 * @return CookieKeys - The active (current) cookie keys
	 */
	public CookieKeys getCurrentCookieKeys();
	
	/**
	 * Returns the keys for specified generation Id.
	 * 
	 * @param generationId
	 * @return CookieKeys 
	 */
	public CookieKeys getCookieKeys(int generationId);
}
