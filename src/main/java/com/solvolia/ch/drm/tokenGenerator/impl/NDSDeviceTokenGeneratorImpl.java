package com.solvolia.ch.drm.tokenGenerator.impl;

import com.solvolia.ch.drm.tokenGenerator.api.NDSDeviceTokenGenerator;
import com.solvolia.ch.drm.tokenGenerator.api.TokenGenerationException;
import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;
import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException.Reason;
import com.solvolia.ch.rps.utils.cookie.Cookie;
import com.solvolia.ch.rps.utils.cookie.CookieManagerException;
import com.solvolia.ch.rps.utils.cookie.cryptographers.CryptographerImpl;
import com.solvolia.ch.rps.utils.cookie.cryptographers.ExtractedCookie;
import com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.FileBasedCookieKeys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class NDSDeviceTokenGeneratorImpl implements NDSDeviceTokenGenerator {

	// logger instance
	private static final Logger LOG = Logger.getLogger(NDSDeviceTokenGeneratorImpl.class);
	
	// the platform default charset
	
	public static final Charset ENCODING = Charset.defaultCharset();
	
	// configuration parameters
	//  !!!![TIP] PLEASE DON'T change these parameters values!!!!!
	public final static String VERSION_CONFIG_PREFIX = "tokenGeneratorLib.tokenVersion";
	public final static String KEYS_FILE_PATH_CONFIG_PREFIX = "cookieCryptographer.keysManager.fileBased.fileName";

	// Token should provide time in minutes since 01/01/1997, 00:00.
    // VERY IMPORTANT:
    //                !!!!![TIP] DON'T CHANGE THIS FIELD, IT SHOULD BE AS IT IS, READ-ONLY!!!!!!!
    public static final Date REF_DATE = new GregorianCalendar(1997, 0, 1, 0, 0).getTime();
    
    private static MessageDigest SHA1_MESSAGE_DIGEST;
    
	/**
	 * Tags used to build a tokens' descriptors
	 */
	public enum Tags {
		/**
		 * Tag bytes identify each field in the descriptors and inside the cookie. The generator
		 * and the parser must agree on every value.
		 */
		ROOT_DESCRIPTOR("root descriptor", (byte) 0x40), CLEAR_PART_DESCRIPTOR("clear descriptor", (byte) 0x60), ENC_PART_DESCRIPTOR(
				"encrypted descriptor", (byte) 0x70), VERSION_DESCRIPTOR("version descriptor",
				(byte) 0x61), TIME_DESCRIPTOR("time descriptor", (byte) 0x63), CREATION_TIME_TAG(
				"creation time tag", (byte) 0x15), EXPIRATION_TIME_TAG("expiration time tag", (byte)0x77), APP_USER_NAME_TAG(
				"appUsername tag", (byte) 0x10), DRM_EUID_TAG("drmEuid tag", (byte) 0x14), HOUSEHOLD_REF_TAG(
				"householdRef tag", (byte) 0x16), MATERIAL_IDS_TAG("materialIds tag",
				(byte) 0x80), TOKEN_TYPE_TAG("token type tag", (byte) 0x41), TEMPLATE_ID_TAG("template id tag",
				(byte) 0x42), TIME_RESTRICTIONS_FOR_VOD("viewing duration tag", (byte) 0x43), TRANSACTION_ID_TAG("Transaction id tag",
				(byte) 0x44),  MAX_QUEUE_TIME_TAG("max queue time tag",
								(byte) 0x46),PDL_PERMISSION_TAG("pdl permission tag",
						(byte) 0x47),
                                
        /**
         * Values from 0x90 upward are reserved for extended parameters. As a Java byte, 0x90 is
         * -112.
         */
        EXTENDED_PARAMETERS_LOWEST_TAG("extended parameters lowest tag",
                                        (byte) 0x90);// tag byte value 0x90 in hex (first tag used for extended parameters, incremented per parameter)
        


		private String description;
		private byte tag;

		/**
		 * Tags used for building tokens' descriptors
		 * 
		 * @param description
		 *            Tag's identification description
		 * @param tag
		 *            Actual tag as byte value
		 */
		private Tags(String description, byte tag) {
			this.description = description;
			this.tag = tag;
		}

		public String getDescription() {
			return description;
		}

		public byte getTag() {
			return tag;
		}
	}

	// private fields
	private Configuration configuration;
	private CryptographerImpl cookieCryptographer;
	private short version;
	private String keysFilePath;
	
	/*********************************************************************/
	/*
	 * Implementation section
	 */
	/*********************************************************************/

	/*
	 * getters : these getter methods are not part of the NDSDeviceTokenGenerator interface.
	 */
	public short getVersion() {
		return version;
	}
	
	public String getKeysFilePath() {
		return keysFilePath;
	}
	
	/**
	 * Returns a number of minutes since 01/01/1997 till a given date.
	 * 
	 * @param date a
	 *            given date
	 * @return a number of minutes
	 */
	public static int getSvpTime(long date) {
		// Dates at or before 0, and dates before REF_DATE, both map to 0 minutes. No negative svp
		// time is ever produced.
		if (date <= 0)
			return 0;
		// Example: a date 90,000 ms after REF_DATE gives 1, since integer division drops the
		// partial minute. Expiration in the year 2900 is about 475 million minutes, which still
		// fits in an int.
		long diff = date - REF_DATE.getTime();
		int svpTime = (int) (diff / (1000*60));
		if (LOG.isDebugEnabled())
			LOG.debug("changing date to svp time: from date=" + date + " to svp time=" + svpTime);
		if (svpTime < 0)
			return 0;
		else
			return svpTime;
	}
	
	/**
	 * Returns time as Long based on minutes from 01/01/1997 + optional seconds
	 * 
	 * @param svpTime time from 01/01/1997 in minutes
	 * @param seconds optional extra seconds ( 0 if not provided)   
	 * @return time in milliseconds, or 0 if svpTime is 0
	 */
	public static long convertSvpTime(int svpTime, int seconds)
	{	
		if (svpTime == 0)
			return 0;
				
      // The long literals keep the product from overflowing int. 475 million minutes times 60,000
      // is far past Integer.MAX_VALUE.
      long timestamp =  svpTime * 60L * 1000L;
      
      // Example: svpTime 1 with seconds 5 gives REF_DATE plus 65,000 ms. svpTime 0 returns 0
      // instead of REF_DATE, matching getSvpTime, which turns dates at or before the reference
      // into 0.
      return (REF_DATE.getTime() + timestamp + (seconds * 1000));
	}
	
	/**
	 * Returns a time based on 01/01/1997 + minutes + optional seconds
	 * @param svpTimeBytes array of bytes : 1st four bytes is time in minutes, an optional fifth byte is time in seconds
	 * @return time in milliseconds
	 */
	public static long getTimeFromSvp(byte[] svpTimeBytes) 
	{
		// check if DatePart valid or not
         if (svpTimeBytes == null)
        	 throw new TokenProcessingException(Reason.InvalidInputParameter,
						"[getSvpTime] - svgTimeBytes cannot be null!");

         // create a wrapper on source byte array
         ByteBuffer buff = ByteBuffer.wrap(svpTimeBytes.clone());

       // fetch mins
       int svpTime = buff.getInt();
       
        int seconds = 0;
       // check if seconds are available for further processing
        if (svpTimeBytes.length == 5) 
        {
	       // The byte is signed, so seconds come out in -128..127.
	       seconds = buff.get();
        }       
	     return (convertSvpTime(svpTime, seconds));    
	 }
	
	public static synchronized byte[] sha1 (byte[] bytes)
	{
		if (bytes != null)
			SHA1_MESSAGE_DIGEST.update(bytes);
		// digest() resets the shared instance after each call. A null input yields the digest of
		// no data.
		return SHA1_MESSAGE_DIGEST.digest();
	}
	
	/**
	 * Constructor.
	 */
	public NDSDeviceTokenGeneratorImpl() {
		//create SHA1 static instance of MessageDigest class
		try {
			// The digest is one static instance, replaced each time a generator is constructed.
			// Any failure here, or in creating the cryptographer, is rethrown as an InternalError.
			synchronized (NDSDeviceTokenGeneratorImpl.class) {
				SHA1_MESSAGE_DIGEST = MessageDigest.getInstance("SHA1");
			}
			// instantiate Cookie Cryptographer
			cookieCryptographer = new CryptographerImpl();
		} catch (Exception e) {
			throw new TokenProcessingException(Reason.InternalError,
					"Failed creating NDSDeviceTokenGeneratorImpl instance: " + e.getMessage(),
					e);
		}
	}

	/**
	 * @see com.solvolia.ch.drm.tokenGenerator.api.NDSDeviceTokenGenerator#setConfiguration(org.apache.commons.configuration.Configuration)
	 */
	public void setConfiguration(final Configuration configuration) {
		// check input
		if (configuration == null)
			throw new TokenProcessingException(Reason.InternalError,
					"A given argument 'configuration' is mandatory and cannot be null!");

		FileBasedCookieKeys cookieKeysManager;
		try {
			// set configuration
			this.configuration = configuration;
			// load configuration parameters
			loadConfigurationParameters();

			// keysFilePath is known only after loadConfigurationParameters has run.
			cookieKeysManager = new FileBasedCookieKeys(keysFilePath);
			cookieKeysManager.setConfiguration(configuration);
			cookieCryptographer.setConfiguration(configuration);
			// The keys manager and configuration are attached before startup, so the cryptographer
			// starts with both in place.
			cookieCryptographer.setKeysManager(cookieKeysManager);
			cookieCryptographer.startup();
		} catch (CookieManagerException e) {
			throw new TokenProcessingException(Reason.InternalError,
					"Failed setting configuration: " + e.getMessage(), e);
		} 
	
	}

	/**
	 * @see com.solvolia.ch.drm.tokenGenerator.api.NDSDeviceTokenGenerator#generateToken(Date, String, String, String, Set)
	 */
	public byte[] generateToken (Date expirationTime, String appUsername,
            String drmEuid, String householdRef, Set<String> materialIds) throws TokenGenerationException
	{
		if (LOG.isDebugEnabled()){ 
			LOG.debug("You have the new token generator library. the following parameter names were changes:");
			LOG.debug("'userId' to 'appUsername'");
			LOG.debug("'deviceId' to 'drmEuid'");
			LOG.debug("'accountId' to 'householdRef'");
		}
		
		// before we start we need to validate the input parameters
		TgsUtils.validateRequiredParam("householdRef", householdRef);
		// do the actual work with defaulted NULL for all fields are not from the old format.
		return generateTokenWithVersion(version, expirationTime, appUsername, drmEuid, householdRef,
				materialIds, null, null, null, null, null, null, null, null, null);
	}
	
	protected byte[] generateTokenWithVersion (short version, Date expirationTime, String appUsername,
			String drmEuid, String householdRef, Set<String> materialIds, 
			Byte tokenType, String templateId, Integer viewingWindowAfterFirstPlayback, Integer viewingWindowAfterDownload, Date entitlementExpDate, 
			String transactionId, Integer maxQueueTime, Boolean pdlPermission, HashMap<String, String> extendedParameters) throws TokenGenerationException 
	{
		
 		if (LOG.isDebugEnabled()) {
 			LOG.debug("You have the new token generator library. the following parameter names were changes:");
 			LOG.debug("'userId' to 'appUsername'");
 			LOG.debug("'deviceId' to 'drmEuid'");
 			LOG.debug("'accountId' to 'householdRef'");
 			LOG.debug("'viewingDurationInMinutes' to 'viewingWindowAfterFirstPlayback'");
 			LOG.debug("'playbackDurationInMinutes' to 'viewingWindowAfterDownload'");
 			LOG.debug("'fed' to 'entitlementExpDate'");
 		}
 		
		// convert the material ids and the extended parameters to strings for logging
 		String materialIdsAsString = StringManipulator.getSetAsString(materialIds);
 		// Built whatever the log level. It stays null when there are no extended parameters, so
 		// the debug line shows "null".
 		String extendedParametersAsString = "";
 		if (null != extendedParameters){

			// make a debug string
			for (String extendedParamName : extendedParameters.keySet()) {
				String extendedParamValue = extendedParameters.get(extendedParamName);
				extendedParametersAsString = extendedParametersAsString + "      " + extendedParamName + "=" + extendedParamValue + "\n";
			}
		}
		else
		{
			extendedParametersAsString = null;
		}
 		
 		if (LOG.isDebugEnabled()){ 
			LOG.debug(String.format("Generating Token for the given parameters:\n version=%s, expirationTime=%s, appUsername=%s, drmEuid (or drmEuid)=%s, householdRef=%s,\nmaterialIds:\n%s,\ntokenType=%s, " +
					"templateId=%s, viewingWindowAfterFirstPlayback=%s, viewingWindowAfterDownload=%s,\nentitlementExpDate=%s, transactionId=%s," +
					"maxQueueTime=%s, pdlPermission=%s, \nextendedParameters:\n %s", 
					version, expirationTime, appUsername, drmEuid,
					householdRef, materialIdsAsString, tokenType, templateId, viewingWindowAfterFirstPlayback, viewingWindowAfterDownload,
					(null == entitlementExpDate) ? null : NDSDeviceTokenGeneratorImpl.getDateStringUsingGivenFormat(entitlementExpDate, "dd MMM yyyy HH:mm:ss"), transactionId,
					maxQueueTime, pdlPermission, extendedParametersAsString));
		}

		// Checked only after logging, so a generator without setConfiguration still logs its input
		// before failing.
		if (configuration == null)
			throw new TokenProcessingException(Reason.InternalError,
					"A local variable 'configuration' was not initialized! " +
					"Please initialize it by setConfiguration(configuration) method.");
		
		// if the expiration time is NULL then we would like to set that expTime to
		// something much greater than the device's lifeTime.
		
		if (expirationTime == null)
		{
			// Stands in for "never expires" so that encryptedPartDescriptor and createCookie
			// always get a non-null expiration.
			GregorianCalendar expirationDateNotInOurLifeTime = new GregorianCalendar(2900, 1, 1);
			expirationTime = expirationDateNotInOurLifeTime.getTime();
			if (LOG.isDebugEnabled())
				LOG.debug("expirationTime is NULL therefore setting an infinite time value: 1/1/2900");
		}
		/*
		 *  Check if there is NO materialId that is a negative number.
		 */
		
		if (null != materialIds)
		{
			for (String materialIdAsString: materialIds)
			{
				long materialIdAsLong = -1;
				boolean bIsMaterialIdLongNumber = false;
				try
				{
					// Only numeric ids are range-checked. For example, "-5" is rejected, while "5"
					// and "abc" both pass.
					materialIdAsLong = Long.valueOf(materialIdAsString);
					bIsMaterialIdLongNumber = true;
				}
				catch (NumberFormatException e)
				{
					bIsMaterialIdLongNumber = false;
				}
				if ((bIsMaterialIdLongNumber) &&
					(materialIdAsLong < 0))
				{
					throw new TokenProcessingException(Reason.InvalidInputParameter,
							"Received materialIds parameter contains a negative-number-materialId.");
				}
			}
		}

		/*  generate a general ROOT descriptor holding the clear and the encrypted parts */
		byte[] token;
		try {
			// Creation time is taken once, so the clear part (in minutes) and the encrypted part
			// (in milliseconds) describe the same instant.
			long creationTime = System.currentTimeMillis();
			token = rootDescriptor(
					clearPartDescriptor(
							version,
							creationTime, // time in millis
							expirationTime),
					encryptedPartDescriptor(
							version,
							creationTime,expirationTime,
							appUsername, drmEuid,
							householdRef, materialIds,
							tokenType, templateId, viewingWindowAfterFirstPlayback,
							viewingWindowAfterDownload, (entitlementExpDate == null) ? null:entitlementExpDate.getTime(), 
							transactionId, maxQueueTime, pdlPermission, extendedParameters)).bytes();
		} catch (IOException e) {
			throw new TokenGenerationException("Failed generating token: "
					+ e.getMessage(), e);
		} catch (CookieManagerException e) {
			throw new TokenGenerationException("Failed generating token: "
					+ e.getMessage(), e);
		}

		if (LOG.isDebugEnabled()){ 
			LOG.debug(String.format("Successfully generated token for the given parameters:\n version=%s, expirationTime=%s, appUsername=%s, drmEuid (or drmEuid)=%s, householdRef=%s,\nmaterialIds:\n%s,\ntokenType=%s, " +
					"templateId=%s, viewingWindowAfterFirstPlayback=%s, viewingWindowAfterDownload=%s,\nentitlementExpDate=%s, transactionId=%s, maxQueueTime=%s, pdlPermission=%s", 
					version, expirationTime, appUsername, drmEuid, householdRef,
					StringManipulator.getSetAsString(materialIds), tokenType, templateId, viewingWindowAfterFirstPlayback, viewingWindowAfterDownload,
					(null == entitlementExpDate) ? null : NDSDeviceTokenGeneratorImpl.getDateStringUsingGivenFormat(entitlementExpDate, "dd MMM yyyy HH:mm:ss"), transactionId, 
					maxQueueTime, pdlPermission));
		}
		return token;
	}
	
	/**
     * 
     * Generates a token with the configured version + 1.
     * 
     * @param expirationTime
     * @param appUsername
     * @param drmEuid
     * @param householdRef
     * @param materialIds
     * @param tokenType -- the token type, mandatory.
     * @param templateId -- the template id.
     * @param viewingWindowAfterFirstPlayback -- mandatory for tokenType = VOD Download.
     * @param viewingWindowAfterDownload -- mandatory for tokenType = VOD Download.
     * @param entitlementExpDate -- mandatory for tokenType = VODDownload or VODStreaming.
     * @param transactionId
     * @param extendedParameters -- names up to 20 characters without '=', values up to 256 characters.
     * 
     * @return array of bytes represents the token that was created.
     */
	public byte[] generateToken (Date expirationTime, String appUsername,
            String drmEuid, String householdRef, Set<String>  materialIds, Byte tokenType, String templateId, 
            Integer viewingWindowAfterFirstPlayback, Integer viewingWindowAfterDownload, Date entitlementExpDate,
            String transactionId, HashMap<String, String> extendedParameters)throws TokenGenerationException{
		
		TgsUtils.TokenType type = TgsUtils.TokenType.valueOf(tokenType);
		// check compulsory params
		{
			TgsUtils.validateRequiredParam("tokenType", type);
			TgsUtils.validateRequiredParam("householdRef", householdRef);
			TgsUtils.validateRequiredParam("materialIds", materialIds);
		}
			if (TgsUtils.TokenType.VODDownload == type){
				TgsUtils.validateRequiredParam("viewingWindowAfterFirstPlayback", viewingWindowAfterFirstPlayback, TgsUtils.TokenType.VODDownload);
				TgsUtils.validateRequiredParam("viewingWindowAfterDownload", viewingWindowAfterDownload, TgsUtils.TokenType.VODDownload);
				TgsUtils.validateRequiredParam("entitlementExpDate", entitlementExpDate, TgsUtils.TokenType.VODDownload);
			}
			if (TgsUtils.TokenType.VODStreaming == type){
				TgsUtils.validateRequiredParam("entitlementExpDate", entitlementExpDate, TgsUtils.TokenType.VODStreaming);
			}
		
		// Validates the Extended Parameters
		{
			if ((null != extendedParameters) && (!extendedParameters.isEmpty())){
				for (String extendedParamName : extendedParameters.keySet()) {

					// Limits: names up to 20 characters with no '=', values up to 256 characters.
					// The first entry that breaks a limit stops generation.
					if (extendedParamName.length() > 20)	{
						throw new TokenProcessingException(Reason.InvalidInputParameter,
								"Extended parameter "+ extendedParamName + " can't be more than 20 characters !" );
					}
					// '=' separates name from value in the stored "name=value" text, so a name
					// containing it could not be split back apart.
					if (extendedParamName.indexOf("=") >= 0)	{
						throw new TokenProcessingException(Reason.InvalidInputParameter,
								"Extended parameter "+ extendedParamName + " can't contain the character '=' !" );
					}
					String extendedParamValue = extendedParameters.get(extendedParamName);
					if (extendedParamValue.length() > 256)	{
						throw new TokenProcessingException(Reason.InvalidInputParameter,
								"Extended parameter "+ extendedParamName + " can't be more than 256 characters !" );
					}
				}
			}
		}

		// Tokens from this overload carry the configured version plus one, and maxQueueTime and
		// pdlPermission are always left out. The short cast wraps, so 32767 + 1 becomes -32768.
		return generateTokenWithVersion((short) (version+1), expirationTime, appUsername, drmEuid, householdRef,
				materialIds, type.value(), templateId, viewingWindowAfterFirstPlayback, 
				viewingWindowAfterDownload, entitlementExpDate, transactionId, null, null, extendedParameters);
	}

    /**
     * 
     * Generates a token with the configured version + 1, without validating the input parameters.
     * 
     * @param expirationTime
     * @param appUsername
     * @param drmEuid
     * @param householdRef
     * @param materialIds
     * @param tokenType
     * @param templateId
     * @param viewingWindowAfterFirstPlayback
     * @param viewingWindowAfterDownload
     * @param entitlementExpDate
     * @param transactionId
     * @param maxQueueTime -- max queue time tag.
     * @param pdlPermission -- PDL permission tag.
     * @param extendedParameters
     * 
     * @return array of bytes represents the token that was created.
     */
public byte[] generateToken (Date expirationTime, String appUsername,
        String drmEuid, String householdRef, Set<String>  materialIds, Byte tokenType, String templateId, 
        Integer viewingWindowAfterFirstPlayback, Integer viewingWindowAfterDownload, Date entitlementExpDate,
        String transactionId, Integer maxQueueTime, Boolean pdlPermission, HashMap<String, String> extendedParameters)throws TokenGenerationException{

	// Same version plus one as the validating overload, but no required-parameter or
	// extended-parameter checks are made here.
	return generateTokenWithVersion((short) (version + 1), expirationTime, appUsername, drmEuid, householdRef,
			materialIds, tokenType, templateId, viewingWindowAfterFirstPlayback, 
			viewingWindowAfterDownload, entitlementExpDate, transactionId, maxQueueTime,pdlPermission, extendedParameters);
}

	/**
	 * Checks if a given property name is in configuration, throws an exception
	 * if it doesn't exist.
	 * 
	 * @param parameterName
	 *            a given parameter name
	 * @param parameter
	 *            a value to check
	 * 
	 * @throws TokenProcessingException
	 *             if a given parameter name doesn't exist in configuration.
	 */
	private void checkConfigParameter(String parameterName, Object parameter) {
		// Null and zero-length strings both count as missing. Both settings have defaults, so only
		// an explicitly empty keys file path fails here.
		if ((parameter == null)
				|| ((parameter instanceof String) && ((String) parameter)
						.length() == 0))
			throw new TokenProcessingException(Reason.InternalError,
					"Configuration parameter '" + parameterName
							+ "' does not exist in configuration!");
		else if (LOG.isDebugEnabled())
			LOG.debug("Parameter: " + parameterName + " = "
					+ parameter.toString());
	}

	/**
	 * Loads and checks all needed configuration parameters.
	 */
	private void loadConfigurationParameters() {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Loading configuration parameters...");
		}

		// Defaults: version 1 and the keys file "CookieKeys.dat".
		version = this.configuration.getShort(VERSION_CONFIG_PREFIX, (short) 1);
		checkConfigParameter(VERSION_CONFIG_PREFIX, version);

		keysFilePath = this.configuration.getString(KEYS_FILE_PATH_CONFIG_PREFIX, "CookieKeys.dat");
		checkConfigParameter(KEYS_FILE_PATH_CONFIG_PREFIX, keysFilePath);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully loaded configuration parameters.");
		}
	}

	/*********************************************************************/
	/*
	 * Descriptors building flow
	 */
	/*********************************************************************/

	/**
	 * @param clearDescriptor,
	 *            a given clearDescriptor
	 * @param encryptedDescriptor ,
	 *            a given encryptedDescriptor
	 * @return a rootDescriptor
	 */
	private Descriptor rootDescriptor(Descriptor clearDescriptor,
			Descriptor encryptedDescriptor) {
		// The clear part comes first and the encrypted part second. parseClearAndEncDescriptors
		// expects exactly this order.
		return new Descriptor(Tags.ROOT_DESCRIPTOR.getTag(), clearDescriptor,
				encryptedDescriptor);
	}

	/**
	 * @param version
	 *            a given token's version.
	 * @return a versionDescriptor
	 */
	private Descriptor versionDescriptor(short version) {
		return new Descriptor(Tags.VERSION_DESCRIPTOR.tag,version);
	}

	/**
	 * Returns timeDescriptor based on given long values, using corresponding
	 * getSvpTime method to convert a date to svpTime format.
	 * 
	 * @param creationTime
	 *            a token's creation time.
	 * @param expirationTime
	 *            a token's expiration time.
	 * @return timeDescriptor
	 */
	private Descriptor timeDescriptor(long creationTime, Date expirationTime) {

		// Four bytes hold the creation minutes, plus four more for expiration when given. Tokens
		// built here always have an expiration, so the value is 8 bytes: creation svp minutes,
		// then expiration svp minutes.
		ByteBuffer timeBytes = ByteBuffer.allocate((expirationTime == null) ? 4:8).putInt(getSvpTime(creationTime));
		if (expirationTime != null) {
			timeBytes.putInt(getSvpTime(expirationTime.getTime()));
		}
		return new Descriptor(Tags.TIME_DESCRIPTOR.tag, timeBytes.array());
	}

	/**
	 * Return a descriptor representing cleartext parts: grouping
	 * versionDescriptor and timeDescriptor.
	 * 
	 * @param version
	 *            a given token's version
	 * @param creationTime
	 *            a token's creation time.
	 * @param expirationTime
	 *            a token's expiration time.
	 * @return clearPartDescriptor
	 */
	private Descriptor clearPartDescriptor(short version, long creationTime, Date expirationTime) {

		// Version comes before time. parseClearDescriptors checks the tags in this order.
		return new Descriptor(Tags.CLEAR_PART_DESCRIPTOR.tag, versionDescriptor(version),
					timeDescriptor(creationTime, expirationTime));

	}

	/**
	 * Returns encryptedPartDescriptor by adding a set of device data to a
	 * cookie object and encrypting them all.
	 * 
	 * @param version
	 *            a given token's version
	 * @param creationTime
	 *            a token's creation time
	 * @param expirationTime
	 *            a token's expiration time
	 * @param householdRef
	 *            parameter
	 * @param drmEuid
	 *            parameter
	 * @param materialIds
	 *            parameter
	 * 
	 * @return encryptedPartDescriptor an array of cookie encrypted bytes
	 *         representation
	 * @throws IOException
	 *             If can't transform everything to bytes or opening a stream
	 * @throws CookieManagerException
	 */
	private Descriptor encryptedPartDescriptor(short version, long creationTime,
			Date expirationTime, String appUsername, String drmEuid,
			String householdRef, Set<String> materialIds, Byte tokenType, 
			String templateId, Integer viewingWindowAfterFirstPlayback, Integer viewingWindowAfterDownload,
			Long entitlementExpDate, String transactionId, Integer maxQueueTime,Boolean pdlPermission, 
			HashMap<String, String> extendedParameters) 
					throws IOException, CookieManagerException {

		Cookie cookie = new Cookie();

		// add parts to cookie: version, appUsername, drmEuid, householdRef, materialIds

		// add version in a byte array form
		cookie.put(Tags.VERSION_DESCRIPTOR.tag, ByteBuffer.allocate(2).putShort(version).array());
		// Creation time here stays in milliseconds, unlike the minutes in the clear part.
		cookie.put(Tags.CREATION_TIME_TAG.tag, creationTime);
		
		// A string field that is null or empty is left out of the cookie entirely.
		if ((appUsername != null) &&
			(appUsername.length() != 0))
		{
			cookie.put(Tags.APP_USER_NAME_TAG.tag, appUsername);
		}
		
		if ((drmEuid != null) &&
			(drmEuid.length() != 0))
		{
			cookie.put(Tags.DRM_EUID_TAG.tag, drmEuid);
		}
		
		if ((householdRef != null) &&
			(householdRef.length() != 0))
		{
			cookie.put(Tags.HOUSEHOLD_REF_TAG.tag, householdRef);
		}

		if ((materialIds != null) && (!materialIds.isEmpty())) {
			// convert set to string
			StringBuilder materialIdsString = new StringBuilder();
			for (String materialId : materialIds) {
				// Every id is followed by "\n", in set iteration order. For example, {"1","2"}
				// becomes "1\n2\n".
				materialIdsString.append(materialId).append("\n");
			}
			cookie.put(Tags.MATERIAL_IDS_TAG.tag, materialIdsString.toString());
		}
			
		if (tokenType != null){
			cookie.put(Tags.TOKEN_TYPE_TAG.tag, tokenType.byteValue());
		}

		if ((templateId != null) &&
				(templateId.length() != 0))
		{
			cookie.put(Tags.TEMPLATE_ID_TAG.tag, templateId);
		}

		// Time restrictions are always added, even for the five-argument generateToken. With
		// nothing set, they are 16 zero bytes.
		cookie.put(Tags.TIME_RESTRICTIONS_FOR_VOD.tag, createTimeRestrictions(viewingWindowAfterFirstPlayback, viewingWindowAfterDownload, entitlementExpDate));
		
		if ((transactionId != null) &&
				(transactionId.length() != 0))
		{
			cookie.put(Tags.TRANSACTION_ID_TAG.tag, transactionId);
		}

		if (maxQueueTime != null){
			cookie.put(Tags.MAX_QUEUE_TIME_TAG.tag, maxQueueTime.intValue());
		}

		if (pdlPermission != null){
			// Stored as a single byte: 1 for true, 0 for false.
			byte byte_pdlPermission = (pdlPermission ? (byte)1 : (byte)0);
			cookie.put(Tags.PDL_PERMISSION_TAG.tag, byte_pdlPermission);
		}

		byte currentTagForExtendedParam = Tags.EXTENDED_PARAMETERS_LOWEST_TAG.tag;
		if (null != extendedParameters){
			if (!extendedParameters.isEmpty()){
				for (String extendedParamName : extendedParameters.keySet()) {

					String extendedParamValue = extendedParameters.get(extendedParamName);

					cookie.put(currentTagForExtendedParam, extendedParamName + "=" + extendedParamValue);
					// Each extended parameter gets its own tag, starting at 0x90 and rising by one
					// per entry (0x90, 0x91, ...), in the HashMap's iteration order. The text
					// stored under each tag is "name=value", which is why names may not contain
					// '='.
					currentTagForExtendedParam++;
				}
			}
            
		}
		
		// The cookie expiration is the token expiration in milliseconds, so expirationTime must be
		// non-null here.
		return new Descriptor(Tags.ENC_PART_DESCRIPTOR.tag, cookieCryptographer
				.createCookie(cookie.serialize(), expirationTime.getTime()));
	}

	/**
	 * @param viewingWindowAfterFirstPlayback
	 * @param viewingWindowAfterDownload
	 * @param entitlementExpDate
	 * @return TimeRestrictions as array of bytes.
	 */
	private byte[] createTimeRestrictions(Integer viewingWindowAfterFirstPlayback, Integer viewingWindowAfterDownload, Long entitlementExpDate) {
		// Layout is bytes 0-3 viewingWindowAfterFirstPlayback, 4-7 viewingWindowAfterDownload and
		// 8-15 entitlementExpDate in milliseconds, all big-endian. Absent values stay zero.
		// allocate zero-fills, so the array is always 16 bytes even when only 12 are written.
		ByteBuffer timeRestrictions = ByteBuffer.allocate(16);
		
		{
			if (viewingWindowAfterFirstPlayback != null)
			{
				timeRestrictions.putInt(viewingWindowAfterFirstPlayback);
			}
			else
			{
				timeRestrictions.putInt(0);
			}
		}
		{
			if (viewingWindowAfterDownload != null)
			{
				timeRestrictions.putInt(viewingWindowAfterDownload);
			}
			else
			{
				timeRestrictions.putInt(0);
			}
		}
		{
			if (entitlementExpDate != null)
			{
				timeRestrictions.putLong(entitlementExpDate);
			}
			else
			{
				timeRestrictions.putInt(0);
			}
		}
		return timeRestrictions.array();
	}


	/*********************************************************************/
	/*
	 * Token parsing flow
	 */
	/*********************************************************************/

	/**
	 * Returns a rootDescriptor parsed from a given generated token.
	 * 
	 * @param generatedToken
	 *            a given token
	 * 
	 * @return a parsed rootDescriptor from a given generated token
	 * @throws CookieManagerException 
	 * 
	 * @throws TokenProcessingException
	 *             in case of invalid bytes array
	 */
	private Descriptor parseRootDescriptor(byte[] generatedToken) throws CookieManagerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Parsing root descriptor...");
		}
		
		List<Descriptor> rootDescriptors = Descriptor.fromBytes(generatedToken);
		// A token must decode to exactly one top-level descriptor, and it must carry the root tag.
		if (rootDescriptors.size() != 1) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, a top descriptor should have only 1 internal descriptor (rootDescriptor), but has "
							+ rootDescriptors.size());
		}
		
		Descriptor rootDescriptor = Descriptor.fromBytes(generatedToken).get(0);
		if (rootDescriptor.tag() != Tags.ROOT_DESCRIPTOR.tag) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, expected to have a root descriptor with tag="
							+ Tags.ROOT_DESCRIPTOR.tag + ", but was "
							+ rootDescriptor.tag());
		}
		
		// The root is rebuilt from parsed children, so the encrypted part comes back decrypted
		// rather than as the raw cookie.
		Descriptor newRootDescriptor = new Descriptor(Tags.ROOT_DESCRIPTOR.tag,
				parseClearAndEncDescriptors(rootDescriptor, generatedToken));
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Root descriptor OK. Root Descriptor = "+ newRootDescriptor);
		}
		return newRootDescriptor;
	}

	/**
	 * @param rootDescriptor
	 *            a given rootDescriptor
	 * @param generatedToken
	 *            a generated token
	 * 
	 * @return array of clear and encrypted descriptors parsed from root
	 *         descriptor.
	 * @throws CookieManagerException 
	 */
	private Descriptor[] parseClearAndEncDescriptors(Descriptor rootDescriptor,
			byte[] generatedToken) throws CookieManagerException {
		
		List<Descriptor> descriptors = Descriptor.fromBytes(rootDescriptor.value());
		// Exactly two children are required, the clear part at index 0 and the encrypted part at
		// index 1.
		if (descriptors.size() != 2) {
			throw new TokenProcessingException(
					Reason.InvalidInputParameter,
					"A given token '"
							+ new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, root descriptor should have 2 internal descriptors (clearPartDescriptor & encryptedPartDescriptor), but has "
							+ descriptors.size());
		}
		
		Descriptor clearPartDescriptor = descriptors.get(0);
		Descriptor encPartDescriptor = descriptors.get(1);
		
		if (clearPartDescriptor.tag() != Tags.CLEAR_PART_DESCRIPTOR.tag) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, a root descriptor should have a clearPart descriptor with tag="
							+ Tags.CLEAR_PART_DESCRIPTOR.tag + ", but was "
							+ clearPartDescriptor.tag());
		}
		
		if (encPartDescriptor.tag() != Tags.ENC_PART_DESCRIPTOR.tag) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, a root descriptor should have have an encPart descriptor with tag="
							+ Tags.ENC_PART_DESCRIPTOR.tag + ", but was "
							+ encPartDescriptor.tag());
		}
		
		return new Descriptor[] {
				new Descriptor(Tags.CLEAR_PART_DESCRIPTOR.tag,
						parseClearDescriptors(clearPartDescriptor, generatedToken)),
				new Descriptor(Tags.ENC_PART_DESCRIPTOR.tag,
						parseEncDescriptors(encPartDescriptor)) };
	}

	/**
	 * @param clearPartDescriptor
	 *            is a given clear part descriptor.
	 * @param generatedToken 
	 * 
	 * @return array of version & time descriptors parsed from clear descriptor.
	 */
	private Descriptor[] parseClearDescriptors(Descriptor clearPartDescriptor,
			byte[] generatedToken) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Parsing clear part descriptor...");
		}
		
		List<Descriptor> clearDescriptors = Descriptor.fromBytes(clearPartDescriptor.value());
		// Exactly two children are required, the version at index 0 and the time at index 1.
		if (clearDescriptors.size() != 2) {
			throw new TokenProcessingException(
					Reason.InvalidInputParameter,
					"A given token '"
							+ new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, clear part descriptor should have 2 internal descriptors (versionDescriptor, timeDescriptor), but has "
							+ clearDescriptors.size());
		}
		
		Descriptor versionDescriptor = clearDescriptors.get(0);
		Descriptor timeDescriptor = clearDescriptors.get(1);
		
		if (versionDescriptor.tag() != Tags.VERSION_DESCRIPTOR.tag) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, clear part descriptor should have a version descriptor with tag="
							+ Tags.VERSION_DESCRIPTOR.tag + ", but was "
							+ versionDescriptor.tag());
		}
		
		if (timeDescriptor.tag() != Tags.TIME_DESCRIPTOR.tag) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given token '" + new String(Hex.encodeHex(generatedToken))
							+ "' is not valid, clear part descriptor should have a time descriptor with tag="
							+ Tags.TIME_DESCRIPTOR.tag + ", but was "
							+ timeDescriptor.tag());
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully parsed clear part descriptor.");
		}
		
		return new Descriptor[] {
				new Descriptor(Tags.VERSION_DESCRIPTOR.tag, versionDescriptor.value()),
				new Descriptor(Tags.TIME_DESCRIPTOR.tag, 
						timeDescriptor.value()) };
	}

	/**
	 * Decrypts device data from an encryptedDescriptor.
	 * 
	 * @param encPartDescriptor
	 *            a given encryptedPart descriptor
	 * 
	 * @return the cookie expiration (8 bytes) followed by the decrypted data
	 * @throws CookieManagerException 
	 */
	private byte[] parseEncDescriptors(Descriptor encPartDescriptor) throws CookieManagerException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Parsing encrypted part descriptor...");
		}
		
		// decrypt data
		ExtractedCookie extractedCookie = this.cookieCryptographer.extractData(encPartDescriptor.value());
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Decrypted Cookie: "+extractedCookie);
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully parsed encrypted part descriptor.");
		}

		// Example: 10 bytes of decrypted data give an 18-byte array, with the 8-byte expiration
		// first.
		return ByteBuffer.allocate(8 + extractedCookie.getData().length).putLong(extractedCookie.getExpiration()).put(extractedCookie.getData()).array();
	}

	/**
	 * @see com.solvolia.ch.drm.tokenGenerator.api.NDSDeviceTokenGenerator#parseGeneratedToken(byte[])
	 */
	public Descriptor parseGeneratedToken(byte[] generatedToken)  {
		if (LOG.isDebugEnabled() && generatedToken != null) {
			LOG.debug("Parsing a given generated token '"
					+ new String(Hex.encodeHex(generatedToken)) + "'...");
		}
		
		// check input arguments
		if (generatedToken == null || generatedToken.length == 0) {
			throw new TokenProcessingException(Reason.InvalidInputParameter,
					"A given argument 'generatedToken' cannot be null or empty!");
		}
		
		Descriptor rootDescriptor;
		try {
			rootDescriptor = parseRootDescriptor(generatedToken);
		} catch (CookieManagerException e) {
			throw new TokenProcessingException(Reason.InternalError,
					"Failed parsing generated token: "+e.getMessage(), e);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully parsed a given token '" + new String(Hex.encodeHex(generatedToken))
					+ "' to " + rootDescriptor.toString());
		}
		
		return rootDescriptor;
	}

	///////////////////////////////////////////////
	////////////  S T A T I C   Methods ///////////
	///////////////////////////////////////////////
	
	/*
	 * This method changes the format of the date to the given format.
	 * 	it returns "empty date" if the date or the format is null
	 */
	private static String getDateStringUsingGivenFormat(Date date, String format)
    {
    	// Returns "empty date" rather than null when either argument is missing.
    	if ((date == null) ||
    		(format == null))
    		return "empty date";
    	
    	// A new formatter is made for each call. It uses the default locale and time zone.
    	return new SimpleDateFormat(format).format(date);
    }

}
