/*
 * Rebuilds one encryption info object from the bytes DvrEncryptionInfoHolder stores for each
 * entry. The bytes hold a version byte, which is read and ignored, a type byte, and then fields
 * that depend on the type. Type 1 produces a CupertinoEncInfo and type 2 a PlayReadyKeyInfo. Any
 * other type yields null, and so does any read failure, which is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory {

	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		return deserialize(bb);
	}
	
	/**
	 * Each variable-length field is preceded by a 2-byte length read with getShort, and a length
	 * of 0 leaves that field null. The buffer position advances with every read, so the field
	 * order must match the writer's.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		// deserialize encryption info based on encryption type
		IDvrEncryptionInfo encryptionInfo = null;
		try {
			
			@SuppressWarnings("unused")
			byte ver = bb.get();
			int len = 0;
			int encryptionType = (int)bb.get();
			switch(encryptionType) {
			// Reads the key URI, key format and IV in that order, each as length-prefixed bytes.
			// The strings are decoded with the platform default charset.
			case 1: // Cupertino
				len = bb.getShort();
				String keyURI = null;
				if (len > 0) {
					byte[] keyURIbytes = new byte[len];
					bb.get(keyURIbytes, 0, len);
					keyURI = new String(keyURIbytes);
				}
				len = bb.getShort();
				String keyFormat = null;
				if (len > 0) {
					byte[] keyFormatBytes = new byte[len];
					bb.get(keyFormatBytes, 0, len);
					keyFormat = new String(keyFormatBytes);
				}
				len = bb.getShort();
				byte[] ivData = null;
				if (len > 0) {
					byte[] ivBytes = new byte[len];
					bb.get(ivBytes, 0, len);
					ivData = ivBytes;
				}
				encryptionInfo = new CupertinoEncInfo(keyURI, ivData, keyFormat);
				break;
			// Reads two 4-byte ints, algorithm id and IV length, then five length-prefixed fields:
			// key id, seed, content key, checksum and license URL. The setters run only after
			// every read has succeeded.
			case 2: // PlayReady
				encryptionInfo = new PlayReadyKeyInfo();
				int algorithmID = bb.getInt();
				int ivLen = bb.getInt();
				len = bb.getShort();
				byte[] keyID = null;
				if (len > 0) {
					keyID = new byte[len];
					bb.get(keyID, 0, len);
				}
				len = bb.getShort();
				byte[] seed = null;
				if (len > 0) {
					seed = new byte[len];
					bb.get(seed, 0, len);
				}
				len = bb.getShort();
				byte[] contentKey = null;
				if (len > 0) {
					contentKey = new byte[len];
					bb.get(contentKey, 0, len);
				}
				len = bb.getShort();
				byte[] checksum = null;
				if (len > 0) {
					checksum = new byte[len];
					bb.get(checksum, 0, len);
				}
				len = bb.getShort();
				String licenseURL = null;
				if (len > 0) {
					byte[] licenseURLBytes = new byte[len];
					bb.get(licenseURLBytes, 0, len);
					licenseURL = new String(licenseURLBytes);
				}
				((PlayReadyKeyInfo)encryptionInfo).setAlgorithmId(algorithmID);
				((PlayReadyKeyInfo)encryptionInfo).setIvLen(ivLen);
				((PlayReadyKeyInfo)encryptionInfo).setKeyId(keyID);
				((PlayReadyKeyInfo)encryptionInfo).setSeed(seed);
				((PlayReadyKeyInfo)encryptionInfo).setContentKey(contentKey);
				((PlayReadyKeyInfo)encryptionInfo).setChecksum(checksum);
				((PlayReadyKeyInfo)encryptionInfo).setLicenseURL(licenseURL);
				break;
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrEncryptionInfoFactory.loggerClass).error(Base64.substring("", 104 + 94) + ex.toString());
			ex.printStackTrace();
			// A truncated buffer makes ByteBuffer throw BufferUnderflowException, so the caller
			// gets null rather than a partly filled object.
			return null;
		}
		return encryptionInfo;
	}
}
