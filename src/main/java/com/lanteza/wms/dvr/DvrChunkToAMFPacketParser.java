/*
 * Parses a DVR chunk's bytes into an MP4 atom tree and pulls media back out of it.
 * createAMFPacketsFromAVChunk combines the codec info box, the duration box, the per-sample sdtp
 * bytes and the trun records with the mdat payload to build AMFPacket objects, led by a codec
 * config packet from buildCodecConfigPacket. rawPacketsFromDvrChunk returns only the sample
 * payloads. stripCodecConfigPackets drops samples under six bytes from trun, sdtp and mdat
 * together and stores the rebuilt tree back in the chunk; extractHeaderInfo parses the DVR header
 * box. Every method parses the chunk afresh and relies on trun records listing samples in the same
 * order as their bytes in mdat.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser 
{
	
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long chunkStartMs)
	{
		long durMs = 0;

		AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();

		List<AMFPacket> aPackets = new ArrayList<AMFPacket>();
		
		byte playlistBytes[] = dvrChunk.getBytes();
		IAtom atomTree = mp4BytesToTree.bytesToAtoms(playlistBytes);
		IAtom moofAtom = atomTree.getAtom(FileChunk.toString(-11 - -26, ""));

		// get the traf atom
		IAtom trafAtom = moofAtom.getAtom(Base64.substring("", 119 + 2));
		IAtom uuidAtom = moofAtom.getAtom(Base64.substring("", -18 + 120), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidAtom);
		// codecId holds the box's type field, which picks the framing below (9 or 8). The separate
		// codec field only chooses the audio header.
		int codecId = uuidCodecInfoData.type;

		// get the uuid atom information
		IAtom uuidDurAtom = trafAtom.getAtom(FileChunk.toString(59 * 55, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		// The parsed duration data supplies startTime, which becomes the base timestamp of every
		// packet.
		UUIDDurationData uuidDurData = AtomDetailParser.parseUUIDDurationAtom(uuidDurAtom);
		
		// get the sdtp atom
		IAtom sdtpAtom = trafAtom.getAtom(Base64.substring("", 827 / 242));
		byte sdtpData[] = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		// get the trun atom
		IAtom trunAtom = trafAtom.getAtom(Base64.substring("", -27 - -17));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// Values in the boxes are divided by 10000 to get milliseconds. For example, a startTime
		// of 20,000,000 with chunkStartMs 1000 gives a first ts of 2000 + 1000 = 3000.
		long ts = (uuidDurData.startTime/10000)+(chunkStartMs);
		durMs = 0;
		// The codec config packet goes first, with timecode 0 and the same absolute timestamp as
		// the first sample.
		AMFPacket p = buildCodecConfigPacket(uuidCodecInfoData);
		if (p != null) {
			p.setAbsTimecode(ts);
			p.setTimecode(durMs);
			aPackets.add(p);
		}

		// turn the records into packets
		int count = records.size();
		
		// get the mdat atom
		IAtom mdatAtom = atomTree.getAtom(Base64.substring("", 125 + 28));
		byte mdatData[] = mdatAtom.getData();
		int mdatOfs = 0;

		// parse records into packets
		TrunDataRecord record = null;
		for (int i = 0; i < count; i++) {
			
			record = records.get(i);
			int size = record.size;
			byte framePacket[] = null;
			
			int hdrlen = 0;
			int dataPos = 0;

			// Type 9 gets a 5-byte prefix: a frame-type byte, a 1, then a 3-byte composition
			// offset of record.ctts/10000. For example, a ctts of 400000 is written as 40.
			if (codecId == 9) {
				
				hdrlen += 5;
				
				// Only an sdtp byte of exactly 0x24 marks a key frame; every other value becomes
				// an inter frame.
				int sdtp = sdtpData[i];
				int ok = 0x24;
				if (sdtp == ok)
					sdtp = 0x17;					// video key frame
				else
					sdtp = 0x27;					// video inter frame

				dataPos = 1;
				framePacket = new byte[size+hdrlen];		

				framePacket[0] = (byte)sdtp;
				framePacket[dataPos++] = 1;
				BufferUtils.longToByteArray(record.ctts / 10000, framePacket, dataPos, 3);
				dataPos += 3;

			}
			else if (codecId == 8) {

				// The audio header depends on the codec. Codec 0x0a gets two bytes, 0xaf 0x01;
				// codec 2 gets a single 0x2f; any other codec gets a single zero byte.
				if (uuidCodecInfoData.codec == 0x0a) {
					hdrlen += 2;
					dataPos = 2;						
					framePacket = new byte[size+hdrlen];		
					framePacket[0] = (byte)0xaf;
					framePacket[1] = 0x01;
				}
				else if (uuidCodecInfoData.codec == 2) {
					hdrlen += 1;
					dataPos = 1;						
					framePacket = new byte[size+hdrlen];		
					framePacket[0] = (byte)0x2f;
				}
				else {
					hdrlen += 1;
					dataPos = 1;						
					framePacket = new byte[size+hdrlen];		
					framePacket[0] = 0;
				}
			}
			
			// Samples are read back to back from mdat, so mdatOfs stays correct only if the trun
			// sizes follow mdat order.
			System.arraycopy(mdatData, mdatOfs, framePacket, dataPos, size);												
			mdatOfs += size;
			
				
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(framePacket);
			packet.setAbsTimecode(ts);
			// Each packet's timecode is the previous sample's duration (0 for the first sample),
			// not an offset from the chunk start.
			packet.setTimecode(durMs);
			packet.setType(codecId);
			aPackets.add(packet);

			// durMs now holds this sample's duration. It becomes the next packet's timecode, and
			// ts advances by the same amount.
			durMs = record.duration / 10000;
			ts += durMs;
		}

		return aPackets;
	}

	
	/**
	 * Splits mdat into one byte array per trun record using the record sizes alone. No header,
	 * codec config or timing is added.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		int dataPos = 0;
		
		AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();

		List<byte[]> aPackets = new ArrayList<byte[]>();
		
		byte playlistBytes[] = dvrChunk.getBytes();
		IAtom atomTree = mp4BytesToTree.bytesToAtoms(playlistBytes);

		// get the trun atom
		IAtom trunAtom = atomTree.getAtom(FileChunk.toString(39 + 51, ""))
			.getAtom(FileChunk.toString(-61 - -4, ""))
			.getAtom(Base64.substring("", 926 / 217));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// get the mdat atom
		IAtom mdatAtom = atomTree.getAtom(FileChunk.toString(1104 / 207, ""));
		byte mdatData[] = mdatAtom.getData();
		int mdatOfs = 0;

		// get the byte data for each packet
		int size = 0;
		TrunDataRecord record = null;
		int count = records.size();
		for (int i = 0; i < count; i++) {

			record = records.get(i);
			size = record.size;
			dataPos = 0;							
			byte[] framePacket = new byte[size];		

			System.arraycopy(mdatData, mdatOfs, framePacket, dataPos, size);												
			mdatOfs += size;

			aPackets.add(framePacket);
		}

		return aPackets;
	}

	/**
	 * Samples smaller than minSize bytes are removed from mdat, trun and sdtp in the same loop, so
	 * the three stay aligned index by index. If no sample is that small, the chunk is left
	 * untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		int minSize = 6;
		boolean needsUpdate = false;

		AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();

		byte playlistBytes[] = dvrChunk.getBytes();
		IAtom atomTree = mp4BytesToTree.bytesToAtoms(playlistBytes);

		// get the traf and trun atoms
		IAtom trafAtom = atomTree.getAtom(Base64.substring("", -4 - 55))
			.getAtom(FileChunk.toString(63 - 12, ""));
		
		IAtom trunAtom = trafAtom.getAtom(FileChunk.toString(-63 - 13, ""));
		byte[] trunData = trunAtom.getData();
		
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int recordCount = records.size();
		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.toString(58 - 20, ""));
		byte[] sdtpData = sdtpAtom.getData();
		
		// count the records to keep and the bytes to drop
		TrunDataRecord record = null;
		int size = 0;
		int newRecordCount = 0;
		int totalBytes = 0;
		// The first pass only counts the records to keep and sums the bytes to drop, so the new
		// arrays can be sized before any copying.
		for (int i = 0; i < recordCount; i++) {
			record = records.get(i);
			size = record.size;
			if (size < minSize) {
				needsUpdate = true;
				totalBytes += size;
			}
			else {
				newRecordCount++;
			}
		}
		
		// crop and copy data
		if (needsUpdate) {
			IAtom mdatAtom = atomTree.getAtom(FileChunk.toString(9 * 31, ""));
			byte mdatData[] = mdatAtom.getData();
			// The new trun data keeps an 8-byte head plus 12 bytes per record, and the new sdtp
			// data keeps a 4-byte head plus 1 byte per record. For example, 10 records with 2
			// dropped give 8+96 = 104 and 4+8 = 12 bytes.
			byte[] framePacket = new byte[mdatData.length-totalBytes];		
			byte[] nTrunData = new byte[8+(12*newRecordCount)];		
			byte[] nSdtpData = new byte[4+(newRecordCount*1)];
			
			// write the header
			int mdatDstOfs = 0;
			int mdatSrcOfs = 0;
			
			int trunDstOfs = 8;
			int trunSrcOfs = 8;
			// The first 4 bytes of the old trun data are kept as they are, and the record count at
			// offset 4 is replaced with newRecordCount.
			System.arraycopy(trunData, 0, nTrunData, 0, 4);
			BufferUtils.intToByteArray(newRecordCount, nTrunData, 4, 4);
			
			int sdtpDstOfs = 4;
			int sdtpSrcOfs = 4;
			System.arraycopy(sdtpData, 0, nSdtpData, 0, 4);
				
			for (int i = 0; i < recordCount; i++) {
				record = records.get(i);
				size = record.size;
				if (size >= minSize) {
					System.arraycopy(mdatData, mdatSrcOfs, framePacket, mdatDstOfs, size);												
					mdatDstOfs += size;
					System.arraycopy(trunData, trunSrcOfs, nTrunData, trunDstOfs, 12);
					trunDstOfs += 12;
					System.arraycopy(sdtpData, sdtpSrcOfs, nSdtpData, sdtpDstOfs+0, 1);
					sdtpDstOfs++;
				}
				// Source offsets advance for every record, while destination offsets advance only
				// for the records that are kept.
				mdatSrcOfs += size;
				trunSrcOfs += 12;
				sdtpSrcOfs++;
			}

			trunAtom.setData(nTrunData);
			sdtpAtom.setData(nSdtpData);
			
			mdatAtom.setData(framePacket);

			// Serializing the edited tree produces the new chunk bytes, which replace the old
			// ones.
			byte[] newDvrChunkBytes = new AtomTreeToBytes().toBytes(atomTree);
			dvrChunk.setBytes(newDvrChunkBytes);
		}
	}
	
	/**
	 * Finds the header box by DVR_HEADER_INFO_GUID_BYTES and parses it. Unlike the other methods
	 * here, this one needs an instance.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte playlistBytes[] = dvrChunk.getBytes();
		AtomBytesToTree mp4BytesToTree = new AtomBytesToTree();
		IAtom atomTree = mp4BytesToTree.bytesToAtoms(playlistBytes);
		IAtom moofAtom = atomTree.getAtom(Base64.substring("", 39 * 7));
		IAtom uuidChunk = moofAtom.getAtom(FileChunk.toString(47 - 60, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		return AtomDetailParser.parseUUIDDvrHeader(uuidChunk);
	}

	
	/**
	 * Returns null when there is no codec info or it has no codec config. Type 9 is prefixed with
	 * 0x10 OR'ed with the codec and then four zero bytes; for example, codec 7 gives 0x17. Type 8
	 * with codec 0x0a is prefixed with 0xaf 0x00, and codec 2 with a single 0x2f. The config bytes
	 * follow the prefix.
	 */
	private static AMFPacket buildCodecConfigPacket(UUIDCodecInfoData uuidCodecInfoData)
	{
		byte[] data = null;
		AMFPacket amfPacket = null;
		
		if (uuidCodecInfoData != null) {

			IMediaCodecInfo mediaCodecInfo = uuidCodecInfoData.codecInfo;
			if (mediaCodecInfo == null)
				return null;
			
			byte[] codecConfig = mediaCodecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			int configSize = codecConfig.length;
			
			amfPacket = new AMFPacket();
			amfPacket.setType(uuidCodecInfoData.type);
			int dataPos = 0;
			
			if (uuidCodecInfoData.type == 9) {

				int dataSize = 5;
				data = new byte[dataSize+configSize];		
				data[dataPos++] = (byte)(0x10|uuidCodecInfoData.codec);
				data[dataPos++] = 0x00;
				data[dataPos++] = 0x00;
				data[dataPos++] = 0x00;
				data[dataPos++] = 0x00;
			}
			else if (uuidCodecInfoData.type == 8) {

				int dataSize = 2;
				
				if (uuidCodecInfoData.codec == 0x0a) {
					data = new byte[dataSize+configSize];		
					data[0] = (byte)0xaf;
					data[1] = 0x00;
					dataPos = 2;
				}
				else if (uuidCodecInfoData.codec == 2) {
					dataSize = 1;
					data = new byte[dataSize+configSize];		
					data[0] = (byte)0x2f;
					dataPos = 1;
				}
			}
				
			if (configSize > 0) {
				System.arraycopy(codecConfig, 0, data, dataPos, configSize);
			}
			amfPacket.setDataBuffer(data);			
		}
		
		return amfPacket;
	}
}
