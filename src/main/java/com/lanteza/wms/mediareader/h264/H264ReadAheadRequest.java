/*
 * Gathers packet descriptors (file offset, size, timecode) for each track kind, then loads them
 * all from the file into one shared byte buffer when run. Callers add packets with addPacket, set
 * the file stream and the read-ahead trigger, and hand the request to a thread. run() merges the
 * three lists by file offset, sizes the buffer, reads each contiguous file range with one seek and
 * read, and records each packet's buffer position. waitForComplete blocks until run() has set
 * complete and called notify(). clear() resets counts and state but keeps the packet arrays and
 * the buffer, so a request can be reused without reallocating them.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
    /**
     * Starting capacity of each packet array, and the number of slots added each time an array
     * grows.
     */
    public static final int BLOCKSIZE = 100;

    H264ReadAheadPacket[] audioPackets = null;
    /**
     * Sample index of the first audio packet added since construction or the last clear(); a
     * sample's slot is its index minus this base, so with base 500 sample 503 goes in slot 3. The
     * video and data fields below follow the same rule.
     */
    long audioBaseOffset = 0;
    /**
     * Number of audio packets added; getReadAheadPacket treats slots at or above this count as
     * absent, so entries left over from before clear() are not returned.
     */
    int audioCount = 0;

    H264ReadAheadPacket[] videoPackets = null;
    long videoBaseOffset = 0;
    int videoCount = 0;
    
    H264ReadAheadPacket[] dataPackets = null;
    long dataBaseOffset = 0;
    int dataCount = 0;

    /**
     * After run() every packet points into this array; it is kept across clear() and replaced only
     * when a later run needs more bytes than it holds.
     */
    private byte[] buffer = null;

    private IRandomAccessReader fileStream = null;

    private boolean complete = false;

    /**
     * Byte position in buffer at or after which run() marks a packet as isAfterTrigger.
     */
    private long readAheadTrigger = 0;

    private H264CursorPosition cursorPosition = null;

    private QTAtomtrak dataTrack = null;
    private IQTDataDataToAMF dataDataToAMFHandler = null;

    public H264ReadAheadRequest()
    {
        super();
    }
    
    public H264CursorPosition getCursorPosition()
    {
        return cursorPosition;
    }

    /**
     * Resets counts, bases, stream, completion flag, trigger and cursor, but leaves the three
     * packet arrays, buffer, dataTrack and the AMF handler in place; old slots are ignored because
     * lookups are bounded by the counts.
     */
    public void clear()
    {
        audioBaseOffset = 0;
        audioCount = 0;

        videoBaseOffset = 0;
        videoCount = 0;
        
        dataBaseOffset = 0;
        dataCount = 0;
        

        fileStream = null;

        complete = false;

        readAheadTrigger = 0;

        cursorPosition = null;
    }

    public void setCursorPosition(H264CursorPosition cursorPosition)
    {
        this.cursorPosition = cursorPosition;
    }

    /**
     * Stores the packet in its tag's array at slot sampleIndex minus that tag's base, growing the
     * array by BLOCKSIZE when the slot falls past the end. Samples of one tag must arrive in
     * consecutive order from the first: the count rises once per call and bounds lookups, and one
     * growth step only reaches BLOCKSIZE slots further. With base 0 and length 100, sample 100
     * grows the array to 200 and lands in slot 100.
     */
    public void addPacket(int tag, long sampleIndex, long fileOffset, long size, long timecode)
    {
        H264ReadAheadPacket packet = new H264ReadAheadPacket(fileOffset, size, timecode);

        // 8 = audio, 9 = video, anything else = data
        if (tag == 8)
        {
            if (audioPackets == null)
                audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

            // The first packet after construction or clear() fixes the base for this tag.
            if (audioCount == 0)
                audioBaseOffset = sampleIndex;

            int packetIndex = (int)(sampleIndex - audioBaseOffset);

            if (packetIndex >= audioPackets.length)
            {
                H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
                System.arraycopy(audioPackets, 0, tempPackets, 0, audioPackets.length);
                audioPackets = tempPackets;
            }

            audioPackets[packetIndex] = packet;
            audioCount++;
        }
        else if (tag == 9)
        {
            if (videoPackets == null)
                videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

            if (videoCount == 0)
                videoBaseOffset = sampleIndex;

            int packetIndex = (int)(sampleIndex - videoBaseOffset);

            if (packetIndex >= videoPackets.length)
            {
                H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
                System.arraycopy(videoPackets, 0, tempPackets, 0, videoPackets.length);
                videoPackets = tempPackets;
            }

            videoPackets[packetIndex] = packet;
            videoCount++;
        }
        else
        {
            if (dataPackets == null)
                dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

            if (dataCount == 0)
                dataBaseOffset = sampleIndex;

            int packetIndex = (int)(sampleIndex - dataBaseOffset);

            if (packetIndex >= dataPackets.length)
            {
                H264ReadAheadPacket[] tempPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
                System.arraycopy(dataPackets, 0, tempPackets, 0, dataPackets.length);
                dataPackets = tempPackets;
            }

            dataPackets[packetIndex] = packet;
            dataCount++;
        }
    }

    public void setReadAheadTrigger(long readAheadTrigger)
    {
        this.readAheadTrigger = readAheadTrigger;
    }

    public void setFileStream(IRandomAccessReader fileStream)
    {
        this.fileStream = fileStream;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * Returns the stored packet for this tag and sample index, or null when the slot lies before
     * the base or at or beyond the count. Its buffer and boffset are set by run(), so they hold
     * data only after waitForComplete() has returned.
     */
    public H264ReadAheadPacket getReadAheadPacket(int tag, long sampleIndex)
    {
        if (tag == 8)
        {
            int packetIndex = (int)(sampleIndex - audioBaseOffset);

            if (packetIndex >= 0 && packetIndex < audioCount)
                return audioPackets[packetIndex];
        }
        else if (tag == 9)
        {
            int packetIndex = (int)(sampleIndex - videoBaseOffset);

            if (packetIndex >= 0 && packetIndex < videoCount)
                return videoPackets[packetIndex];
        }
        else
        {
            int packetIndex = (int)(sampleIndex - dataBaseOffset);

            if (packetIndex >= 0 && packetIndex < dataCount)
            {
            	H264ReadAheadPacket packet = dataPackets[packetIndex];
            	
            	// When a converter is set, it turns the data packet's bytes into AMF; a non-null
            	// result is placed on the object returned by clone(), with offset 0 and the new
            	// length, and that object is returned. The entry in dataPackets keeps pointing
            	// into the shared buffer.
            	if (dataDataToAMFHandler != null)
            	{
            		byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrack,dataPackets[packetIndex].getBuffer(), dataPackets[packetIndex].getBufferOffet(), (int)dataPackets[packetIndex].getSize());
            		if (amfData != null)
            		{
            			packet = packet.clone();
            			packet.buffer = amfData;
            			packet.boffset = 0;
            			packet.size = amfData.length;
            		}
            	}

                return packet;
            }
        }

        return null;
    }

    public void waitForComplete()
    {
		// Fast path that skips the monitor; the flag is checked again inside the lock because
		// run() sets it while holding the same monitor.
		if (complete)
			return;
		
		synchronized (this)
		{
	    	if (!complete)
	    	{
				try
				{
					// Ended by the notify() at the end of run(), which wakes only one waiting
					// thread. Because run() holds this monitor for its whole body, a caller
					// arriving mid-run blocks on synchronized and then finds complete already set.
					wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.substring("", 1287 / 201) + e.toString());
				}
	    	}
		}
    }

    public void run()
    {
    	synchronized (this)
    	{
			// One slot per packet; the merge relies on each per-tag array already being in
			// ascending file offset order, since it compares only the head of each list, and ties
			// go to audio, then video.
			H264ReadAheadPacket[] sortedPackets = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
	
			int videoIndex = 0;
			int audioIndex = 0;
			int dataIndex = 0;
			int packetIndex = 0;
			
			long fileSize = 0;
			
			// merge the three packet lists in file offset order
			while (true)
			{
				// An exhausted list reports Long.MAX_VALUE so it never wins the comparison.
				long video = videoIndex < videoCount ? videoPackets[videoIndex].foffset : Long.MAX_VALUE;
				long audio = audioIndex < audioCount ? audioPackets[audioIndex].foffset : Long.MAX_VALUE;
				long data =  dataIndex < dataCount ? dataPackets[dataIndex].foffset : Long.MAX_VALUE;
				if(audio <= video && audio <= data)
				{
					sortedPackets[packetIndex] = audioPackets[audioIndex++];
				}	
				else if (video <= audio && video <= data)
				{
					sortedPackets[packetIndex] = videoPackets[videoIndex++];
				}
				else
					sortedPackets[packetIndex] = dataPackets[dataIndex++];
				fileSize += sortedPackets[packetIndex].size;
				packetIndex++;
				if(packetIndex == sortedPackets.length)
					break;
			}
	
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			if (buffer == null)
			{
				// Sized to the sum of packet sizes, so packets are packed back to back whatever
				// the gaps between them in the file.
				buffer = new byte[(int)fileSize];
			}
			else if (buffer.length < fileSize)
			{
				buffer = new byte[(int)fileSize];
			}
	
			packetIndex = 0;
			
			// fileOffset and fileSegmentSize describe the contiguous file range being built, and
			// fileSegmentBufferOffset is where that range starts in buffer; -1 means no range has
			// started yet.
			long fileOffset = -1;
			long fileSegmentSize = 0;
			int bufferOffset = 0;
			int fileSegmentBufferOffset = 0;
			
			while (true)
			{
				if (packetIndex == sortedPackets.length)
					break;
	
				H264ReadAheadPacket packet = sortedPackets[packetIndex];
				if (fileOffset == -1)
				{
					fileOffset = packet.foffset;
					fileSegmentSize = packet.size;
					fileSegmentBufferOffset = 0;
				}
				else if (packet.foffset == (fileOffset + fileSegmentSize))
				{
					fileSegmentSize += packet.size;
				}
				else
				{
					// read the finished contiguous segment
					try
					{
						// Seek and read happen under the stream's lock, so another thread sharing
						// the reader cannot move its position between them. A failed read is only
						// logged, and the packets keep their buffer positions.
						synchronized (fileStream)
						{
							fileStream.seek(fileOffset);
							fileStream.read(buffer, fileSegmentBufferOffset, (int)fileSegmentSize);
						}	
					}
					catch (Exception e)
					{
						logger.error(Base64.substring("", 494 / 128) + e.toString());
					}
					
					fileOffset = packet.foffset;
					fileSegmentBufferOffset += fileSegmentSize;
					fileSegmentSize = packet.size;
				}
	
				try
				{
					packet.boffset = bufferOffset;
					// The trigger is compared with the packet's start in buffer; with a trigger of
					// 250, the third packet in the example above is marked.
					packet.isAfterTrigger = (bufferOffset >= readAheadTrigger) ? true : false;
					packet.buffer = buffer;
					bufferOffset += packet.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.substring("", 37 * 13) + e.toString());
				}
				packetIndex++;
			}
	
			// The last range is never closed inside the loop, so it is read here.
			if (fileOffset != -1)
			{
				try
				{
					fileStream.seek(fileOffset);
					fileStream.read(buffer, fileSegmentBufferOffset, (int)fileSegmentSize);
				}
				catch (Exception e)
				{
					logger.error(Base64.substring("", 697 / 153) + e.toString());
				}
			}
	
			// Set before notify() so that a woken waiter finds the request finished.
			complete = true;
			
			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.substring("", 27 * 49) + e.toString());
			}
    	}
    }

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
	
	
}
