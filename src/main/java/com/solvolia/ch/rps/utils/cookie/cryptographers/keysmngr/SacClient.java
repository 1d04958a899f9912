package com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * Manager of cookie keys.
 *
 */
public class SacClient implements CookieKeysManager {

	private static final String LOG_PREFIX = "[SAC Client Keys Manager]";
	
	private static final Logger LOGGER = Logger.getLogger(SacClient.class);

	/**
	 * The fields must come in this order. The gap before SigningKey may not contain 'S', and the
	 * gap before EnDeKey may not contain 'E'. Since matches() needs the whole response and '.'
	 * does not match line terminators, any text after the encryption key must stay on one line.
	 */
	private static final Pattern COOKIE_KEYS_PATTERN = Pattern.compile("GenerationId=([0-9]+)[^S]*SigningKey=([0-9A-Fa-f]+)[^E]*EnDeKey=([0-9A-Fa-f]+).*");
	
	/**
	 * These indexes follow the order of the capture groups in COOKIE_KEYS_PATTERN, so reordering
	 * the groups means updating them.
	 */
	private static final int GENER_ID_INDEX = 1;
	private static final int SIGNING_KEY_INDEX = 2;
	private static final int EN_DE_KEY_INDEX = 3;
	
	/**
	 * SAC Server URL.
	 */
	private String sacServerURL = null;
	
	/**
	 * HTTP client used to talk to the SAC Server.
	 */
	private HttpClient httpClient;

	/**
	 * Connection timeout in milliseconds.
	 */
	private int timeout;

	private static final int CLOSE_IDLE_CONNECTION = 1000 * 10;
	private static final boolean TCP_NO_DELAY = true;
	private static final int LINGER = 0;

	/* (non-Javadoc)
	 * @see com.solvolia.ch.rps.utils.cookie.cryptographers.keysmngr.CookieKeysManager#setConfiguration(org.apache.commons.configuration.Configuration)
	 */
	@Override
	public void setConfiguration(Configuration configuration) {
		sacServerURL = configuration.getString("cookieCryptographer.keysManager.sac.url");
		// The value is configured in seconds and zero passes the check below. For example, 30
		// becomes 30000 ms.
		timeout = configuration.getInt("cookieCryptographer.keysManager.sac.timeout");
		if(timeout < 0){
			throw new IllegalArgumentException("Timeout should be greater then zero.");
		}
		timeout = timeout * 1000;
	}

	/**
	 * Starts manager.
	 */
	public void startup() {
		// Must run after setConfiguration, which supplies the URL and timeout. Until it runs,
		// httpClient is null and every key lookup returns null.
		initHttpClient(timeout);
		LOGGER.info("SAC Server client started with parameters: URL="
				+ sacServerURL + ", timeout=" + timeout);
		
	}

	/**
	 * Method is used to initialize Apache HTTP Client. At first, Http Connection Manager Parameters is configured with no Delay TCP,
	 * socket linger, connection timeout and maximum number of connections. Then Multi Threaded Http Connection Manager instance is
	 * created. Lastly, Http Client the parameters from above are set 
	 * 
	 * @param connectTimeout connection timeout value in milliseconds
	 */
	private void initHttpClient(int connectTimeout){
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		
        params.setConnectionTimeout(connectTimeout);
        params.setTcpNoDelay(TCP_NO_DELAY);
        // A linger of zero makes closing a socket drop it at once rather than wait for unsent
        // data.
        params.setLinger(LINGER);
        // Allows up to 500 pooled connections per host on the shared multithreaded manager.
        params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, 500);
		
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        manager.closeIdleConnections(CLOSE_IDLE_CONNECTION);
        manager.setParams(params);

        httpClient = new HttpClient(manager);
        
        HttpClientParams clientParams = new HttpClientParams();
        // Cookies set by the server are not kept between requests.
        clientParams.setCookiePolicy("ignoreCookies");
        
        httpClient.setParams(clientParams);
	}
	
	
	/**
	 * Get current generation keys by requesting its from SAC Server.
	 * 
	 * @return current CookieKeys
	 */
	@Override
	public CookieKeys getCurrentCookieKeys() {
		LOGGER.debug(LOG_PREFIX + "Retreiving current cookie keys from SAS server.");
		// No generation header is sent, so the zero is unused and the server decides which keys
		// are current.
		return getCookieKeys(0, false);
	}

	/**
	 * Get cookie keys for specified generation ID by requesting its from SAC Server.
	 * 
	 * @return cookie keys for specified generation
	 */
	@Override
	public CookieKeys getCookieKeys(int generationId) {
		LOGGER.debug(LOG_PREFIX + "Retreiving cookie keys for generation " +  generationId + " from SAS server.");
		return getCookieKeys(generationId, true);
	}

	/**
	 * Get cookie keys by requesting its from SAC Server.
	 * 
	 * @param generationId - cookie generation ID
	 * @param sendGenerationId - should generation ID be send
	 * @return current CookieKeys
	 */
	private CookieKeys getCookieKeys(int generationId, boolean sendGenerationId) {
		// Every failure path returns null: an empty response, an unparsable body, or any
		// exception, which is caught and logged. Callers must handle null.
		CookieKeys cookieKeys = null;
		String response = null;
		try {
			Map<String, String> headers = new HashMap<String, String>(1);
			if(sendGenerationId){
				headers.put("NDS-Generation-Id", String.valueOf(generationId));
			}
			
			// An empty string means a non-200 status, a transport error or a missing body.
			response = sendHttpRequest("GetCookieKeys", headers);
			if (response.length() == 0) {
				LOGGER.error("Failed to retrieve cookie keys from SAC Server.");
			} else {
				cookieKeys = parseCookieKeys(response);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to retrieve cookie keys: " + e.getMessage(), e);
		}
		return cookieKeys;
	}

	/**
	 * Convert string to cookie keys
	 * @param cookiekeysString String to convert from
	 * @return CookieKeys instance
	 */
	private CookieKeys parseCookieKeys(String cookiekeysString) {
		Matcher matcher = COOKIE_KEYS_PATTERN.matcher(cookiekeysString);
		// The whole response must fit the pattern, not just part of it.
		if(!matcher.matches()){
			throw new IllegalArgumentException("Wrong format of cookie keys");
		}
		
		// The group holds digits only, but a value beyond int range throws NumberFormatException,
		// which the caller catches.
		int generationId = Integer.parseInt(matcher.group(GENER_ID_INDEX));
		byte[] signingKey;
		byte[]  encryptionKey;

		try {
			// Key strings with an odd number of hex digits are rejected by decodeHex.
			signingKey = Hex.decodeHex(matcher.group(SIGNING_KEY_INDEX).toCharArray());
			encryptionKey = Hex.decodeHex(matcher.group(EN_DE_KEY_INDEX).toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Failed to extract keys from cookie: " + e.getMessage(), e);
		}
		CookieKeys keys = new CookieKeys(generationId, signingKey, encryptionKey);
		LOGGER.debug("Received cookie keys from SAC server:\n" + keys.toString());
		return keys;
	}

	/**
	 * Method sends HTTP POST request to SAC Server and retrieve SAC response.
	 * 
	 * @param requestName name of the request, appended to the server URL
	 * @param headers request headers to send
	 * @return server response, empty on failure
	 */
	private String sendHttpRequest(String requestName, Map<String, String> headers) {
		String sacResponse = "";
		
		LOGGER.debug("Sending request to SAC server: " + sacServerURL + requestName);
		
		// requestName is appended with no separator, so sacServerURL must already end with
		// whatever the server expects before it.
		PostMethod method = new PostMethod(sacServerURL + requestName);
		for(Map.Entry<String, String> header : headers.entrySet()){
			method.addRequestHeader(header.getKey(), header.getValue());
		}
				
		// The finally block returns the connection to the pool. Without it, the per-host limit
		// would eventually be used up.
		try {
			// Send request and handle result
			int respCode = httpClient.executeMethod(method);
			if (respCode == HttpStatus.SC_OK) {
				byte[] byteBody = method.getResponseBody();

				if (byteBody != null) {
					// The body is decoded with the platform default charset.
					sacResponse = new String(byteBody);
				}
			} else {
				LOGGER.debug("SAC server returned an error: " + method.getStatusCode() + " " + method.getStatusLine().getReasonPhrase());
			}
		} catch (HttpException e1) {
			LOGGER.error("HTTP Error has occured while communicating with SAC Server: " + e1.getMessage());
		} catch (IOException e1) {
			LOGGER.error("Error has occured while communicating with SAC Server: " + e1.getMessage());
		} finally {
			// Release the connection.
			method.releaseConnection();
		}
		return sacResponse;
	}
}
