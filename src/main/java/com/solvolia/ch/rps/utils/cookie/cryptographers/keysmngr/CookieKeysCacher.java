package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

/**
 * CookieKeysManager's Decorator which can cache the cookie keys. 
 * <p>
 * The cache is shared and holds at most {@link #MAX_CACHE_SIZE} entries; when it 
 * is full, expired entries are removed first, then the least recently used one.
 */
public class CookieKeysCacher implements CookieKeysManager {
	private static final Logger LOGGER = Logger.getLogger(CookieKeysCacher.class);
	
	private static final String LOG_PREFIX = "[Cached Keys Manager]";
	
	/** Maximal cache capacity */
	private static final int MAX_CACHE_SIZE = 50;
	
	/** The cache used to store the CacheEntitys */
	private static final ConcurrentMap<Integer, CacheEntity> CACHE = 
		new ConcurrentHashMap<Integer, CacheEntity>(
				MAX_CACHE_SIZE * 2,                 // initial capacity
				0.75F,   // load factor, used to recalculate capacity
				MAX_CACHE_SIZE / 2); // concurrency level
	
	/** The cookie keys manager to wrap */
	private final CookieKeysManager keysManager;
	
	/** current cache expiration in milliseconds */
	private long cacheExpiration = 600000L;

	private long currentTimestamp = 0L;
	
	private int currentGeneration = 0;
	
	/**
	 * Creates cached cookie keys provider.
	 * 
	 * @param keysManager: key provider to wrap.
	 * @param expiration : cached time in milliseconds, at least 1000
	 */
	public CookieKeysCacher(CookieKeysManager keysManager, long expiration) {
		this.keysManager = keysManager;
	
		this.setCacheExpiration(expiration);
	}

	/**
	 * Hands the configuration to the wrapped keys manager.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(Configuration configuration) {
		this.keysManager.setConfiguration(configuration);
	}
	
	/**
	 * Retrieves current cookie keys. Caches the keys and uses them 
	 * later while the cache is still valid.
	 * 
	 *  @return the current CookieKeys.
	 */
	public CookieKeys getCurrentCookieKeys() {
		String msg = "Retreiving current cookie keys: ";
		CookieKeys keys = null;
		// first, look if the current items is cached
		if (System.currentTimeMillis() - this.currentTimestamp < this.cacheExpiration) {
			// Cached current generation seems still valid
			keys = this.getFromCache(this.currentGeneration);
		}
		
		if (null == keys) {
			// cache miss, use the decorated CookieKeysManager.
			LOGGER.debug(LOG_PREFIX + msg + "Cache miss, using keys manager.");
			keys = this.keysManager.getCurrentCookieKeys();
			this.currentTimestamp = System.currentTimeMillis();
			this.currentGeneration = keys.getGenerationId();
			// putting to cache in order to make it available for keys queries. 
			this.putToCache(this.currentGeneration, keys);
		} else { // Cache hit
			LOGGER.debug(LOG_PREFIX + msg + "Cache hit.");
		}
		
		LOGGER.debug(LOG_PREFIX + "Keys generation is: " + keys.getGenerationId());
		
		return keys;		
	}

	/**
	 * Returns a key for the specified generation #.
	 * If the key is cached, its usage timestamp is updated and it is returned. 
	 * 
	 * @param generationId
	 * @return CookieKeys
	 */
	public CookieKeys getCookieKeys(int generationId) {
		String msg = "Retreiving cookie keys for generation " + generationId + ": ";
		// look in the cache
		CookieKeys keys = this.getFromCache(generationId);
		
		if (null == keys) {
			// generationId not found in cache go to the decorated CookieKeysManager object.
			LOGGER.debug(LOG_PREFIX + msg + "Cache miss, using keys manager.");
			keys = this.keysManager.getCookieKeys(generationId);
			// put the keys to the cache. 
			this.putToCache(generationId, keys);
		} else {
			LOGGER.debug(LOG_PREFIX + msg + "Cache hit.");
		}
		
		LOGGER.debug(LOG_PREFIX + "Keys generation is: " + keys.getGenerationId());
		
		return keys;
	}
	
	/**
	 * Sets expiration time of the cache.
	 * 
	 * @param expiration: time in milliseconds.
	 */
	public final void setCacheExpiration(long expiration) {
		if (expiration < 1000) {
			throw new IllegalArgumentException("Expiration should be greater then 1 sec (1000 ms). " +
					"Do not use cache decorator with very short cache expiration time.");
		}
		this.cacheExpiration = expiration;
	}
	
	/**
	 * Removes all expired objects from the cache. Doesn't modify a cache entity. 
	 */
	private void removeExpiredObjects() {
		Iterator<Map.Entry<Integer, CacheEntity>> iter = CACHE.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, CacheEntity> entry = iter.next();
			if (entry.getValue().expiration <= System.currentTimeMillis()) {
				iter.remove();
			} 
		}
	}
	
	/**
	 * Returns the cached keys, removing the entry from the cache if it is expired.   
	 * 
	 * @param key generation id
	 * @return CookieKeys if not expired, otherwise null.
	 */
	private CookieKeys getFromCache(Integer key) {
		CacheEntity entry = CACHE.get(key);
		CookieKeys retKeys = null;
		if (null != entry) {
			if (entry.expiration <= System.currentTimeMillis()) {
				// Remove expired object
				CACHE.remove(key);
			} else {
				// Not expired update "usage" timestamp
				entry.usageTimestamp = System.currentTimeMillis();
				retKeys = entry.keys;
			}
		} 
		
		return retKeys;
	}
	
	/**
	 * Puts the keys to cookie keys cache along with new expiration 
	 * timestamp and current usage timestamp.
	 * <p>
	 * NB: Please note that the CacheEntity timestamps are not synchronized, 
	 * meaning that there can be some inconsistency between real time and 
	 * the usageTimestamp. It is acceptable as we use the timestamp 
	 * only to determine LRU item in case when the cache is full. 
	 * 
	 * @param key
	 * @param keys
	 */
	private void putToCache(Integer key, CookieKeys keys) {
		
		if (null == CACHE.get(key)) {
			// Clean up all expired objects
			this.removeExpiredObjects();
			
			// Still cache is full
			if (CACHE.size() >= MAX_CACHE_SIZE) {
				// Cache is full, no expired objects, removeTheLeastRecentlyUsed item
				// to keep LRU pattern.
				LOGGER.debug("Cache is full removing least recently used entry.");
				this.removeLRU();
			}
		}
		
		// Insert the object only if there is no map entry for the key yet.
		CACHE.putIfAbsent(key, new CacheEntity(keys, System.currentTimeMillis() + this.cacheExpiration));
	}

	/**
	 * Cleans the Least Recently Used object from the cache. LRU 
	 * determined by the usageTimestamp. 
	 */
	private void removeLRU() {
		// Find the least recently item
		long oldest = Long.MAX_VALUE;
		Integer index = 0;
		for (Map.Entry<Integer, CacheEntity> entry : CACHE.entrySet()) {
			if (entry.getValue().usageTimestamp < oldest) {
				index = entry.getKey();
				oldest = entry.getValue().usageTimestamp;
			}
		}
		// Remove the least recently used item
		CACHE.remove(index);
	}
	
	/**
	 * Encapsulates cached object, with the timestamp when the object is not 
	 * valid.
	 */
	private static class CacheEntity {
		/** expiration timestamp of the entry */
		public long expiration;
		
		/** last usage timestamp of the entry */
		public long usageTimestamp;
		
		/** keys object */
		public CookieKeys keys;
		
		/**
		 * Constructs the CacheEntity object and set expiration and current usage timestamp.
		 * @param keys 
		 * @param expiration 
		 */
		public CacheEntity(CookieKeys keys, long expiration) {
			this.keys = keys;
			this.expiration = expiration;
			this.usageTimestamp = System.currentTimeMillis();
		}
		
		public boolean equals(Object obj) {
			boolean isEq = false;
			if (null != obj && obj instanceof CacheEntity) {
				CacheEntity other = (CacheEntity)obj;
				isEq = (this.expiration == other.expiration 
						&& this.usageTimestamp == other.usageTimestamp
						&& this.keys.equals(other.keys));
			}
			return isEq;
		}
		
		/** 
		 * Returns the hash code. 
		 * <p>
		 * Please note: hashCode and equals should be consistent
		 *   
		 */
		public int hashCode() {
			return this.keys.hashCode();
		}
		
		public String toString() {
			StringBuilder buff = new StringBuilder();
			buff.append("[Expiration=").append(this.expiration);
			buff.append("\nUsage Timestamp=").append(this.usageTimestamp);
			buff.append("\nKeys:").append(keys.toString());
			buff.append(']');
			
			return buff.toString();
		}
	}
}
