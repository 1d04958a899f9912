/*
 * Tests NDSDeviceTokenGeneratorImpl end to end, with a generator configured from a temporary keys
 * file and token version 5. Tests generate a token, parse it back with parseGeneratedToken and
 * read its parts. The parsed root holds a clear descriptor, whose first child carries the version
 * and whose second carries the creation and expiration times. The root's second descriptor holds
 * the decrypted part: an 8-byte expiration followed by a Cookie of tagged fields. Other tests
 * cover input validation, malformed and tampered tokens, the minute-based time conversions and the
 * SHA-1 helper under concurrent use.
 */
package com.solvolia.ch.drm.tokenGenerator.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;
import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException.Reason;
import com.solvolia.ch.rps.utils.cookie.Cookie;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NDSDeviceTokenGeneratorImplTest {

	private static final long HOUR = 60 * 60 * 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NDSDeviceTokenGeneratorImpl generator;

	private final Date expiration = new Date(System.currentTimeMillis() + HOUR);

	private final Date entitlement = new Date(System.currentTimeMillis() + 24 * HOUR);

	/**
	 * Body of a call that is expected to throw, passed to assertFails as an anonymous class; it
	 * may throw checked exceptions.
	 */
	interface Call {
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		generator = TokenFixture.generator(TokenFixture.writeConfiguration(folder.getRoot(),
				"tokenGeneratorLib.tokenVersion=5"));
	}

	private static Set<String> ids(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	/**
	 * Passes only when the call throws TokenProcessingException with the given reason. A normal
	 * return reaches fail, whose AssertionError is not caught here, and any other exception type
	 * propagates.
	 */
	private static void assertFails(Reason reason, Call call) throws Exception {
		try {
			call.run();
			fail("TokenProcessingException expected");
		} catch (TokenProcessingException e) {
			assertEquals(e.getMessage(), reason, e.getReason());
		}
	}

	/** The cookie of the decrypted part, which starts with the 8-byte expiration. */
	private static Cookie cookieOf(Descriptor root) {
		// Child 1 of the root is the decrypted part, and copying from offset 8 skips the
		// expiration so that only cookie bytes reach the Cookie parser.
		byte[] decrypted = root.getDescriptors().get(1).value();
		return new Cookie(Arrays.copyOfRange(decrypted, 8, decrypted.length));
	}

	private short versionOf(Descriptor root) {
		// The version is the first short in the first child of the root's first descriptor.
		return ByteBuffer.wrap(root.getDescriptors().get(0).getDescriptors().get(0).value()).getShort();
	}

	@Test
	public void configurationRejectsMissingOrShortKeysFile() throws Exception {
		// The extra configuration line written in setUp sets this version to 5.
		assertEquals(5, generator.getVersion());
		// Configuration must fail with InternalError when the keys file path does not exist.
		final String missing = TokenFixture.writeConfigurationFor(folder.newFolder(), "/no/such/CookieKeys.dat");
		assertFails(Reason.InternalError, new Call() {
			public void run() throws Exception {
				TokenFixture.generator(missing);
			}
		});
		String shortFile = folder.newFile("short.dat").getPath();
		FileOutputStream out = new FileOutputStream(shortFile);
		// A 100-byte file is also refused as a keys file, again with InternalError.
		out.write(new byte[100]);
		out.close();
		final String wrongSize = TokenFixture.writeConfigurationFor(folder.newFolder(), shortFile);
		assertFails(Reason.InternalError, new Call() {
			public void run() throws Exception {
				TokenFixture.generator(wrongSize);
			}
		});
	}

	@Test
	public void linearTokenRoundTrip() throws Exception {
		byte[] token = generator.generateToken(expiration, "user1", "euid1", "house1", ids("11", "12"));
		Descriptor root = generator.parseGeneratedToken(token);

		List<Descriptor> clear = root.getDescriptors().get(0).getDescriptors();
		assertEquals(5, versionOf(root));
		ByteBuffer time = ByteBuffer.wrap(clear.get(1).value());
		int creation = time.getInt();
		// Creation time must equal the current time in SVP minutes, give or take 1, which allows
		// for a minute boundary crossed between generation and this check.
		assertEquals(NDSDeviceTokenGeneratorImpl.getSvpTime(System.currentTimeMillis()), creation, 1);
		assertEquals(NDSDeviceTokenGeneratorImpl.getSvpTime(expiration.getTime()), time.getInt());

		// The decrypted part starts with the expiration in full milliseconds, unlike the minute
		// count in the clear part.
		assertEquals(expiration.getTime(), ByteBuffer.wrap(root.getDescriptors().get(1).value()).getLong());
		Cookie cookie = cookieOf(root);
		assertEquals("user1", cookie.getString((byte) 0x10));
		assertEquals("euid1", cookie.getString((byte) 0x14));
		assertEquals("house1", cookie.getString((byte) 0x16));
		// Material ids are stored as one newline-joined string. They are split and compared as a
		// set because HashSet iteration order is not fixed.
		assertEquals(ids("11", "12"), ids(cookie.getString((byte) 0x80).split("\n")));
		// The five-argument form sets no token type, so tag 0x41 is absent.
		assertNull(cookie.getByte((byte) 0x41));
	}

	@Test
	public void linearTokenRejectsBlankHouseholdAndNegativeMaterialId() throws Exception {
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				generator.generateToken(expiration, "user1", "euid1", " ", ids("11"));
			}
		});
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				generator.generateToken(expiration, "user1", "euid1", "house1", ids("11", "-5"));
			}
		});
		// A material id that is not a number is not range-checked.
		generator.generateToken(expiration, "user1", "euid1", "house1", ids("abc"));
	}

	@Test
	public void typedTokenCarriesItsFieldsWithVersionPlusOne() throws Exception {
		HashMap<String, String> extParams = new HashMap<String, String>();
		extParams.put("channel", "web");
		byte[] token = generator.generateToken(expiration, "user1", "euid1", "house1", ids("11"),
				TgsUtils.TokenType.VODDownload.value(), "template1", 2880, 1440, entitlement, "tx1", extParams);
		Descriptor root = generator.parseGeneratedToken(token);

		// For this token form, the configured version 5 becomes 6.
		assertEquals(6, versionOf(root));
		Cookie cookie = cookieOf(root);
		assertEquals(Byte.valueOf((byte) 3), cookie.getByte((byte) 0x41));
		assertEquals("template1", cookie.getString((byte) 0x42));
		// Tag 0x43 packs the download window, the playback window and the entitlement date as two
		// ints and then a long, 16 bytes read in that order.
		ByteBuffer windows = ByteBuffer.wrap(cookie.getArray((byte) 0x43));
		assertEquals(2880, windows.getInt());
		assertEquals(1440, windows.getInt());
		assertEquals(entitlement.getTime(), windows.getLong());
		assertEquals("tx1", cookie.getString((byte) 0x44));
		// Extended parameters are written as name=value text.
		assertEquals("channel=web", cookie.getString((byte) 0x90));
		// This overload takes no queue time, so tag 0x46 is missing.
		assertNull(cookie.getInt((byte) 0x46));
	}

	@Test
	public void typedTokenValidatesTypeWindowsAndExtendedParameters() throws Exception {
		final Byte download = TgsUtils.TokenType.VODDownload.value();
		final Byte streaming = TgsUtils.TokenType.VODStreaming.value();
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				// Type code 9 matches no token type and is refused.
				generator.generateToken(expiration, "u", "e", "h", ids("1"), (byte) 9, "t", 1, 1, entitlement, "x", null);
			}
		});
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				// A download token needs both windows, so a null playback window, the argument
				// after the download window, is refused.
				generator.generateToken(expiration, "u", "e", "h", ids("1"), download, "t", 1, null, entitlement, "x", null);
			}
		});
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				// A streaming token with a null entitlement date is refused.
				generator.generateToken(expiration, "u", "e", "h", ids("1"), streaming, "t", null, null, null, "x", null);
			}
		});
		// Streaming needs only the entitlement date.
		generator.generateToken(expiration, "u", "e", "h", ids("1"), streaming, "t", null, null, entitlement, "x", null);

		// Each pair breaks one rule for extended parameters: a 21-character name, a name
		// containing '=', and a 257-character value.
		String[][] badParams = { { StringUtils.repeat("n", 21), "v" }, { "a=b", "v" },
				{ "name", StringUtils.repeat("v", 257) } };
		for (final String[] param : badParams) {
			assertFails(Reason.InvalidInputParameter, new Call() {
				public void run() throws Exception {
					HashMap<String, String> extParams = new HashMap<String, String>();
					extParams.put(param[0], param[1]);
					generator.generateToken(expiration, "u", "e", "h", ids("1"), streaming, "t", null, null,
							entitlement, "x", extParams);
				}
			});
		}
	}

	@Test
	public void fullTokenCarriesQueueTimeAndPdlPermissionWithoutValidation() throws Exception {
		// This fourteen-argument call accepts a blank household, type code 9, and null windows and
		// dates.
		byte[] token = generator.generateToken(null, "user1", "euid1", " ", ids("11"), (byte) 9, "template1",
				null, null, null, "tx1", 60, Boolean.TRUE, null);
		Descriptor root = generator.parseGeneratedToken(token);

		assertEquals(6, versionOf(root));
		Cookie cookie = cookieOf(root);
		assertEquals(Integer.valueOf(60), cookie.getInt((byte) 0x46));
		// Boolean.TRUE is stored as the byte 1.
		assertEquals(Byte.valueOf((byte) 1), cookie.getByte((byte) 0x47));
		assertEquals(Byte.valueOf((byte) 9), cookie.getByte((byte) 0x41));
	}

	@Test
	public void parseRejectsMalformedTokens() throws Exception {
		byte[] token = generator.generateToken(expiration, "user1", "euid1", "house1", ids("11"));
		final byte[] tampered = token.clone();
		// One bit flipped near the end still lets the token parse, but it then fails with
		// InternalError, unlike the structural errors below.
		tampered[tampered.length - 30] ^= 1;
		Descriptor leaf = new Descriptor(0x60, new byte[] { 1 });
		// Each of these is rejected as invalid input: empty input, a 0x41 root, a 0x40 root
		// holding only a 0x60 leaf, and two 0x40 roots in sequence.
		byte[][] malformed = { new byte[0], new Descriptor(0x41, leaf).bytes(), new Descriptor(0x40, leaf).bytes(),
				Descriptor.descriptorsToBytes(new Descriptor(0x40, leaf), new Descriptor(0x40, leaf)) };
		for (final byte[] bad : malformed) {
			assertFails(Reason.InvalidInputParameter, new Call() {
				public void run() throws Exception {
					generator.parseGeneratedToken(bad);
				}
			});
		}
		assertFails(Reason.InternalError, new Call() {
			public void run() throws Exception {
				generator.parseGeneratedToken(tampered);
			}
		});
	}

	@Test
	public void svpTimeCountsMinutesSinceReferenceDate() throws Exception {
		long ref = NDSDeviceTokenGeneratorImpl.REF_DATE.getTime();
		// SVP time counts whole minutes, so 90000 ms after the reference date is 1.5 minutes and
		// truncates to 1. Times before the reference, including epoch 0, give 0.
		assertEquals(1, NDSDeviceTokenGeneratorImpl.getSvpTime(ref + 90000));
		assertEquals(0, NDSDeviceTokenGeneratorImpl.getSvpTime(ref - HOUR));
		assertEquals(0, NDSDeviceTokenGeneratorImpl.getSvpTime(0));
		// convertSvpTime adds minutes and seconds, so 1 minute and 5 seconds is 65000 ms after the
		// reference. Minute 0 maps to 0, not to the reference date.
		assertEquals(ref + 65000, NDSDeviceTokenGeneratorImpl.convertSvpTime(1, 5));
		assertEquals(0, NDSDeviceTokenGeneratorImpl.convertSvpTime(0, 5));
		// Four bytes are a big-endian minute count, and 2 minutes is 120000 ms. A fifth byte adds
		// seconds, here 3, which gives 123000.
		assertEquals(ref + 120000, NDSDeviceTokenGeneratorImpl.getTimeFromSvp(new byte[] { 0, 0, 0, 2 }));
		assertEquals(ref + 123000, NDSDeviceTokenGeneratorImpl.getTimeFromSvp(new byte[] { 0, 0, 0, 2, 3 }));
		assertFails(Reason.InvalidInputParameter, new Call() {
			public void run() throws Exception {
				NDSDeviceTokenGeneratorImpl.getTimeFromSvp(null);
			}
		});
	}

	@Test
	public void sha1MatchesMessageDigest() throws Exception {
		byte[] data = "token".getBytes("UTF-8");
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), NDSDeviceTokenGeneratorImpl.sha1(data));
		// A null input is hashed as empty data.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(), NDSDeviceTokenGeneratorImpl.sha1(null));

		final byte[] expected = MessageDigest.getInstance("SHA-1").digest(data);
		final AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 20000; j++) {
						if (!Arrays.equals(expected, NDSDeviceTokenGeneratorImpl.sha1("token".getBytes()))) {
							wrong.incrementAndGet();
						}
					}
				}
			};
			threads[i].start();
		}
		// Constructing a generator while the threads are hashing checks that it does not disturb
		// concurrent sha1 calls.
		new NDSDeviceTokenGeneratorImpl();
		for (Thread thread : threads) {
			thread.join();
		}
		// Every one of the 80000 digests from the four threads must match.
		assertEquals(0, wrong.get());
	}
}
