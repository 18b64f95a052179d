/*
 * Static helpers that measure stored media for duration and average bitrate, write media messages
 * to an output stream as chunk headers plus payload, and load stream definitions from an XML file.
 * The measuring methods choose a media reader by extension from the virtual host's reader list,
 * start it against the application's storage path, read duration and byte length, then close it.
 * directOutput and packetOutput share a per-channel AMFObj that remembers the last source id,
 * size, type and timecode, so callers must pass the same AMFObj for one channel, in send order.
 * Each method catches its own exceptions and logs them instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Returns the duration the media reader reports for this stream's stored file, divided by
	 * 1000; for example, a reported 90500 gives 90.5. Stays 0.0 when no reader matches the
	 * stream's extension or when any step throws.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double length = 0.0;	
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String sstreamName = stream.getName();
		try
		{
			// The reader is chosen by the stream's extension from the readers set up on the
			// application's virtual host. A null result means that extension has no reader, and
			// the length stays 0.0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if(mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				// The reader is started against the application's storage path and the stream
				// name, so the file is found the same way the application would find it.
				mediaReader.init(appInstance, stream, stream.getExt(), streamStoragePath, stream.getName());
				length = mediaReader.getDuration();
				length /= 1000;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, with the application and stream name. The caller gets 0.0,
			// which looks the same as an empty result.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 242 / 35) + appInstance + "" + sstreamName + FileChunk.toString(39 * 43, "") + e.toString());
		}
		return length;
	}

	/**
	 * Average bitrate, computed as file length in bytes times 8 over the duration divided by 1000.
	 * For example, 1,000,000 bytes with a reported duration of 10000 gives 10 and a bitrate of
	 * 800,000.0. Stays 0.0 when there is no reader or on error.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0.0;
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String sstreamName = stream.getName();
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if(mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), streamStoragePath, stream.getName());
				double length = mediaReader.getDuration();
				length /= 1000;
				long fileLength = mediaReader.getLength();
				// A zero duration would divide to infinity, so in that case the bitrate stays 0.0.
				if (length != 0.0)
					bitrate = fileLength * 8.0 / length;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(-48 - -10, "") + appInstance + "" + sstreamName + Base64.substring("", 59 - 37) + e.toString());
		}
		return bitrate;
	}

    /**
     * Same result as getStreamLength(IMediaStream), but for a stream known only by name. The name
     * is split into base name and extension, and a disconnected stream is built so the reader has
     * a stream object to start against.
     */
    public static double getStreamLength(IApplicationInstance appInstance, String inStreamName)
    {
        double length = 0.0;
        String streamName = null;
        String queryStr = "";

        // decodeStreamExtension returns the base name in element 0 and the extension in element 1.
        // The extension later picks the reader.
        String streamNameExt[] = ModuleUtils.decodeStreamExtension(inStreamName, Base64.substring("", 537 / 84));
        streamName = streamNameExt[0]; // prefix name without extension
        String streamExt = streamNameExt[1]; // save extension

        // When the marker string is found in the name, the query-string split below is skipped and
        // the name is used whole.
        boolean hasMarker = streamName.indexOf(Base64.substring("", 747 / 186)) >= 0;
        int iqIdx = streamName.indexOf("");
        if (!hasMarker && iqIdx >= 0)
        {
            queryStr = streamName.substring(iqIdx + 1);
            streamName = streamName.substring(0, iqIdx);
        }

    	try
    	{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if(mediaReader != null)
			{
		        MediaStreamMap streams = appInstance.getStreams();
		        // The disconnected stream gets the application's stream map, id 0 and a new empty
		        // property set. Its only job is to carry name, extension and query string to the
		        // reader.
		        IMediaStream stream = new MediaStreamDisconnected();
		        stream.init(streams, 0, new WMSProperties());
		        stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);
		        
				mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				length = mediaReader.getDuration();
				length /= 1000;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(3 - -53, "") + appInstance + "" + streamName + Base64.substring("", 2 - -40) + e.toString());
		}
		return length;
	}

	/**
	 * Bitrate counterpart of the name-based getStreamLength. It uses the same name splitting, the
	 * same placeholder stream and the same formula of bytes times 8 over the scaled duration.
	 * Returns 0.0 for a missing reader, a zero duration or an error.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String inStreamName)
	{
        double bitrate = 0.0;
        String streamName = null;
        String queryStr = "";

        String streamNameExt[] = ModuleUtils.decodeStreamExtension(inStreamName, Base64.substring("", 754 / 144));
        streamName = streamNameExt[0]; // prefix name without extension
        String streamExt = streamNameExt[1]; // save extension

        boolean hasMarker = streamName.indexOf(FileChunk.toString(1150 / 239, "")) >= 0;
        int iqIdx = streamName.indexOf("");
        if (!hasMarker && iqIdx >= 0)
        {
            queryStr = streamName.substring(iqIdx + 1);
            streamName = streamName.substring(0, iqIdx);
        }
		try
		{
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
	        if (mediaReader != null)
	        {
		        MediaStreamMap streams = appInstance.getStreams();
		        IMediaStream stream = new MediaStreamDisconnected();
		        stream.init(streams, 0, new WMSProperties());
		        stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);

		        mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
	            double length = mediaReader.getDuration();
	            length /= 1000;
	            long fileLength = mediaReader.getLength();
	            if (length != 0.0)
	                bitrate = fileLength * 8.0 / length;
	            mediaReader.close();
	        }
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 1225 / 229) + appInstance + "" + streamName + FileChunk.toString(855 / 152, "") + e.toString());
		}
		return bitrate;
	}

	/**
	 * Writes one message as a chunk header followed by its payload, split into pieces of at most
	 * chunksize bytes, and returns the number of bytes written. paramArray holds type, payload
	 * size and timecode at indexes 0, 1 and 2, and d must hold at least size bytes. ab is a
	 * scratch buffer of at least 12 bytes. chunksize must be positive, or the payload loop never
	 * moves forward.
	 */
	public static int directOutput(byte[] d, int[] paramArray, boolean isNew0, int src, OutputStream out, AMFObj amfObj,
			byte ab[], int chunksize)
	{
		int datasize = 0;
		try
		{
			// Masking with 0xffffffffL reads the int as an unsigned 32-bit value, so -1 becomes
			// 4294967295 instead of a negative timecode.
			long timecode = paramArray[2] & 0xffffffffL;
			int size = paramArray[1];
			int type = paramArray[0];
			int id = amfObj.getId();

			// A caller-forced restart or a new channel both force the full header. The channel's
			// new flag is then cleared so later calls can use a shorter header.
			boolean isNew = isNew0 | amfObj.isNew();
			amfObj.setNew(false);

			int headerSize = 1; //chunk index
			int offs = 0;
			// Header bytes are built in ab by position: 0 holds chunk id and format bits, 1-3 the
			// timecode, 4-6 the size big-endian, 7 the type, and 8-11 the source id little-endian.
			// headerSize counts how many of these bytes are sent.
			ab[offs++] = (byte) (0xff & id);
			// The source id is sent only on a restart or when the source changes, and this makes
			// the header 12 bytes long. For example, src 0x01020304 is stored as 04 03 02 01.
			if (isNew || amfObj.getSrc() != src)
			{
	            ab[8] = (byte)(0xff & src);
	            ab[9] = (byte)(0xff & (src >> 8));
	            ab[10] = (byte)(0xff & (src >> 16));
	            ab[11] = (byte)(0xff & (src >> 24));
	            amfObj.setSrc(src);
	            headerSize+=4;
	            isNew=true;
			}
			if (isNew || amfObj.getSize() != size)
				isNew = true;
            // The 24-bit payload size is written big-endian on every call; for example, 300
            // becomes 00 01 2C.
            ab[4] = (byte)(0xff & (size >> 16));
            ab[5] = (byte)(0xff & (size >> 8));
            ab[6] = (byte)(0xff & size);

            ab[7] = (byte)type;
            amfObj.setSize(size);
            amfObj.setType(type);
            headerSize+=4;

			// the timecode is always written into the header
			boolean countTC = true;
			boolean extendedTC = false;
			if (countTC || amfObj.getTimecode() != timecode)
			{
				// Timecodes at or above 0xffffff do not fit in three bytes, so the field is set to
				// ff ff ff and the full 32-bit value follows the header as an extended timestamp.
				// For example, 0x01000000 gives ff ff ff, then 01 00 00 00.
				if (timecode >= 0xffffff)
                {
                    extendedTC = true;
                    ab[1] = (byte) 0xff;
                    ab[2] = (byte) 0xff;
                    ab[3] = (byte) 0xff;
                }
                else
                {
                    ab[1] = (byte) ((timecode >> 16) & 0xff);
                    ab[2] = (byte) ((timecode >> 8) & 0xff);
                    ab[3] = (byte) ((timecode) & 0xff);
                }
                amfObj.setTimecode(timecode);
                headerSize+=3;
			}
			// Debug logging of the chosen header size; sizes of 4 or less are logged as errors.
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String sDebug = FileChunk.toString(912 / 137, "") + headerSize;
				if(headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(sDebug);
				else
					WMSLoggerFactory.getLogger(null).info(sDebug);
			}
            // Chunk ids of 64 and up need a two-byte basic header: a first byte with only the
            // format bits, and a second byte with id minus 64. Size and timecode are always
            // counted, so headerSize is 8 or 12 here, giving format bits 0x40 or 0x00. For
            // example, id 70 with an 8-byte header writes 40 06 and then ab[1..7], 9 bytes in all.
            if (id >= 64)
			{
				byte chunkIDBuf[] = new byte[2];
				switch (headerSize)
				{
					case 1:
						chunkIDBuf[0] = (byte) 0xc0;
						break;
					case 4:
						chunkIDBuf[0] = (byte) 0x80;
						break;
					case 8:
						chunkIDBuf[0] = 0x40;
						break;
					case 12:
						chunkIDBuf[0] = 0x00;
						break;
				}
				chunkIDBuf[1] = (byte) ((id - 64) & 0xff);

				out.write(chunkIDBuf, 0, 2);
				out.write(ab, 1, headerSize - 1);
				datasize = headerSize + 1;
			}
			else
			{
				// For ids below 64, the format bits are ORed into the id byte already in ab[0].
				// The 12-byte form leaves them at 00.
				switch (headerSize)
				{
					case 1:
						ab[0] |= 0xc0;
						break;
					case 4:
						ab[0] |= 0x80;
						break;
					case 8:
						ab[0] |= 0x40;
						break;
				}
				out.write(ab, 0, headerSize);
				datasize = headerSize;
			}
			if (extendedTC)
			{
				ab[0] = (byte) ((timecode >> 24) & 0xff);
	            ab[1] = (byte) ((timecode >> 16) & 0xff);
	            ab[2] = (byte) ((timecode >> 8) & 0xff);
	            ab[3] = (byte) ((timecode) & 0xff);
	            out.write(ab, 0, 4);
				datasize += 4;
			}
			// The payload goes out in pieces of at most chunksize bytes. Each piece after the
			// first gets a one-byte header (two bytes for ids of 64 and up) with format bits 0xc0,
			// plus the extended timestamp when one is used. Example: size 300, chunksize 128, id 3
			// and an 8-byte header give 8 + 128 + 1 + 128 + 1 + 44 = 310 bytes.
			if (size > 0)
            {
 				int bytesTotalWritten = 0;
 				int bytesTotalToWrite = size;
 				do
 				{
 					if (bytesTotalWritten > 0)
 					{
                        if (id >= 64)
                        {
                            ab[0] = (byte) 0xc0;
                            ab[1] = (byte) ((id - 64) & 0xff);
                            out.write(ab, 0, 2);
                            datasize += 2;
                        }
                        else
                        {
                            ab[0] = (byte) ((byte) (0xff & id) | 0xc0);
                            out.write(ab, 0, 1);
                            datasize++;
                        }
                        if (extendedTC)
                        {
                        	ab[0] = (byte) ((timecode >> 24) & 0xff);
                            ab[1] = (byte) ((timecode >> 16) & 0xff);
                            ab[2] = (byte) ((timecode >> 8) & 0xff);
                            ab[3] = (byte) ((timecode) & 0xff);
                            out.write(ab, 0, 4);
                            datasize += 4;
                        }
 					}

 					// The last piece is cut to what remains, so the loop ends exactly at size.
 					int bytesToWrite = chunksize;
 					if (bytesToWrite > (bytesTotalToWrite - bytesTotalWritten))
 						bytesToWrite = (bytesTotalToWrite - bytesTotalWritten);

 					out.write(d, bytesTotalWritten, bytesToWrite);
 					datasize += bytesToWrite;
 					bytesTotalWritten += bytesToWrite;
 				}
 				while (bytesTotalWritten != bytesTotalToWrite);
            }
		}
		catch (Exception e)
		{
		    // Errors are logged and printed. The returned count covers only what was written
		    // before the failure.
		    WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(16 - 28, "") + e.toString());
		    e.printStackTrace();
		}
		return datasize;
	}

	/**
	 * Shortcut overload that uses the reference-write path whenever the output stream supports it.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] buf, int chunkSize)
	{
		return packetOutput(out, stream, packet, timecode, amfObj, buf, chunkSize, true);
	}
	
	/**
	 * Like directOutput, but the payload and type come from the packet and the source id from the
	 * stream. Timecodes are sent relative to the channel's last absolute timecode, and chunk ids
	 * can use a three-byte basic header. Bytes can be handed to an IFasterByteArrayWriteReference
	 * rather than through OutputStream.write. Same preconditions on buf and chunkSize; returns the
	 * number of bytes written.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long nTimecode, AMFObj amfObj, byte[] buf, int chunkSize, boolean useReferenceWrite)
	{
		int datasize = 0;
		try
		{
			byte[] d = packet.getData();
			int id = amfObj.getId() ;

			int src = stream.getSrc();
            // A packet with no data is sent as a header with size 0 and no payload.
            int size = (d != null) ? d.length : 0;
            int type = packet.getType();

            boolean wasNew = amfObj.isNew();
            boolean isNew = wasNew;
            
            IFasterByteArrayWriteReference outRef = null;
            // Reference writing is used only when it is requested and the stream implements the
            // interface. Otherwise plain OutputStream writes are used.
            if(useReferenceWrite && out instanceof IFasterByteArrayWriteReference)
            	outRef = (IFasterByteArrayWriteReference)out;
			
            // convert to relative timecode for header
			if (!isNew)
				isNew = (nTimecode < amfObj.getAbsTimecode());
			
            // A timecode that goes backwards cannot be sent as a delta, so it restarts the channel
            // with an absolute timecode. Example: with a last absolute value of 1000, a packet at
            // 1040 sends 40, while a packet at 900 sends 900 and forces the full header.
            long timecode = isNew ? nTimecode : nTimecode - amfObj.getAbsTimecode();
			
			// save absolute timecode
            amfObj.setAbsTimecodeLong(nTimecode);
			
			// isNew0 keeps the restart decision from before the source-id check can also set
			// isNew. It decides which timecode is remembered and whether the last sent timecode is
			// marked absolute.
			boolean isNew0 = isNew;
			amfObj.setNew(false);

			int headerSize = 1; //chunk index
			int offs = 0;
			
			buf[offs++] = (byte) (0xff & id);
			// As in directOutput, a restart or a source change adds the 4-byte little-endian
			// source id and gives the 12-byte header.
			if (isNew || amfObj.getSrc() != src)
			{
	            buf[8] = (byte)(0xff & src);
	            buf[9] = (byte)(0xff & (src >> 8));
	            buf[10] = (byte)(0xff & (src >> 16));
	            buf[11] = (byte)(0xff & (src >> 24));
	            amfObj.setSrc(src);
	            headerSize+=4;
	            isNew=true;
			}
			
			if (isNew || amfObj.getSize() != size)
				isNew = true;
            buf[4] = (byte)(0xff & (size >> 16));
            buf[5] = (byte)(0xff & (size >> 8));
            buf[6] = (byte)(0xff & size);

            buf[7] = (byte)type;
            amfObj.setSize(size);
            amfObj.setType(type);
            headerSize+=4;

			// the timecode is always written into the header
			boolean countTC = true;
			boolean extendedTC = false;
			
			if (countTC || (amfObj.getTimecode() != timecode) || amfObj.isLastSentAbsTimecode())
			{
				// Only the low 24 bits are sent, and the all-ones value 0xFFFFFF is sent as 0. For
				// example, a delta of 0x1000005 goes out as 00 00 05.
				long timecode2 = timecode & 0x00FFFFFFL;
				if(timecode2 == 0xFFFFFFL)
					timecode2 = 0;
				
                buf[offs++] = (byte) ((timecode2 >> 16) & 0xff);
                buf[offs++] = (byte) ((timecode2 >> 8) & 0xff);
                buf[offs++] = (byte) ((timecode2) & 0xff);
                
                // After a restart, the stored timecode is 0 rather than the absolute value that
                // was sent.
                amfObj.setTimecode(isNew0?0:timecode);
                headerSize+=3;
			}
			
            if (AMFObj.AMFDEBUGHEADERSIZE)
            {
            	String sDebug = Base64.substring("", 590 / 88) + headerSize;
            	if(headerSize <= 4)
            		WMSLoggerFactory.getLogger(null).error(sDebug);
            	else
            		WMSLoggerFactory.getLogger(null).info(sDebug);
            }
            
			// Records whether this header carried an absolute timecode; the condition above reads
			// it on the next call.
			amfObj.setLastSentAbsTimecode(isNew0);
            if (id >= 64)
            {
            	if (outRef != null) {
            		// reference write version
            		int tagIndex = id-64;
            		// A tagIndex above 255 needs the three-byte basic header: the format bits plus
            		// 1, then the low byte, then the high byte. Example: id 400 gives tagIndex 336
            		// (0x150) and the bytes fmt+01, 50, 01.
            		int extraHdrSize = tagIndex > 255 ? 3 : 2;
            		
            		byte chunkIDBuf[] = new byte[extraHdrSize];
            		switch (headerSize)
            		{
            		case 1:
            			chunkIDBuf[0] = (byte) (0xc0+(extraHdrSize-2));	
            			break;
            		case 4:
            			chunkIDBuf[0] = (byte) (0x80+(extraHdrSize-2));	
            			break;
            		case 8:
            			chunkIDBuf[0] = (byte) (0x40+(extraHdrSize-2));
            			break;
            		case 12:
            			chunkIDBuf[0] = (byte) (0x00+(extraHdrSize-2));
            			break;
            		}
            		chunkIDBuf[1] = (byte) (tagIndex & 0xff);
            		
            		if (extraHdrSize == 3){
            			tagIndex = tagIndex >> 8;
                		chunkIDBuf[2] = (byte) (tagIndex & 0xff);
            		}
            		
            		outRef.write(chunkIDBuf, 0, extraHdrSize, true);
            		// Header bytes are copied into a new array before a reference write. That
            		// array is never overwritten later in this call, while buf is reused for
            		// continuation headers.
            		byte[] tmpData = new byte[headerSize-1];
            		System.arraycopy(buf, 1, tmpData, 0, headerSize-1);
            		outRef.write(tmpData, 0, tmpData.length, true);
                    // Total header length is the basic header plus the header bytes after buf[0];
                    // for example, a 12-byte header with a 3-byte basic header gives 14.
                    datasize = headerSize + extraHdrSize - 1;
				} else {
					// regular write version
					int tagIndex = id-64;
            		int extraHdrSize = tagIndex > 255 ? 3 : 2;

            		byte chunkIDBuf[] = new byte[extraHdrSize];
					switch (headerSize)
					{
					case 1:
						chunkIDBuf[0] = (byte) (0xc0+(extraHdrSize-2));	
						break;
					case 4:
						chunkIDBuf[0] = (byte) (0x80+(extraHdrSize-2));	
						break;
					case 8:
						chunkIDBuf[0] = (byte) (0x40+(extraHdrSize-2));
						break;
					case 12:
						chunkIDBuf[0] = (byte) (0x00+(extraHdrSize-2));
						break;
					}
					chunkIDBuf[1] = (byte) (tagIndex & 0xff);
					
					if (extraHdrSize == 3){
            			tagIndex = tagIndex >> 8;
                		chunkIDBuf[2] = (byte) (tagIndex & 0xff);
            		}
					
					out.write(chunkIDBuf, 0, extraHdrSize);
					out.write(buf, 1, headerSize-1);
					
                    datasize = headerSize + extraHdrSize - 1;
				}
			}
			else
			{
				switch (headerSize)
				{
				case 1:
					buf[0] |= 0xc0;
					break;
				case 4:
					buf[0] |= 0x80;
					break;
				case 8:
					buf[0] |= 0x40;
					break;
				}
				
				if (outRef != null) {
					// reference write version
					byte[] tmpData = new byte[headerSize];
					System.arraycopy(buf, 0, tmpData, 0, headerSize);
					outRef.write(tmpData, 0, tmpData.length, true);
				}
				else {
					// regular write version
					out.write(buf, 0, headerSize);
				}
				
				datasize = headerSize;
			}
			if (extendedTC)
			{
                buf[0] = (byte) ((timecode >> 24) & 0xff);
                buf[1] = (byte) ((timecode >> 16) & 0xff);
                buf[2] = (byte) ((timecode >> 8) & 0xff);
                buf[3] = (byte) ((timecode) & 0xff);
                
				if (outRef != null) {
					byte[] tmpData = new byte[4];
					System.arraycopy(buf, 0, tmpData, 0, 4);
	                outRef.write(tmpData, 0, tmpData.length, true);
				}
				else
	                out.write(buf, 0, 4);
                
				datasize = 4;
			}
			if (size > 0)
			{
				// A payload that fits in one chunk goes out in a single write with no continuation
				// headers, and the packet's own data array is passed.
				if (size <= chunkSize)
				{
					if (outRef != null) {
						outRef.write(d, 0, size, true);
					}
					else {
						out.write(d, 0, size);
					}
					datasize += size;
				}
				else
				{
					// Larger payloads are split as in directOutput. Continuation headers carry
					// format 0xc0 and use the two- or three-byte id form for ids of 64 and up. For
					// example, 5000 bytes with chunkSize 4096 go out as 4096 bytes, one
					// continuation header, then 904 bytes.
					int bytesTotalToWrite = d.length;
					int bytesTotalWritten = 0;
					do
					{
						if (bytesTotalWritten > 0)
						{
							if (id >= 64)
							{
	                    		int tagIndex = id-64;
	                    		int extraHdrSize = tagIndex > 255 ? 3 : 2;
	                    		
                                buf[0] = (byte) (0xc0+(extraHdrSize-2));
                                buf[1] = (byte) (tagIndex & 0xff);
 
	                    		if (extraHdrSize == 3){
		                			tagIndex = tagIndex >> 8;
		                    		buf[2] = (byte) (tagIndex & 0xff);
		                		}
	                    		
	                    		if (outRef != null) {
	                    			// reference write version
	    							byte[] tmpData = new byte[extraHdrSize];
	    							System.arraycopy(buf, 0, tmpData, 0, extraHdrSize);
	    							outRef.write(tmpData, 0, tmpData.length, true);
	    						}
	    						else {
	    							// regular write version
	    		                    out.write(buf, 0, extraHdrSize);
	    						}
	    						
	                            datasize += extraHdrSize;
							}
							else
							{
                                buf[0] = (byte) ((byte) (0xff & id) | 0xc0);

                                if (outRef != null) {
                                	// reference write version
	    							byte[] tmpData = new byte[1];
	    							System.arraycopy(buf, 0, tmpData, 0, 1);
	    							outRef.write(tmpData, 0, tmpData.length, true);
	                            }
	                            else {
	                            	// regular write version
		                            out.write(buf, 0, 1);
	                            }
                                
								datasize++;
							}
							if (extendedTC)
							{
				                buf[0] = (byte) ((timecode >> 24) & 0xff);
				                buf[1] = (byte) ((timecode >> 16) & 0xff);
				                buf[2] = (byte) ((timecode >> 8) & 0xff);
				                buf[3] = (byte) ((timecode) & 0xff);
				                
								if (outRef != null) {
									byte[] tmpData = new byte[4];
									System.arraycopy(buf, 0, tmpData, 0, 4);
									outRef.write(tmpData, 0, tmpData.length, true);
								}
								else
									out.write(buf, 0, 4);
								
								datasize = 4;
							}
						}
						int bytesToWrite = chunkSize;
						
						if (bytesToWrite > (bytesTotalToWrite - bytesTotalWritten)){
							bytesToWrite = (bytesTotalToWrite - bytesTotalWritten);
						}

						if (outRef != null)
							outRef.write(d, bytesTotalWritten, bytesToWrite, true);
						else {
							out.write(d, bytesTotalWritten, bytesToWrite);
						}
						datasize += bytesToWrite;
						bytesTotalWritten += bytesToWrite;
					}
					while (bytesTotalWritten != bytesTotalToWrite);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, not thrown again.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 111 + 113) + e.toString());
			e.printStackTrace();
		}
        return datasize;
	}	 
	
    /**
     * Reads stream definitions from the XML file at configPath into vstream's definitions, one
     * StreamItem for each matching element that has all three required child elements. Elements
     * missing any of them are skipped without a log. A parse or XPath error is logged with the
     * path and ends loading, and items already added stay.
     */
    public static void loadConfigFile(StreamList vstream, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(37 * 57, "") + configPath);
		
		try
		{
			DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docBFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder docBuilder = docBFactory.newDocumentBuilder();

			Document document = docBuilder.parse(configPath);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// stmt selects the definition elements under the root. stmtProperties is evaluated
			// against each of them to find its property elements.
			String stmt = Base64.substring("", -50 - 29);
			String stmtProperties = FileChunk.toString(-53 - -22, "");

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();

				XPathExpression exprPathExpression = xpath.compile(stmt);
				XPathExpression pathPropertiesExpression = xpath.compile(stmtProperties);

				NodeList rootNodes = (NodeList) exprPathExpression.evaluate(rootElement, XPathConstants.NODESET);
				if (rootNodes != null)
				{
					for (int n = 0; n < rootNodes.getLength(); n++)
					{
						Node node = rootNodes.item(n);
						Element elemAppNode = (Element) node;

						Node vnameNode = XMLUtils.getNodeByTagName(elemAppNode, FileChunk.toString(43 + 30, ""));
						Node destNode = XMLUtils.getNodeByTagName(elemAppNode, Base64.substring("", -53 - 9));
						Node streamNode = XMLUtils.getNodeByTagName(elemAppNode, FileChunk.toString(9 * 29, ""));
						
						if (vnameNode != null && destNode != null && streamNode != null)
						{
							String vhostname = XMLUtils.getNodeValue(vnameNode);
							String destname = XMLUtils.getNodeValue(destNode);
							String streamname = XMLUtils.getNodeValue(streamNode);
                            // A stream name equal to the fixed keyword, ignoring case, is stored
                            // as null in the StreamItem.
                            if(streamname.compareToIgnoreCase(FileChunk.toString(63 - -45, "")) == 0)
                            	streamname = null;
							
							StreamItem streamItem = new StreamItem(vhostname, destname, streamname);
							// Items are keyed by the vhostname value, which is the text of the
							// first required child element.
							vstream.getStreamDefs().put(vhostname, streamItem);
							
							// The description element is optional; without it, no description is
							// set on the item.
							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(elemAppNode, Base64.substring("", 84 - 13));
							if(descriptionNode != null)
								streamItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

							WMSProperties props = streamItem.getProperties();

							// Properties are loaded into the item's own WMSProperties after the
							// item is already in the map.
							NodeList propertyNodes = (NodeList) pathPropertiesExpression.evaluate(node, XPathConstants.NODESET);
							if (propertyNodes != null)
								XMLUtils.loadConfigProperies(propertyNodes, props);

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				} else 
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 699 / 224) + configPath + Base64.substring("", 1245 / 240) + stmt + Base64.substring("", -7 - 35));
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the config path and printed; the method returns normally.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(-32 - -26, "") + configPath + FileChunk.toString(53 - 62, "") + e.toString());
			e.printStackTrace();
		}
	}
}
