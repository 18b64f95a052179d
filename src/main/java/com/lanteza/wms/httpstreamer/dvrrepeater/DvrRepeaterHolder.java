/*
 * Carries one message of a DVR repeater exchange: a type code, timecode, sequence number and
 * stream name, plus one payload chosen by the type, such as a whole manifest, a batch of manifest
 * entries, removal ranges, store state or a text message. serialize writes the common fields and
 * then the payload with a DataOutputStream. It passes those bytes through encryptSerialized and
 * prefixes a four-byte header of two length bytes, a version byte and a flag byte. deserialize
 * walks the same layout back through decryptSerialized and reads the fields in the same order, so
 * a change to either method needs the matching change in the other. sniffForEncryption looks only
 * at the header flag, and addEntriesToRepeaterHolders splits long entry lists across several
 * holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder {

	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes travel as the first payload byte via writeByte and come back through readByte,
	 * which is signed, so every code must stay within -128 to 127 to round-trip; 100 fits.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_RESET = 3;
	public final static int REPEATER_INITIAL_MANIFEST = 4;
	public final static int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public final static int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public final static int REPEATER_STATE_INFO = 7;
	public final static int REPEATER_INITIAL_MANIFEST_END = 8;
	public final static int REPEATER_MSG = 100;
	
	public final static String PING_MSG = "";
	
	private long timecode = 0;							// Timecode    
	private long sequence = 0;							// Sequence number for tracking
	private int repeaterType = 0;						// Type of repeater message
	private String repeaterMessage = null;				// String messages
	private IDvrManifest manifest = null;				// Manifest 
	private String versionedStreamName = "";			// Versioned stream name
	/**
	 * When built by addEntriesToRepeaterHolders this is a subList view of the caller's list, so
	 * structural changes to that list affect this holder.
	 */
	private List<DvrManifestEntry> manifestEntries;		// Manifest Entries
	private DvrManifestEntryRangeGroup entryRanges;		// Removal ranges
	private DvrStreamStoreState state;					// DVR Store state				
	
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}
	
	/**
	 * Each payload constructor sets only its own payload field and leaves the others null;
	 * serialize picks what to write from the type, writing a zero length when the expected field
	 * is null.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String streamName) {
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
	}
	
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String streamName, IDvrManifest manifest) {
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String streamName, List<DvrManifestEntry> manifestEntries) {
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String streamName, DvrManifestEntryRangeGroup entryRanges) {
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String streamName, DvrStreamStoreState state) {
		super();
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = streamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges() {
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries() {
		return manifestEntries;
	}

	/**
	  * Quickly examine the header flags of the byte[] to determine if this buffer has been encrypted or not.
	  */
	public static boolean sniffForEncryption (byte [] bytes, int offset, int len ) {
		boolean encrypted = false;

		try {
			// The flag byte follows the two length bytes and the version byte, so it sits at
			// offset + 3; input shorter than the header reports false.
			if (len >= 4) {
				byte flags = bytes[offset + 3];
				encrypted = (flags & 1) == 1;
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-23, "")+ ex.toString());
			ex.printStackTrace();
			// An offset beyond the array end lands here and also reports false rather than
			// throwing.
			encrypted = false;
		}

		return encrypted;
	}
	
	/**
	 * Deserialize a repeater holder from a byte buffer, decrypting the payload when a key is given.
	 * Returns null on failure.
	 */
	public static DvrRepeaterHolder deserialize (byte[] bytes, int offset, int len, String encKey)
	{
		// ret is built before any checks, so input shorter than the header or a declared length
		// that is too large returns this empty holder with type 0, which matches no type code;
		// only an exception yields null.
		DvrRepeaterHolder ret = new DvrRepeaterHolder();
		int totallen = 0;

		try {
			int pos = 0;
			if (len >= 4) {
				int currlen = 0;
				// These two bytes are the length serialize wrote with writeShort, counting only
				// the payload after the four header bytes.
				totallen = BufferUtils.byteArrayToInt(bytes, offset + pos + currlen, 2);	 // short
				currlen += 2;
				if (totallen > len - currlen) {
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-35, "")+ totallen + "" + len);
				} else {
					
					int version = BufferUtils.byteArrayToInt(bytes, offset + pos + currlen, 1); // byte
					currlen++;
					byte flags = bytes[offset + pos + currlen]; 
					currlen++;
					boolean bEnc = (flags & 1) == 1;	// Not currently used
					
					// Here currlen is 4, so for a payload of 300 bytes the copy takes bytes offset
					// + 4 through offset + 303.
					byte [] cypherbytes = new byte [totallen];
					System.arraycopy(bytes, offset + pos + currlen, cypherbytes, 0, totallen);
					
					// Decrypt if a key is given
					byte[] serData = decryptSerialized(cypherbytes, encKey);

					// Whether the payload is transformed depends only on encKey, not on the flag
					// bit, so the reader must pass the same key the writer used.
					ByteArrayInputStream bais = new ByteArrayInputStream(serData);
					DataInputStream dis = new DataInputStream(bais);
					
					
					// Common fields
					ret.repeaterType =  dis.readByte();
					// Fields come back in exactly the order serialize wrote them: type byte,
					// timecode, sequence, stream name, then the type payload.
					ret.timecode = dis.readLong(); 
					ret.sequence = dis.readLong(); 
					ret.versionedStreamName = dis.readUTF();
					
					// Based on the type, read the type-specific payload
					switch (ret.repeaterType) {
					// START, END, RESET, INITIAL_MANIFEST_END and unknown codes have no case, so
					// only the common fields are read and any trailing bytes are ignored. Each
					// payload below is an int length followed by that many bytes, and a length of
					// 0 leaves the field null.
					case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
						int mlen = dis.readInt();
						if (mlen > 0) {
							byte[] buf = allocateBlock(dis, mlen);
							// allocateBlock has already checked that the stream holds mlen bytes,
							// so this single read from the in-memory stream fills the whole
							// buffer.
							dis.read(buf);
							ret.manifest = new DvrInternalManifest();
							ret.manifest.deserialize(buf);
						}
					break;
					case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
						// Each entry carries its own int length; entries with length 0 are
						// skipped, so the list can be shorter than entryCount, and a count of 0
						// leaves manifestEntries null rather than empty.
						int entryCount = dis.readInt();
						if (entryCount > 0) {
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for (int i = 0; i < entryCount; i++) {
								int len2 = dis.readInt();	
								if (len2 > 0) {
									byte[] buf2 = allocateBlock(dis, len2);
									dis.read(buf2);
									DvrManifestEntry manifestEntry = DvrManifestEntryFactory.deserialize(buf2);
									entries.add(manifestEntry);
								}
							}
							ret.manifestEntries = entries;
						}
					break;
					case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
						int mlen3= dis.readInt();	
						if (mlen3 > 0) {
							byte[] buf3 = allocateBlock(dis, mlen3);
							dis.read(buf3);
							ret.entryRanges = new DvrManifestEntryRangeGroup();
							ret.entryRanges.deserialize(buf3);
						}
					break;
					case DvrRepeaterHolder.REPEATER_MSG:
						ret.repeaterMessage = dis.readUTF();
					break;
					case DvrRepeaterHolder.REPEATER_STATE_INFO:
						// Deserialize the DvrStreamStoreState
	                    int stateLen  =  dis.readInt();	
	                    if (stateLen > 0) {
	                        byte[] buffer2 = allocateBlock(dis, stateLen);
	                        dis.read(buffer2);
							ret.state = DvrStreamStoreState.deserialize(buffer2);
	                    }	
					break;
					}
					
				}
			}
		} catch (Exception ex) {
			// Any failure, such as a truncated payload, a length beyond the available bytes or an
			// error from a payload parser, is logged and turns the result into null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 9)+ ex.toString());
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Deserialize a repeater holder from an unencrypted byte buffer.
	 */
	public static DvrRepeaterHolder deserialize (byte[] bytes, int offset, int len)
	{
		return DvrRepeaterHolder.deserialize(bytes, offset, len, null);
	}
	
	
	// Build a repeater holder of type REPEATER_MSG with the given text message
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		// The holder keeps sequence and timecode 0 and the default stream name; the two-argument
		// overload differs only in setting the sequence.
		DvrRepeaterHolder ret = new DvrRepeaterHolder();
		ret.setRepeaterType(REPEATER_MSG);
		ret.setRepeaterMessage(message);
		return ret;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder ret = new DvrRepeaterHolder();
		ret.setRepeaterType(REPEATER_MSG);
		ret.setRepeaterMessage(message);
		ret.sequence = sequence;
		return ret;
	}
	
	// Static method to add ADD type Entries to a list, using a maximum of 100 entries per holder
	public static void addEntriesToRepeaterHolders(String streamName, long sequence, List<DvrRepeaterHolder> holderList, List<DvrManifestEntry> entries)
	{
		// A null or empty list adds no holder, leaving holderList unchanged.
		if (null == entries || entries.isEmpty())
			return;
		
		int size = entries.size();
		// Walks the list in steps of 100: for 250 entries it creates holders for indices 0-99,
		// 100-199 and 200-249, all with the same sequence.
		for (int i = 0; i < size; i = i+100) {
			int end = Math.min(i+100, size);
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, streamName, entries.subList(i, end));
			holderList.add(holder);
		}
		return;
	}
	
	
	/**
	 * Serialize this holder, encrypting the payload when a key is given.
	 */
	public DvrRepeaterHolderSerialized serialize (String encKey)
	{
		// Timecode and type are copied before the try block, so they are set even when
		// serialization fails.
		DvrRepeaterHolderSerialized ret = new DvrRepeaterHolderSerialized();
		ret.timecode = this.timecode;
		ret.type = this.repeaterType;
		
		try {
			// The flag is 1 exactly when encryptSerialized will transform the payload, since both
			// test the key with StringUtils.isEmpty.
			byte bEnc = (byte) (StringUtils.isEmpty(encKey) ? 0 : 1);

			// Serialize the data first 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Common fields
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeUTF(this.versionedStreamName);
			
			// ret.type becomes 9 for every listed type except REPEATER_RESET; RESET and any
			// unlisted code keep their own value as ret.type.
			switch (this.repeaterType) {
				case DvrRepeaterHolder.REPEATER_START:
					ret.type = 9;
				break;
				case DvrRepeaterHolder.REPEATER_END:
					ret.type = 9;
				break;
				case DvrRepeaterHolder.REPEATER_RESET:
					// No additional fields needed 
				break;
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
					ret.type = 9;
					// Serialize the entire set of entries including open entries 
					if (this.manifest == null) {
						dos.writeInt(0);
					} else {
						byte[] serCurrentManifest = this.manifest.serialize(true);
						dos.writeInt(serCurrentManifest.length);
						dos.write(serCurrentManifest);
					}
				break;
				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
					ret.type = 9;
					// Null and empty lists are both written as count 0, which deserialize turns
					// back into a null list.
					if (this.manifestEntries == null || this.manifestEntries.isEmpty()) {
						dos.writeInt(0);
					} else {
						dos.writeInt(this.manifestEntries.size());
						for (DvrManifestEntry manifestEntry : this.manifestEntries) {
							byte[] serManifestEntry = manifestEntry.serialize();
							dos.writeInt(serManifestEntry.length);
							dos.write(serManifestEntry);
						}
					}

				break;
				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
					ret.type = 9;
					if (this.entryRanges == null) {
						dos.writeInt(0);
					} else {
						byte[] serEntryRanges = this.entryRanges.serialize();
						dos.writeInt(serEntryRanges.length);
						dos.write(serEntryRanges);
					}
				break;
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
					// No additional fields needed 
					ret.type = 9;
					break;
				case DvrRepeaterHolder.REPEATER_STATE_INFO:
					// Serialize the DvrStreamStoreState
					ret.type = 9;
					if (this.state != null) {
						byte[] serState = this.state.serialize();
						dos.writeInt(serState.length);
						dos.write(serState);
					} else {
						dos.writeInt(0);
					}
				break;
				case DvrRepeaterHolder.REPEATER_MSG:
					ret.type = 9;
					dos.writeUTF(this.repeaterMessage);
				break;
			}
			// The payload is finished and transformed before the header is built, so the length
			// field counts the bytes as they are sent.
			byte[] serData = encryptSerialized(baos, encKey);

			// Serialize the header now
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(baos2);
			
			
			// Worked size: a RESET holder named abc has a payload of 1 type byte, 8 + 8 bytes of
			// timecode and sequence, and 2 + 3 bytes from writeUTF, 22 in all; without a key the
			// header adds 4, giving 26 bytes.
			dos2.writeShort(serData.length);		// Length of the data (not counting this info)
			dos2.writeByte((byte)1);				// Reserved for first version
			dos2.writeByte(bEnc);
			dos2.write(serData);
			
			// The array holds both the four header bytes and the payload, so hoffset 0 and hlen
			// cover the whole message.
			byte[] totalData = baos2.toByteArray();
			int totalDataLen = totalData.length;
			ret.header = totalData;
			ret.hoffset = 0;
			ret.hlen = totalDataLen;
		} catch (Exception ex) {
			// On failure header, hoffset and hlen are not assigned, so the caller receives a
			// result carrying only the timecode and type.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(42, "")+ ex.toString());
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * With a non-empty key the payload goes through CupertinoEncInfo.repeaterKeyToEncryptionKey
	 * with that key; otherwise the raw bytes are returned.
	 */
	private static byte[] encryptSerialized(ByteArrayOutputStream baos, String encKey)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(encKey)) {
			byte[] dataToEncrypt = baos.toByteArray();
			ret = CupertinoEncInfo.repeaterKeyToEncryptionKey(dataToEncrypt, encKey);
		}
		else
			ret = baos.toByteArray();
		return ret;	
	}
	
	/**
	 * Guards each length read from the stream: a value larger than the bytes left throws
	 * EOFException before allocation, so a corrupt length cannot request a huge array, and
	 * deserialize returns null instead.
	 */
	private static byte[] allocateBlock(DataInputStream dis, int blockLen) throws IOException
	{
		if (blockLen > dis.available())
			throw new EOFException();
		return new byte[blockLen];
	}

	/**
	 * Mirror of encryptSerialized using CupertinoEncInfo.encryptionKeyToRepeaterKey; a null or
	 * empty key returns the input array itself.
	 */
	private static byte[] decryptSerialized(byte[] cypherText, String encKey)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(encKey)) {
			ret = CupertinoEncInfo.encryptionKeyToRepeaterKey(cypherText, encKey);
		}
		else
			ret = cypherText;
		return ret;	
	}

	/*
	 * Getter and setters methods
	 * ---------------------------------------------------------------------
	 */
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int type) {
		this.repeaterType = type;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() {
		return versionedStreamName;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrStreamStoreState getState() {
		return state;
	}

	/**
	 * Maps a type code to a label for logging; codes without a case, including 0, keep the label
	 * assigned before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = Base64.substring("", 40);
		switch (type) {
			case DvrRepeaterHolder.REPEATER_START:
				ret = FileChunk.toString(1449, "");
				break;
			case DvrRepeaterHolder.REPEATER_END:
				ret = Base64.substring("", 14);
				break;
			case DvrRepeaterHolder.REPEATER_RESET:
				ret = Base64.substring("", 30);
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				ret = Base64.substring("", -57);
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				ret = Base64.substring("", 85);
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				ret = Base64.substring("", 123);
				break;
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				ret = FileChunk.toString(885, "");
				break;
			case DvrRepeaterHolder.REPEATER_MSG:
				ret = FileChunk.toString(6, "");
				break;
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				ret = FileChunk.toString(18, "");
				break;
		}

		return ret;
	}
	
	@Override
	public String toString()
	{
		// The entry count shows 0 both when manifestEntries is null and when it is empty.
		String ret = String.format(FileChunk.toString(1505, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size());
		return ret;
	}
	
}
