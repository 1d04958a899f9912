package com.solvolia.ch.drm.tokenGenerator.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Provides multiple api methods for generating NDS device tokens.
 */
public interface NDSDeviceTokenGenerator {

	/**
	 * The three generateToken overloads each add parameters. The first sets expiry, user, EUID,
	 * household and material ids. The second adds token type, template, both windows, entitlement
	 * date, transaction id and extension parameters. The third also adds maxQueueTime and
	 * pdlPermission. tokenType takes the byte codes of TgsUtils.TokenType, which are also kept in
	 * CommonConstants. Extension parameters go to consecutive tags from 0x90, and the demo reads
	 * them back only until the first missing tag.
	 */
	public void setConfiguration(Configuration config);
	
	/**
	 * This method does not support download and play time window.<p></p>
	 * Generates request for tokenType 'Linear'.
	 * @param expirationDate : Must be greater than creation date and not null.  value to set to nds token creation date attribute
	 * @param appUsername : Must be not null and not empty/blank. value to set for nds attribute XmlRpcCardId
	 * @param drmEuid : Must be not null and not empty/blank. value to set for nds attribute DRMEUID
	 * @param householdRef : Must be not null and not empty/blank. value to set to nds attribute to HouseholdReference
	 * @param materialIds : Must be not null and  not empty. value to set to nds attribute MaterialIds
	 * @return generated token as an array of bytes
	 * @throws TokenGenerationException : some error occurs while NDS token operations.
	 */
	public byte[] generateToken(
            Date expirationDate,
            String appUsername,
            String drmEuid,
            String householdRef,
            Set<String> materialIds ) throws TokenGenerationException;
	
	/**
	 * This method does not support download time window.<p></p>
	 * Generates request for tokenType of any type
	 * NOTE: Parameter viewingWindowAfterFirstPlayback is set to "playbackWindow"
	 * @param expirationDate : Must be greater than creation date and not null.  value to set to nds token creation date attribute
	 * @param appUsername : Must be not null and not empty/blank. value to set for nds attribute XmlRpcCardId
	 * @param drmEuid : Must be not null and not empty/blank. value to set for nds attribute DRMEUID
	 * @param householdRef : Must be not null and not empty/blank. value to set to nds attribute to HouseholdReference
	 * @param materialIds : Must be not null and  not empty. value to set to nds attribute MaterialIds
	 * @param tokenType : Must be not null and  not empty. value to set to nds attribute TokenType
	 * @param templateId : Must be not null and  not empty. value to set to nds attribute for TemplateId
	 * @param viewingWindowAfterDownload : value to set to nds attribute for ViewingWindowAfterDownload
	 * @param playbackWindow : value to set to nds attribute for ViewingWindowAfterFirstPlayback
	 * @param entitlementExpDate : Must be not null and  not empty. value to set to nds attribute for EntitlementExpirationDate
	 * @param transactionId : Must be not null and  not empty. value to set to nds attribute for TransactionId
	 * @param extParams : value to set to nds attributes 0x90, 0x91, 0x92, 0x93, 0x94 & 0x95
	 * @return generated token as an array of bytes
	 * @throws TokenGenerationException : some error occurs while NDS token operations.
	 */
	public byte[] generateToken(
            Date expirationDate,
            String appUsername,
            String drmEuid,
            String householdRef,
            Set<String> materialIds,
            Byte tokenType,
            String templateId,
            Integer viewingWindowAfterDownload,
            Integer playbackWindow,
            Date entitlementExpDate,
            String transactionId,
            HashMap<String ,String> extParams) throws TokenGenerationException;
	
	/**
	 * 
	 * @param expirationDate : Must be greater than creation date and not null.  value to set to nds token creation date attribute
	 * @param appUsername : Must be not null and not empty/blank. value to set for nds attribute XmlRpcCardId
	 * @param drmEuid : Must be not null and not empty/blank. value to set for nds attribute DRMEUID
	 * @param householdRef : Must be not null and not empty/blank. value to set to nds attribute to HouseholdReference
	 * @param materialIds : Must be not null and  not empty. value to set to nds attribute MaterialIds
	 * @param tokenType : Must be not null and  not empty. value to set to nds attribute TokenType
	 * @param templateId : Must be not null and  not empty. value to set to nds attribute for TemplateId
	 * @param viewingWindowAfterDownload
	 * @param playbackWindow
	 * @param entitlementExpDate : Must be not null and  not empty. value to set to nds attribute for EntitlementExpirationDate
	 * @param transactionId : Must be not null and  not empty. value to set to nds attribute for TransactionId
	 * @param maxQueueTime : value to set to nds attributes for MaxQueueTime
	 * @param pdlPermission
	 * @param extParams : value to set to nds attributes 0x90, 0x91, 0x92, 0x93, 0x94 & 0x95
	 * @return generated token as an array of bytes
	 * @throws TokenGenerationException : some error occurs while NDS token operations.
	 */
	public byte[] generateToken(
			Date expirationDate,
			String appUsername,
			String drmEuid,
			String householdRef,
			Set<String> materialIds,
			Byte tokenType,
			String templateId,
			Integer viewingWindowAfterDownload,
			Integer playbackWindow,
			Date entitlementExpDate,
			String transactionId,
			Integer maxQueueTime,
			Boolean pdlPermission,
			HashMap<String,String> extParams)  throws TokenGenerationException;
}
