package com.solvolia.ch.rps.utils.cookie.cryptographers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

public class ExtractedCookieImpl implements ExtractedCookie {

	/** Simple date format */
	private static final SimpleDateFormat SDF = 
		new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss:SSS z", Locale.US);
	
	// Protected ctr
	protected ExtractedCookieImpl() {}
	
	/** The status of the cookie validity */
	private CookieCryptographer.OpStatus status;
	
	private byte[] data;
	
	private long expiration;
	
	/** Sets the operation status. */
	protected void setStatus(CookieCryptographer.OpStatus status) {
		this.status = status;
	}

	/** Sets the extracted cookie data. */
	protected void setData(byte[] data) {
		this.data = data.clone();
	}
	
	protected void setExpiration(long expiration) {
		this.expiration = expiration;
	}
	
	/**
	 * Gets the status of the extracted cookie, telling whether 
	 * the cookie was expired.
	 *   
	 * @return CookieCryptographer.OpStatus
	 */
	public CookieCryptographer.OpStatus getStatus() {
		return status;
	}
	
	/**
	 * Get the extracted cookie data. 
	 * 
	 * @return byte[] Cookie data
	 */
	public byte[] getData() {
		return data.clone();
	}

	/**
	 * Gets the expiration time of the extracted cookie in milliseconds.
	 *   
	 * @return Expiration time of the cookie in milliseconds
	 */
	public long getExpiration() {
		return expiration;
	}
	/** 
	 * Returns a string representation of the extracted cookie data. 
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Status: ").append(status)
				.append(", Expiration: ").append(expiration);
		synchronized(SDF) {
			buff.append('(')
				.append(SDF.format(new Date(expiration)))
				.append(')');
		}
		
		buff.append(", Data: ")
			.append(Hex.encodeHex(this.data));
		return buff.toString();
	}
}
