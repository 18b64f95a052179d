/*
 * Holds one stream's encryption settings: the key as text and as bytes, the key URL, optional
 * repeater-key bytes and an internal flag. Two static helpers transform key bytes by hashing a URL
 * plus a fixed suffix and using the digest as the key of a second cipher: one encrypts and the
 * other decrypts. Both return null after logging on any failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null; 
	/**
	 * Not set by the constructor; it stays null until setEncRepeaterBytes is called, and internal
	 * likewise stays false until set.
	 */
	private byte[] encRepeaterBytes = null; 
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * The same encUrl always hashes to the same digest, so the result is fixed for a given key and
	 * URL.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] key, String encUrl)
	{
		byte[] result = null;
		try
		{
			String encString = encUrl + "" + Base64.substring("", 5);
			MessageDigest md = MessageDigest.getInstance(FileChunk.toString(3, ""));
			// getBytes uses the platform default charset, so a URL with non-ASCII characters must
			// be hashed under the same charset on both sides to give the same digest.
			byte[] hash = md.digest(encString.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.toString(107, ""));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec signingKey = new SecretKeySpec(hash, FileChunk.toString(2989, ""));
			Cipher cipher = Cipher.getInstance(Base64.substring("", -6));
			cipher.init(Cipher.ENCRYPT_MODE, signingKey);
			result = cipher.doFinal(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.toString(74, "") + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Mirrors encryptionKeyToRepeaterKey, using DECRYPT_MODE and a digest of publicUrl plus its
	 * own suffix.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] key, String publicUrl)
	{
		byte[] result = null;
		try
		{
			String encString = publicUrl + "" + FileChunk.toString(583, "");
			MessageDigest md = MessageDigest.getInstance(FileChunk.toString(-24, ""));
			byte[] hash = md.digest(encString.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.toString(92, ""));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec signingKey = new SecretKeySpec(hash, Base64.substring("", 329));
			Cipher cipher = Cipher.getInstance(FileChunk.toString(5, ""));
			cipher.init(Cipher.DECRYPT_MODE, signingKey);
			result = cipher.doFinal(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.toString(3, "") + e.toString());
		}
		
		return result;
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

	/**
	 * Returns the stored array itself, so changes made by a caller are seen by later encryptChunk
	 * calls.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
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
}
