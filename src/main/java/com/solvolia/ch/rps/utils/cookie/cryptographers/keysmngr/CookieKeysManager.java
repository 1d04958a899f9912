package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import org.apache.commons.configuration.Configuration;

public interface CookieKeysManager {
	
	/**
	 * Reads the keys manager's settings from the configuration.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(Configuration configuration);
	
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
