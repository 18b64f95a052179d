/*
 * Holds the list of encryption info entries for a DVR chunk and converts it to and from bytes. The
 * format is a version byte, a 4-byte entry count, then for each entry a 4-byte length followed by
 * that entry's own bytes, which DvrEncryptionInfoFactory turns back into objects. DvrChunkCreator
 * reserves space using getSerializeSize and embeds the output of the byte-array serialize. Errors
 * while writing or reading are logged and swallowed, keeping whatever was written or added before
 * the failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder {

	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public int size() {
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when none does.
	 */
	public IDvrEncryptionInfo getEncryption(int type) {
		IDvrEncryptionInfo e = null;
		if (encryptions != null && size() > 0) {
			for (IDvrEncryptionInfo enc : encryptions) {
				if (enc.getEncryptionType() == type) {
					e = enc;
					break;
				}
			}
		}
		return e;
	}
	
	/**
	 * Copies the given entries into a new list, so later changes to the caller's list do not reach
	 * this holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptions);
	}
	
	public void addEncryption(IDvrEncryptionInfo dvrEncInfo)
	{
		this.encryptions.add(dvrEncInfo);
	}
		
	public void addEncryptions(List<IDvrEncryptionInfo> dvrEncInfo)
	{
		this.encryptions.addAll(dvrEncInfo);
	}
		
	/**
	 * Returns the live internal list, so changes made through it change the holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts() {
		return encryptions;
	}
	
	/**
	 * Returns 0 for an empty list even though serialize writes 5 bytes for one. The two still
	 * agree where it matters, because DvrChunkCreator embeds the bytes only when the list is
	 * non-empty.
	 */
	public int getSerializeSize() {
		int size = 0;
		if (CollectionUtils.size(encryptions) > 0) {
			size = 1+4;
			for (IDvrEncryptionInfo encryptionInfo : encryptions) {
				size += 4;
				size += encryptionInfo.getSerializeSize();
			}
		}
		return size;
	}
	
	/*
	 * <ver>
	 * <size>
	 * <encryptionInfo1Size>
	 * <encryptionInfo1Ver><encryptionInfo1Data>
	 * <encryptionInfo2Size>
	 * <encryptionInfo2Ver><encryptionInfo2Data>
	 */
	public void serialize(DataOutputStream dos)
	{
		byte[] data = null;
		
		try {
			// version
			byte ver = 1;
			dos.writeByte(ver);
	
			int size = CollectionUtils.size(encryptions);
			dos.writeInt(size);
			if (size > 0) {
				for (IDvrEncryptionInfo encryptionInfo : encryptions) {
					data = encryptionInfo.serialize();
					// A null entry payload is written as length 0, which deserialize skips. The
					// count read back can therefore exceed the number of entries actually added.
					if (data != null) {
						dos.writeInt(data.length);
						dos.write(data);
					}
					else {
						dos.writeInt(0);
					}
				}
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(Base64.substring("", 50 + 90) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}
	
	/**
	 * A null or empty string, or empty decoded data, leaves the holder unchanged. Otherwise the
	 * decoded entries are appended to the existing ones rather than replacing them.
	 */
	public void deserializeBase64(String dvrEncryptHolderStr)
	{
		try {
			
			if (StringUtils.isEmpty(dvrEncryptHolderStr))
				return;
			
			byte[] data = Base64.decode(dvrEncryptHolderStr);
			if (ArrayUtils.isEmpty(data))
				return;
			
			deserialize(data);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(Base64.substring("", 28 + 70) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void deserialize(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		deserialize(bb);
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try {
			@SuppressWarnings("unused")
			byte ver = bb.get();
			int size = bb.getInt();
			// Entries are appended to the list. When the factory returns null for an unknown type
			// or bad bytes, that null is still added as an element.
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					int encryptionInfoSize = bb.getInt();
					if (encryptionInfoSize > 0) {
						byte[] encryptionInfo = new byte[encryptionInfoSize];
						bb.get(encryptionInfo, 0, encryptionInfoSize);
						addEncryption(DvrEncryptionInfoFactory.deserialize(encryptionInfo));
					}
				}
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(DvrEncryptionInfoHolder.loggerClass).error(Base64.substring("", 46 - 60) + bb.capacity() + "" + bb.position() + FileChunk.toString(468 / 132, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 964 / 217), Base64.substring("", 11 + 38), CollectionUtils.size(encryptions), encryptions);
	}
}
