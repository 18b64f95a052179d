/*
 * Reads an MP3 file for a media stream and turns each frame into an audio message made of a
 * one-byte codec header, the 4-byte frame sync header and the frame body. JLayer's Bitstream reads
 * the frames through a read-ahead wrapper around a random-access reader. Callers are expected to
 * run setProperties, setMediaReaderItem and init before open, because init builds the readers from
 * the configured class and the item's extension. open parses the first frame for rate, size,
 * channel count and duration, decodes ID3 tags into serialized AMF metadata, and fails if no
 * positive duration results. seek maps a timecode to a byte offset and sample, and
 * setStreamPosition applies it. Either writePackets variant then emits frames, advancing
 * currentSample and the cursor's timecodes under lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Most failures inside are caught and logged rather than thrown, so callers see them only as null
 * metadata, start-of-stream seek results or the hit-end flag.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from the estimated byte offset when it searches for the next
	 * frame; near the file end the read is cut to the bytes left.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Underlying reader, used for length, existence and path; close shuts it after the wrapper.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream, sized by readAheadSize and readAheadTrigger; Bitstream
	 * reads through it and setStreamPosition seeks it.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure in open or readMetadata so that later failures of the
	 * same open are not logged again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream and position changes. init replaces it with the stream when one is
	 * given, so this reader and other users of that stream synchronize on the same object.
	 */
	protected Object lock = new Object();

	/**
	 * init replaces both of these strings with the lowercased full path.
	 */
	protected String mediaReaderType = FileChunk.toString(-30-25, "");
	protected String mediaReaderExt = Base64.substring("", 35*45);

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Taken from the first frame header in readMetadata. frequency must be non-zero before
	 * sample2TC or tc2Sample run.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;

	/**
	 * streamSize is the file length minus headerOffset and tailOffset, the byte span that seek
	 * maps timecodes onto.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;

	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, which getDuration treats as a request to probe the
	 * file itself.
	 */
	protected long duration = -1;
	protected long length = 0;
	/**
	 * Stays 0 until readMetadata sees a mode it maps.
	 */
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * List of ByteBuffers, each holding one serialized AMF list; null until an entry is added.
	 */
	protected List metaData = null;

	/**
	 * When set, both writePackets variants report the end at once, so only metadata is served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	/**
	 * init replaces it with the item's file extension; it is passed with basePath and mediaName
	 * each time a reader is created.
	 */
	protected String mediaExtension = Base64.substring("", 31*43);

	/**
	 * Sample number of the next frame to send; timecodes are derived from it, not from the file
	 * position.
	 */
	protected long currentSample = 0;
	/**
	 * Limits the zero-frame-size error to one log entry per reader.
	 */
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	/**
	 * The trigger defaults to half the size, and setProperties recomputes that default after
	 * reading the size.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Class name passed to the factory for every reader this class creates.
	 */
	protected String randomAccessReaderClass = Base64.substring("",12-(-59));

	protected IApplicationInstance appInstance = null;
	/**
	 * When enabled for constant-bitrate files, the frame count is re-estimated from the average
	 * byte advance over about calculateMoreAccurateFrameWindow frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;

	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected byte[] syncHeader;
	protected byte[] packetHeader;
	protected byte[] workBuffer;

	protected Header h = null;

	/**
	 * Pictures from ID3v2 tags keyed by picture type. A later picture of the same type replaces
	 * the earlier one, and nothing here clears the map between opens.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Scratch buffers are reused for every frame: syncHeader receives the 4-byte frame header,
	 * packetHeader holds the codec byte sent before it, and workBuffer holds a chunk header of up
	 * to 12 bytes.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		// readMetadata overwrites this default from the first frame.
		packetHeader[0] = 0x2f;
	}
	
	/**
	 * Reads options from the property set, keeping the current field values as defaults. It needs
	 * to run before init, which builds the readers from readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.substring("",3*11), false);
		readID3Tags = props.getPropertyBoolean(FileChunk.toString(9*33, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(FileChunk.toString(53+105, ""), readAttachedPictures);
		
		readAheadSize = props.getPropertyInt(FileChunk.toString(27+81, ""), readAheadSize);
		// The trigger is reset to half the new size first, so an explicit trigger property wins
		// and a missing one follows the size: a size of 32768 with no trigger gives 16384.
		readAheadTrigger = readAheadSize/2;

		readAheadTrigger = props.getPropertyInt(Base64.substring("", 643/180), readAheadTrigger);
		randomAccessReaderClass=props.getPropertyStr(FileChunk.toString(9+73, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.toString(-48+93, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.toString(357/95, ""), calculateMoreAccurateFrameWindow);
	    // The chosen values are logged only when debug is enabled.
	    if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
	    {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(732/119, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 35+48)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(1576/242, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 53*11)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(972/213, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 73+7)+randomAccessReaderClass);
	    }
	}

	/**
	 * Must be set before init, which reads the file extension from it.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and builds fileStream and its read-ahead wrapper, but opens nothing.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String fullPath, String mediaBasePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object itself becomes the monitor; without one, the reader
		// keeps its own object.
		this.lock=stream==null?lock:stream;

		mediaReaderType = fullPath.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = mediaBasePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();

		// fullPath is not used to locate the file; the factory gets the base path, name and
		// extension.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this,this.stream);
	}

	/**
	 * Reopening closes first, which resets the derived fields and sends a close notification
	 * before the new open notification. Any failure is caught and logged once, including
	 * readMetadata's throw for a non-positive duration. The reader can then stay open with
	 * duration 0 or -1, which writePackets treats as the end.
	 */
	public void open(String fullPath, String mediaBasePath)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();

				// Bitstream sits on the read-ahead wrapper, so frame reads and setStreamPosition
				// seeks move the same pointer.
				bitstream = new Bitstream(fileReader);
				errorReported =  false;

				appInstance.notifyMediaReaderOpen(this,stream);

				// readMetadata runs between the open and extract notifications, so by the second
				// one duration, channels and metadata are filled in.
				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this,stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",15*15)+e.toString());
				errorReported=true;
			}
		}
	}

	/**
	 * Closes the bitstream, the wrapper and then the underlying reader, each guarded so one
	 * failure does not stop the rest, and resets the derived header values. channels, layers,
	 * isVBR, currentSample and metaData keep their values. The close notification is sent outside
	 * the lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
	
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -11-46));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",45+5)+e.toString());
				}
	
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.substring("",856/135));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(309/64, "")+e.toString());
				}
	
				frequency = 0;
				samplesPerFrame = 0;

				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}	
			appInstance.notifyMediaReaderClose(this,stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(25*51, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * False before init.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}


	/**
	 * Runs three stages, each with its own catch: parse the first frame, optionally refine the
	 * frame count, then rewind and set the codec byte. Later stages still run on whatever values a
	 * failed stage left. It throws only at the end, when duration is still not positive.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			// The local h shadows the field. The first decoded frame supplies every stream
			// parameter, so a file whose first frame differs from the rest is described by that
			// frame alone.
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a length of 4,000,256 with the header at 128 and a tail size of 128
				// gives a streamSize of 4,000,000.
				streamSize = length-headerOffset-tailOffset;

				isVBR = h.vbr();
				// The frame count is the header's own estimate for that byte span. Duration in ms
				// is samples per frame times frames over frequency: 1152 samples and 10,000 frames
				// at 44100 Hz give round(261224.49) = 261224.
				maxFrames = h.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
				else
					duration = 0;

				// Modes 0 to 2 all give two channels; any other value leaves channels unchanged.
				switch (h.mode())
				{
					case 0: // stereo
						channels =  2;
						break;
					case 1: // joint stereo
						channels =  2;
						break;
					case 2: // dual channel
						channels =  2;
						break;
					case 3: // mono
						channels =  1;
						break;
				}

				layers = h.layer();
				
				// Tags are decoded while the first frame is still open. decodeID3V2Tags resets
				// metaData, which is why it runs before the duration entry is added below.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",75+118)+e.toString());
			errorReported=true;
		}
		
		// Skipped for VBR files. Each pass records the wrapper's file pointer before reading a
		// frame and adds the advance on the next pass; a recorded pointer of 0 is not counted. The
		// loop stops after window+1 measured frames or at the last frame.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long readAheadPos=-1;
				int calcCount = 0;
				int frameBytes = 0;
				while (true)
				{
					if (readAheadPos > 0)
					{
						frameBytes += (int)(fileReader.getFilePointer()-readAheadPos);
						calcCount++;
						if (calcCount > calculateMoreAccurateFrameWindow)
							break;
					}
						
					readAheadPos = fileReader.getFilePointer();
					if (bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}
				
				if (calcCount > 0)
				{
					// Example: 101 frames spanning 42,117 bytes average 417, so a streamSize of
					// 4,000,000 gives round(9592.3) = 9592 frames, and duration is recomputed from
					// that.
					double size = (double)frameBytes/(double)calcCount;
					if (size > 0)
					{
						maxFrames = (int)Math.round(streamSize/size);
						if (frequency > 0)
							duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(49*45, "")+e.toString());
				errorReported=true;
			}
		}

		// Adds one metadata entry: a name item followed by an object holding duration in seconds,
		// a fixed string, the frequency and a rate figure, serialized into one buffer.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj amfObj = new AMFDataObj();

			double tmpDub = ((double)duration) / 1000.0;
			amfObj.put(Base64.substring("", 27*17),new AMFDataItem(tmpDub));
			amfObj.put(Base64.substring("",49-17),new AMFDataItem(Base64.substring("", 332/86)));
			if (frequency > 0)
				amfObj.put(Base64.substring("", 744/155),new AMFDataItem(frequency));
			if ((streamSize > 0) && (duration > 0))
				amfObj.put(FileChunk.toString(58-(-6), ""),new AMFDataItem((streamSize*1000)/(duration*1024)));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.substring("", 1201/214)));
			list.add(amfObj);

			byte buffer[] = list.serialize();
			metaData.add(ByteBuffer.wrap(buffer));
		}

		//rewind stream and initialize parser
		try
		{
			// Rewinding puts the next readFrame back at the first frame, so writing starts from
			// the top of the stream.
			bitstream.rewind();
	
			// In FLV audio tag terms, the high nibble 2 marks MP3 and bit 1 marks 16-bit samples.
			// Adding channels-1 sets the stereo bit for two channels, and the rate bits become
			// 0xc, 0x8 or 0x4 from 32000, 22050 and 11025 Hz up. Example: 44100 Hz stereo gives
			// 0x22+1 = 0x23, then 0x2f. With channels still 0 the addition gives 0x21.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels-1;
			if (frequency >= 32000)
				packetHeader[0] |= 0xc;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x8;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x4;
	
			// When the check passes, the byte becomes 0x2e whatever the frequency, plus the stereo
			// bit for two or more channels.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2e;
				if (channels >= 2)
					packetHeader[0]|=0x1;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",8+55)+e.toString());
			errorReported=true;
		}

		// Reaching here with duration 0 or -1 throws; open catches the exception and logs it.
		if (duration <= 0)
			throw new Exception(Base64.substring("", 42+74)+mediaName);
	}

	/**
	 * True only when a stream with a client is present and the client's testFlashVersion call on
	 * an empty int array returns 0 or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int[] version = new int[]{};
				return client.testFlashVersion(version) >= 0;
			}
		}
		
		return false;
	}
	
	/**
	 * Parses tags with jid3lib from the path of a separately created reader, collecting frame
	 * texts into one AMF object and pictures into attachedPictures. A failure on one frame or
	 * field is logged and skipped; a failure elsewhere abandons the rest. The extra reader is
	 * closed after both success and a caught exception.
	 */
	protected void decodeID3V2Tags()
	{
        IRandomAccessReader mafReader = null;
        try
        {
        	mafReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
        	mafReader.open();
            
    		int matched = 0;
    		
			AMFDataObj amfObj = new AMFDataObj();
        	
        	// The file is opened through java.io.File, so the reader's path has to name a local
        	// file.
        	MP3File file = new MP3File(new java.io.File(mafReader.getPath()),false);
        	
        	if (file != null)
        	{
				// Per-vhost map from frame id to an override map. Without a stream, an empty map
				// makes every value keep its raw id.
				Map mp3TagMap = null;
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
        		if (file.hasID3v2Tag())
        		{
        		    Iterator<?> it = file.getID3v2Tag().iterator();
        		    while (it.hasNext())
        		    {
            			// id and desc start as fixed strings so the catch blocks have something to
            			// log if the frame fails before they are assigned.
            			String id = Base64.substring("",-16+45);
            			String desc = Base64.substring("",40-23);
        		    	try
        		    	{
	                        AbstractID3v2Frame frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
								id = frame.getIdentifier();
								String id2=id;
								// Picture and override lookups use only the first four characters
								// of the identifier, while an unmatched value is stored under the
								// full identifier.
								if (id2.length()>4)
									id2=id2.substring(0, 4);
								// Frames whose body gives a null brief description are skipped
								// entirely, pictures included.
								desc = body.getBriefDescription();
	
	                            if (desc != null)
	                            {
	                            	if (readAttachedPictures)
	                            	{
	                            		//try to make attached picture values
	                            		if (id2.equals(Base64.substring("", 127-68)))
	                            		{
	                            			// Defaults used when a field is absent or reading it
	                            			// throws: text encoding 0 and picture type 0x10.
	                            			int textEncoding = 0;
	                            			int pictureType = 0x10;
	                            			String mimeType = null;
	                            			String description = null;
	                            			byte[] pictureData = null;
	                            			
	                            			try
	                            			{
		                            			Long tmpTextEncoding = (Long)body.getObject(FileChunk.toString(25-22, ""));
		                            			if (tmpTextEncoding != null)
		                            				textEncoding = tmpTextEncoding.intValue();
		                            			Long tmpPictureType = (Long)body.getObject(FileChunk.toString(189/62, ""));
		                            			if (tmpPictureType != null)
		                            				pictureType = tmpPictureType.intValue();
		                            			mimeType = (String)body.getObject(FileChunk.toString(274/53, ""));
		                            			description = (String)body.getObject(FileChunk.toString(5*43, ""));
		                            			pictureData = (byte[])body.getObject(FileChunk.toString(-41+63, ""));
	                            			}
	                            			catch(Exception e) {}
	                            			
	                            			// Only frames that yield picture data are kept.
	                            			if (pictureData != null)
	                            			{
		                            			ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
		                            			attachedPicture.setTextEncoding(textEncoding);
		                            			attachedPicture.setPictureType(pictureType);
		                            			attachedPicture.setPictureData(pictureData);
		                            			if (mimeType != null)
		                            				attachedPicture.setMimeType(mimeType);
		                            			if (description != null)
		                            				attachedPicture.setDescription(description);
		                            			attachedPictures.put(new Integer(pictureType), attachedPicture);
	                            			}
	                            		}
	                            	}
	                            	
                            		//check for override names
                                	Map mp3Tag = (Map)mp3TagMap.get(id2);
                                	// When an override entry exists, its value under a fixed key
                                	// names the AMF key; without that value the raw identifier is
                                	// used. matched counts every value put, so repeated keys still
                                	// raise it.
                                	if (mp3Tag != null)
                                	{
                                		String key = (String)mp3Tag.get(Base64.substring("", 114+32));
                                		if (key != null)
                                			amfObj.put(key, new AMFDataItem(desc));
                                		else
                                			amfObj.put(id, new AMFDataItem(desc));
                                	}
                                	else
                                		amfObj.put(id, new AMFDataItem(desc));
	                                matched++;
	                            }
							}
        		    	}
        		    	catch (UnsupportedOperationException e)
        		    	{
        					//keep going
    	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(57*41, "")+id+FileChunk.toString(99-57, "")+desc+FileChunk.toString(-50-31, "")+e.toString());
        		    	}
        		    	catch (Exception e)
        		    	{
        					//keep going
    	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(57*27, "")+id+Base64.substring("", 37*49)+desc+FileChunk.toString(1418/221, "")+e.toString());
        		    	}
        		    }
        		}
	                    
            	// ID3v1 fields are copied one at a time, each in its own try, only when non-empty,
            	// under a fixed id per field. When the override map has an entry for that id, its
            	// value under a fixed key becomes the AMF key.
            	if (file.hasID3v1Tag())
            	{
                	AbstractID3v1 frame = file.getID3v1Tag();

    		    	try
    		    	{
            			if ((frame.getSongTitle() != null) && (frame.getSongTitle().length() > 0))
            			{
	                		String id = Base64.substring("", 41*19);
	                		String desc = frame.getSongTitle();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(Base64.substring("", 24+85)), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
            			}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(683/120, "")+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(33*37, "")+e.toString());
    		    	}

    		    	try
    		    	{
	            		if ((frame.getLeadArtist() != null) && (frame.getLeadArtist().length() > 0))
	            		{
	                		String id = FileChunk.toString(91+121, "");
	                		String desc = frame.getLeadArtist();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(Base64.substring("", 26-(-43))), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
	            		}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(51-(-6), "")+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 43*21)+e.toString());
    		    	}

    		    	try
    		    	{
            			if ((frame.getAlbumTitle() != null) && (frame.getAlbumTitle().length() > 0))
            			{
	                		String id = Base64.substring("", 41*27);
	                		String desc = frame.getAlbumTitle();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(FileChunk.toString(493/145, "")), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
            			}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(841/244, "")+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", -17-(-64))+e.toString());
    		    	}

    		    	try
    		    	{
            			if ((frame.getYearReleased() != null) && (frame.getYearReleased().length() > 0))
            			{
	                		String id = FileChunk.toString(823/171, "");
	                		String desc = frame.getYearReleased();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(Base64.substring("", 42-1)), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
            			}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 13*61)+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(49+113, "")+e.toString());
    		    	}

    		    	try
    		    	{
            			if ((frame.getSongComment() != null) && (frame.getSongComment().length() > 0))
            			{
	                		String id = FileChunk.toString(930/241, "");
	                		String desc = frame.getSongComment();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(FileChunk.toString(57*7, "")), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
            			}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(15*5, "")+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(126+49, "")+e.toString());
    		    	}

    		    	try
    		    	{
            			if ((frame.getSongGenre() != null) && (frame.getSongGenre().length() > 0))
            			{
	                		String id = FileChunk.toString(722/167, "");
	                		String desc = frame.getSongGenre();
                        	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(FileChunk.toString(17*59, "")), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
                		}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", -50-62)+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(43+15, "")+e.toString());
    		    	}

    		    	try
    		    	{
            			if ((frame.getTrackNumberOnAlbum() != null) && (frame.getTrackNumberOnAlbum().length() > 0))
            			{
	                		String id = Base64.substring("", 119-76);
	                		String desc = frame.getTrackNumberOnAlbum();
	
                        	Map mp3Tag = (Map)mp3TagMap.get(id);
                        	if (mp3Tag != null)
                        		amfObj.put((String)mp3Tag.get(Base64.substring("", 29*55)), new AMFDataItem(desc));
                        	else
                        		amfObj.put(id, new AMFDataItem(desc));
	                		matched++;
            			}
    		    	}
    		    	catch (UnsupportedOperationException e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.toString(55-(-27), "")+e.toString());
    		    	}
    		    	catch (Exception e)
    		    	{
    					//keep going
	        		    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 1377/245)+e.toString());
    		    	}
            	}
        	}
        	
			// The logger is kept only when debug is on, so the per-key dump below is skipped
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger=null;
			
			// Clearing here drops entries from a previous open. Because readMetadata adds its
			// duration entry after this call, the list ends with the tag entry first and the
			// duration entry second.
			metaData = null;
			
			if (matched > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					// Walks the keys by index, up to matched.
					for(int i = 0; i < matched; i++)
					{
						String key = amfObj.getKey(i);
						AMFDataItem dataItem = (AMFDataItem)amfObj.get(key);
						logger.debug(FileChunk.toString(675/212, "")+key+""+dataItem.toString());
					}
				}
				
				// A name item plus the tag object, serialized into one buffer.
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(Base64.substring("", 431/99)));
				list.add(amfObj);

				byte buffer[] = list.serialize();
				
				metaData.add(ByteBuffer.wrap(buffer));
			}
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(77-60, "")+e.toString());
    		e.printStackTrace();
        }

        try
        {
        	// Closed outside the main try so it runs after a caught failure too.
        	if (mafReader != null)
        		mafReader.close();
        }
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 110+45)+e.toString());
        }
	}


	/**
	 * Null when neither a tag entry nor a duration entry was added.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Does nothing before open or after close; otherwise the next readFrame returns the first
	 * frame again. currentSample is not reset.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Integer conversion that rounds down: sample 66150 at 44100 Hz is 1500 ms. A frequency of 0
	 * makes the division throw ArithmeticException.
	 */
	protected long sample2TC(long sample)
	{
		return (sample*1000)/frequency;
	}

	/**
	 * Inverse of sample2TC with the same truncation: 1500 ms at 44100 Hz is sample 66150.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc*frequency)/1000;
	}
	
	/**
	 * Marks the client as active; seek calls it around the probe read and decode.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Maps a timecode linearly onto the stream's bytes, then looks for a frame near that byte so
	 * playback starts on a frame. Returns null only when the file does not exist; any other
	 * failure falls back to the first frame at timecode 0.
	 */
	public PlaylistSeekResult seek(long seekTC, int navType)
	{
		PlaylistSeekResult result = null;

		// Negative timecodes become 0, and later timecodes are capped at duration.
		if (seekTC <= 0)
			seekTC = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0) 
		{
			if (seekTC > duration)
				seekTC = duration;

			long seekPos=-1;
			long seekSample=0;
			IRandomAccessReader seekFile=null;
			if (seekTC <= 0) //seek off the beginning 
			{
				seekPos=headerOffset;
				seekSample=0;
			}
			else
			{
				long totalSize=streamSize;
				// Example: headerOffset 128, streamSize 4,000,000, duration 250,000 ms and seekTC
				// 62,500 give 128 + 1,000,000 = 1,000,128. Only a seekTC equal to duration reaches
				// the end branch.
				long curPos=headerOffset+(totalSize*seekTC)/duration;
				if (curPos >= (headerOffset+totalSize)) //seek off the end
				{
					seekPos=headerOffset+totalSize;
					seekSample=maxFrames*samplesPerFrame;
				}
				else
				{
					try
					{
						// The probe uses its own reader, which is closed below whether or not it
						// succeeds.
						seekFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						seekFile.open();
	
						long bytesInBuffer=SYNCBLOCKSIZE;
						//if past end of file rewind find last varified sample
						if ((curPos+bytesInBuffer) > seekFile.length())
						{
							long tmpFrameSize=256;
							if (maxFrames > 0)
								tmpFrameSize=totalSize/maxFrames;
							if (tmpFrameSize > 0)
							{
								if (tmpFrameSize < curPos)
									curPos-=tmpFrameSize;
							}
							bytesInBuffer=seekFile.length()-curPos;
						}
						seekFile.seek(curPos);
	
						byte[] buf = new byte[(int)bytesInBuffer];
						touchClient();
						seekFile.read(buf, 0, buf.length);
						touchClient();
	
						// A non-negative result is used as the offset of a frame inside the
						// buffer. The sample is scaled from the requested timecode, not from that
						// offset: 10,000 frames of 1152 samples at a quarter of the duration give
						// sample 2,880,000.
						int testSize = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						touchClient();
						if (testSize >= 0)
						{
							seekPos=curPos+testSize;
							seekSample=(maxFrames*samplesPerFrame*seekTC)/duration;
						}
						else if (((seekTC*100.0)/duration) > 95.0)
						{
							seekPos=headerOffset+totalSize;
							seekSample=maxFrames*samplesPerFrame;
						}
					}
					catch (Exception e) {}
				}
			}
			try	{ if (seekFile != null)	seekFile.close(); }	catch (Exception e) {}
			seekFile=null;
	
			if (seekPos >= 0)
			{
				result = new PlaylistSeekResult(0);
				// The reported timecode is recomputed from the sample, so truncation can make it
				// differ slightly from seekTC. 8 is the same value writePackets uses as its packet
				// type.
				result.setResults(new MP3StreamPosition(seekPos, seekSample), sample2TC(seekSample), 8, 0);
				result.setVideoStreamPos(null);
			}
		}

		if (result == null)
		{
			long seekPos=headerOffset;
			long seekSample=0;
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(seekPos, seekSample), 0, 8, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}

	/**
	 * Captures currentSample and the underlying reader's pointer. A failure is logged, and the
	 * position is returned with whatever was set before it.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition sp = new MP3StreamPosition();
		try
		{
			sp.setSample(currentSample);
			if (fileStream != null)
				sp.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",-33-34)+e.toString());
		}
		return sp;
	}

	/**
	 * The position must be an MP3StreamPosition; the cast happens outside the try, so any other
	 * type throws. The byte offset goes to the read-ahead wrapper, so the next readFrame starts
	 * there.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition iStreamPos)
	{
		MP3StreamPosition sp = (MP3StreamPosition)iStreamPos;
		try
		{
			if (fileReader != null)
				fileReader.seek(sp.getFilePos());
			currentSample = sp.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(118+59, "")+e.toString());
		}
	}


	public int rewriteLastPacket(int track, long rewriteTimecode, boolean isSnapshot, IMediaStream stream, OutputStream writer, AMFObj amfObj, PlaylistCursor cursor, long[] stats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback()
	{

	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream writer, AMFObj amfObj, AMFObj preRollObj, AMFObj amfExtObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean fastPlayForwards)
	{
		return 0;
	}

	/**
	 * Reads frames and writes each one to writer as chunked audio, returning the bytes written. It
	 * ends at once with hitEnd for tag-only mode, no duration or no bitstream. With endTC 0 one
	 * frame is sent per call. Otherwise frames are sent until the last audio timecode reaches
	 * endTC, a frame has zero size, the cursor asks to break, or the file ends, and only the last
	 * of these sets hitEnd.
	 */
	public int writePackets(IMediaStream stream, OutputStream writer, AMFObj amfObj, AMFObj preRollObj, AMFObj amfExtObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean isSnapshot)
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}

		Header h = null;
		int packets = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		// Local copy of currentSample, written back to the field after each frame sent.
		long currentSample = this.currentSample;

		long endTC = writeControl.getMaxTC();

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					boolean sendAbsPackets = cursor.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						int streamId = amfObj.getId();
						// This reader's stream source id, compared with the one last sent on
						// amfObj.
						int src = this.stream.getSrc();
						// The message length is the frame body plus 5 bytes: the codec byte and
						// the 4-byte sync header written ahead of it.
						int packetSize = bitstream.framesize+5;
						int packetType = 8;

						boolean packetNew = amfObj.isNew();
						// A pending absolute timecode forces the 4 source bytes, giving a 12-byte
						// header.
						packetNew |= sendAbsPackets;
						amfObj.setNew(false);

						long delta = 0;
						// Absolute mode sends the frame's own time plus the cursor's start offset
						// and clears the request. A negative result drops the frame without
						// advancing currentSample, and because the request is already cleared the
						// next frame is timed relatively. Relative mode sends the gap since the
						// last audio timecode: sample 44100 at 44100 Hz with lastAudioTC 974 gives
						// 26 ms.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							delta = sample2TC(currentSample)+cursor.getStartTCOffset();
							if (delta < 0)
							{
								bitstream.closeFrame();	
								continue;
							}
						}
						else
							delta = sample2TC(currentSample)-lastAudioTC;

						// Cursor, results and the field are all updated before any bytes are
						// written.
						lastAudioTC += delta;
						currentSample += samplesPerFrame;

						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						this.currentSample = currentSample;

						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						packets++;

						int headerSize = 1;

						// Snapshots send timecode 0 but still advance the cursor's timecodes.
						if (isSnapshot)
							delta = 0;

						/*
						 * Writes out Header Byte
						 * Bits 0-5 Packet ID (AMF File Specific)
						 * Bits 6-7 Packet Header Size 0=12, 1=8, 2=4, 3=1
						 */
						workBuffer[0] = (byte)(0xff & streamId);

						// Src Stream Id
						if ((packetNew) || (amfObj.getSrc() != src))
						{
							// The source id goes little-endian into bytes 8 to 11; a change of
							// source also marks the packet new.
							workBuffer[8] = (byte)(0xff & src);
							workBuffer[9] = (byte)(0xff & (src >> 8));
							workBuffer[10] = (byte)(0xff & (src >> 16));
							workBuffer[11] = (byte)(0xff & (src >> 24));
							amfObj.setSrc(src);
							headerSize += 4;
							packetNew = true;
						}
						// packet size and type (always send)
						if ((packetNew) || (amfObj.getSize() != packetSize))
						{
						}
						// Size (3 bytes, big-endian) and type always go into bytes 4 to 7. With
						// the timecode also always written, the header is 8 bytes, or 12 with the
						// source.
						workBuffer[4] = (byte)(0xff & (packetSize >> 16));
						workBuffer[5] = (byte)(0xff & (packetSize >> 8));
						workBuffer[6] = (byte)(0xff & packetSize);
						workBuffer[7] = (byte)(packetType);
						amfObj.setSize(packetSize);
						amfObj.setType(packetType);
						headerSize += 4;

						// packet timecode
						boolean useFourByteTimecode = false;
						boolean alwaysWriteTimecode = true;
						if (alwaysWriteTimecode || (amfObj.getTimecode() != delta))
						{
							// Timecodes from 0xffffff up are sent as 0xffffff, with the full value
							// in 4 extra bytes after the header and after each continuation
							// header.
							if (delta >= 0x00ffffffL)
							{
								workBuffer[1] = (byte)0xff;
								workBuffer[2] = (byte)0xff;
								workBuffer[3] = (byte)0xff;
								useFourByteTimecode = true;
							}
							else
							{
								workBuffer[1] = (byte)(0xffL & (delta >> 16));
								workBuffer[2] = (byte)(0xffL & (delta >> 8));
								workBuffer[3] = (byte)(0xffL & delta);
							}
							amfObj.setTimecode(delta);
							headerSize += 3;
						}

						// Debug aid: headers of 4 bytes or less are logged as errors, larger ones
						// as info.
						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String size = FileChunk.toString(59*3, "")+headerSize;
							if (headerSize <= 4)
								WMSLoggerFactory.getLogger(null).error(size);
							else
								WMSLoggerFactory.getLogger(null).info(size);
						}

						//Send the header with a two byte stream id
						if (streamId >= 64)
						{
							// Stream ids of 64 and up use a two-byte basic header carrying id-64
							// with the same format bits. The rest of workBuffer after byte 0
							// follows, so one extra byte is counted.
							byte[] extendedStreamId = new byte[2];
							switch (headerSize) //1,4,8,12
							{
								case 1:
									extendedStreamId[0] = (byte)0xc0;
									break;
								case 4:
									extendedStreamId[0] = (byte)0x80;
									break;
								case 8:
									extendedStreamId[0] = (byte)0x40;
									break;
								case 12:
									extendedStreamId[0] = (byte)0x00;
									break;
							}
							extendedStreamId[1] = (byte)((streamId-64) & 0xff);
							writer.write(extendedStreamId,0,2);
							writer.write(workBuffer, 1, headerSize-1);	//rest of header
							totalSize += headerSize+1;
						}
						else	//Just send the standard byte header
						{
							// Only the 8-byte and 12-byte cases arise here, so the format bits are
							// 0x40 or left clear.
							switch (headerSize) //1,4,8,12
							{
								case 1:
									workBuffer[0] |= 0xC0;
									break;
								case 4:
									workBuffer[0] |= 0x80;
									break;
								case 8:
									workBuffer[0] |= 0x40;
									break;
								case 12:
									workBuffer[0] |= 0x00;
									break;
							}
							writer.write(workBuffer, 0, headerSize);	//header

							totalSize += headerSize;
						}
						if (useFourByteTimecode)
						{
							workBuffer[0] = (byte)(0xffL & (delta >> 24));
							workBuffer[1] = (byte)(0xffL & (delta >> 16));
							workBuffer[2] = (byte)(0xffL & (delta >> 8));
							workBuffer[3] = (byte)(0xffL & delta);
							writer.write(workBuffer, 0, 4);
							totalSize += 4;
						}

						// The codec byte and the 4-byte sync header open the message body; they
						// are the 5 bytes counted in packetSize and in the first chunk's datapos.
						h.getSyncHeader(syncHeader);
						writer.write(packetHeader, 0, 1);
						totalSize++;
						writer.write(syncHeader, 0, 4);
						totalSize += 4;
						// stats[1] counts frames; stats[0] receives the byte total at the end.
						stats[1]++;

						if (packetSize > 0)
						{
							// the first chunk already carries the codec byte and the sync header
							int datapos = 5;
							int allread = 0;
							int size = bitstream.framesize;

							boolean firsttime = true;
							do
							{
								// Continuation chunks carry only a one-byte format-3 header (two
								// bytes for ids of 64 and up), plus the extended timecode when it
								// is used.
								if (!firsttime)
								{
									if (streamId >= 64)
									{
										workBuffer[0] = (byte)0xc0;
										workBuffer[1] = (byte)((streamId-64) & 0xff);
										writer.write(workBuffer, 0, 2);
										totalSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xff & streamId);
										workBuffer[0] |= 0xc0;
										writer.write(workBuffer, 0, 1);
										totalSize += 1;
									}
	
									if (useFourByteTimecode)
									{
										workBuffer[0] = (byte)(0xffL & (delta >> 24));
										workBuffer[1] = (byte)(0xffL & (delta >> 16));
										workBuffer[2] = (byte)(0xffL & (delta >> 8));
										workBuffer[3] = (byte)(0xffL & delta);
										writer.write(workBuffer, 0, 4);
										totalSize += 4;	
									}
								}
								firsttime = false;
								// Each chunk carries at most the write control's chunk size in
								// body bytes, and the first carries 5 fewer. Example: a chunk size
								// of 128 and a 417-byte frame give 123, 128, 128 and 38.
								int read = cursor.getWriteControl().getChunkSize()-datapos;
								if (read > size-allread)
									read = size-allread;
	
								try
								{
									writer.write(bitstream.frame_bytes, allread, read);
									totalSize += read;
								}
								catch (Exception e)
								{
									// A failed write is logged and still counted as read, so the
									// loop moves on to the next chunk.
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(24+13, "")+allread+""+read+Base64.substring("", 53*15)+e.toString());
								}
								allread += read;
								datapos = 0;
							} while (allread != size);
						}
						bitstream.closeFrame();	
						if (endTC == 0)
						{
							if (packets > 0)
								break;
						}
						else if (lastAudioTC >= endTC)
							break;
					}
					else
					{
						// A frame with no body stops the loop without setting hitEnd; the error is
						// logged only the first time per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(1570/251, "")+bitstream.framesize+Base64.substring("", 93+90));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			if (h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(35-61, "")+e.toString());
			e.printStackTrace();
		}

		// The byte total is reported even after a caught exception.
		results.setTotalSize(totalSize);
		stats[0] += totalSize;
		return totalSize;
	}

	/**
	 * Returns the cached duration once readMetadata has set it, 0 included. Otherwise it probes
	 * the file with its own reader and bitstream, using locals that shadow the fields, so nothing
	 * is stored. A probe failure before the duration is computed yields 0.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		boolean loopback = false;
		long duration = 0;
		int rate = 0;
		int rateBitstrm = 0;
		long streamSize = 0;
		long foundDuration = 0;

	    Bitstream frameBitstream = null;
	    IRandomAccessReader reader = null;

        try
        { 
		    reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		    reader.open();
		    
		    frameBitstream = new Bitstream(reader);
		    
			Header h = frameBitstream.readFrame();
			if (h != null)
			{
				rate = h.frequency();
				rateBitstrm = h.samples_per_frame();
				long hdr = frameBitstream.header_pos();
				long tail = frameBitstream.tail_size();
				long length = reader.length();
				streamSize = length-hdr-tail;
				loopback = h.vbr();
				int max = h.max_number_of_frames((int)streamSize);
				if (rate > 0)
					duration = Math.round((1000.0*rateBitstrm*max)/rate);
				else
					duration = 0;
				frameBitstream.closeFrame();
			}
			frameBitstream.close();
			reader.close();
			foundDuration = duration;
        }
        catch (Exception e) {}
		
		if (calculateMoreAccurateFrameSize && !loopback)
		{
			try
			{
				frameBitstream.rewind();
				long readAheadPos=-1;
				int calcCount = 0;
				int frameBytes = 0;
				while (true)
				{
					if (readAheadPos > 0)
					{
						frameBytes += (int)(reader.getFilePointer()-readAheadPos);
						calcCount++;
						if (calcCount > calculateMoreAccurateFrameWindow)
							break;
					}
						
					readAheadPos = reader.getFilePointer();
					if (frameBitstream.readFrame() == null)
						break;
					frameBitstream.closeFrame();
				}
				
				if (calcCount > 0)
				{
					double size = (double)frameBytes/(double)calcCount;
					if (size > 0)
					{
						int frameCount = (int)Math.round(streamSize/size);
						if (rate > 0)
							duration = Math.round((1000.0*rateBitstrm*frameCount)/rate);
						foundDuration = duration;
					}
				}
			}
			catch (Exception e) {}
		}

		try
		{
			if (reader != null)
		   		reader.close();
		}
		catch (Exception e) {}
		reader = null;
		
		return foundDuration;
	}

	/**
	 * 0 before init.
	 */
	public long getLength()
	{
		return fileStream != null?fileStream.length():0;
	}

	/**
	 * Requires init, since fileStream is used without a null check.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	
	
	public int sendZeroLengthPacket(int track, int gen, boolean writeAbsTC, IMediaStream stream, OutputStream writer, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, boolean forceRewrite)
	{
		return 0;
	}

	/**
	 * Follows the same frame walk, timing and stop rules as the writer variant. Each frame becomes
	 * an AMFPacket appended to packets and stamped with lastAudioTC instead of a delta, no chunk
	 * headers are built, and the return value sums the packet sizes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}

		Header h = null;
		int packetCount = 0;
		long lastAudioTC = cursor.getLastAudioTC();
		long currentSample = this.currentSample;

		long endTC = writeControl.getMaxTC();

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						long delta = 0;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);

							delta = sample2TC(currentSample)+cursor.getStartTCOffset();
							if (delta < 0)
							{
								bitstream.closeFrame();	
								continue;
							}
						}
						else
							delta = sample2TC(currentSample)-lastAudioTC;

						lastAudioTC += delta;
						currentSample += samplesPerFrame;

						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						this.currentSample = currentSample;

						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						packetCount++;

						AMFPacket packet = createPacket(h);
						
						packet.setAbsTimecode(lastAudioTC);
						packets.add(packet);

						int packetSize = packet.getSize();

						totalSize += packetSize;
						stats[1]++;

						// The frame is closed only after createPacket has used its bytes.
						bitstream.closeFrame();	
						if (endTC == 0)
						{
							if (packetCount > 0)
								break;
						}
						else if (lastAudioTC >= endTC)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",61*57)+bitstream.framesize+Base64.substring("", 37*43));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			if (h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",-23-(-10))+e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(totalSize);
		stats[0] += totalSize;
		return totalSize;
	}

	/**
	 * Builds one audio packet of framesize+5 bytes. Index 0 gets the codec byte set by
	 * readMetadata, and the two addDataEx calls add the 4-byte sync header and the frame body.
	 * Both writePackets variants call it before closeFrame for the current frame.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize+4+1);
		try
		{
			packet.getData()[0] = packetHeader[0];

			h.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("",33*47)+e.toString());
			e.printStackTrace();
		}
		return packet;
	}

}
