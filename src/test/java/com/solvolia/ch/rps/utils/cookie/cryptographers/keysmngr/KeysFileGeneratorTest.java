/*
 * Runs KeysFileGenerator.main with a target path and checks that FileBasedCookieKeys can read the
 * file it writes; without arguments, the output must be the usage message.
 */
package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeysFileGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesKeysFileThatFileBasedKeysRead() throws Exception {
		File keys = new File(folder.getRoot(), "CookieKeys.dat");
		KeysFileGenerator.main(new String[] { keys.getPath() });
		// The generated file is exactly 100 KiB, that is 102400 bytes.
		assertEquals(100 * 1024, keys.length());
		// Reading it back gives current keys whose encryption key is 16 bytes long.
		assertEquals(16, new FileBasedCookieKeys(keys.getPath()).getCurrentCookieKeys().getEncryptionKey().length);
	}

	@Test
	public void printsUsageWithoutArgument() throws Exception {
		// Started as a child JVM on the test classpath, with stderr merged into stdout so the
		// usage line is found on either stream.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), KeysFileGenerator.class.getName()).redirectErrorStream(true).start();
		// The \A delimiter makes next() return the whole output as a single token.
		String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Printing the usage still ends with exit code 0.
		assertEquals(0, process.waitFor());
		assertTrue(output, output.contains("Usage: KeysFileGenerator <filename>"));
	}
}
