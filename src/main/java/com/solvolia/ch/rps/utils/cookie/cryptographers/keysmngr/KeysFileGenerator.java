package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import com.solvolia.ch.utils.crypto.CryptoException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Just creates a cookie key blob that can be used
 * by a cookie manager accessing it through a <b>FileBasedCookieKeys</b>
 * keysManager.
 */
public class KeysFileGenerator { 
	
	public static void main(String args[]) {
		Logger LOGGER = Logger.getLogger(KeysFileGenerator.class);
		if(args.length != 1){
			LOGGER.fatal("Usage: KeysFileGenerator <filename>");
			return;
		}
		try {
			FileBasedCookieKeys.writeRandomFile(args[0]);
		} catch (IOException e) {
			LOGGER.error("Cannot write the keys file: " + e.getMessage());
		} catch (CryptoException e) {
			LOGGER.error("Cannot create keys data: " + e.getMessage(), e);
		}
	}
}
