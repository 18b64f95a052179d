/*
 * Reads and writes ID3v2 frames, each a 10-byte header followed by a body whose layout a subclass
 * defines. The header holds a 4-byte id, a 4-byte body size encoded by the ID3V2Utils safe-sync
 * helpers, and 2 bytes of flags. deserializeFrame parses the header, checks that the declared body
 * fits before maxIndex, picks a subclass by the id string and lets it parse the body. serialize
 * writes the header, taking the size from getBodySize, and then calls serializeBody, so
 * getBodySize must match exactly what serializeBody writes. The static string helpers give
 * subclasses a shared zero-terminated string format and its byte count, and exceptions are caught
 * and logged rather than thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Subclasses supply the body layout through the three abstract methods, while this class owns the
 * id and flags and writes the header.
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header bytes: 4 for the id, 4 for the body size and 2 for the flags, read in that order by
	 * deserializeFrame and written in that order by serialize.
	 */
	public static final int HEADERSIZE = 10; 

	/**
	 * Values for the one-byte text encoding field that ID3V2FrameComment stores and writes back as
	 * the first byte of its body.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;
	
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	public static final String[] TAGS_TEXTINFORMATION = {Base64.substring("", 1294 / 236),
			Base64.substring("", 53 + 91), Base64.substring("", 1005 / 192), Base64.substring("", 21 * 7),
			FileChunk.toString(578 / 108, ""), Base64.substring("", -53 - -61),
			FileChunk.toString(273 / 60, ""), FileChunk.toString(644 / 108, ""),
			Base64.substring("", -8 - 38), FileChunk.toString(7 * 39, "EVAX"),
			Base64.substring("", 585 / 192), Base64.substring("", 18 + 93),
			Base64.substring("", 9 * 9), Base64.substring("", 59 * 49),
			Base64.substring("UKSH", 23 * 39), Base64.substring("", 69 + 30),
			Base64.substring("", 5 * 33), FileChunk.toString(17 * 39, ""),
			Base64.substring("", -45 - -36), FileChunk.toString(436 / 120, ""),
			FileChunk.toString(564 / 86, ""), FileChunk.toString(369 / 74, "PHEK"),
			Base64.substring("", 9 - -24), FileChunk.toString(508 / 163, ""),
			FileChunk.toString(573 / 186, ""), FileChunk.toString(18 + 88, ""),
			FileChunk.toString(25 * 57, ""), Base64.substring("", -7 - -34),
			FileChunk.toString(153 / 35, ""), FileChunk.toString(35 + 82, ""),
			Base64.substring("", 750 / 195), FileChunk.toString(53 * 29, ""),
			Base64.substring("", 3 * 27), Base64.substring("", 49 - 48),
			Base64.substring("", 7 * 51), Base64.substring("", 31 * 11),
			FileChunk.toString(316 / 86, ""), Base64.substring("", 683 / 162),
			Base64.substring("", 21 * 11), FileChunk.toString(86 + 57, ""),
			FileChunk.toString(63 - -32, ""),
			FileChunk.toString(57 - -24, ""),
			FileChunk.toString(33 + 54, ""), FileChunk.toString(37 * 21, ""),
			Base64.substring("", -64 - 10)};
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";	
	
	public static final int FLAGS_DEFAULT = 0x00;

	/**
	 * The only constructor overwrites this value with the id it is given; serialize truncates or
	 * zero-pads the id to 4 bytes.
	 */
	private String idStr = Base64.substring("", 344 / 83);
	/**
	 * Written into the 2-byte flags field of the header through BufferUtils.intToByteArray.
	 */
	private int flags = 0x00;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Returns the encoded byte length of str in the charset named by the Base64.substring result,
	 * without a terminator. It returns 0 for null, and also 0 when getBytes throws, because the
	 * exception is swallowed. ID3V2FrameComment uses it for its unterminated content.
	 */
	public static int byteStringLen(String str)
	{
		int ret = 0;

		if (str != null){
			try {
				byte[] bytes = str.getBytes(Base64.substring("", 13 + 15));
				ret = bytes.length;
			}
			catch(Exception e){
			}			
		}
		return ret;
	}

	/**
	 * Returns the encoded length of str plus one byte for a terminating zero, so null gives 1. If
	 * getBytes throws, the character count from str.length() is kept instead. Subclasses use it in
	 * getBodySize to count a string that serializeString writes.
	 */
	public static int serializeStringLen(String str)
	{
		int ret = 0;

		if (str != null){
			ret = str.length();
			try {
				byte[] bytes = str.getBytes(Base64.substring("", -49 - 43));
				ret = bytes.length;
			}
			catch(Exception e){
			}			
		}
		return ret + 1;
	}

	/**
	 * Drops a single trailing char decoded from one zero byte, so a string ending in two such
	 * chars loses only one of them; a null str throws NullPointerException.
	 */
	public static String trimTrailingZero(String str){
		byte[] zeroBuf = new byte[1];
		if(str.endsWith(new String(zeroBuf))) return str.substring(0,str.length() - 1);
		return str;
	}
	
	/**
	 * Writes the encoded bytes of str at offset, then one zero byte, and returns the count
	 * written. A null or empty str writes only the zero and returns 1. The caller must size buffer
	 * beforehand; on overflow the exception is logged and the count reached so far is returned.
	 */
	public static int serializeString(String str, byte[] buffer, int offset) 
	{
		int ret = 0;
		
		try {

			if(str == null) {
				buffer[offset+ret++] = 0;
			}
			else {
				if (str.length() > 0) {
					byte[] utf8bytes = str.getBytes(Base64.substring("", 51 + 119));
					System.arraycopy(utf8bytes, 0, buffer, offset, utf8bytes.length);
					ret += utf8bytes.length;
				}
	
				buffer[offset+ret++] = 0;
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 45 * 9) + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Scans from offset up to maxIndex, which is exclusive, for a zero byte and converts the bytes
	 * before it with BufferUtils.byteArrayToString. It returns null when no zero is found, so an
	 * unterminated string is never read. Example: with bytes 0x68 0x69 0x00 starting at offset,
	 * the loop stops at i = 2 and the two bytes before the zero are converted.
	 */
	public static String deserializeString(byte[] buffer, int offset, int maxIndex) 
	{
		String ret = null;
		
		int i = 0;
		boolean foundZero = false;
		
		for(i=0; i+offset<maxIndex; i++) {
			if(buffer[offset+i] == 0) {
				foundZero = true;
				break;
			}
		}
		
		if(foundZero) {
			ret = BufferUtils.byteArrayToString(buffer, offset, i);
		}
		return ret;
	}
	
	/**
	 * Returns null when fewer than HEADERSIZE bytes remain or when the declared body does not fit
	 * before maxIndex. Otherwise the chosen subclass parses exactly [offset, offset + size) after
	 * the header. Example: with offset 0, maxIndex 30 and size 15, the check passes because 30 -
	 * 10 >= 15, and the body spans bytes 10 to 25.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int maxIndex)
	{
		ID3V2FrameBase ret = null;
		
		try {
			if(maxIndex-offset >= HEADERSIZE) {
				// Each of these three reads advances offset, so afterwards offset points at the
				// first body byte.
				String idStr = BufferUtils.byteArrayToString(buffer, offset, 4);  offset += 4;			
				// Decoded by byteArrayToIntSafeSync, which pairs with the intToByteArraySafeSync
				// call in serialize.
				int size = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset, 4);  offset += 4;			
				int flags = BufferUtils.byteArrayToInt(buffer, offset, 2);  offset += 2;			
	
				// A frame whose size runs past maxIndex is dropped and null is returned.
				if(maxIndex-offset >= size) {
					// Each branch compares the id with a computed string, builds the matching
					// subclass with the parsed id and flags, and hands it the body range.
					if(idStr.equals(FileChunk.toString(42 + 34, ""))) {
						ret = new ID3V2FramePrivate(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
					else if(idStr.equals(Base64.substring("", 9 * 59))){
						ret = new ID3V2FrameAttachedPicture(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
					else if(idStr.equals(Base64.substring("", -49 - 25))){
						ret = new ID3V2FrameLinkedInformation(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
					else if(idStr.equals(FileChunk.toString(90 + 124, ""))){
						ret = new ID3V2FrameSynchronizedText(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
					else if(idStr.equals(FileChunk.toString(621 / 131, ""))){
						ret = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
					else if(idStr.equals(Base64.substring("", 85 + 112)) || idStr.equals(FileChunk.toString(29 * 7, "")) || idStr.equals(Base64.substring("", 89 + 72))){
						ret = new ID3V2FrameComment(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);						
					}
					else if(idStr.startsWith("")) {
						ret = new ID3V2FrameTextInformation(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);						
					}
					else if(idStr.startsWith("")){
						ret = new ID3V2FrameURLLink(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);												
					}
					else {
						// Keeps the body unparsed so that serialize can write it back unchanged.
						ret = new ID3V2FrameRawBytes(idStr, flags);
						ret.deserializeBody(buffer, offset, offset+size);
					}
				}		
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(49 * 43, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Returns the total bytes written, which equals getSize when getBodySize agrees with
	 * serializeBody; the buffer needs room for getSize bytes from offset.
	 */
	public int serialize(byte[] buffer, int offset) 
	{
		int ret = 0;

		try {
			// A fixed 4-byte array pads a shorter id with zeros and cuts a longer one to its first
			// 4 bytes; idStr.getBytes() uses the platform default charset.
			byte[] idStrBytes = new byte[4];
			byte[] tempIdStrBytes = idStr.getBytes();
			System.arraycopy(tempIdStrBytes, 0, idStrBytes, 0, Math.min(tempIdStrBytes.length, 4));
			
			System.arraycopy(idStrBytes, 0, buffer, offset+ret, idStrBytes.length); ret += idStrBytes.length;
			// The size field counts only the body, not the 10 header bytes.
			ID3V2Utils.intToByteArraySafeSync(this.getBodySize(), buffer, offset+ret, 4); ret += 4;
			BufferUtils.intToByteArray(flags, buffer, offset+ret, 2); ret += 2;
			ret += serializeBody(buffer, offset+ret);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 234 / 73) + e.toString());
			
		}
		return ret;
	}
	
	/**
	 * Must return the exact count that serializeBody writes, because serialize stores it in the
	 * header before the body is written.
	 */
	public abstract int  getBodySize();

	/**
	 * Parses the body in [offset, maxIndex), with maxIndex exclusive.
	 */
	public abstract void deserializeBody(byte[] buffer, int offset, int maxIndex);
	
	public abstract int  serializeBody(byte[] buffer, int offset);

	public String getIdStr(){ return idStr; }
	public void setIdStr(String idStr){ this.idStr = idStr; }

	public int getFlags(){ return flags; }
	public void setFlags(int flags){ this.flags = flags; }
	
	/**
	 * Full length of the frame as written: header plus body.
	 */
	public int getSize(){ return HEADERSIZE + getBodySize(); }

	public String getMapIdStr(){
		return getIdStr();
	}

}
