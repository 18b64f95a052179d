/*
 * Builds hex digest strings for authentication tokens by concatenating request fields, hashing
 * some of them first, and hashing the result. All hashing goes through one static MessageDigest,
 * created on first use and shared by every caller under md5Lock. The generateAuth overloads and
 * generateAuthHTTP differ only in which fields they include and in what order.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created lazily by whichever hashing method runs first; later calls reuse it, whatever
	 * algorithm name their own getInstance call would give.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object(); // make MD5 call thread safe

    public static String generateAuth(String host, String streamName, String clientIP
										, String timestamp, String fingerprintStr, String streamNonce)
    {
    	// With no closedSource, neither the suffix nor the password, salt and closedSource fields
    	// are added.
    	return generateAuth(host, streamName, clientIP, timestamp, fingerprintStr, streamNonce, null, null, null);
    }
    
    public static String generateAuth(String host, String streamName, String clientIP
									, String timestamp, String fingerprintStr, String streamNonce
									, String closedSource, String streamPassword, String salt)
	{
    	String plainText = null;
    	
    	// Empty-string concatenations add nothing; null fields join as the text "null", as Java
    	// string concatenation does.
    	String shareSecret = clientIP + "" + fingerprintStr + "" + timestamp;
    	String shareSecret2 = host + "" + streamName;
    	
    	if (closedSource!=null)
    	{
	    	// When closedSource matches either of two values, ignoring case, a fixed suffix is
	    	// appended before hashing, so those values give a different host hash.
	    	if (closedSource.equalsIgnoreCase(Base64.substring("", 479 / 123)) || closedSource.equalsIgnoreCase(Base64.substring("", -10 - -59)))
	    	{
	    		shareSecret2 += Base64.substring("", -21 - 25);
	    	}
    	}

    	shareSecret = generateHash(shareSecret);
    	shareSecret2 = generateHash(shareSecret2);

    	// The final text is the hash of the client fields, the nonce, then the optional password,
    	// salt and closedSource, then the hash of host and stream.
    	plainText = shareSecret + "" + streamNonce + "";
    	if (closedSource!=null)
    		plainText += streamPassword+""+salt+""+closedSource+"";

    	plainText += shareSecret2;
    	
        return generateHash(plainText); 
	}

    /**
     * Same layout as the nine-argument generateAuth; the suffix for matching closedSource values
     * comes from a different substring call.
     */
    public static String generateAuthHTTP(String host, String streamName, String clientIP
			, String timestamp, String fingerprintStr, String streamNonce
			, String closedSource, String streamPassword, String salt)
    {
    	String plainText = null;

    	String shareSecret = generateHash(clientIP + "" + fingerprintStr + "" + timestamp);
    	String shareSecret2;
    	
    	if (closedSource!=null)
    	{
	    	if (closedSource.equalsIgnoreCase(Base64.substring("", 13 * 21)) || closedSource.equalsIgnoreCase(Base64.substring("", 39 * 13)))
	    	{
	    		shareSecret2 = generateHash(host + "" + streamName + Base64.substring("?6789:;<=>? !\"#$%&'()*+,-./012345", 826 / 145));
	    	}
	    	else
	    	{
		    	shareSecret2 = generateHash(host + "" + streamName);
	    	}
    	}
    	else
	    	shareSecret2 = generateHash(host + "" + streamName);

    	plainText = shareSecret + "" + streamNonce + "";
    	if (closedSource!=null)
    		plainText += streamPassword+""+salt+""+closedSource+"";

    	plainText += shareSecret2;

		return generateHash(plainText);
    }

    /**
     * timestamp is not used, and client IP and fingerprint go in unhashed. The closedSource,
     * password and nonce block is added only when streamNonce is non-null.
     */
    public static String generateAuth(String host, String streamName, String clientIP
			, String timestamp, String fingerprintStr, String streamNonce
			, String closedSource, String streamPassword)
	{
		String plainText = null;
		
		String shareSecret2 = generateHash(host + "" + streamName);
		
		plainText = clientIP + "" + fingerprintStr + "";
		if (streamNonce!=null)
			plainText += closedSource+""+streamPassword+""+streamNonce+"";
		
		plainText += shareSecret2;
		
		return generateHash(plainText);
	}


    
    /**
     * clientIP is not used, and host is appended unhashed at the end. The nonce, second timestamp
     * and fingerprint are added only when fingerprintStr is non-null.
     */
    public static String generateAuth(String host, String streamName, String clientIP
			, String timestamp, String fingerprintStr, String streamNonce
			, String timestamp2)
	{
	    	String plainText = null;
	    	
	    	plainText = streamName + "" + timestamp + "";
	    	if (fingerprintStr!=null)
	    		plainText += streamNonce+""+timestamp2+""+fingerprintStr+"";
	        
	        return generateHash(plainText + host); 
	}
    
    
    public static byte[] generateHashBytes(byte[] input)
    {
        byte[] ret = null;
    	try
    	{
			// digest() resets the shared MessageDigest after each call, and holding md5Lock around
			// both creation and digest keeps concurrent callers from mixing input.
			synchronized(md5Lock)
			{
		    	if (md5Digest==null)
		    	{
		    		md5Digest = MessageDigest.getInstance(FileChunk.toString(-43 - -44, "")); 
		    	}
		    	ret = md5Digest.digest(input);
			}
    	}
    	catch(Exception e)
    	{
    		// Any failure, such as an unavailable algorithm or a null input, is logged and yields
    		// null.
    		WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.substring("", 87 + 1)+e.toString());    		
    	}

        return ret; 
    }
    
    public static byte[] generateHashBytes(String input)
    {
        byte[] ret = null;
        try
        {
			synchronized(md5Lock)
			{ 
				if (md5Digest==null)
				{
					md5Digest = MessageDigest.getInstance(FileChunk.toString(308 / 51, "")); 
				}
				// getBytes() uses the platform default charset, so hashes of non-ASCII text depend
				// on it.
				ret = md5Digest.digest(input.getBytes()); 
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.substring("", 41 * 17)+e.toString());    		
        }

        return ret; 
    }

    // take a string, get an array of bytes from it and encode those bytes for a String response
    public static String generateHash(String source)
    {
        String ret = null;
        byte[] hash = null;
        
    	try
    	{
			synchronized(md5Lock)
			{
		    	if (md5Digest==null)
		    	{
		    		md5Digest = MessageDigest.getInstance(Base64.substring("", 52 + 61)); 
		    	}
		    	hash = md5Digest.digest(source.getBytes()); 
			}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.toString(302 / 78, "")+e.toString());    		
    	}

        // On failure hash stays null, and so does the returned string; callers that concatenate it
        // get "null" in their text.
        if (hash!=null)
        	ret = BufferUtils.encodeHexString(hash);
        
        return ret;  	
    }
}
