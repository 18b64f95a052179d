/*
 * Relays DVR repeater items from a local DVR stream manager to a client, framed as chunked packets
 * on the client's output stream. `init` reads the DVR settings and notes whether a live packetizer
 * is registered under the repeater name. Each `play` call then fetches the holders newer than the
 * last sent sequence, serializes them with the shared secret, and writes them through
 * `packetOutput`. `packetOutput` builds a basic header and message header in the reused
 * `workBuffer` and splits the body into pieces of at most `sendChunkSize` bytes. Stream locks
 * taken on the first `play` are released in `close`.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	private boolean debug = false;
	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request on the next poll. It is -1 until a batch has been sent and again after
	 * each packetizer change.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch array reused for header bytes. It only ever grows and is sized in `checkWorkBuffer`.
	 */
	private byte[] workBuffer=null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first successful poll always takes the reset branch that requests the
	 * initial repeater items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Limits the missing-store warning to one message until a later poll reaches a playable store.
	 */
	private boolean warnOnMissing = true;
	/**
	 * Same one-shot behaviour for the error logged when an encrypted store has no shared secret.
	 */
	private boolean warnMissingSecret = true;
	/**
	 * Idle time in milliseconds before a heartbeat item is queued. A value of zero or less
	 * disables heartbeats.
	 */
	private int heartbeatInterval = 4000;
	/**
	 * Time of the last nonempty send, in milliseconds. It stays -1 until the first send, so no
	 * heartbeat fires before then.
	 */
	private long lastSendTime = -1;
	
	public DvrLiveRepeaterPlayer()
	{
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		// The packetizer and repeater names come from the stream, and `play` later looks up the
		// packetizer by `packetizerName`.
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		// The heartbeat interval and debug flag are read from the application's DVR properties,
		// falling back to the field defaults (4000 ms and false).
		heartbeatInterval = dvrProperties.getPropertyInt(FileChunk.toString(13 + 67, ""), heartbeatInterval);
		debug = dvrProperties.getPropertyBoolean(Base64.substring("", 811 / 159), debug);
		// Decides whether the first `play` takes the repeater stream lock.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(8 + 33, ""), FileChunk.toString(30 + 81, ""), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}
	
	@Override
	public void close()
	{
		// Releases the locks taken in `play` before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Ensures `workBuffer` holds at least `len` bytes. It reallocates only when the array is
	 * missing or too small, so a later smaller chunk size keeps the larger array.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean allocBuffer = false;
		if (workBuffer == null)
			allocBuffer = true;
		else if (workBuffer.length < len)
			allocBuffer = true;
		if (allocBuffer)
			workBuffer = new byte[len];
	}
	
	public int play(IMediaStream stream, OutputStream out, AMFObj amfData1, AMFObj amfData2, AMFObj amfData3, long[] lastPacketTimecode)
	{
		return 0;
	}

    /**
     * Runs one poll-and-send cycle and returns the bytes written, or 0 when nothing was sent or an
     * exception was caught and logged.
     */
    public int play(OutputStream out, AMFObj amfData1, AMFObj amfData2, AMFObj amfData3, long[] lastPacketTimecode)
	{
	    int totalBytes = 0;
	    
	    // The lock is taken once per player, on the first call, and only when a live packetizer
	    // exists under the repeater name.
	    if (firstPlay)
	    {
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 19 * 7), Base64.substring("", 120 + 33), getContextStr(), hasLivePacketizer));
	    	
			if (hasLivePacketizer)
			{
				String streamName = stream.getName();
				
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String resumeToLivePlayString = Base64.substring("", 831 / 238);
		    	streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, resumeToLivePlayString);
			}
			
			firstPlay = false;
	    }
		
    	// The chunk size is refreshed on every call, so a client change between calls resizes
    	// `workBuffer` before any writing. The header staging in `packetOutput` touches indexes up
    	// to 11.
    	sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			
			// The lookup passes `true` as its third argument. A null result only clears
			// `warnOnMissing` and sends nothing.
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			if (liveStreamPacketizer == null)
			{
				if (warnOnMissing)
				{
					warnOnMissing = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				// Only packetizers that are `DvrStreamManagerBase` instances reach this point; any
				// other kind is skipped silently.
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();
				// An absent or unplayable store sends nothing and logs one warning naming
				// application, instance and stream.
				if (dvrStreamStore == null || !dvrStreamStore.canPlay())
				{
					if (warnOnMissing)
					{
						String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 314 / 45), FileChunk.toString(24 - -5, ""), fullStreamName, dvrStreamStore));
						warnOnMissing = false;
					}
				}
				else
				{
					String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// Items are sent when a secret is configured or the store is not encrypted. An
					// encrypted store with an empty secret falls to the error branch below.
					if (!StringUtils.isEmpty(repeaterSharedSecret) || !dvrStreamStore.hasEncryption())
					{
						// A successful pass re-arms both one-shot warnings.
						warnOnMissing = true;
						warnMissingSecret = true;
						
						List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();
						
						int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						// A changed packetizer id means the source packetizer was replaced. The
						// sequence resets, a repeater message is queued first, and then the
						// initial items follow. The message text depends on whether a previous id
						// above zero existed.
						if (lastPacketizerId != packetizerId)
						{
							if (debug)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 96 - 30), FileChunk.toString(5 * 61, ""), stream.getContextStr(), lastPacketizerId, packetizerId));
							
							nextSequence = -1;
							holders.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.substring("", 21 * 37) : FileChunk.toString(621 / 103, "")));
							dvrStreamManager.getInitialRepeaterItems(holders);
						}
						else
						{
							// In steady state, only items from `nextSequence` onward are appended.
							dvrStreamManager.getRepeaterItemsDvr(holders, nextSequence);
						}
						
						// Recorded after the fetch, so the next call compares against this
						// packetizer.
						lastPacketizerId = packetizerId;
						
						if (heartbeatInterval > 0)
						{
							// Example: interval 4000, last send at 10000, now 14500. The gap is
							// 4500 > 4000, so with an empty batch and an active manager a
							// heartbeat item is added and fetched right away.
							if (holders.size() == 0 && lastSendTime > 0 && System.currentTimeMillis() - lastSendTime > heartbeatInterval && dvrStreamManager.isActive())
							{
								dvrStreamManager.addRepeaterHeartBeatItem();
								dvrStreamManager.getRepeaterItemsDvr(holders, nextSequence);
							}
						}
						
						int sz = holders.size();
						if (sz > 0)
						{
							totalBytes += sendRepeaterHolders(holders, repeaterSharedSecret, out, amfData1, amfData2, amfData3, lastPacketTimecode);
							// The next poll resumes after the last holder sent. If the last
							// sequence was 57, the next request starts at 58.
							nextSequence = holders.get(sz-1).getSequence()+1;
							lastSendTime = System.currentTimeMillis();
						}
					}
					else
					{
						if (warnMissingSecret)
						{
							String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", 20 + 26), Base64.substring("", 97 + 48), fullStreamName, FileChunk.toString(31 * 23, "")));
							warnMissingSecret = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so the caller still gets the byte count gathered so
			// far.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 57 + 92)+e.toString());
			e.printStackTrace();
		}

	    return totalBytes;
    }

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder with the shared secret and writes it as one message on the chunk
	 * object `amfData2`. Holders that serialize to null are skipped, and an exception stops the
	 * loop but keeps the count already written.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> holders, String repeaterSharedSecret, OutputStream out, AMFObj amfData1, AMFObj amfData2, AMFObj amfData3, long[] lastPacketTimecode)
	{
		int totalBytes = 0;
		
		try
		{
			for(DvrRepeaterHolder holder:holders)
			{
				DvrRepeaterHolderSerialized holderData = holder.serialize(repeaterSharedSecret);
				if (holderData != null)
				{
					totalBytes += packetOutput(out, holderData.getHeader(), holderData.getHoffset(), holderData.getHlen(), holderData.getData(), holderData.getDoffset(), holderData.getDlen(), holderData.getTimecode(), holderData.getType(), amfData2, workBuffer, sendChunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(329 / 48, "")+e.toString());
		}
	    
	    return totalBytes;
	}
	
	/**
	 * Writes one message as a chunk header plus body pieces of at most `chunkSize` bytes. The
	 * chunk ID, previous timecode, source, size and type are tracked in `chunkObj`, and that state
	 * decides the header format. `buf` is overwritten and must hold at least 12 bytes. `header`
	 * bytes precede `payload` bytes in the body.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] payload, int doffset, int dlen, long absTimecode, int type, AMFObj chunkObj, byte buf[], int chunkSize)
	{		
	    int totalBytes = 0;
	    
	    try
	    {
			int cid = chunkObj.getId();
			// The source value is fixed at 1, so after the first full header the SRC bytes are
			// only rewritten when a full header is forced.
			int src = 1;
			int size = hlen + dlen;
			
			boolean sendFullHeader = chunkObj.isNew();
	    	
			IFasterByteArrayWriteReference fastWriter = null;
			if (out instanceof IFasterByteArrayWriteReference)
				fastWriter = (IFasterByteArrayWriteReference)out;
			
			// A full header is used for a new chunk object or when the timecode goes backwards.
			// Example: previous 1000, current 900 gives a full header with absolute timecode 900.
			// Previous 1000, current 1040 gives a relative timecode of 40.
			if (!sendFullHeader)
				sendFullHeader = absTimecode < chunkObj.getAbsTimecode();
	
			long relTimecode = sendFullHeader ? absTimecode : absTimecode - chunkObj.getAbsTimecode();
	
			chunkObj.setAbsTimecodeLong(absTimecode);	// Save current timecode as absolute
			// A full header always includes the SRC bytes, which makes `headerSize` 12. Otherwise,
			// with the source unchanged, it ends at 8 (1 + size/type 4 + timecode 3).
			boolean headerChanged = sendFullHeader;
			chunkObj.setNew(false);	// Clear new status
	
			// Header bytes are staged in `buf` in wire order: basic byte, timecode 1-3, size 4-6,
			// type 7, SRC 8-11. Writing `headerSize` bytes therefore sends exactly the fields
			// counted.
			int headerSize = 1;
			
			// First byte stores chunk ID only
			buf[0] = (byte)(0xFF & cid);
			
			// Bytes 8-11 store the stream ID (SRC), least significant byte first
			if (headerChanged || chunkObj.getSrc() != src)
			{
				buf[8] = (byte)(0xFF & src);
				buf[9] = (byte)(0xFF & src >> 8);
				buf[10] = (byte)(0xFF & src >> 16);
				buf[11] = (byte)(0xFF & src >> 24);
				chunkObj.setSrc(src);
				headerSize += 4;
				headerChanged = true;	// Must be sent if the SRC field is changed
			}
			
			if (!headerChanged && chunkObj.getSize() == size)
			{
			}
			
			// SIZE+STYPE is always 3+1 and always written
			buf[4] = (byte)(0xFF & (size>>16));
			// The size is 24 bits, big-endian, covering header plus body. Example: 311 becomes
			// 0x00 0x01 0x37.
			buf[5] = (byte)(0xFF & (size>>8));
			buf[6] = (byte)(0xFF & (size));		
			buf[7] = (byte)type;	
		
			chunkObj.setSize(size);
			chunkObj.setType(type);

			headerSize += 4;
			
			boolean sendTimecode = true;
			boolean sendAbsHeader = false;
			
			// Timecode is always sent (only the lower 24 bits of the time are sent)
			if (sendTimecode || chunkObj.getTimecode() != relTimecode || chunkObj.isLastSentAbsTimecode())
			{
				long tcODR = relTimecode & 0xFFFFFF;
			
				if (tcODR == 0xFFFFFF)	//wrap at 0xFFFFFF and send 0x000000 instead
					tcODR = 0;
			
				buf[1] = (byte)(0xFF & (tcODR >> 16));
				buf[2] = (byte)(0xFF & (tcODR >>  8));
				buf[3] = (byte)(0xFF & (tcODR));
				
				// After a full header the stored relative timecode becomes 0, because the value
				// sent was absolute.
				chunkObj.setTimecode(sendFullHeader ? 0 : relTimecode);
				
				headerSize += 3;
			}
	
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String headerSizeStr = FileChunk.toString(21 * 7, "")+headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(headerSizeStr);
				else
					WMSLoggerFactory.getLogger(null).info(headerSizeStr);
			}
			
			// Records whether this message carried an absolute timecode, which the timecode
			// condition above reads on the next message.
			chunkObj.setLastSentAbsTimecode(sendFullHeader);
			
			// Check if chunk ID >= 64, if so, then output chunk ID and format, then chunk ID lengths
			if (cid >= 64)
			{
				// Format is in the upper 2 bits of the first byte, the lower bits
				// select the chunk ID form: 0 = 2 bytes, 1 = 3 bytes
				int cf = cid - 64;
				// Chunk IDs of 64 and above are sent as an offset from 64. Offsets above 255 need
				// a third byte, which holds the high byte.
				int clen = cf > 255 ? 3 : 2;
				
				byte ckbuf[] = new byte[clen];
				
				// The upper two bits carry the format chosen from `headerSize`: 12 → 0x00, 8 →
				// 0x40. The low bits give the ID length: 0 for two bytes, 1 for three. Example:
				// cid 70 gives offset 6 and bytes `[0x40, 0x06]` for an 8-byte header.
				switch (headerSize)
				{
				case 12:
					ckbuf[0] = (byte)(0x00 + (clen-2));
					break;
				case  8:
					ckbuf[0] = (byte)(0x40 + (clen-2));
					break;
				case  4:
					ckbuf[0] = (byte)(0x80 + (clen-2));
					break;
				case  1:
					ckbuf[0] = (byte)(0xC0 + (clen-2));
					break;
				}
		
				ckbuf[1] = (byte)(0xFF & (cf));
				
				if (clen == 3)
					ckbuf[2] = (byte)(0xFF & (cf >> 8));
	
				// The extended ID bytes replace `buf[0]`, so only `buf` bytes 1 onward follow.
				// Each fast-writer call gets a freshly copied array rather than the shared `buf`.
				if (fastWriter != null)
				{
					fastWriter.write(ckbuf, 0, clen, true);
					
					byte[] writeBuf = new byte[headerSize-1];
					System.arraycopy(buf, 1, writeBuf, 0, headerSize-1); 
					fastWriter.write(writeBuf, 0, writeBuf.length, true);
				}
				else
				{		
					out.write(ckbuf, 0, clen);
					out.write(buf, 1, headerSize - 1);
				}
				// `buf[0]` was not sent, hence the minus one. Example: headerSize 8 with a 2-byte
				// ID counts 9 bytes.
				totalBytes += headerSize + clen - 1;
			}
			else
			{
				// For small IDs the format bits are ORed into the ID byte already in `buf[0]`.
				switch (headerSize)
				{
				case 12:
					break;
				case  8:
					buf[0] |= 0x40;
					break;
				case  4:
					buf[0] |= 0x80;
					break;
				case  1:
					buf[0] |= 0xC0;
					break;
				}
				
				if (fastWriter != null)
				{
					byte[] writeBuf = new byte[headerSize];
					System.arraycopy(buf, 0, writeBuf, 0, headerSize); 
					fastWriter.write(writeBuf, 0, writeBuf.length, true);
				}
				else
				{
					out.write(buf, 0, headerSize);
				}
				totalBytes += headerSize;
			}
			
			if (sendAbsHeader)
			{
				buf[0] = (byte)(0xFF & (relTimecode>>24));
				buf[1] = (byte)(0xFF & (relTimecode>>16));
				buf[2] = (byte)(0xFF & (relTimecode>> 8));
				buf[3] = (byte)(0xFF & (relTimecode));
				
				if (fastWriter != null)
				{
					byte[] writeBuf = new byte[4];
					System.arraycopy(buf, 0, writeBuf, 0, 4); 
					fastWriter.write(writeBuf, 0, writeBuf.length, true);
				}
				else
				{
					out.write(buf, 0, 4);
				}
				
				totalBytes = 4;
			}
	
			// Example: hlen 11, dlen 300, chunkSize 128. The first piece sends 11 header bytes and
			// 117 payload bytes. The second sends a separator plus 128 bytes, and the third a
			// separator plus the last 55, ending at 311.
			if (size > 0)
			{
				int pos = 0;
				int dpos = 0;
				int ppos = 0;
				int bytesLeft;
				int end = hlen + dlen;
			
				while (true)
				{
					// All except first chunk for a packet needs a single byte header
					if (pos + dpos > 0)
					{
						// Continuation pieces use format bits 0xC0, meaning no message header
						// follows the chunk ID.
						if (cid >= 64)
						{
							int cf = cid - 64;
							int clen = cf > 255 ? 3 : 2;
				
							buf[0] = (byte)(0xC0 + (clen-2));
							buf[1] = (byte)(0xFF & (cf));
							
							if (clen == 3)
								buf[2] = (byte)(0xFF & (cf >> 8));
			
							if (fastWriter != null)
							{
								byte[] writeBuf = new byte[clen];
								System.arraycopy(buf, 0, writeBuf, 0, clen); 
								fastWriter.write(writeBuf, 0, writeBuf.length, true);
							}
							else
							{
								out.write(buf, 0, clen);
							}
							totalBytes += clen;
						}
						else
						{
							// create and write first byte
							buf[0] = (byte)(0xC0 | (0xFF & cid));
			
							if (fastWriter != null)
							{
								byte[] writeBuf = new byte[1];
								System.arraycopy(buf, 0, writeBuf, 0, 1); 
								fastWriter.write(writeBuf, 0, writeBuf.length, true);
							}
							else
							{
								out.write(buf, 0, 1);
							}
							totalBytes += 1;
						}
						
						if (sendAbsHeader)
						{
							buf[0] = (byte)(0xFF & (relTimecode>>24));
							buf[1] = (byte)(0xFF & (relTimecode>>16));
							buf[2] = (byte)(0xFF & (relTimecode>> 8));
							buf[3] = (byte)(0xFF & (relTimecode));
			
							if (fastWriter != null)
							{
								byte[] writeBuf = new byte[4];
								System.arraycopy(buf, 0, writeBuf, 0, 4); 
								fastWriter.write(writeBuf, 0, writeBuf.length, true);
							}
							else
							{
								out.write(buf, 0, 4);
							}
							
							totalBytes = 4;
						}
					}
					
					// Fill buffer with payload data
					bytesLeft = chunkSize;
					
					// Keep track of total amount that can be copied over
					if (bytesLeft > end - (pos + dpos))
						bytesLeft = end - (pos + dpos);		
					
					// Copy over header
					if (bytesLeft > 0 && pos < hlen)
					{
						// Header bytes are drained before any payload, and a piece may span the
						// boundary between them.
						int copyLen = bytesLeft;
						
						if (copyLen > hlen - pos)
							copyLen = hlen - pos;
						
						if (fastWriter != null)
							fastWriter.write(header, hoffset + pos, copyLen, true);
						else
							out.write(header, hoffset + pos, copyLen);
						
						pos += copyLen;
						totalBytes += copyLen;
						bytesLeft -= copyLen;
					}
					
					// Copy over data body
					if (bytesLeft > 0 && dpos < dlen)
					{
						int copyLen = bytesLeft;
						
						if (copyLen > dlen - dpos)
							copyLen = dlen - dpos;
						
						if (fastWriter != null)
							fastWriter.write(payload, doffset + dpos, copyLen, true);
						else
							out.write(payload, doffset + dpos, copyLen);
	
						dpos += copyLen;
						totalBytes += copyLen;
						bytesLeft -= copyLen;
					}
			
					// The loop ends once the combined header and payload positions reach `end`.
					// With size 0 the whole loop is skipped.
					if (pos + dpos >= end)
						break;
				}
			}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(6 - 2, "")+e.toString());
	    	e.printStackTrace();
	    }
	    
	    return totalBytes;
	}
	
	/**
	 * Builds a log prefix by joining application name, instance name and stream name with no
	 * separator. Without an application instance, a fixed string replaces the first two.
	 */
	public String getContextStr()
	{
		String ret = null;
		if (appInstance != null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			ret = FileChunk.toString(785 / 218, "");
		
		if (stream != null)
			ret += stream.getName();
		
		return ret;
	}	
}
