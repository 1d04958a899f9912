/*
 * Runs the demo's token-reading method on tokens from the real generator and checks what it
 * prints. setUp writes a keys file and a configuration into a temporary folder and generates a
 * download token. run writes token bytes to a file, captures standard output and error while the
 * demo reads that file with the same configuration, and returns the output, keeping the error text
 * in errors. The tests check that every field is printed, that a zero download window still
 * reports both windows, and that a token with one flipped bit is refused.
 */
package com.callevo.tgs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvolia.ch.drm.tokenGenerator.impl.NDSDeviceTokenGeneratorImpl;
import com.solvolia.ch.drm.tokenGenerator.impl.TokenFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenGenerationDemoRunTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String configPath;

	private byte[] token;

	private String errors;

	@Before
	public void setUp() throws Exception {
		configPath = TokenFixture.writeConfiguration(folder.getRoot());
		NDSDeviceTokenGeneratorImpl generator = TokenFixture.generator(configPath);
		HashMap<String, String> extParams = new HashMap<String, String>();
		extParams.put("channel", "web");
		token = generator.generateToken(new Date(System.currentTimeMillis() + 3600000L), "user1", "euid1",
				"house1", Collections.singleton("1001"), (byte) 3, "template1", 2880, 1440,
				new Date(System.currentTimeMillis() + 86400000L), "tx1", 60, Boolean.TRUE, extParams);
	}

	private String run(byte[] tokenBytes) throws Exception {
		File tokenFile = folder.newFile();
		FileWriter writer = new FileWriter(tokenFile);
		for (byte b : tokenBytes) {
			// Each byte is written as its signed decimal value followed by a space, so the file
			// ends with a trailing space.
			writer.write(b + " ");
		}
		writer.close();
		PrintStream console = System.out;
		PrintStream errorConsole = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Output is captured with autoflush on, and the finally block restores both consoles even
		// if the demo throws.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			new TokenGenerationDemoTest().testGenerateTokenFromFile(tokenFile.getPath(), configPath);
		} finally {
			System.setOut(console);
			System.setErr(errorConsole);
		}
		errors = err.toString();
		return out.toString();
	}

	@Test
	public void printsEveryFieldOfTheToken() throws Exception {
		String output = run(token);
		String[] fields = { " :: appUsername :: user1", " :: drmEuid :: euid1", " :: householdRef :: house1",
				" :: materail id :: 1001", " :: tokenType :: 3", " :: templateId :: template1",
				" :: viewingWindowAfterFirstPlayback :: 1440", " :: viewingWindowAfterDownload :: 2880",
				" :: transactionId :: tx1", " :: maxQueueTime :: 60", " :: pdlPermission :: true",
				" :: extendedParameters :: [channel=web]" };
		for (String field : fields) {
			assertTrue(output, output.contains(field));
		}
	}

	@Test
	public void zeroDownloadWindowKeepsThePlaybackWindowInItsPlace() throws Exception {
		// Where setUp passed 2880 and 1440, this call passes 0 and 1440, so the test shows that
		// each window is still printed under its own label when the download window is zero.
		token = TokenFixture.generator(configPath).generateToken(null, "user1", "euid1", "house1",
				Collections.singleton("1001"), (byte) 3, "template1", 0, 1440, null, "tx1", null, null, null);
		String output = run(token);
		assertTrue(output, output.contains(" :: viewingWindowAfterFirstPlayback :: 1440"));
		assertTrue(output, output.contains(" :: viewingWindowAfterDownload :: 0"));
	}

	@Test
	public void alteredTokenPrintsNoFields() throws Exception {
		// Flipping one bit 30 bytes from the end must make the demo report an invalid signature
		// instead of printing the extracted data.
		token[token.length - 30] ^= 1;
		assertFalse(run(token).contains("Extracted following data"));
		assertTrue(errors, errors.contains("Cookie signature is invalid"));
	}
}
