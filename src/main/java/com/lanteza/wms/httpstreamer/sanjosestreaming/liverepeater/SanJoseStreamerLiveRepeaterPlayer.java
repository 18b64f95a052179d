/*
 * Relays a packetizer's repeater items to a downstream connection by serializing each item and
 * framing it as chunked messages on the output stream. Each call to the five-argument play looks
 * up the stream's packetizer and asks it for items from lastSequence on. It writes them through
 * sendRepeaterItems and packetOutput, then moves lastSequence past the last item returned. The
 * first such call locks the repeater streams once if the repeater name is registered, and close
 * releases that lock. The chunk header is built in the shared workBuffer, which is sized from the
 * client's send chunk size. The AMFObj passed as avcc carries chunk state (timecode, size, type,
 * message stream id) from one message to the next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logSource = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Next sequence number passed to the packetizer; -1 before any item is sent, and set back to
	 * -1 whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Reused scratch area for chunk headers; it grows to the send chunk size and never shrinks.
	 * packetOutput writes header bytes up to index 11, so it needs at least 12 bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from; -1 until one is seen, so the first packetizer found
	 * always counts as a change.
	 */
	private int packetizerId = -1;
	private boolean packetizerAvailable = true;

	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterRegistered = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first play call, so the repeater lock is tried once per player, even when
	 * the repeater is not registered.
	 */
	private boolean needsLock = true;
	
    public SanJoseStreamerLiveRepeaterPlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;

		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();

		appInstance = streams.getAppInstance();
		// Read only here; the lock in play depends on it, so a repeater registered after init is
		// not locked by this player.
		repeaterRegistered = appInstance.containsLiveStreamPacketizer(repeaterName);;
	}
	
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than bufsize; old contents are
	 * dropped, which is harmless because the buffer only holds the header being built.
	 */
	protected void checkWorkBuffer(int bufsize)
	{
		boolean needs = false;
		
		if (workBuffer == null)
			needs = true;
		else if (workBuffer.length < bufsize)
			needs = true;
		
		if (needs)
			workBuffer = new byte[bufsize];
	}
	
	/**
	 * Writes nothing and reports 0 bytes; the five-argument play does the sending.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj avc, AMFObj avcc, AMFObj avcSecondField, long[] firstPts)
	{
		return 0;
	}

	public int play(OutputStream outputStream, AMFObj avc, AMFObj avcc, AMFObj avcHeaderLevel2, long[] firstPts)
	{
		int totalBytesSent = 0;
		
		// The lock is taken lazily on the first play call, after the stream name is mapped to its
		// media caster source name.
		if (needsLock)
		{
			if (repeaterRegistered)
			{
		   		String streamName = stream.getName();
		   		String sourceStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		   		String lockName = FileChunk.toString(41 * 25, "");
		   		streamLock.lockRepeaterStreams(sourceStreamName, appInstance, packetizerName, repeaterName, lockName);
			}
			
			needsLock = false;
		}


		// The chunk size is read again on every call, so a change in the client's setting applies
		// to the next batch.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		try
		{
			String streamName = this.stream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			// No packetizer yet: nothing is sent this round, and the next call looks again.
			if (liveStreamPacketizer == null)
			{
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
				}
			}
			else if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerAvailable = true;
				List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
				int tmpId = liveStreamPacketizer.getLiveStreamPacketizerId();
				// A different id means a new packetizer whose sequence numbers start over, so
				// lastSequence resets and a repeater message is queued ahead of its items. One
				// text is used when a previous packetizer (id > 0) existed, and another for the
				// first one.
				if (packetizerId != tmpId)
				{
					lastSequence =-1;
					String message = packetizerId > 0 ? Base64.substring("", 113 / 35) : FileChunk.toString(1072 / 233, "");
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.createRepeaterMessage(message);
					items.add(holder);
				}
				packetizerId = tmpId;
				
				((LiveStreamPacketizerSanJose) liveStreamPacketizer).getRepeaterItemsSanJose(items, lastSequence);
				int itemCount = items.size();
				
				if (itemCount > 0)
				{
					totalBytesSent += sendRepeaterItems(items, outputStream, avc, avcc, avcHeaderLevel2, firstPts);
					SanJoseRepeaterHolder holder = items.get(itemCount-1);
					// The next request starts after the last item returned; e.g. items ending at
					// sequence 41 set lastSequence to 42.
					lastSequence = holder.getSequence() + 1;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, and the bytes counted before the failure are still returned.
			WMSLoggerFactory.getLogger(logSource).error(FileChunk.toString(55 * 35, "") + e.toString());
		}
		
		return totalBytesSent;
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
	 * Serializes each holder in order and writes it as one message, with avcc as the chunk state
	 * for every message. Holders that serialize to null are skipped, and an exception ends the
	 * batch with the bytes written so far.
	 */
	private final int sendRepeaterItems(List<SanJoseRepeaterHolder> items, OutputStream os, AMFObj avc, AMFObj avcc, AMFObj avcHeaderLevel2, long[] firstPts)
	{
		int totalBytesSent = 0;
		
		try
		{
			for(SanJoseRepeaterHolder holder:items)
			{
				SanJoseRepeaterHolderSerialized item = holder.serialize();
				if (item == null)
					continue;
				
				totalBytesSent += packetOutput(os
						, item.getHeader(), item.getHoffset(),item.getHlen(), item.getData()
						, item.getDoffset(), item.getDlen()
						, item.getTimecode(), item.getType(),avcc, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(FileChunk.toString(603 / 197, "") + e.toString());
		}
		
		return totalBytesSent;
	}

	/**
	 * Frames one message (header bytes, then data bytes) as a chunk header followed by chunks of
	 * at most chunkSize bytes, and returns the bytes written. The header goes into buffer[0..11]
	 * in the RTMP chunk header layout: basic header at 0, 24-bit timestamp at 1-3, 24-bit length
	 * at 4-6, type at 7 and the little-endian message stream id at 8-11.
	 */
	public int packetOutput(OutputStream os, byte[] hdr, int hoff, int hlen, byte[] data, int doff, int dlen, long timecode, int tag, AMFObj amf, byte[] buffer, int chunkSize)
	{
		int i = 0;
        
		int bytesSent = 0;
		
		try
		{
			int streamId = amf.getId();
			int src = 1;	// message stream ID is always 1
	        int size = hlen + dlen;		// total size
	        boolean isNew = amf.isNew();
	        IFasterByteArrayWriteReference writeRef = null;
	        if (os instanceof IFasterByteArrayWriteReference)
	        	writeRef = (IFasterByteArrayWriteReference)os;

	        // A timecode earlier than the last absolute one also counts as new, so it is sent as
	        // an absolute value rather than a negative delta.
	        if (!isNew)
	        {
	            isNew = timecode < amf.getAbsTimecode();
	        }

	        // The delta from the previous absolute timecode is sent unless the message is new. For
	        // example, last 1000 and timecode 1040 give 40, while timecode 900 after 1000 is new
	        // and sends 900.
	        long originalTimeCode = isNew ? timecode : timecode - amf.getAbsTimecode();
	        long timeCode = originalTimeCode;
	        amf.setAbsTimecodeLong(timecode);
	        
	        boolean wasNew = isNew;
	        // Marks the AMFObj as not new, so the next message on it uses deltas.
	        isNew = false;
	        amf.setNew(isNew);

	        // look at packet properties
	        boolean newChunk = false;

	        buffer[0] = (byte) (0xff & streamId);	// new chunk stream ID
	        i++;
	        // The message stream id is written only for a new chunk stream or when it differs from
	        // the one last sent; this adds 4 bytes and makes i 5.
	        if (wasNew || amf.getSrc() != src)
	        {
	            buffer[8] = (byte) (0xff & src);			// new message stream ID
	            buffer[9] = (byte) (0xff & (src >> 8));
	            buffer[10] = (byte) (0xff & (src >> 16));
	            buffer[11] = (byte) (0xff & (src >> 24));
	            amf.setSrc(src);
	            i = i + 4;
	            newChunk = true;
	        }

	        // size and type are always written
	        buffer[4] = (byte) (0xff & (size >> 16));
	        buffer[5] = (byte) (0xff & (size >> 8));
	        buffer[6] = (byte) (0xff & size);
	        buffer[7] = (byte) tag;
	        amf.setSize(size);
	        amf.setType(tag);
	        i = i + 4;
	        // newChunk is set here on every path, so the timestamp block below always runs and i
	        // ends as 8, or 12 when the stream id was written.
	        newChunk = true;

	        // extended timestamp is never enabled here
	        boolean timecodeFlag = false;

	        if (newChunk || (amf.getTimecode() != timeCode) || amf.isLastSentAbsTimecode())
	        {
	        	// Only 24 bits fit, so e.g. 0x1000005 is sent as 5, and 0xffffff is sent as 0.
	        	long currentTimeCode = 0xffffff & timeCode;
	            if(currentTimeCode == 0xffffff)
	            	currentTimeCode = 0;	
	            
	            buffer[1] = (byte)(0xff & (currentTimeCode >> 16));
	            buffer[2] = (byte)(0xff & (currentTimeCode >> 8));
	            buffer[3] = (byte)(0xff & (currentTimeCode));
	            // Stores the delta, or 0 for a new stream, as the last timecode sent on this chunk
	            // stream.
	            amf.setTimecode(wasNew ? 0 : timeCode);
	            i = i + 3;
	            
			}

	        if (AMFObj.AMFDEBUGHEADERSIZE)
	        {
	        	String msg = FileChunk.toString(56 + 49, "")+i;
	        	if(i <=4)
	        		WMSLoggerFactory.getLogger(null).error(msg);
	        	else
	        		WMSLoggerFactory.getLogger(null).info(msg);
	        }
	        amf.setLastSentAbsTimecode(wasNew);
	        // Chunk stream ids of 64 and up need a 2-byte basic header (id - 64 up to 255) or a
	        // 3-byte one (low byte, then high byte). tmpBuf replaces the one-byte form in
	        // buffer[0], and the rest of the header is written from buffer[1].
	        if(streamId>= 64)
	        {	
		        int offset = streamId - 64;
		        int New_bytes = 0;
	
		        if(offset <= 255)
		        	New_bytes = 2;
		        else if(offset > 255)
		        	New_bytes = 3;
	
				byte []tmpBuf = new byte[New_bytes];
		        
				// The top two bits select the header type from the header length; the low bits are
				// 0 for the 2-byte form and 1 for the 3-byte form.
				switch(i)
				{
        		   case 1 :
        			   tmpBuf[0] = (byte)(0xc0 + (New_bytes - 2));
        			   break;
        		   case 4 :
        			   tmpBuf[0] = (byte)(0x80 + (New_bytes - 2));
        			   break;
        		   case 8 :
        			   tmpBuf[0] = (byte)(0x40 + (New_bytes - 2));
        			   break;
        		   case 12 :
        			   tmpBuf[0] = (byte)(0x00 + (New_bytes - 2));	// full
        			   break;
				}
				tmpBuf[1] = (byte) (0xff & offset);
				if(New_bytes == 3)
					tmpBuf[2] = (byte) (0xff & (offset >> 8));

				if (writeRef != null)
				{
					writeRef.write(tmpBuf, 0, tmpBuf.length, true);
					byte []tmpBuf2 = new byte[i-1];
					System.arraycopy(buffer, 1, tmpBuf2, 0, i-1);
					
					writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
				}
				else
				{
					os.write(tmpBuf, 0, New_bytes);
					os.write(buffer, 1, i-1);
				}
				// Counts the longer basic header in place of buffer[0]; e.g. id 70 with i 12 gives
				// 2 + 11 = 13 bytes.
				bytesSent += (i + New_bytes - 1);
	        }					
	        else
	        {
		        // ORs the header-type bits onto the chunk stream id; a 12-byte header leaves them
		        // 00, the full form.
		        switch (i)
		        {
		            case 1:	// -- header type 3 --------------------------------------------------------------
		                buffer[0] |= 0xc0;
		                break;
		            case 4:	// -- header type 2 --------------------------------------------------------------
		                buffer[0] |= 0x80;
		                break;
		            case 8:	// -- header type 1 --------------------------------------------------------------
		                buffer[0] |= 0x40;
		                break;
		            case 12: // -- header type 0 --------------------------------------------------------------
		        }

		        // Header bytes are copied into a fresh array before a write reference gets them,
		        // so later reuse of buffer cannot change what was handed over.
		        if (writeRef != null)
		        {
					byte []tmpBuf2 = new byte[i];
					System.arraycopy(buffer, 0, tmpBuf2, 0, i);
					writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
		        }
		        else
		        	os.write(buffer, 0, i);
		        
		        bytesSent = bytesSent + i;
	        }	        
	                
		        // extended timestamp
		        if (timecodeFlag)
		        {
		            buffer[0] = (byte) (0xff & (originalTimeCode >> 24));
		            buffer[1] = (byte) (0xff & (originalTimeCode >> 16));
		            buffer[2] = (byte) (0xff & (originalTimeCode >> 8));
		            buffer[3] = (byte) (0xff & (originalTimeCode));

		            if (writeRef != null)
		            {
						byte []tmpBuf2 = new byte[4];
						System.arraycopy(buffer, 0, tmpBuf2, 0, 4);
						writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
		            }
		            else
		            	os.write(buffer, 0, 4);
		            
		            bytesSent = 4;
		        }
	
		        // A zero-length message writes only its header.
		        if (size > 0)
		        {
		            int chunkWritten = 0;
	
		            int totalDataLen = hlen + dlen;
		            int prevWritten = 0;
		            int hdrWritten = 0;
		            int bodyWritten = 0;
	
		            // Splits header-then-data into chunks of chunkSize. For example, chunkSize
		            // 128, hlen 11 and dlen 300 give chunks of 128, 128 and 55, where the first
		            // chunk holds all 11 header bytes plus 117 data bytes.
		            do
		            {
		                // Every chunk after the first starts with a basic header carrying only the
		                // chunk stream id.
		                if (prevWritten + chunkWritten > 0)
		                {	            
		            		if(streamId >= 64)
		            		{	// 	stream id >= 64 chunk header
		            		    int New_bytes = 0;
		            		    int offset = streamId - 64;
		            	        if(offset <= 255)
		            	        	New_bytes = 2;
		            	        else if(offset > 255)
		            	        	New_bytes = 3;
	
								buffer[0] = (byte)(0xc0 + (New_bytes - 2));
								buffer[1] = (byte) (0xff & offset);
								if(New_bytes == 3)
									buffer[2] = (byte) (0xff & (offset >> 8));
								
								if (writeRef != null)
								{
									byte []tmpBuf2 = new byte[New_bytes];
									System.arraycopy(buffer, 0, tmpBuf2, 0, New_bytes);
									writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
								}
								else
									os.write(buffer, 0, New_bytes);
								
								bytesSent += New_bytes ;
		            		}
		            		else
		            		{	// 	               -- header type 3 -----------------------------------------------------
					            buffer[0] = (byte) (0xff & streamId | 0xc0);
				                if (writeRef != null)
				                {
									byte []tmpBuf2 = new byte[1];
									System.arraycopy(buffer, 0, tmpBuf2, 0, 1);
									writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
				                }
				                else
				                	os.write(buffer, 0, 1);
				                
				                bytesSent++;
		            		}

		                    // extended timestamp
		                    if (timecodeFlag)
		                    {
		                        buffer[0] = (byte) (0xff & (originalTimeCode >> 24));
		                        buffer[1] = (byte) (0xff & (originalTimeCode >> 16));
		                        buffer[2] = (byte) (0xff & (originalTimeCode >> 8));
		                        buffer[3] = (byte) (0xff & (originalTimeCode));
		                        
				                if (writeRef != null)
				                {
									byte []tmpBuf2 = new byte[4];
									System.arraycopy(buffer, 0, tmpBuf2, 0, 4);
									writeRef.write(tmpBuf2, 0, tmpBuf2.length, true);
				                }
				                else
				                	os.write(buffer, 0, 4);
		                        bytesSent = 4;
		                    }

		                }
	
		                int chunkSpace = chunkSize;
	
		                // The last chunk is cut to the bytes still left.
		                if (chunkSpace > (totalDataLen - (prevWritten + chunkWritten)))
		                {
		                    chunkSpace = (totalDataLen - (prevWritten + chunkWritten));
		                }
	
		                chunkWritten += chunkSpace;
		                
		                // Header bytes go out before any data bytes. When a chunk is full,
		                // continue jumps straight to the loop test, and chunkWritten keeps
		                // counting the running total.
		                if (chunkSpace > 0 && hdrWritten < hlen)
		                {
		                    int len = chunkSpace;
		                    if (len > hlen - hdrWritten)
		                    {
		                        len = hlen - hdrWritten;
		                    }
		                    if (writeRef != null)
		                    	writeRef.write(hdr, hoff + hdrWritten, len, true);
		                    else
		                    	os.write(hdr, hoff + hdrWritten, len);
		                    
		                    hdrWritten += len;
		                    bytesSent += len;
	
		                    int newChunkSpace = chunkSpace - len;
	
		                    if (newChunkSpace > 0)
		                    {
		                        chunkSpace = newChunkSpace;
		                    }
		                    else
		                    {
		                        continue;
		                    }
		                }
		                
		                if (chunkSpace > 0 && bodyWritten < dlen)
		                {
		                    int len = chunkSpace;
		                    if (len > dlen - bodyWritten)
		                    {
		                        len = dlen - bodyWritten;
		                    }
		                    if (writeRef != null)
		                    {
		                    	writeRef.write(data, doff + bodyWritten, len, true);
		                    }
		                    else
		                    {
		                    	os.write(data, doff + bodyWritten, len);
		                    }
	
		                    bodyWritten += len;
		                    bytesSent += len;

		                    int newChunkSpace = chunkSpace - len;

		                    if (newChunkSpace > 0)
		                    {
		                        chunkSpace = newChunkSpace;
		                    }
		                    else
		                    {
		                        continue;
		                    }
		                }
		                prevWritten += chunkWritten;
		                chunkWritten = 0;
		            }
		            while ((prevWritten + chunkWritten) < totalDataLen);
		        }
		}
		catch (Exception e)
		{
			// Write failures are logged and printed, and the count of bytes already sent is
			// returned.
			WMSLoggerFactory.getLogger(logSource).error(FileChunk.toString(49 * 43, "") +e.toString());
			e.printStackTrace();
		}
		
        return bytesSent;
	}
	
}
