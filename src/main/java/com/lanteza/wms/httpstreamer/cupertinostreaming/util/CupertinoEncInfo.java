/*
 * Holds the encryption settings of one stream (the key as a hex string, the key bytes, the key
 * URL, a repeater form of the key and an internal flag) and turns them into bytes through the
 * IDvrEncryptionInfo contract. setEncKeyBytes keeps the hex string in step with the key bytes,
 * while the constructors and setEncKey store exactly what they are given. serialize writes a
 * two-byte header followed by the hex key, the URL and the key bytes, each behind a two-byte
 * length, into a buffer sized by getSerializeSize. The static pair encryptionKeyToRepeaterKey and
 * repeaterKeyToEncryptionKey wrap and unwrap key bytes with a key derived from a repeater id.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	/**
	 * Passed to KeyGenerator.init in both key conversions; 128 bits is the same 16 bytes as
	 * ENCKEYBYTELENGTH.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * Created on first access, so callers never get null here; clone copies the properties only if
	 * this has already happened.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The key bytes and repeater bytes are compared by content through Arrays.equals, where two
	 * null arrays count as equal; properties take no part in the comparison.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo enc = (CupertinoEncInfo)obj;
		
		if (this.encKey != enc.encKey || this.encUrl != enc.encUrl || this.internal != enc.internal)
			return false;
		
		if (!Arrays.equals(this.encKeyBytes, enc.encKeyBytes) || !Arrays.equals(this.encRepeaterBytes, enc.encRepeaterBytes))
			return false;
		
		return true;
	}
	
	/**
	 * Both byte arrays and the properties are copied into new objects, so changing the clone's
	 * arrays or properties leaves this instance untouched; the two strings are shared because they
	 * are immutable.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo enc = new CupertinoEncInfo();
		
		enc.encKey = this.encKey;
		enc.encUrl = this.encUrl;
		
		if (this.encKeyBytes != null)
		{
			enc.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, enc.encKeyBytes, 0, enc.encKeyBytes.length);
		}
		
		if (this.encRepeaterBytes != null)
		{
			enc.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, enc.encRepeaterBytes, 0, enc.encRepeaterBytes.length);
		}
		
		enc.internal = this.internal;
		
		if (this.properties != null)
		{
			enc.properties = new WMSProperties();
			enc.properties.putAll(this.properties);
		}
		
		return enc;
	}

	/**
	 * Only the key bytes and the URL are required; the hex encKey string and the repeater bytes
	 * are not checked.
	 */
	public boolean isValid()
	{
		return (encKeyBytes != null && encUrl != null);
	}
	
	/**
	 * Hashes repeaterId plus a fixed suffix, uses the digest bytes as a cipher key and encrypts
	 * the key bytes with it. Any exception is logged and null is returned, so callers must check
	 * for null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] _encKeyBytes, String repeaterId)
	{	
		byte[] encRepeaterKeyBytes = null;
		
		try
		{
        	String secretKeyStr = repeaterId + "" + FileChunk.toString(98 + 100, "");
        	
			MessageDigest sha = MessageDigest.getInstance(FileChunk.toString(51 * 53, ""));
            byte[] encRepeaterKeyDigestBytes = sha.digest(secretKeyStr.getBytes());

            KeyGenerator kgen = KeyGenerator.getInstance(Base64.substring("", 47 * 3));
            kgen.init(ENCKEYBITLENGTH);
            
            SecretKeySpec keySpec = new SecretKeySpec(encRepeaterKeyDigestBytes, Base64.substring("", 54 - -25));
            Cipher cipher = Cipher.getInstance(FileChunk.toString(-7 - 8, ""));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            encRepeaterKeyBytes = cipher.doFinal(_encKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.toString(299 / 74, "")+e.toString());
		}

		return encRepeaterKeyBytes;
	}

	/**
	 * Reverses encryptionKeyToRepeaterKey in DECRYPT_MODE, building the key by the same steps from
	 * repeaterId. Bytes wrapped under a different repeater id normally fail in doFinal, and that
	 * failure is logged and returned as null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] _encRepeaterKeyBytes, String repeaterId)
	{
		byte[] encKeyBytes = null;
		
		try
		{
        	String secretKeyStr = repeaterId + "" + Base64.substring("", 60 + 32);
        	
			MessageDigest sha = MessageDigest.getInstance(FileChunk.toString(265 / 73, ""));
            byte[] encRepeaterKeyDigestBytes = sha.digest(secretKeyStr.getBytes());

            KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.toString(184 / 56, ""));
            kgen.init(ENCKEYBITLENGTH);
            
            SecretKeySpec keySpec = new SecretKeySpec(encRepeaterKeyDigestBytes, Base64.substring("", 745 / 171));
            Cipher cipher = Cipher.getInstance(Base64.substring("", 117 - 92));
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            encKeyBytes = cipher.doFinal(_encRepeaterKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.toString(42 - 8, "")+e.toString());
		}
		
		return encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Keeps encKey derived from the bytes: 16 key bytes become a 32-character hex string, and null
	 * clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}
	
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	
	/**
	 * Returns 1 for every instance, whatever the key contents.
	 */
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * The 8 fixed bytes are the two header bytes plus three two-byte length fields. With a
	 * 32-character key, a 20-character URL and 16 key bytes the size is 8+32+20+16 = 76.
	 */
	public int getSerializeSize()
	{
		int length = 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
		return length;
	}
	
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	/**
	 * Writes the header, then the hex key, the URL and the key bytes, each preceded by its
	 * two-byte length, and returns the position just past the last byte written. data must hold
	 * getSerializeSize() bytes from position onward. The repeater bytes, the internal flag and the
	 * properties are not written.
	 */
	public int serialize(byte[] data, int position)
	{
		int dataLength;
		// Both header bytes are written as 1.
		data[position++] = 1;
		data[position++] = 1;
		
		dataLength = StringUtils.length(encKey);
		BufferUtils.intToByteArray(dataLength, data, position, 2);
		position += 2;
		// For a null field, the length from the helper is written and no bytes are copied, so the
		// field's slot stays empty.
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, data, position, dataLength);
			position += dataLength;
		}
		
		dataLength = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(dataLength, data, position, 2);
		position += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, data, position, dataLength);
			position += dataLength;
		}
		
		dataLength = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(dataLength, data, position, 2);
		position += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, data, position, dataLength);
			position += dataLength;
		}
		
		return position;
	}

	public String toString()
	{
		// Prints the repeater bytes through Arrays.toString, but not encKeyBytes.
		return String.format(FileChunk.toString(646 / 136, ""), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
}
