/*
 * Loads a stored DVR chunk into memory and turns it into a DvrChunk. The reader is either built
 * through DvrChunkReaderFactory from the class named in the store's properties, or supplied by the
 * caller. readChunkFile opens the reader, reads its whole length into one array and closes it. The
 * bytes are parsed into an atom tree, and two UUID atoms under one top-level atom supply the data.
 * They are matched by the GUIDs in DvrChunkCreator and give the header timing fields and the audio
 * or video codec info.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> ownerClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null when no reader can be made, and errors are logged rather than thrown. The
	 * reader is built with a null stream, so no I/O trackers are attached.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkFileName)
	{
		byte[] bytes = null;
		try
		{
			String appContext = appInstance.getContextStr();

			String className = FileChunk.toString(-64 - 6, "");
			String defaultDvrChunkReader = FileChunk.toString(18 + 16, "");
			// The reader class comes from the store's properties and falls back to a built-in
			// default class name when the property is unset.
			String dvrChunkReaderName = dvrStore.getProperties().getPropertyStr(className, defaultDvrChunkReader);

			IDvrFileSystem fileSystem = dvrStore.getFileSystem();
			IDvrChunkReader reader = DvrChunkReaderFactory.createInstance(appInstance, null, dvrChunkReaderName, fileSystem, chunkFileName);
			if(reader == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.substring("", 944 / 185), Base64.substring("", 84 + 31), appContext, dvrChunkReaderName));
				// A null result here makes retrieveChunk log an error and return null.
				return null;
			}
			
			bytes = DvrChunkReaderUtils.readChunkFile(reader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(27 * 5, ""), Base64.substring("", 53 + 107), chunkFileName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 601 / 89), Base64.substring("", 408 / 90), chunkFileName), e);
            e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Returns null for a null reader, for a short read, or when open or length throws. If read
	 * throws after the array is allocated, that array is returned as it stands. Errors are logged,
	 * not thrown.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
		byte[] chunkBytes = null;
		if(dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 36 - 54), FileChunk.toString(499 / 111, "")));
			return null;
		}
	
		String name = dvrChunkReader.getMediaName();
		try
		{
			dvrChunkReader.open();
			
			// The length is cast to int, so a chunk must fit in one Java array; a 2,000,000-byte
			// chunk gives a 2,000,000-byte array.
			chunkBytes = new byte[(int) dvrChunkReader.length()];
			int len = dvrChunkReader.read(chunkBytes,0,chunkBytes.length);
			// One read call must deliver everything. For example, 1,500 bytes read of 2,000 logs
			// both counts and returns null.
			if(len != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.toString(55 - 27, ""), FileChunk.toString(89 + 52, ""), name, len, chunkBytes.length));
				return null;
			}
			
			// Close errors are swallowed so that a fully read chunk is still returned.
			try {dvrChunkReader.close();}catch(Exception e) {}
			dvrChunkReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(-35 - 54, ""), FileChunk.toString(3 * 27, ""), name), e);
		}
	
		return chunkBytes;
	}

	/**
	 * Returns null only when no bytes could be read. If parsing throws, the error is logged and
	 * the DvrChunk is returned with its bytes but possibly without header or codec fields.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkBytes(dvrStore, appInstance, chunkName);
			if(bytes != null)
			{
				dvrChunk.setBytes(bytes);
				AtomBytesToTree bytesToTree = new AtomBytesToTree();
				IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);
				IAtom moovAtom = rootAtom.getAtom(FileChunk.toString(875 / 147, ""));
				if(moovAtom != null)
				{
					// The header atom is found by atom type plus the DVR header GUID, so other
					// UUID atoms are skipped; if it is absent, the timing fields stay unset.
					IAtom uuidAtom = moovAtom.getAtom(FileChunk.toString(-37 - -15, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(uuidAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderDate = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
						setChunkFieldsByHeaderData(dvrChunk, dvrHeaderDate);
					}
					
					IAtom codecAtom = moovAtom.getAtom(Base64.substring("", 7 * 53), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(codecAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						// Type 8 is cast to audio codec info and type 9 to video; any other type
						// leaves both unset.
						if(codecInfo.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
						else if(codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					}
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 45 - 34), FileChunk.toString(594 / 187, ""), chunkName));
				return null;
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", -19 - -41), Base64.substring("", 21 - -15), chunkName), e);
		}
		return dvrChunk;
	}

	/**
	 * Copies each parsed header field onto the chunk; the header's realStart becomes the chunk's
	 * UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData dvrHeaderDate)
	{
		dvrChunk.setDvrStart(dvrHeaderDate.dvrStart);
		dvrChunk.setUtcStart(dvrHeaderDate.realStart);
		dvrChunk.setPacketStart(dvrHeaderDate.packetStart);
		dvrChunk.setPacketStart90(dvrHeaderDate.packetStart90);
		dvrChunk.setDuration(dvrHeaderDate.duration);
		dvrChunk.setBitrate(dvrHeaderDate.bitrate);
		dvrChunk.setEncrypts(dvrHeaderDate.encrypts);
	}

	/**
	 * Same parsing as the store-based overload, but with a caller-supplied reader, so any trackers
	 * set on it by DvrChunkReaderFactory stay in effect. readChunkFile closes the reader only
	 * after a complete read.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{
		if(dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(1432 / 207, ""), FileChunk.toString(39 * 13, "")));
			return null;
		}

		String name = dvrChunkReader.getMediaName();

		DvrChunk dvrChunk = new DvrChunk();

		try
		{
			byte[] bytes = readChunkFile(dvrChunkReader);
			if(bytes != null)
			{
				dvrChunk.setBytes(bytes);
				AtomBytesToTree bytesToTree = new AtomBytesToTree();
				IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);
				IAtom moovAtom = rootAtom.getAtom(FileChunk.toString(10 + 115, ""));
				if(moovAtom != null)
				{
					IAtom uuidAtom = moovAtom.getAtom(Base64.substring("", 50 - -39), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(uuidAtom != null)
					{
						UUIDDvrHeaderData data = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
						setChunkFieldsByHeaderData(dvrChunk, data);
					}
					
					IAtom codecAtom = moovAtom.getAtom(FileChunk.toString(192 / 59, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(codecAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						if(codecInfo.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
						else if(codecInfo.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					}
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 631 / 112), Base64.substring("", 40 - -42), name));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(25 - 24, ""), FileChunk.toString(32 - -23, ""), name), e);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(77 - 27, ""), Base64.substring("", 29 * 3), name), e);
            e.printStackTrace();
		}
		return dvrChunk;
	}
}
