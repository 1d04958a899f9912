package com.solvolia.ch.drm.tokenGenerator.impl;

import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.FileBasedCookieKeys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Writes a keys file and a token configuration naming it, as the tests need them.
 */
public final class TokenFixture {

	private TokenFixture() {
	}

	/**
	 * @return the path of a configuration in the folder, naming a new keys file there
	 */
	public static String writeConfiguration(File folder, String... extraLines) throws Exception {
		File keys = new File(folder, "CookieKeys.dat");
		FileBasedCookieKeys.writeRandomFile(keys.getPath());
		return writeConfigurationFor(folder, keys.getPath(), extraLines);
	}

	public static String writeConfigurationFor(File folder, String keysFile, String... extraLines) throws IOException {
		File config = new File(folder, "nds_config.properties");
		FileWriter writer = new FileWriter(config);
		writer.write("cookieCryptographer.keysManager.fileBased.fileName=" + keysFile + "\n");
		writer.write("cookieCryptographer.keysManager.fileBased.generationAge=7200\n");
		for (String line : extraLines) {
			writer.write(line + "\n");
		}
		writer.close();
		return config.getPath();
	}

	public static NDSDeviceTokenGeneratorImpl generator(String configPath) throws Exception {
		NDSDeviceTokenGeneratorImpl generator = new NDSDeviceTokenGeneratorImpl();
		generator.setConfiguration(new PropertiesConfiguration(configPath));
		return generator;
	}
}
