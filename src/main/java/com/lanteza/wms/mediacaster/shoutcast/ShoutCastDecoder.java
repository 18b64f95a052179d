/*
 * Turns a raw pushed byte stream into audio frames and events for a frame receiver. Bytes from
 * addData first build a text header block up to a blank-line terminator, which is parsed into the
 * headers map to pick MP3 or AAC and the metadata interval. After that the stream alternates
 * between metaInterval bytes of audio and a length-prefixed metadata block, with blockComplete and
 * expectingHeader deciding which reader runs next. Audio is appended to audioBuffer and cut into
 * frames, and repeated sync failures schedule a forced reset of the owning receiver on a handler
 * thread. addData and reset share state and take the same lock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound used by processMp3Data to reject a decoded MP3 frame size as invalid.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first-chunk start search runs, so that search sees at
	 * least 10240 bytes.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	 
	
    /**
     * True while the current header or metadata block is finished, so audio bytes follow; false
     * while a block is still being read.
     */
    private boolean blockComplete = false;
    private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
    /**
     * audioBuffer, bufferedBytes and readPos keep 0 <= readPos <= bufferedBytes <=
     * audioBuffer.length; bytes before readPos are consumed and are shifted out after each
     * processing pass.
     */
    private byte[] audioBuffer = null;
    private long bufferedBytes=0;
	private long readPos=0;
    private MP3HeaderData mp3Header = new MP3HeaderData();
    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    /**
     * Four-byte sliding window that processMp3Data tests for an MP3 frame header.
     */
    private byte[] syncBytes= new byte[4];
    private Object lock = new Object();
    /**
     * While true, incoming audio is only buffered until a start position can be searched for; set
     * again after a decode failure to force a fresh search.
     */
    private boolean firstChunk = true;
    /**
     * Shared map that parseHeaders clears and refills, and processMp3Data reads its seek hint
     * from.
     */
    private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * When metaInterval is greater than zero, metaBytesRead counts audio bytes since the last
	 * metadata block; zero means the stream has no metadata blocks.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;
	private boolean expectingHeader = true;
	private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes onCodecConfigAAC fire only for the first AAC frame after construction or reset().
	 */
	private boolean codecConfigPending = true;
	private long lastWarningTime = -1;
	/**
	 * Counts frame decode failures across calls; reset() does not clear it, and once it passes 5
	 * each further failure returns false to addData.
	 */
	private int errorCount = 0;
	
	/**
	 * Rate limiter for log output: the first call returns true, later calls return true only when
	 * more than 5000 ms have passed since the last true result, e.g. 1000 then 6000 gives false,
	 * 6001 gives true.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean canSend = false;
		
		if (lastWarningTime == -1)
		{
			canSend = true;
			lastWarningTime = currentTime;
		}
		else if (currentTime - lastWarningTime > 5000)
		{
			canSend = true;
			lastWarningTime = currentTime;
		}
		
		return canSend;
	}
	
    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
    /**
     * Clears the header, audio buffer, format and MP3 header state under the lock;
     * expectingHeader, metaInterval, firstChunk, errorCount and the metadata-block fields keep
     * their values.
     */
    public void reset()
    {
    	synchronized (lock)
		{
            blockComplete = false;
            headerBlock = null;
            pendingHeader = null;
            audioBuffer = null;
            bufferedBytes=0;
        	readPos=0;
        	format = SOUNDFORMAT_MP3;
        	codecConfigPending = true;
        	mp3Header = new MP3HeaderData();
		}
    }

    /**
     * Consumes all len bytes of one pushed chunk, looping until consumed_bytes reaches len; each
     * pass either finishes part of a header or metadata block or hands audio bytes to the MP3 or
     * AAC processor.
     */
    public void addData(byte bytes[], int off, int len)
    {
    	boolean sendWarning = false;
    	
    	synchronized (lock)
		{
			try
			{
				int consumed_bytes = 0;
				do
				{
					if (!blockComplete)
					{
						if (expectingHeader)
						{
							// accumulateHeader returns only the bytes of this input it used, so
							// the bytes after the header terminator stay for the audio branch
							// below.
							consumed_bytes += accumulateHeader(bytes, off + consumed_bytes, len - consumed_bytes);
							
							if (blockComplete)
							{
								   // this is where we set the format/bitrate/etc.
								handleHeaders(headerBlock);
								
								expectingHeader = false;
								// blockComplete stays true here, so the next pass treats the
								// following bytes as audio.
								resetHeaderBlock();
							}
						}
						else
						{
							// Reads the length-prefixed block that interrupts the audio every
							// metaInterval bytes; it may finish over several calls.
							consumed_bytes += readAacFrame(bytes, off + consumed_bytes, len - consumed_bytes);
							
							if (blockComplete)
							{
								dispatchMetaData(headerBlock);
								resetAacFrame();
							}
						}
					}
					
					if (consumed_bytes < len)
					{
						// Audio is capped at the bytes left before the next metadata block, e.g.
						// metaInterval 8192, metaBytesRead 8000 and 500 bytes left gives 192 bytes
						// of audio, and the rest goes to the block reader on the next pass.
						if (metaInterval > 0)
						{
							int media_left = len - consumed_bytes;
							int media_avail = media_left;
							int meta_left = metaInterval - metaBytesRead;
							if (media_avail >= meta_left)
								media_avail = (metaInterval - metaBytesRead);
							
							if (media_avail > 0)
							{
								switch (format)
								{
									case SOUNDFORMAT_MP3:
									{
										if (!processMp3Data(bytes, off + consumed_bytes, media_avail))
											sendWarning = true;
										break;
									}
									case SOUNDFORMAT_AAC:
									{
										if (!processAacData(bytes, off + consumed_bytes, media_avail))
											sendWarning = true;
										break;
									}
								}
								
								consumed_bytes += media_avail;
								metaBytesRead += media_avail;
							}
							
							// Reaching the interval clears blockComplete so the next loop pass
							// reads a metadata block instead of audio.
							if (metaBytesRead == metaInterval)
							{
								blockComplete = false; // now expecting the metadata block
								metaBytesRead = 0;
							}
						}
						else
						{
							switch (format)
							{
								case SOUNDFORMAT_MP3:
								{
									if (!processMp3Data(bytes, off + consumed_bytes, len - consumed_bytes))
										sendWarning = true;
									break;
								}
								case SOUNDFORMAT_AAC:
								{
									if (!processAacData(bytes, off + consumed_bytes, len - consumed_bytes))
										sendWarning = true;
									break;
								}
							}

							// Without a metadata interval every remaining byte is audio, which
							// ends the loop.
							consumed_bytes += len - consumed_bytes;
						}
					}
				}
				while (consumed_bytes != len);
			}
			catch (Exception e)
			{
				// Any exception ends processing of this chunk and drops its remaining bytes; the
				// lock is still released.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(444 / 97, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		// sendWarning is set whenever a processor returns false; the log line is rate limited but
		// the reset is scheduled each time.
		if (sendWarning)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(16 + 16, "")+receiver.getStream().getName()+Base64.substring("", 43 - 4));
			
			// The reset runs on the handler thread pool, so it happens after this call has
			// released the lock.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
    }
    
    /**
     * Runnable that calls forceReset on the owning receiver and swallows any exception it throws.
     */
    class ForceReset implements Runnable {
		public void run() {
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e) {}
		}
	}
    
    /**
     * State of the length-prefixed block being read: -1 size means its length byte has not been
     * seen yet.
     */
    private int aacFrameSize = -1;
    private byte[] aacFrameBuffer = null;
    private int aacFrameFilled = 0;
    
    private final void resetAacFrame()
    {
    	aacFrameSize = -1;
    	aacFrameBuffer = null;
    	aacFrameFilled = 0;
    }

    /**
     * Reads the block length from its first byte as an unsigned value times 16, e.g. 0x02 gives 32
     * bytes and 0xFF gives 4080, then copies as many of the following bytes as fit; the returned
     * count includes the length byte.
     */
    private final int readAacFrame(byte[] bytes, int off, int len)
	{
    	int bytesCopied = 0;
    	
    	if (aacFrameSize == -1)
    	{
    		aacFrameSize = bytes[off] & 0x0FF;
    		aacFrameSize <<= 4; // *= 16
    		aacFrameBuffer = new byte[aacFrameSize];
    		aacFrameFilled = 0;
    		bytesCopied++;
    		off++;
	    	len--;
    	}
    	
   		int copyLen = len;
   		
   		// Copy is clamped to the bytes still missing so bytes past the block stay in the input for
   		// the audio branch.
   		if (copyLen > (aacFrameSize - aacFrameFilled))
   			copyLen = (aacFrameSize - aacFrameFilled);
    	
    	if (copyLen > 0)
    	{
    		System.arraycopy(bytes, off, aacFrameBuffer, aacFrameFilled, copyLen);
    		aacFrameFilled += copyLen;
    		bytesCopied += copyLen;
    	}
    	
		// A zero length byte gives a size of 0, which completes the block at once with an empty
		// buffer.
		if (aacFrameFilled == aacFrameSize)
			blockComplete = true;
		
    	return bytesCopied;
    }
    
    /**
     * Decodes the finished block in aacFrameBuffer with the receiver's character encoding, splits
     * it into entries and each entry into key and value at its separator, and passes the map to
     * onMetaData only if at least one pair was found.
     */
    private final void dispatchMetaData(byte[] bytes)
	{
    	if (aacFrameBuffer != null && aacFrameBuffer.length > 0)
    	{
    		try
    		{
            	Map<String, String> metaData = new HashMap<String, String>();
    			
        		  // Split the metadata string into individual key/value pairs
            	String[] meta = (new String(aacFrameBuffer,receiver.getCharacterEncoding())).split(FileChunk.toString(51 * 49, ""));
            	
            	for (int i=0; i<meta.length; i++)
            	{
            		String p = meta[i].trim();
            		if (p.length() > 0)
            		{
            			int ix = p.indexOf("");
            			// Requires a non-empty key; entries without a usable separator are
            			// dropped.
            			if (ix > 0)
            			{
            				String k = p.substring(0, ix);
            				String v = p.substring(ix + 1);
            				
                				// strip surrounding single quotes
            				if (v.length() >= 2 && (v.charAt(0) == '\'') && (v.charAt(v.length()-1) == '\''))
            				{
            					// Example: a value of 'Song' becomes Song; a value of a single
            					// quote character is kept as is.
            					v = v.substring(1, v.length()-1);
            				}
            				
            				metaData.put(k, v);
            			}
            		}
            	}
            	
            	if (metaData.size() > 0 && frameReceiver != null)
    				frameReceiver.onMetaData(metaData);
    		}
    		catch (Exception e)
    		{
    			// Decoding or receiver errors are logged and the block is discarded without an
    			// event.
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", 41 - 9)+e.toString());
    		}
    	}
	}
	
    /**
     * metaBytesRead restarts at zero, so the first metadata block comes metaInterval bytes after
     * the header.
     */
    private final void resetHeaderBlock()
    {
    	headerBlock = null;
    	metaBytesRead = 0;
    }
    
    /**
     * Joins any earlier partial header with this input and scans for a four-byte terminator of
     * CRLF CRLF, four LFs or four CRs; on success headerBlock holds the bytes before the
     * terminator, otherwise everything is kept in pendingHeader for the next call.
     */
    private final int accumulateHeader(byte[] bytes, int off, int len)
	{
    	int oldPendingLen = 0;
    	
    	byte[] testPendingHeader;
    	if (pendingHeader == null)
    	{
    		testPendingHeader = new byte[len];
    		System.arraycopy(bytes, off, testPendingHeader, 0, len);
    	}
    	else
    	{
    		oldPendingLen = pendingHeader.length;
    		testPendingHeader = new byte[pendingHeader.length + len];
    		System.arraycopy(pendingHeader, 0, testPendingHeader, 0, pendingHeader.length);
    		System.arraycopy(bytes, off, testPendingHeader, pendingHeader.length, len);
    		pendingHeader = null;
    	}
    	
    	int i = 0;
    	
    	// Scan stops at length-4 so the four-byte comparison never reads past the array.
    	for (i=0; i<= testPendingHeader.length-4; i++)
    	{
    		if ((testPendingHeader[i] == 0x0d && testPendingHeader[i+1] == 0x0a && testPendingHeader[i+2] == 0x0d && testPendingHeader[i+3] == 0x0a) ||
    			(testPendingHeader[i] == 0x0a && testPendingHeader[i+1] == 0x0a && testPendingHeader[i+2] == 0x0a && testPendingHeader[i+3] == 0x0a) ||
    			(testPendingHeader[i] == 0x0d && testPendingHeader[i+1] == 0x0d && testPendingHeader[i+2] == 0x0d && testPendingHeader[i+3] == 0x0d))
    		{
	    		blockComplete = true;
	    		break;
    		}
    	}
    	
    	if (!blockComplete)
    	{
    		pendingHeader = testPendingHeader;
    		// After a failed scan i equals length-3; the decrement makes the return value
    		// (length-4)+4-oldPendingLen, which is exactly len, so the whole input counts as
    		// consumed.
    		i--;
    	}
    	else
    	{
    		pendingHeader = null;
    		headerBlock = new byte[i];
    		System.arraycopy(testPendingHeader, 0, headerBlock, 0, i);
    	}
    	
		// Counts only new bytes through the terminator, e.g. 10 pending bytes, 20 new ones and a
		// terminator at index 15 give 15+4-10 = 9 bytes consumed.
		return (i + 4) - oldPendingLen;
	}
	
	/**
	 * Parses the header block, sets the sound format and metaInterval, then uses the status fields
	 * to either request a redirect, send a header event or log a warning.
	 */
	private final void handleHeaders(byte[] bytes)
	{
		Map<String,String> headers = parseHeaders(bytes);
		
		String protocol = headers.get(FileChunk.toString(95 - 76, ""));
		String code = headers.get(Base64.substring("", 1304 / 251));
		// parseHeaders returns the shared headers field, so this.headers and the local map are the
		// same object here.
		String format = this.headers.get(FileChunk.toString(105 + 16, ""));
		
		this.format = SOUNDFORMAT_MP3;
		if (format != null && format.toLowerCase().startsWith(Base64.substring("", 37 - -61)))
			this.format = SOUNDFORMAT_AAC;
			
		  // metadata interval, used to separate the audio stream chunks from the metadata blocks
		metaInterval = 0;
		// A missing or unparsable interval leaves metaInterval at 0, so addData treats every later
		// byte as audio.
		String mi = headers.get(Base64.substring("", 576 / 96));
		if (mi != null)
		{
			try
			{
				metaInterval = Integer.parseInt(mi);
			}
			catch (Exception e) {};
		}
		
		// Nothing past this point runs unless both status fields were parsed from the first line.
		if (protocol != null && code != null)
		{
			if (protocol.toLowerCase().startsWith(Base64.substring("", 15 - -60)))
			{
				if (code.equals(FileChunk.toString(-4 - 31, "")))
				{
					String redirect  = headers.get(FileChunk.toString(100 + 13, ""));
					if (redirect != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.substring("", 653 / 164)+receiver.getStream().getName()+Base64.substring("", 1306 / 231)+redirect);
						// A redirect does not change this decoder's state; the receiver handles
						// it.
						receiver.doRedirect(redirect);
					}
				}
				else if (code.equals(FileChunk.toString(39 + 10, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.substring("", 1340 / 241)+receiver.getStream().getName()+Base64.substring("", -26 - 45));
					
					// header event
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(110 + 40, "")+receiver.getStream().getName()+FileChunk.toString(26 + 69, "")+code);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.substring("", 784 / 253)+receiver.getStream().getName()+Base64.substring("", 901 / 131)+headers.get(FileChunk.toString(51 * 45, "")));
			
				// header event
				if (code.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}

	/**
	 * Builds the header map from the block: the first non-empty line at index 0 is stored whole
	 * and as three space-separated fields, and every later line becomes a lowercase key and its
	 * value.
	 */
	private final Map<String, String> parseHeaders(byte[] headerBlock)
	{
		this.headers.clear();
		
		String[] lines = null;
		
	    try
	    {
	 		// Both separators are turned into newlines before splitting, so empty lines can appear
	 		// and are skipped below; an encoding failure leaves lines null and returns an empty
	 		// map.
	 		lines = (new String(headerBlock,receiver.getCharacterEncoding())).replace(FileChunk.toString(36 + 53, ""), "\n").replace("\r", "\n").split("\n");
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", -41 - 18)+e.toString());
		}

		if (lines != null)
		{
			for (int i=0; i<lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i == 0) // first line is the status line
					{
						try
						{
							// With fewer than three space-separated fields the index error is
							// caught and logged, leaving only the fields stored before it.
							String[] statusLine = lines[i].split(" "); //space
							headers.put(FileChunk.toString(11 * 11, ""), lines[i]);
							headers.put(FileChunk.toString(486 / 119, ""), statusLine[0]);
							headers.put(Base64.substring("", 57 - 20), statusLine[1]);
							headers.put(Base64.substring("", 44 + 113), statusLine[2]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", 61 - 29)+e.toString());
						}
					}
					else
					{
						try
						{
							// A line must split into exactly two parts; if the first separator
							// fails, a second split is tried, and lines that still do not give two
							// parts are ignored.
							String[] header = lines[i].split(FileChunk.toString(37 - 31, ""));
							if (header.length != 2)
								header = lines[i].split("");
							if (header.length == 2)
								headers.put(header[0].toLowerCase(),header[1]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(607 / 111, "")+e.toString());
						}
					}
				}
			}
		}

	    return headers;
	}

	/**
	 * Copies len bytes from readPos into the target and advances readPos; the caller must already
	 * know that many bytes are available.
	 */
	private final void copyFromBuffer(byte[] bytes, int offset, int len)
	{
		System.arraycopy(audioBuffer, (int)readPos, bytes, offset, len);
		readPos+=len;
	}
	
	private final long getReadPos()
	{
		return readPos;
	}
	
	private final void setReadPos(long readPos)
	{
		this.readPos = readPos;
	}
	
	private final long getAvailable()
	{
		return bufferedBytes-readPos;
	}
	
	/**
	 * Sends one MP3 frame: the channel count comes from the header mode, a one-byte parameter is
	 * built from channels and sample rate, the sync header is passed as four bytes, and the frame
	 * body is copied from the buffer.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int header,int frameLen)
	{
		int freq=MP3BufferedDecoder.frequency(mp3Header);
		int sampleSize=MP3BufferedDecoder.samples_per_frame(mp3Header);

		int channels=0;
		
		// Mode 3 gives one channel and modes 0 to 2 give two; any other value leaves channels at
		// 0.
		switch(mp3Header.h_mode)
		{
			case(0):
			{
				channels=2;
				break;
			}
			case(1):
			{
				channels=2;
				break;
			}
			case(2):
			{
				channels=2;
				break;
			}
			case(3):
			{
				channels=1;
				break;
			}
		}
		
		// Base 0x22 plus channels-1, then OR with a rate bit pattern, e.g. stereo at 44100 Hz
		// gives 0x23 | 0xC = 0x2F and mono at 16000 Hz gives 0x22 | 0x8 = 0x2A.
		byte[] aacParams = new byte[1];
		aacParams[0] = 0x22;
		aacParams[0] += (channels - 1);
		if (freq > 22050)
			aacParams[0] |= 0xC;
		else if (freq > 11025)
			aacParams[0] |= 0x8;
		else if (freq > 8000)
			aacParams[0] |= 0x4;
		
		// Big-endian split of the header int, e.g. 0xFFFB9064 becomes FF FB 90 64.
		byte[] data=new byte[4];
		data[3]=(byte) (0x0FF & (header));
		data[2]=(byte) (0x0FF & (header>>8));
		data[1]=(byte) (0x0FF & (header>>16));
		data[0]=(byte) (0x0FF & (header>>24));

		// readPos sits just after the four sync bytes here, so frameLen bytes after the header are
		// copied and readPos moves past the frame.
		byte[] frameData = new byte[frameLen];
		copyFromBuffer(frameData, 0, frameLen);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(freq, sampleSize, channels, data, aacParams, frameData);
	}
	
	/**
	 * Appends audio, finds the AAC start once enough is buffered, then emits every complete frame
	 * at readPos and compacts the buffer; returns false only after more than 5 decode failures.
	 */
	private final boolean  processAacData(byte[] bytes, int off, int len)
	{
		boolean ok = true;
		
		try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];

	    	// The buffer grows to exactly the needed size when too small and is never shrunk.
	    	int newBufferLen = (int)(bufferedBytes + len);
	    	if (audioBuffer.length < newBufferLen)
	    	{
	    		byte[] newAudioBuffer = new byte[newBufferLen];
	    		System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int)bufferedBytes);
	    		audioBuffer = newAudioBuffer;
	    	}
	    	
	    	System.arraycopy(bytes, off, audioBuffer, (int)bufferedBytes, len);
	    	bufferedBytes+=len;

			// Below SYNCBLOCKSIZE bytes the data is only buffered; readPos and the compaction step
			// are skipped by this early return.
			if(firstChunk)
			{
				if(bufferedBytes<SYNCBLOCKSIZE)
					return ok;
				setReadPos(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				firstChunk=false;
			}

			int syncedFrames=0;
			while (true)
			{
	    		long dataAvail=getAvailable();
	    		
	    		if (dataAvail < AACUtils.AAC_HEADER_SIZE)
	    		{
	    			break;
	    		}
	    		
	    		AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, getReadPos());

	    		// A failed decode sets firstChunk so the next call searches for a new start; the
	    		// unread bytes remain buffered.
	    		if (aacFrame == null)
	    		{
	    			firstChunk = true;
	    			errorCount++;
	    			if (errorCount > 5)
	    			{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(33 * 25, "")+receiver.getStream().getName()+FileChunk.toString(368 / 85, ""));
	    				ok = false;
	    			}
	    			else
	    			{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", -36 - 40)+receiver.getStream().getName()+FileChunk.toString(37 * 29, ""));
	    			}
	    			break;
	    		}
	    		
	    		// An incomplete frame stops the loop with readPos still at its start, so it is
	    		// retried when more data arrives.
	    		if (dataAvail < aacFrame.getSize())
	    		{
	    			break;
	    		}

				// The first full frame after reset also goes out as codec configuration before its
				// normal frame event.
				if(codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, audioBuffer, getReadPos());
					codecConfigPending = false;
				}
				
				// The receiver gets the shared buffer and offset, not a copy; the compaction below
				// moves those bytes after this call.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, audioBuffer, getReadPos());

				setReadPos(getReadPos()+aacFrame.getSize()); // consume the entire frame
				syncedFrames++;
			}
			
			if(syncedFrames>0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// Moves the unread tail to the front, e.g. bufferedBytes 12000 and readPos 11500 leave
			// 500 bytes at offset 0.
			System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes-readPos));
			bufferedBytes-=readPos;
			readPos=0;
    	}
    	catch (Exception e)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", 1428 / 214)+off+FileChunk.toString(61 * 47, "")+len+Base64.substring("", 31 * 51)+e.toString());
    		e.printStackTrace();
    	}
		
		return ok;
	}

	/**
	 * Appends audio, finds a start once enough is buffered, then slides a four-byte window through
	 * the buffer, emitting each valid frame; returns false only after more than 5 invalid headers.
	 */
	private final boolean processMp3Data(byte[] bytes, int off, int len)
	{
		boolean ok = true;
		
    	try
    	{
	    	if (audioBuffer == null)
	    		audioBuffer = new byte[len];

	    	int newBufferLen = (int)(bufferedBytes + len);
	    	if (audioBuffer.length < newBufferLen)
	    	{
	    		byte[] newAudioBuffer = new byte[newBufferLen];
	    		System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, (int)bufferedBytes);
	    		audioBuffer = newAudioBuffer;
	    	}
	    	
	    	System.arraycopy(bytes, off, audioBuffer, (int)bufferedBytes, len);
	    	bufferedBytes+=len;

			if(firstChunk)
			{
				if(bufferedBytes<SYNCBLOCKSIZE)
					return ok;
				
				int mp3SeekBytes = -1;
				// An optional seek hint from the headers is passed to the start search; a missing
				// or unparsable value is passed as -1.
				String seekValue = headers.get(FileChunk.toString(20 - -23, ""));
				if (seekValue != null)
				{
					try
					{
						mp3SeekBytes = Integer.parseInt(seekValue);
					}
					catch (Exception e) 
					{
						mp3SeekBytes = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.substring("", 776 / 112)+seekValue);
					}
				}

				int seekPos = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, mp3SeekBytes);
				 // if we can't find a seek pos then just play the chunk
				if (seekPos < 0)
					seekPos = 0;
				setReadPos(seekPos);
				
				firstChunk=false;
			}
			
    		int sync=0;
    		int syncedFrames=0;
    		
    		long dataAvail=getAvailable();
			if(dataAvail>=4)
			{
				// Only starts when at least the four sync bytes are available; dataAvail then
				// counts bytes after the window.
				copyFromBuffer(syncBytes, 0, 4); // get sync bytes from buffer
				dataAvail-=4; // data remaining in buffer minus syncBytes that have just been read in
				
				while(true)
				{
					// A zero result means no header was recognised, and the window is moved
					// forward one byte below.
					sync=MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header); // try to sync on the 4 header bytes
					
					if (sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header); // decode sync header
						int calculatedFrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
			    		int calculatedSampleSize = MP3BufferedDecoder.samples_per_frame(mp3Header);
			    		int calculatedBitRate = mp3Header.bitrate_instant(); 
			    		
						// Any size, bitrate or sample count outside range counts as a failure and
						// ends this pass with the window bytes already consumed.
						if(calculatedFrameSize<=0 || calculatedFrameSize>LARGEST_FRAMESIZE || calculatedBitRate <= 0 || calculatedSampleSize <= 0)
			    		{  // frame failed validation checks
							firstChunk=true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
				    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 23 - -43)+receiver.getStream().getName()+Base64.substring("", 41 * 39));
								ok = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 16 + 54)+receiver.getStream().getName()+FileChunk.toString(10 + 115, ""));
							}
							break;
			    		}
			    		else
			    		{ // frame header validation passed
			    			
			    			int syncBlockFrameSize = calculatedFrameSize+4; // frame size plus sync header

			    			// A frame is emitted only if its body and the next four bytes are
			    			// buffered; otherwise readPos steps back over the window so the header
			    			// is read again next time.
			    			if ((syncBlockFrameSize) > dataAvail)
							{ // can't get entire frame, push the sync bytes back
								setReadPos(getReadPos()-4);
								break;
							}
							
			    			emitMp3Frame(mp3Header, sync,calculatedFrameSize);
							syncedFrames++;
							
       						// After the frame body the next three bytes fill window slots 1 to 3
       						// and the shift below adds a fourth, so the window holds the next
       						// header, e.g. 1000 available with a 417-byte frame leaves 580, then
       						// 579.
       						copyFromBuffer(syncBytes, 1, 3);
       						dataAvail-=(calculatedFrameSize+3);
			    		}
					}
					else
					{
			    		if (sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 5 * 37)+receiver.getStream().getName()+FileChunk.toString(26 - 15, ""));
					}

					// With no bytes left the current window bytes stay consumed and are not kept
					// for the next call.
					if (dataAvail==0)
						break;
					
					// Moves the window one byte forward, both after a failed sync and to complete
					// the refill after a frame.
					syncBytes[0]=syncBytes[1];
					syncBytes[1]=syncBytes[2];
					syncBytes[2]=syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);
					dataAvail--;
				}
			}
			
			if(syncedFrames>0 && frameReceiver != null)
				frameReceiver.onTrim();
			
			// Same compaction as the AAC path, keeping only unread bytes from offset 0.
			System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes-readPos));
			bufferedBytes-=readPos;
			readPos=0;
    	}
    	catch (Exception e)
    	{
    		// Exceptions are logged at a limited rate and do not change the return value, so they
    		// do not trigger a forced reset.
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(25 * 47, "")+off+FileChunk.toString(-7 - -5, "")+len+FileChunk.toString(1062 / 185, "")+e.toString());
    		e.printStackTrace();
    	}
	
		return ok;
	}

}
