package com.callevo.tgs;

import com.callevo.tgs.utils.CommonConstants;
import com.solvolia.ch.drm.tokenGenerator.impl.Descriptor;
import com.solvolia.ch.drm.tokenGenerator.impl.NDSDeviceTokenGeneratorImpl;
import com.solvolia.ch.drm.tokenGenerator.impl.NDSDeviceTokenGeneratorImpl.Tags;
import com.solvolia.ch.rps.utils.cookie.Cookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Takes the download token generated from DRM and extract all the parameter.
 */
public class TokenGenerationDemoTest {
	
	 private static final Logger _LOGGER = Logger.getLogger(TokenGenerationDemoTest.class);
	/**When main method is executed from cmd, this method will take one argument which is a path of file 
	 * having generated token.
	 * @param args
	 * @throws ConfigurationException
	 * @throws IOException
	 */
	public static void main(String[] args) throws ConfigurationException, IOException {
		
		try{
			String logFile = System.getProperty("user.dir")+File.separator+"log.out";
			// Each run of main adds one more appender to the shared static logger. Repeated calls
			// in one JVM therefore write every line once per appender.
			_LOGGER.addAppender(new FileAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p -%m%n"), logFile));
			TokenGenerationDemoTest tgdt = new TokenGenerationDemoTest();
			// Only args[0] is used. With no argument nothing is read.
			if(args.length>0){
				_LOGGER.info("START");
				_LOGGER.info("Log file ::"+logFile);
				System.out.println("Log file ::"+logFile);
				String filePath = args[0];
				String ndsFilePath = CommonConstants.NDS_CONFIG_PROPERTIES_FILE_PATH;

				System.out.println(" Fetching token from this path::"+filePath);
				_LOGGER.info("Fetching token from this path::"+filePath);
				// Read and parse failures are caught inside and only logged. Only errors raised
				// while opening or reading the file reach the catch below.
				tgdt.testGenerateTokenFromFile(args[0], ndsFilePath);
				_LOGGER.info("COMPLETED");
			}
			else{
				System.out.println(" Please pass token file path");
				_LOGGER.info("Please pass token file path");
			}
		}
		catch(Exception ex){
			System.out.println(ex.getMessage());
			_LOGGER.error(ex.getMessage());
		}
	}

	/**Takes the file path to fetch token and nds config file path and call the method to decrypt the token
	 * @param filePath
	 * @param ndsFilePath
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	public void testGenerateTokenFromFile(String filePath, String ndsFilePath)
			throws IOException, ConfigurationException {
		// Only the first line of the file is read. It must hold the token as signed decimal bytes
		// separated by spaces, such as "0 0 0 1 -12". An empty file makes readLine return null,
		// and StringTokenizer then throws a NullPointerException before the try, which reaches
		// main's catch.
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(filePath)));
		StringTokenizer st = new StringTokenizer(br.readLine(), " ");
		List<Byte> tokens = new LinkedList<Byte>();
		try {
			while (st.hasMoreTokens()) {
				// Byte.parseByte accepts only -128..127, so a value such as "200" throws
				// NumberFormatException. It is caught below, and nothing is decrypted.
				tokens.add(Byte.parseByte(st.nextToken()));
			}
			// The boxed list is copied into a primitive array because the parser takes byte[].
			byte[] generatedToken = new byte[tokens.size()];
			int index = 0;
			for (byte token : tokens) {
				generatedToken[index++] = token;
			}

			decreptingToken(generatedToken, ndsFilePath);
		} catch (Exception e) {
			e.printStackTrace();
			_LOGGER.error(e.getMessage(), e);
		} finally {
			br.close();
		}
	}

	/**decrypt the token from byte array and nds file path and log the extracted parameter
	 * @param generatedToken
	 * @param ndsFilePath
	 */
	public void decreptingToken(byte[] generatedToken, String ndsFilePath) {
		NDSDeviceTokenGeneratorImpl deviceTokenGenerator =  new NDSDeviceTokenGeneratorImpl();
		try {
			deviceTokenGenerator.setConfiguration(new PropertiesConfiguration(
					ndsFilePath));
			Descriptor rootDescriptor = deviceTokenGenerator.parseGeneratedToken(generatedToken);
			// The second child of the root (index 1) is taken as the encrypted part. A root with
			// fewer than two children makes get(1) throw, which is logged below.
			Descriptor encPartDescriptor = rootDescriptor.getDescriptors()
					.get(1);
			ByteBuffer buff = ByteBuffer.wrap(encPartDescriptor.value());
			// The first 8 bytes are skipped as one long, and the rest is the cookie. A value
			// shorter than 8 bytes throws BufferUnderflowException.
			buff.getLong();
			byte[] cookieBytes = new byte[buff.remaining()];
			buff.get(cookieBytes);
			Cookie cookie = new Cookie(cookieBytes);

			String appUsername = cookie
					.getString(Tags.APP_USER_NAME_TAG.getTag());
			String drmEuid = cookie.getString(Tags.DRM_EUID_TAG.getTag());
			String householdRef = cookie
					.getString(Tags.HOUSEHOLD_REF_TAG.getTag());
			// The material ids are one string, split on LF or CRLF. The set drops duplicates
			// and loses order.
			Set<String> materialIds = new HashSet<String>(
					Arrays.asList(cookie
							.getString(Tags.MATERIAL_IDS_TAG.getTag())
							.split("\\r?\\n")));
			byte tokenType = cookie
					.getByte(Tags.TOKEN_TYPE_TAG.getTag());
			String templateId = cookie
					.getString(Tags.TEMPLATE_ID_TAG.getTag());
			// The loop reads two ints and then longs. The first int is viewingWindowAfterDownload
			// and the second playbackWindow, zero or not. From the third field on, each long overwrites
			// entitlement, so the last one wins. Leftover bytes that are not a full int or long
			// throw BufferUnderflowException. Example: 16 bytes give two ints and one long.
			ByteBuffer timingDetails = ByteBuffer.wrap(cookie.getArray(Tags.TIME_RESTRICTIONS_FOR_VOD.getTag()));

			int viewingWindowAfterDownload = 0;
			int playbackWindow = 0;
			long entitlement = 0L;
			int count = 1;
			while (timingDetails.hasRemaining()) {
				if (count < 3) {
					int eachValue = timingDetails.getInt();
					if (count == 1) {
						viewingWindowAfterDownload = eachValue;
					} else {
						playbackWindow = eachValue;
					}
				} else {
					entitlement = timingDetails.getLong();
				}
				count++;
			}
			// entitlement is read as epoch milliseconds in the default time zone. If no long was
			// present it stays 0, the epoch.
			String convertedEntitlementDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(new Date(entitlement));
			String transactionId = cookie
					.getString(Tags.TRANSACTION_ID_TAG.getTag());
			Integer maxQueueTime = cookie
					.getInt(Tags.MAX_QUEUE_TIME_TAG.getTag());
			String actualpdlPermission = cookie
					.getByte(Tags.PDL_PERMISSION_TAG.getTag()) + "";

			List<String> extParamList = new ArrayList<String>();
			// Extension parameters are read from consecutive tags starting at 0x90 until the first
			// tag with no string. A gap stops the scan, so any later tags are never read.
			byte extParamByte = Tags.EXTENDED_PARAMETERS_LOWEST_TAG.getTag();
			int extParamCount = 0;
			while (true) {
				String extParam = cookie.getString((byte) (extParamByte
						+ extParamCount));
				if (extParam == null) {
					break;
				}
				extParamList.add(extParam);
				extParamCount++;
			}
			_LOGGER.info("Extracted following data from token");
			System.out.println("Extracted following data from token");
			System.out.println("\n :: appUsername :: " + appUsername);
			_LOGGER.info(" :: appUsername :: " + appUsername);
			System.out.println(" :: drmEuid :: " + drmEuid);
			_LOGGER.info(" :: drmEuid :: " + drmEuid);
			System.out.println(" :: householdRef :: " + householdRef);
			for (String material : materialIds) {
				System.out.println(" :: materail id :: " + material);
				_LOGGER.info(" :: materail id :: " + material);
			}
			System.out.println(" :: tokenType :: " + tokenType);
			_LOGGER.info(" :: tokenType :: " + tokenType);
			System.out.println(" :: templateId :: " + templateId);
			_LOGGER.info(" :: templateId :: " + templateId);
			System.out
					.println(" :: viewingWindowAfterFirstPlayback :: "
							+ playbackWindow);
			_LOGGER.info(" :: viewingWindowAfterFirstPlayback :: "
							+ playbackWindow);
			System.out.println(" :: viewingWindowAfterDownload :: "
					+ viewingWindowAfterDownload);
			_LOGGER.info(" :: viewingWindowAfterDownload :: "
					+ viewingWindowAfterDownload);
			System.out.println(" :: entitlementExpDate :: "
					+ convertedEntitlementDate);
			_LOGGER.info(" :: entitlementExpDate :: "
					+ convertedEntitlementDate);
			System.out.println(" :: transactionId :: " + transactionId);
			_LOGGER.info(" :: transactionId :: " + transactionId);
			System.out.println(" :: maxQueueTime :: " + maxQueueTime);
			_LOGGER.info(" :: maxQueueTime :: " + maxQueueTime);
			// String concatenation renders a null value as "null", which is checked here before
			// parsing. Any number other than 1 prints false.
			if (actualpdlPermission.equalsIgnoreCase("null")) {
				System.out.println(" :: pdlPermission :: null");
				_LOGGER.info(" :: pdlPermission :: null");
			} else {
				System.out.println(" :: pdlPermission :: "
						+ (1 == Integer
						.parseInt(actualpdlPermission)));
				_LOGGER.info(" :: pdlPermission :: "
						+ (1 == Integer
								.parseInt(actualpdlPermission)));
			}
			System.out.println(" :: extendedParameters :: " + extParamList);
			_LOGGER.info(" :: extendedParameters :: " + extParamList);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			_LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			_LOGGER.error(e.getMessage(), e);
		}

	}
}
