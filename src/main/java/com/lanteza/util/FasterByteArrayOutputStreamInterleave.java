/*
 * Holds back the output of several play streams while a response with more than one stream is
 * active, then merges them into one output of whole chunked messages. startResponseStreams
 * switches interleaving on and sizes the stream table. Each startStreamPlay adds a per-stream
 * buffer, which receives every later write. stopResponseStreams then parses each buffer's chunk
 * headers and copies one message per stream per pass, in round robin, to the parent stream. With
 * one stream or none, every write goes straight to the parent class.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * A more efficient version of ByteArrayOutputStream that is interleaveing multiple play streams into a single a chunk stream
 **/

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	/**
	 * True only from startResponseStreams with more than one stream until stopResponseStreams;
	 * while true, writes fill the per-stream buffers instead of the parent.
	 */
	private boolean interleaving = false;
	/**
	 * Buffer of the most recently added stream, so a stream's data must be written after its own
	 * startStreamPlay and before the next one.
	 */
	private ByteBuffer buffer = null;
	
	/**
	 * Filled in order by addStream; interleaveChunks reads every slot, so each one must be filled
	 * before stopResponseStreams.
	 */
	StreamInfo streamInfos[];
	int nextStreamIndex=0;
	
	public int write(byte[] src, int offset, int len, int timecodePos, byte padByte, int chunkSize) 
	{
		if(!interleaving)
			return super.write(src, offset, len, timecodePos, padByte, chunkSize);
		
		int writeTotal=0;
		int writePos=0;
		int writeLeft=len;
		do
		{
			// Bytes left before the next chunk boundary; for example chunkSize 128, timecodePos
			// 100 and len 200 give pieces 28, then pad plus 128, then pad plus 44, for a return
			// value of 202.
			int writeAmt = chunkSize - (timecodePos%chunkSize);                      	
			if (writeAmt == chunkSize && timecodePos > 0) 
			{
				// add the padding byte to the start of each chunk
				write(new byte[] {padByte}, 0, 1);
				writeTotal++;
			}
			// set the copy amount
			if (writeAmt > writeLeft) writeAmt=writeLeft;
			write(src, offset+writePos,writeAmt);
			writePos+=writeAmt;
			timecodePos+=writeAmt;
			writeLeft-=writeAmt;
			writeTotal+=writeAmt;
		}while(writeLeft!=0);

		return writeTotal;
	}

	public void write(byte[] src, int offset, int len) 
	{
		if(!interleaving)
			super.write(src, offset, len);
		else
			buffer.put(src,offset,len);
	}

	public void write(int b) 
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] src) 
	{
		write(src, 0, src.length);
	}

	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		interleaving = (responseStreams.size()>1);
		if(interleaving)
		{
			int nStreams = responseStreams.size();
			streamInfos = new StreamInfo[nStreams];
			nextStreamIndex = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.toString(37 * 25, "tpkesnfesc=(") + nStreams);
		}
	}
	
	public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		if(interleaving)
		{
			// Buffered data reaches the parent stream only here, so nothing is output until the
			// response stops.
			interleaveChunks();
		}
		interleaving=false;
	}
	
	public void startStreamPlay(IMediaStream stream)
	{
		if(interleaving)
		{
			addStream(stream);		
		}
	}
	
	public void stopStreamPlay(IMediaStream stream)
	{
		if(interleaving)
		{
			removeStream(stream);
		}
	}
	
    private final void interleaveChunks() 
    {
   		int nStreams = streamInfos.length;
    	int streamIndex=0;
    	byte[] streamBuffer=null;
    	int streamReadPos=0;
    	int streamsPlaying=0;
    	
    	for(int i=0;i<nStreams;i++)
    	{
    		StreamInfo streamInfo = streamInfos[i];
    		// Flip switches each buffer to reading, so its limit marks the end of the written
    		// data; the backing array is then parsed directly.
    		streamInfo.buffer.flip();
    		streamInfo.readPos=0;
    		streamInfo.limit=streamInfo.buffer.limit();
    		streamInfo.data=streamInfo.buffer.array();
    	}
    	
    	do
    	{
    		streamsPlaying=0;
    		for(streamIndex=0;streamIndex<nStreams;streamIndex++)
    		{
    			StreamInfo streamInfo = streamInfos[streamIndex];
    			streamBuffer=streamInfo.data;
    			streamReadPos=streamInfo.readPos;
    			// An exhausted stream is skipped and not counted, so the outer loop ends after a
    			// pass in which no stream has data left.
    			if(streamReadPos==streamInfo.limit)
    				continue;

    	        int type = streamBuffer[streamReadPos] & 0xFF;
    	        // decode the chunk length, id, and header 
    	        int chunkLenCode = 0;
    	        switch (type & 0xC0)
    	        {
    	            case 0x00: chunkLenCode=12; break;
    	            case 0x40: chunkLenCode=8; break;
    	            case 0x80: chunkLenCode=4; break;
    	            case 0xC0: chunkLenCode=1; break;
    	        }
    	        int chunkId = streamBuffer[streamReadPos] & 0x3F;
    	        streamReadPos++;
    	        int control = 1;
    	        // Ids 0 and 1 mean the real id follows in one or two more bytes, offset by 64;
    	        // control grows to the full basic-header length of 2 or 3.
    	        if (chunkId <= 1)
    	        {	
    	        	int chunkIdLen = chunkId + 1;
    	        	control += chunkIdLen;
    	        	chunkId = 64 + BufferUtils.byteArrayToInt(streamBuffer, streamReadPos, chunkIdLen, true);
    	        	streamReadPos += chunkIdLen;
    	        }

    	        // Header state is kept per chunk id, so a shorter header reuses the size and
    	        // timecode last seen for that id.
    	        AMFObj amfObj = (AMFObj)streamInfo.amfObjects.get(new Integer(chunkId));
    	        if(amfObj == null)
    	        {
    	        	amfObj = new AMFObj(chunkId);
    	        	streamInfo.amfObjects.put(new Integer(chunkId), amfObj);
    	        }

    	        // get the size of the chunk
    	        int chunkLen = amfObj.getSize();
    	        int ts = -1;
    	        // decode timecode, if required
    	        if (chunkLenCode >= 4)
    	        {
    	        	ts = BufferUtils.byteArrayToInt(streamBuffer, streamReadPos, 3, false);
        	        if (ts!=0xFFFFFF)
        	        	amfObj.setTimecode(ts);
        	        streamReadPos += 3;
    	        }
    	        if (chunkLenCode >= 8)
    	        {
    	        	chunkLen = BufferUtils.byteArrayToInt(streamBuffer, streamReadPos, 3, false);
        	        streamReadPos += 3;

        	        amfObj.setSize(chunkLen);        	        	
        	        amfObj.setType(streamBuffer[streamReadPos] & 0xFF);
        	        streamReadPos += 1;
    	        }
    	        if (chunkLenCode == 12)
    	        {
    	        	amfObj.setSrc(BufferUtils.byteArrayToInt(streamBuffer, streamReadPos, 4, true));
    	            streamReadPos += 4;
    	        }
    	        int timeCodeLen=0;
    	        // A 3-byte value of 0xFFFFFF means a 4-byte timecode follows; it is added to the
    	        // header length and, through timeCodeLen, once more for each continuation chunk.
    	        if(ts==0xFFFFFF)
    	        {
    	            // if the timecode was 0xFFFFFF, then we need to read a 4 byte timecode
    	        	int extendedTimecode = BufferUtils.byteArrayToInt(streamBuffer, streamReadPos, 4, false);
    	            streamReadPos += 4;
    	            chunkLenCode += 4;
    	            amfObj.setTimecode(extendedTimecode);
    	            timeCodeLen=4;
    	        }
    	        // determine the total length of the bytes written
    	        int continuationChunks = chunkLen / streamInfo.chunkSize;
    	        if(chunkLen>0 && chunkLen % streamInfo.chunkSize==0)
    	        	continuationChunks--;
    	        // For example, a 12-byte header with a one-byte id and a 300-byte body gives
    	        // 12+0+2+0+300=314 bytes.
    	        int writeLen = chunkLenCode + (control-1) + continuationChunks * control + continuationChunks * timeCodeLen + chunkLen;
    	        // Copies from the saved readPos rather than the parse cursor, so the header goes
    	        // out unchanged together with its body.
    	        super.write(streamBuffer, streamInfo.readPos, writeLen);
    	        
    	        streamInfo.readPos+=writeLen;
    	        if(streamInfo.readPos<streamInfo.limit)
    	        	streamsPlaying++;
    		}
    	}while(streamsPlaying!=0);
    }

	private final void addStream(IMediaStream stream)
	{
		Client client = (Client)stream.getClient();
		AMFObj respAMFAudioObj = client.getRespAMFAudioObj(stream);
		AMFObj respAMFVideoObj = client.getRespAMFVideoObj(stream);
		AMFObj respAMFDataObj = client.getRespAMFDataObj(stream);
		// Each call allocates a new 64 KB non-direct buffer that grows as needed, and assigning it
		// to the shared field redirects all later writes to it.
		buffer = ByteBuffer.allocate(1024*64, false);
		buffer.setAutoExpand(true);
		streamInfos[nextStreamIndex++] = new StreamInfo(buffer,respAMFAudioObj,respAMFVideoObj,respAMFDataObj,client);
	}
	
	private final void removeStream(IMediaStream stream)
	{
	}
	
	/**
	 * Holds the parse state of one stream's buffer: the read cursor, end, backing array and chunk
	 * size, plus header state per chunk id.
	 */
	class StreamInfo
	{
		ByteBuffer buffer=null;
		AMFObj audioObj;
		AMFObj videoObj;
		AMFObj dataObj;
		Map amfObjects = new HashMap();
		byte[] data;
		int readPos;
		int limit;
		int chunkSize=128;
		
		public StreamInfo(ByteBuffer buffer, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj,Client client)
		{
			super();
			this.buffer = buffer;
			// Starts from copies of the client's audio, video and data header state, so parsing
			// never changes the client's own objects.
			audioObj = new AMFObj(respAMFAudioObj.getId());
			audioObj.setSize(respAMFAudioObj.getSize());
			audioObj.setTimecode(respAMFAudioObj.getTimecode());
			amfObjects.put(new Integer(respAMFAudioObj.getId()), audioObj);
			
			videoObj = new AMFObj(respAMFVideoObj.getId());
			videoObj.setSize(respAMFVideoObj.getSize());
			videoObj.setTimecode(respAMFVideoObj.getTimecode());
			amfObjects.put(new Integer(respAMFVideoObj.getId()), videoObj);
			
			dataObj = new AMFObj(respAMFDataObj.getId());
			dataObj.setSize(respAMFDataObj.getSize());
			dataObj.setTimecode(respAMFDataObj.getTimecode());
			amfObjects.put(new Integer(respAMFDataObj.getId()), dataObj);
			
			chunkSize = client.getSendChunkSize();
		}

	}
}
