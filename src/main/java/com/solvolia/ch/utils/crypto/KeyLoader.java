package com.solvolia.ch.utils.crypto;

import com.solvolia.ch.utils.convert.ValueConverter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.StringTokenizer;

/**
 * help class to build RSA keys from hexadecimal data or from key data in text format
 */
public class KeyLoader
{
	/**
	 * parsing the input string will be stored here for future usages
	 */
	private transient String line;
	
	/**
	 * make the public key from the modulus and exponent
	 * @param sModulus - string with hexadecimal key
	 * @param sExponent - string with hexadecimal exponent
	 * @return
	 * @throws CryptoException 
	 */
	public PublicKey makePublicKey(String sModulus, String sExponent) throws CryptoException {
		
		
		if (sModulus == null) {
			throw new IllegalArgumentException("Can't make public key, missing modulus");
		}
		
		sModulus = sModulus.trim();
		while (sModulus.length() < 258) {
			sModulus = "0" + sModulus;
		}
		
		if (sExponent == null) {
			throw new IllegalArgumentException("Can't make public key, missing exponent");
		}
		sExponent = sExponent.trim();
		
		PublicKey key = null;
		
		int nExponent = Integer.parseInt(sExponent, 16);
		
		BigInteger exponent = new BigInteger(Integer.toString(nExponent));
		BigInteger modulus = new BigInteger(1, ValueConverter.hex2bin(sModulus));
		
	    RSAPublicKeySpec key_spec = new RSAPublicKeySpec(modulus, exponent);

	    try {
	        KeyFactory kfact = KeyFactory.getInstance("RSA");
	        key = kfact.generatePublic(key_spec);
	    } catch (Exception ex) {
	        throw new CryptoException("Can't create public key instance from data : " + ex.toString(), ex);
	    }
		return key;
	}
	
	/**
	 * make the private key from the modulus and exponent
	 * @param modulus - string with hexadecimal key
	 * @param exponent - string with hexadecimal exponent
	 * @return
	 * @throws CryptoException 
	 */
	public PrivateKey makePrivateKey(String modulus, String exponent) throws CryptoException {
		
		PrivateKey key = null;

		while (modulus.length() < 258) {
			modulus = "0" + modulus;
		}
		while (exponent.length() < 258) {
			exponent = "0" + exponent;
		}

		RSAPrivateKeySpec keyspec = new RSAPrivateKeySpec(new BigInteger(1, ValueConverter.hex2bin(modulus)), new BigInteger(1, ValueConverter.hex2bin(exponent)));
		
		try {
	        KeyFactory kfact = KeyFactory.getInstance("RSA");
	        key = kfact.generatePrivate(keyspec);
	    } catch (Exception ex) {
	        throw new CryptoException("Can't create private key instance from the stream", ex);
	    }

		return key;
	}
	
	/**
	 * parse the given line with the format :<BR>
	 * [zero <= number <= ff] : [zero <= number <= ff] : [zero <= number <= ff] : ...<BR>
	 * fill up the bytes to the given ByteArrayOutputStream
	 * 
	 * @param line
	 * @param out
	 */
	private void parseBytesInLine(String line, ByteArrayOutputStream out)
	{
		StringTokenizer token = new StringTokenizer(line, " :");
		while (token.hasMoreElements())
		{
			String num = token.nextToken();
			out.write(Integer.parseInt(num, 16));
		}
	}
	
	/**
	 * Reads the private key parameters from the stream and creates a PrivateKey object. <BR>
	 * The stream holds the sections "modulus:", "publicExponent", "privateExponent:", "prime1:",
	 * "prime2:", "exponent1:", "exponent2:" and "coefficient:"; the byte lines of each section
	 * are indented by four spaces.
	 *
	 * @param inputStream to be provided in order to recive a PrivateKey object.
	 * @return PrivateKey object
	 * @throws CryptoException 
	 */
	public PrivateKey loadPrivateKey(InputStream inputStream) throws CryptoException {
		RSAPrivateCrtKeySpec key_spec = loadPrivateKeySpec(inputStream);
		
		try {
	        KeyFactory kfact = KeyFactory.getInstance("RSA");
	        return kfact.generatePrivate(key_spec);
	    } catch (Exception ex) {
	        throw new CryptoException("Can't create private key instance from the stream", ex);
	    }
		
	}
	
	/**
	 * load private key parameters
	 * @param inputStream
	 * @return
	 * @throws CryptoException 
	 */
	public RSAPrivateCrtKeySpec loadPrivateKeySpec(InputStream inputStream) throws CryptoException {
				
		
		final String modulus = "modulus:";
		final String publicExponent = "publicExponent";
		final String privateExponent = "privateExponent:";
		final String prime1 = "prime1:";
		final String prime2 = "prime2:";
		final String exponent1 = "exponent1:";
		final String exponent2 = "exponent2:";
		final String coefficient = "coefficient:";
		
		line = "";
		
		BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
		
		BigInteger mod = readSectionAsBigInt(input, modulus);
		
		BigInteger publicExponentBigInteger = new BigInteger(readSection(input, publicExponent));
		
		BigInteger privateExp = readSectionAsBigInt(input, privateExponent);
		BigInteger prime1BigInteger = readSectionAsBigInt(input, prime1);
		BigInteger prime2BigInteger = readSectionAsBigInt(input, prime2);
		BigInteger exponent1BigInteger = readSectionAsBigInt(input, exponent1);
		BigInteger exponent2BigInteger = readSectionAsBigInt(input, exponent2);
		BigInteger coefficientBigInteger = readSectionAsBigInt(input, coefficient);
		
		return new RSAPrivateCrtKeySpec(mod, publicExponentBigInteger, privateExp, prime1BigInteger, prime2BigInteger, exponent1BigInteger, exponent2BigInteger, coefficientBigInteger);
		
	}
	
	
	
	/**
	 * Reads the public key parameters from the stream and creates a PublicKey object. <BR>
	 * The stream holds a "Modulus" section whose byte lines are indented by four spaces,
	 * followed by an "Exponent" line with the decimal exponent.
	 * 
	 * @param inputStream to be provided in order to recive a PublicKey object.
	 * @return PublicKey object
	 * @throws CryptoException 
	 */
	public PublicKey loadPublicKey(InputStream inputStream) throws CryptoException {
		
		RSAPublicKeySpec key_spec = loadPublicKeySpec(inputStream);
		
		try
		{
			KeyFactory kfact = KeyFactory.getInstance("RSA");
			return kfact.generatePublic(key_spec);
		}
		catch (Exception ex)
		{
			throw new CryptoException("Can't create public key instance from the stream", ex);
		}
	}
	
	/**
	 * load the public key parameters
	 * @param inputStream
	 * @return
	 * @throws CryptoException 
	 */
	public RSAPublicKeySpec loadPublicKeySpec(InputStream inputStream) throws CryptoException {
		
		final String modulus = "Modulus";
		final String exponent = "Exponent";
		
		this.line = "";
		
		BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
		
		BigInteger mod = readSectionAsBigInt(input, modulus);
		
		final String SplittedPublicExponent = readSection(input, exponent);
		if (null != SplittedPublicExponent)
		{
			BigInteger publicExponent = new BigInteger(SplittedPublicExponent);
			
			return new RSAPublicKeySpec(mod, publicExponent);
		}
		else
		{
			throw new CryptoException("Exponent tag in the public key is absent");
		}

		
	}
	
	/**
	 * get the PrivateKey object from the file.
	 * 
	 * @param fileName
	 * @return
	 * @throws CryptoException 
	 * @throws FileNotFoundException 
	 */
	public PrivateKey loadPrivateKey(String fileName) throws CryptoException, FileNotFoundException {
		FileInputStream input = new FileInputStream(new File(fileName));
		return loadPrivateKey(input);
	}
	
	/** 
	 * get the PublicKey object from the file.
	 * 
	 * @param fileName
	 * @return
	 * @throws CryptoException 
	 * @throws FileNotFoundException 
	 */
	public PublicKey loadPublicKey(String fileName) throws CryptoException, FileNotFoundException  {
    	FileInputStream input = new FileInputStream(new File(fileName));
    	return loadPublicKey(input);
	}
	
	/**
	 * when nothing was read yet, skip lines until the one starting with the section name
	 */
	private void findFirstLine(BufferedReader inRead, String sectionName) throws IOException
	{
		if ("".equals(this.line))
		{
			do
			{
				this.line = inRead.readLine();
			} while (null != this.line && (!this.line.startsWith(sectionName)));
		}

	}

	/**
	 * read the indented byte lines following the section header as a big integer
	 */
	private BigInteger readSectionAsBigInt(BufferedReader inRead, String sectionName) throws CryptoException {
		
		BigInteger retVal = null;

		try
		{		
			findFirstLine(inRead , sectionName);
			
			if ((null != this.line) && (this.line.startsWith(sectionName)))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				do
				{
					this.line = inRead.readLine();
					if (null != this.line && this.line.startsWith("    "))
					{
						parseBytesInLine(this.line, out);
					}
					else
					{
						break;
					}
				} while (null != this.line);

				if (null != this.line || out.size() > 0)
				{
					retVal = new BigInteger(out.toByteArray());
				}
			}

			return retVal;
		}
		catch (Exception ex)
		{
			throw new CryptoException("Can't read big integer section from the stream", ex);
		}
	}

	/**
	 * read the value written on the section header line
	 */
	private String readSection(BufferedReader inRead, String sectionName) throws CryptoException {
		
		String retVal = null;
		
		try
		{
			findFirstLine(inRead, sectionName);
			
			if ((null != this.line) && (this.line.startsWith(sectionName)))
			{
				StringTokenizer token = new StringTokenizer(this.line, " :");
				token.nextToken();
				retVal = token.nextToken();
				
				this.line = inRead.readLine();
			}
				
			return retVal;
		}
		catch (Exception ex)
		{
			throw new CryptoException("Can't read big integer section from the stream", ex);
		}
	}
}
