/*
 * Reads an indexed media container file and streams its video, audio and data samples as chunked
 * packets, either written as bytes to an output stream or collected as packet objects. init
 * creates two random access readers on the file. open parses the container index, builds a cursor
 * that interleaves the selected tracks in time order, and builds one metadata packet. The write
 * methods then advance that shared cursor under a shared lock, reading sample bytes through
 * background read-ahead requests and sending codec configuration packets whenever a sample's
 * description index changes. Seeking computes sample positions for the caller to apply, and the
 * expected call order is setMediaReaderItem, setProperties, init, open, then seek or write calls,
 * and finally close.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The class is also its own converter of data-track samples to AMF, through dataDataToAMFHandler,
 * which newly created read-ahead requests receive.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Supplies the file extension in init, so setMediaReaderItem must be called before init.
	 */
	protected MediaReaderItem 		mediaReaderItem = null;
	protected IMediaStream 			stream = null;
	/**
	 * Monitor that guards cursor movement in open and in every write loop. init replaces it with
	 * the stream object when a stream is given, so code that synchronizes on the stream also
	 * excludes this reader.
	 */
	protected Object 				lock = new Object();
	protected String 				mediaReaderType = FileChunk.toString(25 * 55, "");
	protected String 				mediaReaderExt = Base64.substring("", 77 + 125);
	
	protected String 				basePath = "";
	protected String 				mediaName = "";
	protected String 				mediaExtension = FileChunk.toString(43 - -53, "");
	
	protected QTMediaContainer 		container = null;
	/**
	 * Main playback cursor, created in open and nulled in close; the write methods read and
	 * advance its position, and seek results are applied to it.
	 */
	protected H264Cursor			cursor = null;
	/**
	 * Passed to the H264Cursor constructor in open, so setCursorType only takes effect on the next
	 * open.
	 */
	protected int					cursorType = 2;	
	/**
	 * Separate cursor used only to plan read-ahead windows, so planning never moves the playback
	 * cursor.
	 */
	protected H264Cursor			cursorReadAhead = null;
	/**
	 * Read-ahead request whose buffered packets are being consumed; nextReadAhead is the window
	 * after it, started once a packet past the current request's trigger point has been served.
	 */
	protected H264ReadAheadRequest	currReadAhead = null;
	protected H264ReadAheadRequest	nextReadAhead = null;
	/**
	 * When true, read-ahead requests that no longer cover the wanted sample are kept in
	 * readAheadCache and cleared for reuse instead of being dropped.
	 */
	protected boolean				cacheReadAhead = false;
	protected List<H264ReadAheadRequest>	readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Target payload bytes per read-ahead window; a window keeps adding samples until their total
	 * exceeds this, so it can overshoot by up to one sample.
	 */
	protected int					readAheadSize = 65536;
	/**
	 * Defaults to half the window, 32768 for the 65536 default; setProperties recomputes it from
	 * the configured size before applying any explicit override.
	 */
	protected int					readAheadTrigger = readAheadSize / 2;
	/**
	 * Index buffer size handed to the parse context in open, 16384 bytes by default.
	 */
	protected int					indexBufferSize = 4*4*1024;
	/**
	 * Decides whether readMetadata reports the display size or the coded frame size under the
	 * primary width and height keys.
	 */
	protected boolean				useDisplaySize = true;
	
	protected IRandomAccessReader 	videoFileStream = null;
	protected IRandomAccessReader 	metaFileStream = null;
	/**
	 * List of ByteBuffers built by readMetadata and returned by getMetadata; null when nothing is
	 * open.
	 */
	protected List 					metaData = null;
	/**
	 * Milliseconds, -1 until readMetadata computes it; while it is negative, getDuration parses
	 * the file itself.
	 */
	protected long					duration = -1;
	protected long					length = 0;
	/**
	 * Taken from the cursor in open; writePackets compares the current sample with this count
	 * minus one to detect the final video sample.
	 */
	protected long 					videoSampleCount = -1;
	protected long 					audioSampleCount = -1;
	protected long  				dataSampleCount = -1;
	
	
	/**
	 * Scratch array shared by all packet writers for header bytes and payload prefix bytes;
	 * checkWorkBuffer grows it to the chunk size and never shrinks it.
	 */
	protected byte[]				chunkWorkBuffer = null;		
	/**
	 * Per-packet header slots filled by the write loops: index 0 is the packet type, 1 the payload
	 * length, 2 the timecode and 3 the first payload byte.
	 */
	protected int[]					chunkHeaderValues = null;
	protected boolean				doSendVideoTrakInfo = false;
	protected boolean				doSendAudioTrakInfo = false;
	/**
	 * Armed by startPlayback and cleared by the next writeGeneratedKeyFrame call, so enhanced seek
	 * commands bracket at most one generated key frame run per playback start.
	 */
	protected boolean				doSendEnhanceSeek = false;
	/**
	 * Suppresses repeated open warnings for this reader; a successful open of both readers resets
	 * it.
	 */
	protected boolean				errorReported = false;
	/**
	 * audioType is the first payload byte of every audio packet and audioExtraSize the prefix
	 * length in front of audio data; readMetadata may switch them to 0x2f and 1, together with
	 * audioCodec 2.
	 */
	protected int					audioType = 0xaf;
	protected int					audioExtraSize = 2;
	protected String				randomAccessReaderClass = Base64.substring("", 368 / 91);
	protected IApplicationInstance	appInstance = null;
	/**
	 * Compared with 7 in writePackets: with that value, video samples are still processed when the
	 * stream does not receive video, but are written with an empty payload.
	 */
	protected int 					videoCodec = 7;
	protected int 					audioCodec = 10;
	/**
	 * Copied into the parse context in open to choose whether the audio and video tracks are
	 * parsed.
	 */
	protected boolean 				openAudioTrack = true;
	protected boolean 				openVideoTrack = true;
	/**
	 * Select which video, audio and data track the cursor, metadata and codec lookups use; changes
	 * take effect on the next open.
	 */
	protected int 					trackIndexVideo = 0;
	protected int 					trackIndexAudio = 0;
	protected int 					trackIndexData = 0;
	protected String 				trackDataCharSet = Base64.substring("", 935 / 163);
	protected long					onMetadataSample = -1;		// sample containing the onMetaData packet
	/**
	 * Converter given to newly created read-ahead requests for data-track samples; it defaults to
	 * this reader's own dataDataToAMF.
	 */
	protected IQTDataDataToAMF		dataDataToAMFHandler = this;

	static long nullTimecode = -1;
	
	/**
	 * Allocates the five header slots up front; chunkWorkBuffer stays null until a write method
	 * sizes it.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];				
	}

	/**
	 * Reads tuning values from the properties, each keeping its current value as default. The
	 * trigger is recomputed as half the new read-ahead size before its own property is read, so a
	 * configured size of 131072 without a trigger property yields a trigger of 65536.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.toString(853 / 226, ""), readAheadSize);
		readAheadTrigger = (readAheadSize/2);
		readAheadTrigger = props.getPropertyInt(Base64.substring("", 38 - -41), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.substring("", -50 - 56), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(FileChunk.toString(736 / 174, ""), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.substring("", 13 * 5), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(Base64.substring("", 51 + 65), useDisplaySize);
		
		// Debug output only, listing the effective values after configuration.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 51 * 53)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(-12 - 61, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", -30 - 4)+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 430 / 104)+randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem item)
	{
		mediaReaderItem =item;		
	}
	
	/**
	 * Records context without opening anything: it stores the path and name, takes the extension
	 * from the media reader item and creates two readers on the same file, one for parsing the
	 * index and one for sample payloads. mediaReaderItem must already be set and prefix must be
	 * non-null, since it is lowercased.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String prefix, String path, String name)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Using the stream as the lock ties this reader's cursor updates to the stream's own
		// synchronization.
		lock = stream!=null ? stream : lock;
		mediaReaderType = prefix.toLowerCase();
		mediaReaderExt = mediaReaderType;

		basePath = path;
		mediaName = name;			
		mediaExtension = mediaReaderItem.getFileExtension();

		// Two independent readers let index parsing and payload reads keep separate file
		// positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		appInstance.notifyMediaReaderInit(this,stream);

	}	
	
	/**
	 * Opens both readers, parses the container index, builds the interleaving cursor over the
	 * selected tracks and extracts metadata, all under the lock. Failures are logged once and
	 * leave container null, which is how isOpen reports failure; streamType and playStreamName are
	 * not read here.
	 */
	public void open(String streamType, String playStreamName)
	{
		
		synchronized(lock)
		{
	
			// Reopening first releases the previous readers, cursor and metadata through close.
			if (metaFileStream.isOpen())
				close();
	
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.substring("", -65 - 33)+e.toString(), null, FileChunk.toString(671 / 111, ""), "", 404, mediaName);
				errorReported = true;
			}
	
			// Parsing runs only if the index reader actually opened; an open failure above skips
			// straight to the end of the method.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					this.length = metaFileStream.length();					
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					// The parse context carries the track selection and buffer size; a null result
					// means the file could not be parsed as a container.
					container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), context);
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this,stream);
						QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						
						// The cursor merges samples of the three chosen tracks in time order; any
						// of the tracks may be null when the file lacks it.
						cursor = new H264Cursor(videoTrack,audioTrack,dataTrack,cursorType);
						
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
	
						// Metadata must be read after the cursor exists, because readMetadata
						// scans the first data samples through it and then restores its position.
						readMetadata();
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// When the parse context reports no remaining references to the index
						// reader, that reader is closed and nulled; from then on payloads and the
						// file length go through videoFileStream.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
							
					// Reached both after a failed parse and after a successful setup, but only
					// warns in the first case.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.substring("", 35 - 13), null, Base64.substring("", -61 - 4), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.toString(53 * 23, "")+e.toString(), null, FileChunk.toString(29 * 61, ""), "", 404, mediaName);
					errorReported = true;
					// Any exception during parsing or metadata extraction leaves the reader
					// reporting not open.
					container = null;
				}
			}
		}
		
	}

	/**
	 * Open means a parsed container exists, not merely that the file readers are open.
	 */
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Releases readers and cursor and resets all derived state to the values open expects before
	 * parsing, so a later open starts fresh. Errors while closing are logged and do not stop the
	 * reset or the close notification.
	 */
	public void close()
	{
		// Clearing the container first makes every write, seek and position method return early
		// from here on.
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 23 + 73)+e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this,stream);
		
	}

	/**
	 * Builds the single metadata packet. It first looks among the leading data samples for an
	 * embedded metadata packet and merges its properties, then adds per-track descriptions, audio
	 * and video properties, the moov offset and the longest track duration. Finally it serializes
	 * a name string followed by the property array into metaData. It must run after the cursor is
	 * built, and it undoes its cursor scan with a saved stream position.
	 */
	@SuppressWarnings("unchecked")
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();

		// get the video and audio atoms
		AMFDataMixedArray metadataProps = new AMFDataMixedArray();
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// look for an onMetaData packet among the first data samples at time zero
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			// The scan below moves the shared playback cursor, so its position is saved here and
			// restored afterwards.
			IMediaReaderStreamPosition savePosition = getStreamPosition();
			// At most ten samples are inspected, and the scan also stops at the first sample with
			// a nonzero time, so only packets at time zero can supply embedded metadata.
			int packetCount = 10;
			for (int i = 0; i < packetCount; i++)
			{
				int packetType = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
				// Types 18 and 15 are the data packet types; audio and video samples are stepped
				// over.
				if (packetType == 18 || packetType == 15)
				{
					try
					{
						long currOffset = cursor.getFileLoc();
						long packetDataSize = cursor.getSize();
						if (packetDataSize > 0)
						{
							// Reads the whole sample while holding the payload reader's monitor,
							// so its seek and read are not interleaved with another read on that
							// reader.
							byte[] packetData = new byte[(int) packetDataSize];
							int packetDataRead = 0;
							synchronized(videoFileStream)
							{
								videoFileStream.seek(currOffset);
								packetDataRead = videoFileStream.read(packetData, 0, (int)packetDataSize);
							}
							// A short read skips the sample; no retry is made.
							if(packetDataRead == packetDataSize)
							{
								AMFDataList onMetadataList = new AMFDataList(packetData);
								// 2: string, 3: object, 8: mixed array
								if ((onMetadataList != null && onMetadataList.size() > 1 && (onMetadataList.get(0).getType() == AMFData.DATA_TYPE_STRING)))
								{
									// A leading string equal to a fixed name is removed, so a
									// packet with that extra prefix string is handled like one
									// without it.
									if(onMetadataList.getString(0).equals(FileChunk.toString(16 - 21, "")))
										onMetadataList.remove(0);
									
									// A list is merged only if its first item is a string matching
									// the metadata name, ignoring case, and its second item is an
									// object or a mixed array.
									if ((onMetadataList.size() > 1) && (onMetadataList.get(0).getType() == AMFData.DATA_TYPE_STRING) && onMetadataList.getString(0).equalsIgnoreCase(FileChunk.toString(293 / 46, "")))
									{
										int props2Type = onMetadataList.get(1).getType();
										if (props2Type == AMFData.DATA_TYPE_OBJECT || props2Type == AMFData.DATA_TYPE_MIXED_ARRAY)
										{
											if (props2Type == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj onMetadataProps = (AMFDataObj) onMetadataList.get(1);
												// The unchecked double cast views the raw key list
												// as strings; each key and value is copied into the
												// generated properties.
												for (String key : (List<String>) (List) onMetadataProps.getKeys())
													metadataProps.put(key, onMetadataProps.get(key));
											}
											else if (props2Type == AMFData.DATA_TYPE_MIXED_ARRAY)
											{
												AMFDataMixedArray onMetadataProps = (AMFDataMixedArray) onMetadataList.get(1);
												for (String key : (List<String>) (List) onMetadataProps.getKeys())
													metadataProps.put(key, onMetadataProps.get(key));
											}
											// Recording the sample makes every write loop skip it
											// later, since its properties now travel in the
											// generated metadata packet.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e){}
				}
	
				// Stops after the first merged packet, so any later metadata packets at time zero
				// are delivered as ordinary data.
				if (onMetadataSample >= 0)
					break;
				
				// The cursor interleaves all tracks, so audio and video samples are stepped over
				// too and each counts toward the ten.
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
	
			setStreamPosition(savePosition);
		}
		
		// find trak info
		AMFDataArray tracks = new AMFDataArray();
		// One descriptive object is built per track in the file, not only for the selected track
		// indices.
		int nt = moovAtom.getTrakCount();
		for (int j = 0; j < nt; j++)
		{
			QTAtomtrak trak = moovAtom.getTrak(j);
			if (trak != null)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.toString(-4 - -8, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trackObj.put(Base64.substring("", -37 - -21), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				String lang = trak.getLanguageStr();
				// An empty language string is replaced with a fixed default value.
				if (lang.length() <= 0)
					lang = FileChunk.toString(7 + 95, "");
				trackObj.put(FileChunk.toString(11 + 57, ""), new AMFDataItem(lang));
				AMFDataArray trakDataTypes = new AMFDataArray();
				// Each sample description type of the track becomes its own entry; text
				// descriptions also carry their layout, style and font table.
				Iterator<String> dts = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
				while (dts.hasNext())
				{
					AMFDataObj trackDataObj = new AMFDataObj();
					String dataType = dts.next();
					trackDataObj.put(Base64.substring("", -8 - -63), new AMFDataItem(dataType));
					if (dataType.equals(Base64.substring("", -21 - -1)))
					{
						QTTX3GData tx3gData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
						if (tx3gData != null)
						{
							AMFDataObj stsdTx3gData = new AMFDataObj();
							trackDataObj.put(Base64.substring("", 104 - 57), stsdTx3gData);
							AMFDataObj textBox = new AMFDataObj();
							trackDataObj.put(Base64.substring("", 13 * 41), textBox);
							trackDataObj.put(FileChunk.toString(14 + 106, ""), new AMFDataItem(tx3gData.displayFlags));
							trackDataObj.put(Base64.substring("", 1383 / 240), new AMFDataItem(tx3gData.justificationHoriz));
							trackDataObj.put(FileChunk.toString(804 / 189, ""), new AMFDataItem(tx3gData.justificationVert));
							trackDataObj.put(Base64.substring("", 1031 / 158), new AMFDataItem(tx3gData.backgroundColor));
							textBox.put(FileChunk.toString(41 * 13, ""), new AMFDataItem(tx3gData.textBox[0]));
							textBox.put(Base64.substring("", 17 * 47), new AMFDataItem(tx3gData.textBox[3]));
							textBox.put(FileChunk.toString(1376 / 210, ""), new AMFDataItem(tx3gData.textBox[1]));
							textBox.put(Base64.substring("", 9 * 39), new AMFDataItem(tx3gData.textBox[2]));
							stsdTx3gData.put(Base64.substring("", 72 + 12), new AMFDataItem(tx3gData.startChar));
							stsdTx3gData.put(FileChunk.toString(99 - 9, ""), new AMFDataItem(tx3gData.endChar));
							stsdTx3gData.put(Base64.substring("", 1338 / 199), new AMFDataItem(tx3gData.fontId));
							stsdTx3gData.put(FileChunk.toString(31 * 3, ""), new AMFDataItem(tx3gData.faceStyleFlags));
							stsdTx3gData.put(Base64.substring("", 40 - 62), new AMFDataItem(tx3gData.fontSize));
							stsdTx3gData.put(Base64.substring("", 31 - -15), new AMFDataItem(tx3gData.textColor));
							// The font table is added only when the description lists fonts, with
							// each font id written as a string key mapped to its font name.
							if (tx3gData.fonts.size() > 0)
							{
								AMFDataObj fonts = new AMFDataObj();
								trackDataObj.put(FileChunk.toString(422 / 80, ""), fonts);
								Iterator<Integer> iterFontId = tx3gData.fonts.keySet().iterator();
								while (iterFontId.hasNext())
								{
									Integer id = iterFontId.next();
									QTTX3GFont txFontData = tx3gData.fonts.get(id);
									fonts.put(txFontData.fontId+"", new AMFDataItem(txFontData.fontName));
								}
							}
						}
				    
					}				
					
					trakDataTypes.add(trackDataObj);
				}
				
				trackObj.put(FileChunk.toString(61 - 42, ""), trakDataTypes);
				tracks.add(trackObj);
			}
		}
		metadataProps.put(FileChunk.toString(21 * 25, ""), tracks);
		

		if (audioStbl != null)
		{
			metadataProps.put(Base64.substring("", 43 * 27), new AMFDataItem(audioStbl.getAudioChannels()));
			metadataProps.put(Base64.substring("", 39 * 35), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}

		if (videoStbl != null)
		{
			long timeScale = videoTrack.getMdiaAtom().getTimescale();
			double trackFrameRate = 0;
			if (videoStbl.getTimeToSample() != null)
				trackFrameRate = (double) timeScale / (long) videoStbl.getTimeToSample().get(0, 1);
			metadataProps.put(FileChunk.toString(813 / 127, ""), new AMFDataItem(trackFrameRate));
		}
		// A constant 2.0 is stored under a fixed key whether or not the file has video.
		metadataProps.put(FileChunk.toString(481 / 97, ""), new AMFDataItem(2.0));		

		if (videoStbl != null)
		{
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				metadataProps.put(Base64.substring("", 29 - 58), new AMFDataItem(avccData.getAvcLevel()));
				metadataProps.put(Base64.substring("", 705 / 157), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		if (audioStbl != null)
			metadataProps.put(FileChunk.toString(21 * 9, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		if (videoStbl != null)
			metadataProps.put(Base64.substring("", 309 / 67), new AMFDataItem(videoStbl.getDataTypes().get(0)));

		if (videoStbl != null)
		{
			// With useDisplaySize the primary width and height come from the display size,
			// otherwise from the coded frame size; both pairs are also stored under their own keys
			// below.
			if(useDisplaySize)
			{
				metadataProps.put(FileChunk.toString(49 * 17, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				metadataProps.put(FileChunk.toString(244 / 57, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				metadataProps.put(FileChunk.toString(32 + 89, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				metadataProps.put(Base64.substring("", -45 - 54), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			metadataProps.put(FileChunk.toString(17 + 110, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			metadataProps.put(Base64.substring("", 32 + 83), new AMFDataItem(videoStbl.getFrameHeight()));			
			metadataProps.put(FileChunk.toString(-59 + 76, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			metadataProps.put(Base64.substring("", 118 - 69), new AMFDataItem(videoStbl.getDisplayHeight()));
			double frameRate = videoStbl.getFrameRate();
			// The sample table's own frame rate is stored only when positive, under a key
			// different from the one computed from the time-to-sample table.
			if (frameRate > 0.)
				metadataProps.put(Base64.substring("", 27 * 21), new AMFDataItem(frameRate));
		}

		
		// Stores the moov atom's file offset plus 8.
		metadataProps.put(FileChunk.toString(-46 - -36, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		double audioDuration = 0;
		if (audioTrack != null)
		{
			long timeScale = audioTrack.getMdiaAtom().getTimescale();
			long trackDuration = audioTrack.getMdiaAtom().getDuration();
			// Track seconds are duration divided by timescale; 441000 at a timescale of 44100
			// gives 10.0.
			audioDuration = (double) trackDuration / (double) timeScale;
			
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 89 + 114)+audioDuration+""+timeScale+""+trackDuration);
		}

		double videoDuration = 0;
		if (videoTrack != null)
		{
			long timeScale = videoTrack.getMdiaAtom().getTimescale();
			long trackDuration = videoTrack.getMdiaAtom().getDuration();
			videoDuration = (double) trackDuration / (double) timeScale;
			
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(41 * 63, "")+videoDuration+""+timeScale+""+trackDuration);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 77 + 36)+Math.max(audioDuration, videoDuration));

		// The file duration is that of the longer track: audio 10.0 s and video 9.96 s give 10.0
		// s, stored in seconds in the properties and as 10000 ms in duration.
		double durationSecs = Math.max(audioDuration, videoDuration);
		duration =Math.round(durationSecs*1000);	// return the largest duration
		metadataProps.put(Base64.substring("", 23 * 13), new AMFDataItem(durationSecs));

		// build the data packet
		AMFDataList list = new AMFDataList();
		// The packet is a two-item list, a name string followed by the property array, serialized
		// to bytes and wrapped so getMetadata can hand it out.
		list.add(new AMFDataItem(FileChunk.toString(31 + 95, "")));
		list.add(metadataProps);
		byte []markerByes = list.serialize();

		metaData.add(ByteBuffer.wrap(markerByes));
		
		// After the packet is built, the audio track's sample description types and whether a
		// codec configuration exists decide whether audio switches to first byte 0x2f, a one-byte
		// prefix and codec 2.
		if (audioStbl != null)
		{
			List audioDataTypes = audioStbl.getDataTypes();
			byte[] audioConfig = getAudioCodecConfig(0);
			if (audioDataTypes.contains(Base64.substring("", 114 + 16)) || audioDataTypes.contains(Base64.substring("", 63 + 59)) && audioConfig == null)
			{
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * Gets the duration of the file in milliseconds
	 * 
	 * @return the duration of the file in milliseconds
	 */
	public long getDuration()
	{
		// A duration already computed by readMetadata is returned without touching the file.
		if (duration >= 0)
		{
			return duration;
		}

		// Otherwise a private reader parses the file just to compute track durations, leaving the
		// open readers and cursor untouched; any failure yields 0.
		IRandomAccessReader fp = null;
		double durationSecs = 0;
		
		try
		{
			fp = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fp.open();

			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(fp);
			long fpLen = fp.length();
			QTMediaContainer container = QTUtils.parseQTMediaContainer(fp, fpLen, context);

			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			long timeScale = 0;
			long trackDuration = 0;					
			double audioDuration = 0;
			if (audioTrack != null)
			{
				timeScale = audioTrack.getMdiaAtom().getTimescale();
				trackDuration = audioTrack.getMdiaAtom().getDuration();
				audioDuration = (double) trackDuration / (double) timeScale;
				
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.toString(5 * 7, "")+audioDuration+""+timeScale+""+trackDuration);
			}

			double videoDuration = 0;
			if (videoTrack != null)
			{
				timeScale = videoTrack.getMdiaAtom().getTimescale();
				trackDuration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = (double) trackDuration / (double) timeScale;
				
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 61 * 3)+videoDuration+""+timeScale+""+trackDuration);
			}
			
			// Same rule as readMetadata: the longer of the selected audio and video track
			// durations.
			durationSecs = Math.max(audioDuration, videoDuration);
			
		}
		catch (Exception e)
		{
		}

		// The private reader is closed whether parsing succeeded or not, and close errors are
		// ignored.
		if (fp != null)
		{
			try
			{
				fp.close();
			}
			catch (Exception ex)
			{
			}
		}

		fp = null;

		// Rounded to whole milliseconds, so 9.9996 s becomes 10000.
		return Math.round(durationSecs*1000);
	}

	/**
	 * Captures the cursor's per-track sample indices so setStreamPosition can restore them; when
	 * nothing is open it returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();

		long streamAudioSample = cursor.getAudioSample();
		long streamVideoSample = cursor.getVideoSample();
		// A data track at its end is recorded as -1, which setStreamPosition turns back into the
		// at-end state.
		long streamDataSample = -1;
		if (!cursor.isAtDataEnd())
			streamDataSample = cursor.getDataSample();
		
		H264StreamPosition saveStreamPosition = new H264StreamPosition(streamAudioSample,streamVideoSample,streamDataSample);
		
		return saveStreamPosition;
	}

	/**
	 * Restores indices saved by getStreamPosition or produced by seek. A negative audio or video
	 * index leaves that track where it is, while a negative data index marks the data track as
	 * finished. The argument must be an H264StreamPosition, or the cast fails.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		if (container == null)
			return;

		H264StreamPosition saveStreamPosition = (H264StreamPosition)streamPosition;
		long streamAudioSample = saveStreamPosition.getAudioSample();
		long streamVideoSample = saveStreamPosition.getVideoSample();
		long streamDataSample = saveStreamPosition.getDataSample();
		
		if (streamAudioSample >= 0)
			cursor.setAudioSample(streamAudioSample);
		if (streamVideoSample >= 0)
			cursor.setVideoSample(streamVideoSample);
		if (streamDataSample >= 0)
			cursor.setDataSample(streamDataSample);
		else
			cursor.setDataAtEnd();
		
	}	

	/**
	 * Gets the length of the file in bytes
	 * 
	 * @return the length of the file in bytes
	 */
	public long getLength()
	{
		// Uses the payload reader because open may close and null the index reader.
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return basePath;
	}

	/**
	 * Puts all three tracks back on their first sample; does nothing when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
		
	}

	/**
	 * Clamps negative times to zero and delegates; the returned result carries positions for the
	 * caller to apply to the cursor.
	 */
	public PlaylistSeekResult seek(long timeMillis, int seekMode)
	{
		
		if (timeMillis <= 0)
			timeMillis = 0;
		
		PlaylistSeekResult playlistSeekResult = internalSeek(timeMillis, seekMode);
		
		return playlistSeekResult;
	}
	
	/**
	 * Maps a time in milliseconds to per-track sample indices without setting the cursor's sample
	 * indices. It finds the audio and data samples at that time, the video sample and, for seek
	 * modes 1 to 3, a key video sample. When a key sample is found, a second set of positions
	 * aligned to that key frame is attached as the video stream position. Tracks absent from the
	 * file keep index -1, and the reported time is the earlier of the audio and video sample
	 * times.
	 */
	protected PlaylistSeekResult internalSeek(long timeMillis, int seekMode)
	{
		PlaylistSeekResult playlistSeekResult = new PlaylistSeekResult(timeMillis);
		if (container == null)
			return playlistSeekResult;
		
		long seekAudioSample = -1;
		long seekKeyVideoSample = -1;
		long seekVideoSample = -1;
		long seekDataSample = -1;
		
		if (cursor.containsAudio())
		{
			long audioTC = cursor.audioTimeMillisToTimecode(timeMillis);
			seekAudioSample = cursor.audioTimecodeToSample(audioTC);
		}
		
		if (cursor.containsData())
		{
			long dataTC = cursor.dataTimeMillisToTimecode(timeMillis);
			seekDataSample = cursor.dataTimecodeToSample(dataTC);
			
			// advance to the first data sample at or after the seek time
			if (seekDataSample >= 0)
			{
				// Data samples are stepped forward at most ten times until one starts at or after
				// the target; if the following sample is invalid the data position becomes -1. For
				// a target of 5000 ms with samples at 4800 and 5200 ms, one step lands on the 5200
				// ms sample.
				for (int i = 0;i<10;i++)
				{
					long sampleTimecode = cursor.dataSampleToTimecode(seekDataSample);
					long sampleTimeMS = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					if (sampleTimeMS>=timeMillis)
						break;
					if (!cursor.getDataSampleValid(seekDataSample+1))
					{
						seekDataSample = -1;
						break;
					}
					seekDataSample++;
				}
			}
		}
		
		if (cursor.containsVideo())
		{
			long videoTC = cursor.videoTimeMillisToTimecode(timeMillis);
			seekVideoSample = cursor.videoTimecodeToSample(videoTC);

			// Modes 1, 2 and 3 are passed through to the key sample search; any other mode skips
			// it and leaves no key-frame position.
			switch (seekMode)
			{
				case 1:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 1);
					break;
				case 2:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 2);
					break;
				case 3:
					seekKeyVideoSample = cursor.videoFindKeySample(seekVideoSample, 3);
					break;
				default:
					break;
			}			
		}
		
		// The key frame's time, not the requested time, becomes the reference for the audio and
		// data positions attached to the key-frame result.
		if (seekKeyVideoSample >= 0)
		{
			long videoTC = cursor.videoSampleToTimecode(seekKeyVideoSample);
			long seekVideoTimeMS = cursor.videoTimecodeToTimeMillis(videoTC);		
			long audioTC = cursor.audioTimeMillisToTimecode(seekVideoTimeMS);
			long keyAudioSample  = cursor.audioTimecodeToSample(audioTC);
			
			long dataTC = cursor.dataTimeMillisToTimecode(seekVideoTimeMS);
			long keyDataSample = cursor.dataTimecodeToSample(dataTC);
			
			if (keyDataSample >= 0)
			{
				// Same ten-step forward scan as above, measured against the key frame time instead
				// of the requested time.
				for (int i = 0;i<10;i++)
				{
					long sampleTimecode = cursor.dataSampleToTimecode(keyDataSample);
					long sampleTimeMS = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					if (sampleTimeMS>=seekVideoTimeMS)
						break;
					if (!cursor.getDataSampleValid(keyDataSample+1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}
			
			long seekAudioSampleTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			// If the audio sample starts before the key frame and a next sample exists, audio
			// moves one sample forward: with a key frame at 4000 ms and audio at 3990 ms, the
			// following audio sample at about 4013 ms is used.
			if (cursor.audioTimecodeToTimeMillis(seekAudioSampleTimecode) < seekVideoTimeMS && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				seekAudioSampleTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			H264StreamPosition videoStreamPosition = new H264StreamPosition(keyAudioSample, seekKeyVideoSample, keyDataSample);
			playlistSeekResult.setVideoStreamPos(videoStreamPosition);
			// With an audio track the reported video time is the earlier of that audio sample's
			// time and the key frame time; without one it is the key frame time alone.
			if (seekAudioSample >= 0)
				playlistSeekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(seekAudioSampleTimecode), seekVideoTimeMS));
			else
				playlistSeekResult.setResultVideoTimecode(seekVideoTimeMS);
			
			// reset the cursor at end
			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key sample the attached video position holds -1 for every track.
			H264StreamPosition streamPos = new H264StreamPosition(-1, -1, -1);
			playlistSeekResult.setVideoStreamPos(streamPos);
		}

		long seekMS = 0;
		// With both tracks, the reported time is the earlier of the two sample times, so audio at
		// 5010 ms and video at 5005 ms report 5005. Each track whose index was found has its
		// at-end flag cleared.
		if (seekAudioSample >= 0 && seekVideoSample >= 0 )
		{
			long seekAudioSampleTimecode = cursor.audioSampleToTimecode(seekAudioSample);
			long timeMS1 = cursor.audioTimecodeToTimeMillis(seekAudioSampleTimecode);
			long seekVideoSampleTimecode = cursor.videoSampleToTimecode(seekVideoSample);
			long timeMS2 = cursor.videoTimecodeToTimeMillis(seekVideoSampleTimecode);
			
			seekMS = Math.min(timeMS1, timeMS2);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (seekVideoSample >= 0)
		{
			long seekVideoSampleTimecode = cursor.videoSampleToTimecode(seekVideoSample);
			seekMS = cursor.videoTimecodeToTimeMillis(seekVideoSampleTimecode);
			cursor.resetVideoAtEnd();
		}
		else if (seekAudioSample >= 0)
		{
			long seekAudioSampleTimecode = cursor.audioSampleToTimecode(seekAudioSample);
			seekMS = cursor.audioTimecodeToTimeMillis(seekAudioSampleTimecode);
			cursor.resetAudioAtEnd();
		}

		if (seekDataSample >= 0)
			cursor.resetDataAtEnd();

		// The plain positions at the requested time are attached alongside the key-frame
		// positions, together with the reported and requested times.
		H264StreamPosition streamPosition = new H264StreamPosition(seekAudioSample, seekVideoSample, seekDataSample);
		playlistSeekResult.setResults(streamPosition, seekMS, 8, 1);
		playlistSeekResult.setResultTimecode(seekMS);
		playlistSeekResult.setSearchTimecode(timeMillis);
		
		return playlistSeekResult;
	}

	/**
	 * Grows the shared work buffer to at least len bytes, keeping the existing array when it is
	 * already large enough; callers pass the chunk size.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean sizeBuffer = false;
		if (chunkWorkBuffer == null)
		{
			sizeBuffer = true;
		}
		else if (chunkWorkBuffer.length < len)
		{
			sizeBuffer = true;
		}

		if (sizeBuffer)
			chunkWorkBuffer = new byte[len];
	}
		
	/**
	 * Arms the one-shot send flags at the start of playback; doSendEnhanceSeek is consumed by
	 * writeGeneratedKeyFrame.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * A client counts as capable when testFlashVersion over an empty version list returns a
	 * non-negative value; streams without a client are never capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVer[] = {};
			int lowest = client.testFlashVersion(flashVer);
			return lowest >= 0;
		}
		return false;
	}

	
	/**
	 * Prefers the sample description recorded with the buffered read-ahead packet and falls back
	 * to the cursor's own; fetching the packet here also readies the read-ahead window the
	 * following directOutput call reads from.
	 */
	protected long getSampleDesc(H264Cursor trackCursor, long sample, int packetType)
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = trackCursor.getSampleDesc();
		
		return sampleDesc;
	}

	/**
	 * Writes video frames from the current position up to the seek target, wrapped in enhanced seek commands when the client supports them.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fpSettings, boolean enhancedSeeked)
	{
		if (container == null)
			return 0;

		int totalBytesWritten = 0;
		int videoPacketCount = 0;
		// The flag is consumed here whether or not any frame is written, so only the first call
		// after startPlayback can emit the bracketing commands.
		boolean sendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		// The video sample where the seek started, or -1 when the playlist cursor holds no seek
		// start position.
		long seekStartVideoSample = playlistCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) playlistCursor.getSeekStartStreamPos()).getVideoSample();
		// Target 4 keeps writing video until the cursor reaches the seek start sample; any other
		// target stops after the first video frame written.
		int seekTarget = playlistCursor.getSeekTarget();
		long forceVideoTC = playlistCursor.getForceVideoTC();
		// The forced timecode is taken once and cleared, so it applies only to this call; every
		// frame written here reports it as the last video time.
		playlistCursor.setForceVideoTC(-1);
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		int chunkLen = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkLen);
		// Payload reads go forward here, whereas fast play may set the reverse direction.
		videoFileStream.setDirecton(1);
		boolean firstPacket = true;

		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						// The first frame may carry an absolute timecode of the forced time plus
						// the start offset; later frames get a zero delta, and every frame gets
						// zero when enhancedSeeked is set.
						boolean doSetTimecode = playlistCursor.isSendAbsVideoTC();
						if (doSetTimecode)
						{
							chunkHeaderValues[2] = (int) (forceVideoTC + playlistCursor.getStartTCOffset());
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;

						playlistCursor.setLastVideoTC(forceVideoTC);
						playlistCursor.incVideoPacketCount();
						if (enhancedSeeked)
							chunkHeaderValues[2] = 0;

						// Before the first frame, a start command is written when the client
						// supports it; the matching end command follows the loop.
						if (firstPacket)
						{
							if (enhancedSeekCapable && sendEnhanceSeek)
								totalBytesWritten += writeEnhancedCmd(87, 0, chunkHeaderValues[2], doSetTimecode, stream, outStream, videoAMFObj, byteCounters, chunkLen);
							firstPacket = false;
						}

						// A changed sample description sends the new codec configuration first
						// unless the playlist cursor already holds the same bytes; once it is
						// sent, the frame goes out with a zero relative timecode instead of an
						// absolute one.
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] videoConfiguration = getVideoCodecConfig(sampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(videoConfiguration) && sendVideoTrakData(chunkHeaderValues[2], doSetTimecode, stream, outStream, videoAMFObj, playlistCursor, writeControl, writeResults, byteCounters, enhancedSeeked, videoConfiguration) > 0)
							{
								doSetTimecode = false;
								chunkHeaderValues[2] = 0;
							}
							playlistCursor.setVideoSampleDesc(sampleDesc);
						}

						int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkLen, cursor, false);
						totalBytesWritten += bytesWritten;
						writeResults.incVideoPackets();
						writeResults.setLastTC(forceVideoTC);
						byteCounters[2] += bytesWritten;
						byteCounters[3] += 1;
						videoPacketCount++;
						break;
					}
					default:
						break;
				}

				cursor.moveNextSample();

				// The cursor has already moved past this sample, so with target 4 the check
				// compares the next position against the seek start.
				if (seekTarget != 4)
				{
					if (videoPacketCount > 0)
						break;
				}
				else if (cursor.getVideoSample() >= seekStartVideoSample)
					break;
			}
		}

		// The end command is written only if at least one video sample passed the receive check
		// and the start command conditions held.
		if (!firstPacket && enhancedSeekCapable && sendEnhanceSeek)
			totalBytesWritten += writeEnhancedCmd(87, 1, 0, false, stream, outStream, videoAMFObj, byteCounters, chunkLen);

		writeResults.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}
	
	/**
	 * Derives the first payload byte from the cursor's current sample: audio uses audioType, video
	 * uses 0x17 for key frames and 0x27 otherwise, and data or unknown types get 0.
	 */
	public byte getFirstByte(H264Cursor trackCursor)
	{
		byte headerFirstByte = 0;
		switch (trackCursor.getCurrentType())
		{
			case 8:
				headerFirstByte = (byte) audioType;
				break;
			case 9:
				headerFirstByte = (byte) (trackCursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 15:
			case 18:
			default:
				headerFirstByte = 0;
		}
		return headerFirstByte;
	}
	
	/**
	 * Sends a two byte enhanced playback command as a video packet, bracketed by write control calls when the output stream supports them.
	 */
	protected int writeEnhancedCmd(int cmdTarget, int cmdId, int tc, boolean sendTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, long[] byteCounters, int chunkLen)
	{
		int totalBytesWritten = 0;
		// No command is sent to streams without a client.
		if (stream.getClient() == null)
			return 0;

		// Write-control calls around the packet are made only when the output stream implements
		// the interface, passing 1 for command id 0 and 2 for any other id.
		IFasterByteArrayWriteControl byteControl = outStream instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)outStream : null;
		
		try
		{
			// open up the buffer
			if (byteControl != null)
				byteControl.writeControl(stream.getSrc(), true, cmdId == 0 ? 1 : 2, null);

			int [] packetHeaderValues = new int[5];
			packetHeaderValues[1] = 0;
			packetHeaderValues[2] = tc;
			packetHeaderValues[0] = 9;

			byte[] packetDataBuffer = new byte[2];
			// The two-byte payload is the target followed by the low byte of the command id.
			packetDataBuffer[0] = (byte) cmdTarget;
			packetDataBuffer[1] = (byte) (0xFF & cmdId); 
			
			int specLen = 0;

			packetHeaderValues[1] = 2+specLen;
			
			int bytesWritten = directOutputBuf(packetHeaderValues, sendTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkLen, packetDataBuffer);
			totalBytesWritten += bytesWritten;
			byteCounters[2] += bytesWritten;
			byteCounters[3] += 1;
			
			// close the buffer
			if (byteControl != null)
				byteControl.writeControl(stream.getSrc(), false, cmdId == 0 ? 1 : 2, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 1043 / 169)+e.toString());
		}

		return totalBytesWritten;
	}
	
	/**
	 * For type 9 this writes a five-byte video packet marked as a key frame and carrying no sample
	 * data, counted under the video byte counters; any other type writes nothing and returns 0.
	 * Requires an open container.
	 */
	public int sendZeroLengthPacket(int packetType, int tc, boolean sendTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, boolean enhancedSeeked)
	{
		int totalBytesWritten = 0;
		
		switch (packetType)
		{
			case 9:
			{
				byte[] videoConfiguration = null;
				
				QTAtommoov moovAtom = container.getMoovAtom();
				if (moovAtom != null)
				{
					QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
					if (videoTrak != null)
					{
						QTAtommdia mdiaAtom = videoTrak.getMdiaAtom();
						if (mdiaAtom != null)
						{
							QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
							if (minfAtom != null)
							{
								QTAtomstbl stblAtom = minfAtom.getStblAtom();
								if (stblAtom != null)
								{
									// find the avcC atom from it.
									long videoSampleDesc = playlistCursor.getVideoSampleDesc();
									// A negative description index falls back to description 0.
									if(videoSampleDesc < 0)
										videoSampleDesc = 0;
									AVCCData avccData = stblAtom.getAVCCData((int)videoSampleDesc);
									if (avccData != null)
									{
										videoConfiguration = avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}
				
				int chunkLen = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkLen);
				
				// key frame AVC NALU packet with no payload
				byte[] payloadBuffer = new byte[5];
				
				int [] packetHeaderValues = new int[5];
				packetHeaderValues[1] = 0;
				packetHeaderValues[2] = tc;
				packetHeaderValues[0] = 9;
				
				// Payload bytes are 0x17, 1 and three zero bytes in the positions where frame
				// packets carry the composition time offset.
				payloadBuffer[0] = (byte)0x17;
				payloadBuffer[1] = (byte)1;
				payloadBuffer[2] = (byte)0;
				payloadBuffer[3] = (byte)0;
				payloadBuffer[4] = (byte)0;
				packetHeaderValues[1] = 5;

				int bytesWritten = directOutputBuf(packetHeaderValues, sendTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkLen, payloadBuffer);
				totalBytesWritten += bytesWritten;
				byteCounters[2] += bytesWritten;
				byteCounters[3] += 1;
				break;
			}
			default:
				break;
		}
		
		return totalBytesWritten;
	}
	
	/**
	 * Walks from the moov atom to the selected video track's sample table and returns the avcC
	 * bytes of the given description, or null when any level is missing. Requires a non-null
	 * container.
	 */
	protected byte[] getVideoCodecConfig(long videoSampleDesc)
	{
		byte[] result = null;
		QTAtomstbl videoStbl = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdiaAtom = videoTrak.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						videoStbl = minfAtom.getStblAtom();
						if (videoStbl != null)
						{
							AVCCData avccData = videoStbl.getAVCCData((int)videoSampleDesc);
							if (avccData != null)
							{
								result = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}

		return result;
		
	}
	
	/**
	 * Writes one video packet holding the avcC configuration behind a five-byte prefix of 0x17 and
	 * four zeros. It returns 0 and writes nothing when the configuration is null, and callers use
	 * a positive result to zero the timecode of the frame that follows.
	 */
	public int sendVideoTrakData(int tc, boolean sendTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, boolean enhancedSeeked, byte[] videoConfiguration)
	{
		int totalBytesWritten = 0;
		boolean longPacket = false;
		int chunkLen = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkLen);

		// Payload length is the configuration length plus 5, so a 40-byte configuration gives a
		// 45-byte payload.
		int packetDataLen = (videoConfiguration == null ? 0 : videoConfiguration.length) + 5;

		// write the avcConfig
		byte[] payloadBuffer = new byte[packetDataLen];
		int packetBufferOffset = 0;

		int[] packetHeaderValues = new int[5];
		packetHeaderValues[1] = 0;
		packetHeaderValues[2] = tc;
		packetHeaderValues[0] = 9;

		if (videoConfiguration != null)
		{
			payloadBuffer[packetBufferOffset++] = (byte) 0x17;
			payloadBuffer[packetBufferOffset++] = (byte) 0;
			payloadBuffer[packetBufferOffset++] = (byte) 0;
			payloadBuffer[packetBufferOffset++] = (byte) 0;
			payloadBuffer[packetBufferOffset++] = (byte) 0;
			System.arraycopy(videoConfiguration, 0, payloadBuffer, 5, videoConfiguration.length);
			packetHeaderValues[1] = 5 + videoConfiguration.length;
			// The packet timecode is forced to 0 and written without the absolute flag, whatever
			// tc and sendTC were, unless the amfObj is new or its source changed.
			packetHeaderValues[2] = 0;

			int loopCount = 1;
			boolean adjTimecode = false;
			if (longPacket)
				loopCount++;

			for (int i = 0; i < loopCount; i++)
			{
				int bytesWritten = directOutputBuf(packetHeaderValues, adjTimecode, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkLen, payloadBuffer);
				totalBytesWritten += bytesWritten;
				byteCounters[2] += bytesWritten;
				byteCounters[3] += 1;
			}
		}
		return totalBytesWritten;

	}
	
	
	/**
	 * Audio counterpart of getVideoCodecConfig: returns the ESDS specific data of the given audio
	 * description, or null when any level or the ESDS data is missing.
	 */
	protected byte[] getAudioCodecConfig(long audioSampleDesc)
	{
		byte[] result = null;
		QTAtomstbl audioStbl = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdiaAtom = audioTrak.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						audioStbl = minfAtom.getStblAtom();
						if (audioStbl != null)
						{
							ESDSData esdsData = audioStbl.getESDSData((int)audioSampleDesc);
							if (esdsData != null)
							{
								result = esdsData.specData; 
							}
						}
					}
				}
			}
		}

		return result;
		
	}

	/**
	 * Writes one audio packet of 0xAF, 0 and the codec configuration bytes, counted under the
	 * audio byte counters; a null configuration writes nothing and returns 0.
	 */
	public int sendAudioTrakData(int tc, boolean sendTC, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, boolean enhancedSeeked, byte[] audioConfiguration)
	{
		int totalBytesWritten = 0;

		if (audioConfiguration != null)
		{
			int chunkLen = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkLen);
			
			int [] packetHeaderValues = new int[5];
			packetHeaderValues[1] = 0;
			packetHeaderValues[2] = tc;
			packetHeaderValues[0] = 8;
						
			
			byte[] payloadBuffer = new byte[2+audioConfiguration.length];

			int packetBufferOffset = 0;
							
			// Payload is two prefix bytes plus the configuration, so a 2-byte configuration gives
			// a 4-byte payload.
			payloadBuffer[packetBufferOffset++] = (byte)0xAF;
			payloadBuffer[packetBufferOffset++] = 0;					
			System.arraycopy(audioConfiguration, 0, payloadBuffer, 2, audioConfiguration.length);
			packetHeaderValues[1] = 2+audioConfiguration.length;
			
			int bytesWritten = directOutputBuf(packetHeaderValues, sendTC, stream.getSrc(), outStream, amfObj, chunkWorkBuffer, chunkLen, payloadBuffer);
			totalBytesWritten += bytesWritten;
			byteCounters[0] += bytesWritten;
			byteCounters[1] += 1;
			
		}
		
		return totalBytesWritten;
		
	}

	/**
	 * Routes to the fast play writer whenever fast play settings are given, in either direction,
	 * and to the normal writer otherwise; nothing is written when not open.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fpSettings, boolean enhancedSeeked)
	{
		if (container == null)
			return 0;
		
		if (fpSettings != null)
		{
			if(fpSettings.getDirection() < 0)
				return writePacketsFastPlay(stream, outStream, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, byteCounters, fpSettings, enhancedSeeked);
			else			
				return writePacketsFastPlay(stream, outStream, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, byteCounters, fpSettings, enhancedSeeked);
		}
			
		return writePackets(stream, outStream, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, byteCounters, enhancedSeeked);
		
	}

	/**
	 * Normal-speed writer. It walks the interleaved cursor one sample per iteration and writes
	 * each audio, video or data sample as a chunked packet, preceded by codec configuration when
	 * the sample description changes. The first packet of each kind after a reset gets an absolute
	 * timecode and later ones a delta from that kind's last time. It stops at the end of the file,
	 * on a break request, at maxTC when set, or without a limit after the first video packet or
	 * more than 20 samples.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, boolean enhancedSeeked)
	{
		int totalBytesWritten = 0;

		boolean videoSent = false;
		int itemCount = 0;
		long tcThru = 0;

		// A maxTC of 0 means no time limit, which selects the small-batch stopping rule at the
		// bottom of the loop.
		long maxTime = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		
		int chunkLen = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkLen);
		
		long sample = 0;
		long sampleDesc = 0;	
		
		while (true)
		{
			synchronized(lock)
			{
				// The lock is taken per sample, so other threads synchronizing on it can run
				// between samples.
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				sample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
	
				// The int timecode is read back as unsigned 32 bits, so a time of 3000000000 ms
				// stored in the int slot is not treated as negative.
				tcThru = (long)chunkHeaderValues[2]&0xffffffffL;
					
				// A sample at or beyond the limit is left under the cursor for the next call.
				if (maxTime > 0 && tcThru >= maxTime)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						// Audio is dropped uncounted when the stream does not receive it or the
						// write control skips or filters audio; the cursor still moves on.
						if (!stream.isReceiveAudio() || (writeControl.isSkipAudio()) || (writeControl.isAudioFilter()))
							break;
	
						boolean doSetTimecode = playlistCursor.isSendAbsAudioTC();
						
						if (playlistCursor.isSendAbsAudioTC())
						{
							// For an absolute timecode the start offset is added; a negative
							// result drops the sample and leaves the absolute flag set for the
							// next audio sample.
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2]+ playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
							{
								break;
							}						
	
							playlistCursor.setSendAbsAudioTC(false);
						}
						else
						{
							// Otherwise the delta from the previous audio time is sent, masked to
							// 32 bits, so a sample at 1040 ms after one at 1000 ms gets 40.
							chunkHeaderValues[2] = (int) ((tcThru - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);
						}
	
						if (chunkHeaderValues[2] >= 0)
						{
							if (enhancedSeeked)
								chunkHeaderValues[2] = 0;
							// A new sample description triggers a configuration packet unless the
							// playlist cursor already holds the same bytes; once sent, the audio
							// sample carries a zero delta and no absolute time. The description is
							// recorded either way.
							if (sampleDesc != playlistCursor.getAudioSampleDesc())
							{	
								byte[] audioConfiguration = getAudioCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(audioConfiguration) && sendAudioTrakData(chunkHeaderValues[2], doSetTimecode, stream, outStream, audioAMFObj, playlistCursor, writeControl, writeResults, byteCounters, enhancedSeeked, audioConfiguration) > 0)
								{
									doSetTimecode = false;
									chunkHeaderValues[2] = 0;
								}
								playlistCursor.setAudioSampleDesc(sampleDesc);
							}

							playlistCursor.setLastAudioTC(tcThru);
							playlistCursor.incAudioPacketCount();
							int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, audioAMFObj, chunkWorkBuffer, chunkLen, cursor, false);
							
							totalBytesWritten += bytesWritten;
							writeResults.incAudioPackets();
							byteCounters[0] += bytesWritten;
							byteCounters[1] += 1;
						}
	
						break;
					}
					case 9:
					{
						// Video the stream does not receive is dropped, except with videoCodec 7,
						// where timing and configuration tracking continue and the frame is
						// written empty below.
						if (!stream.isReceiveVideo() && videoCodec != 7)
						{
							break;
						}
						
						// While waiting for a key frame, frames whose first byte does not give
						// frame type 1 are dropped.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							playlistCursor.setWaitForKeyFrame(false);
						}
						boolean doSetTimecode = playlistCursor.isSendAbsVideoTC();
	
						if (playlistCursor.isSendAbsVideoTC())
						{
							// A forced video timecode replaces the sample's own time both in the
							// absolute timecode and in tcThru, so the last video time and results
							// use the forced value.
							long forceTC = playlistCursor.getForceVideoTC();
							
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceTC + playlistCursor.getStartTCOffset());
								tcThru = forceTC;
							}
							else
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
							
							if (chunkHeaderValues[2] < 0)
							{
								break;
							}						
							
							playlistCursor.setForceVideoTC(-1);
							
							playlistCursor.setSendAbsVideoTC(false);						
						}
						else
						{
							// Deltas are masked to 32 bits like audio, measured from the last
							// video time.
							chunkHeaderValues[2] = (int) ((tcThru - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
						}

						// The write control may decline a frame by its first byte; declined frames
						// are counted as dropped instead of written.
						boolean sendPacket = writeControl.testVideoFrame(chunkHeaderValues[3]);						
	
						if ((chunkHeaderValues[2] >= 0) && (sendPacket))
						{
							if (enhancedSeeked)
								chunkHeaderValues[2] = 0;
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{	
								byte[] videoConfiguration =  getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(videoConfiguration))
								{									
									int bytesWritten = sendVideoTrakData(chunkHeaderValues[2], doSetTimecode, stream, outStream, videoAMFObj, playlistCursor, writeControl, writeResults, byteCounters, enhancedSeeked, videoConfiguration);																					
									if (bytesWritten > 0)
									{
										doSetTimecode = false;
										chunkHeaderValues[2] = 0;
									}
									totalBytesWritten += bytesWritten;
								}
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
	
							playlistCursor.setLastVideoTC(tcThru);
							playlistCursor.incVideoPacketCount();
							// With videoCodec 7 and video not received, the header and prefix are
							// sent with no sample data.
							boolean skipWrite = !stream.isReceiveVideo() && videoCodec == 7;
							int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkLen, cursor, skipWrite);
							totalBytesWritten += bytesWritten;
							writeResults.incVideoPackets();
							
							// the last video sample is followed by an empty copy
							if (videoSampleCount > 0 && sample == (videoSampleCount-1))
							{
								// The trailing copy uses skipWrite, so it has a header and the
								// five-byte prefix but no sample data.
								totalBytesWritten += directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkLen, cursor, true);
								writeResults.incVideoPackets();
							}
							
							videoSent = true;
							byteCounters[2] += bytesWritten;
							byteCounters[3] += 1;
							break;
						}

						if (!sendPacket)
						{
							byteCounters[6] += chunkHeaderValues[1];	// still need to count dropped video packets
							byteCounters[7] += 1;							
						}
	
						break;
					}
					case 15:
					case 18:
					{
						// The embedded metadata sample already merged by readMetadata is skipped.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// Data timecodes follow the same absolute-or-delta rule, using the
						// playlist cursor's broadcast timecode.
						boolean doSetTimecode = playlistCursor.isSendAbsBroadcastTC();
	
						if (playlistCursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2]+ playlistCursor.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
												
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int) ((tcThru - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
	
						playlistCursor.setLastBroadcastTC(tcThru);
						playlistCursor.incDataPacketCount();
						if (enhancedSeeked)
							chunkHeaderValues[2] = 0;
						int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, dataAMFObj, chunkWorkBuffer, chunkLen, cursor, false);		
						totalBytesWritten += bytesWritten;
						byteCounters[4] += bytesWritten;
						byteCounters[5] += 1;
						break;
					}
					default:
						break;
				}
				
				writeResults.setLastTC(tcThru);
	
				itemCount++;
	
				cursor.moveNextSample();
	
				// With no limit a call returns after the first video sample written or after 21
				// samples, so output is produced in small batches; with a limit it ends once
				// tcThru reaches it.
				if (maxTime == 0)
				{
					if (videoSent || itemCount > 20)
						break;
				}
				else if (tcThru >= maxTime)
					break;
			}

		}

		writeResults.setTotalSize(totalBytesWritten);

		return totalBytesWritten;
	}

	/**
	 * Fast play writer. It moves the cursor forward or backward by the direction and, after the
	 * first frame with an absolute timecode, sends only key frames, spacing their timecodes by the
	 * scaled distance from the start time. Data packets pass through with adjusted absolute
	 * timecodes, and audio samples are stepped over without being written. It stops at the
	 * cursor's end, on break, at the limit, or after a sent video frame once the adjusted time
	 * reaches maxTC or when no limit is set.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fpSettings, boolean enhancedSeeked)
	{
		int totalBytesWritten = 0;

		boolean videoSent = false;
		double fpMultiplier = fpSettings.getMultiplier();
		int direction = fpSettings.getDirection();
		long nextKeyFrameTime = Math.round(1000.0 / fpSettings.getFps());
		
		long startTimeMS = fpSettings.getStartTC();

		// The payload reader is given the same direction as the cursor walk.
		videoFileStream.setDirecton(direction);
		
		// In reverse play, the playlist cursor's setVideoCanDFrame and setVideoCanPFrame flags are
		// cleared before any frame is sent.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		
		long sample = 0;
		long sampleDesc = 0;
		int chunkLen = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkLen);
		
		long tcThru = 0;
		long maxTime = writeControl.getMaxTC();
		
		while (true)
		{
			synchronized(lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				sample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				tcThru = ((long)chunkHeaderValues[2])&0xffffffffL;
				
				if (maxTime > 0 && tcThru >= maxTime)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 9:
					{
						int frameType =  FLVUtils.getFrameType(chunkHeaderValues[3]);						
						
						// Waiting for a key frame drops frames until one of frame type 1 appears.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							playlistCursor.setWaitForKeyFrame(false);
						}
						
						boolean sendFrame = true;
						boolean doSetTimecode = playlistCursor.isSendAbsVideoTC();

						// The first frame after a reset keeps an absolute timecode and sets the
						// fast-play base time, so later spacing is measured from it.
						if (doSetTimecode)
						{
							long forceTC = playlistCursor.getForceVideoTC();
							
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceTC + playlistCursor.getStartTCOffset());
								tcThru = forceTC;
							}
							else
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
							
							if (chunkHeaderValues[2] < 0)
							{
								break;
							}						
							
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
							playlistCursor.setLastVideoFastTC(tcThru);
						}
						else
						{
							// only key frames are sent, spaced by the scaled distance from the start time
							long nextVideoTime = playlistCursor.getLastVideoFastTC() - startTimeMS;
							// Example: start 10000 ms, multiplier 4, last fast time 10500 ms and a
							// sample at 14000 ms give a distance of 4000 / 4 = 1000, minus the 500
							// already sent, so the delta is 500 and the fast time advances to
							// 11000. The absolute value lets the same formula serve reverse play.
							long fpNextTime = (Math.round(Math.abs(startTimeMS - tcThru) / fpMultiplier)) - nextVideoTime;

							// After the first frame, only key frames are sent.
							sendFrame = frameType == 1;

							if (sendFrame)
							{
								chunkHeaderValues[2] = (int) (fpNextTime & 0xFFFFFFFFL);
								playlistCursor.incLastVideoFastTC(fpNextTime);
							}
						}
						
						if (sendFrame)
						{
							if (enhancedSeeked)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{	
								byte[] videoConfiguration =  getVideoCodecConfig(sampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(videoConfiguration) && sendVideoTrakData(chunkHeaderValues[2], doSetTimecode, stream, outStream, videoAMFObj, playlistCursor, writeControl, writeResults, byteCounters, enhancedSeeked, videoConfiguration) > 0)
								{
									doSetTimecode = false;
									chunkHeaderValues[2] = 0;
								}
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							
							playlistCursor.setLastVideoTC(tcThru);
							playlistCursor.incVideoPacketCount();
							int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkLen, cursor, false);
							totalBytesWritten += bytesWritten;
							videoSent = true;
							byteCounters[2] += bytesWritten;
							byteCounters[3] += 1;
							writeResults.incVideoPackets();

							// In forward play a sent frame sets the P-frame flag and a sent key
							// frame the D-frame flag; a dropped frame clears them below.
							if (direction > 0)
							{
								playlistCursor.setVideoCanPFrame(true);
								if (frameType == 1)
								{
									playlistCursor.setVideoCanDFrame(true);
								}								
							}
							break;
						}

						if (direction > 0)
						{
							playlistCursor.setVideoCanPFrame(false);
							if (frameType == 1)
							{
								playlistCursor.setVideoCanDFrame(false);
							}								
						}
						break;
					}
					case 15:
					case 18:
					{
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						
						// Data packets always carry an absolute timecode, which calcTCAdj maps
						// from the offset sample time into fast-play time.
						boolean doSetTimecode = true;
	
						// Packets whose offset time is negative are skipped.
						long packetTC = ((long) chunkHeaderValues[2] & 0xffffffffL) + playlistCursor.getStartTCOffset();
						if (packetTC < 0)
							break;
						
						chunkHeaderValues[2] = (int) (playlistCursor.calcTCAdj(packetTC) & 0xFFFFFFFFL);

						if (enhancedSeeked)
							chunkHeaderValues[2] = 0;
						int bytesWritten = directOutput(chunkHeaderValues, sample, doSetTimecode, stream.getSrc(), outStream, dataAMFObj, chunkWorkBuffer, chunkLen, cursor, false);		
						totalBytesWritten += bytesWritten;		
						playlistCursor.setLastBroadcastTC(tcThru);
						playlistCursor.incDataPacketCount();
						byteCounters[4] += bytesWritten;
						byteCounters[5] += 1;
						break;
					}
					default:
						break;
				}
				writeResults.setLastTC(tcThru);
				// The cursor steps backward or forward by the direction, so one loop serves both.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
				
				// Unlike the normal writer, a call continues until a video frame has been sent, so
				// a run of data samples does not end it.
				if (videoSent && (maxTime == 0 || playlistCursor.calcTCAdj(tcThru) >= maxTime))
					break;
			}
		}
		writeResults.setTotalSize(totalBytesWritten);

		return totalBytesWritten;
	}
	
	/**
	 * Writes one sample as a message header followed by its payload split into chunkLen-byte
	 * chunks, each later chunk preceded by a continuation header. The payload comes from the
	 * read-ahead packet for this type and sample; audio gets an audioExtraSize-byte prefix and
	 * video a five-byte prefix with the composition time offset. It returns the bytes written, and
	 * errors are logged and end the packet.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendTC, int src, OutputStream outStream, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkLen, H264Cursor trackCursor, boolean skipWrite)
	{
		int totalBytesWritten = 0;
		try
		{
			// The timecode slot is read as unsigned 32 bits.
			long tc = ((long)chunkHeaderValues[2])&0xffffffffL;
			int packetType = chunkHeaderValues[0];
			int packetLen = 0;
			byte[] packetDataBuffer = null;
			int boffset = 0;

			// Without a buffered packet the payload stays empty and only the prefix, if any, is
			// written.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
			if (readAheadPacket != null)
			{
				packetDataBuffer = readAheadPacket.getBuffer();
				boffset = readAheadPacket.getBufferOffet();
				packetLen = (int) readAheadPacket.getSize();
				// A data packet whose payload starts with a zero byte is sent as type 15 instead
				// of 18.
				if (packetLen > 0 && (packetType == 18 || packetType == 15) && packetDataBuffer[boffset] == 0)
					packetType = 15;
			}
			
			// skipWrite drops the sample data but keeps the prefix, producing an empty frame of
			// the same type.
			if (skipWrite)
				packetLen = 0;

			// The sample's own length, without any prefix, is stored back into slot 1.
			chunkHeaderValues[1] = packetLen;
			
			// Prefix length is audioExtraSize for audio, 5 for video and none for data.
			int specLen = 0;
			if (packetType == 8)
				specLen = audioExtraSize;
			else if (packetType == 9)
				specLen = 5;

			packetLen += specLen;
			
			int id = amfObj.getId();
			// A new amfObj or an explicit sendTC forces the full header with an absolute timecode.
			boolean doSetTimecode = sendTC | amfObj.isNew();
			amfObj.setNew(false);
			int headerSize = 1;

			chunkWorkBuffer[0] = (byte) (0xff & id);

			// The full header with the source id is used when a timecode must be set or the source
			// changed, giving headerSize 1 + 4 + 4 + 3 = 12; otherwise length, type and timecode
			// delta give 1 + 4 + 3 = 8.
			if (doSetTimecode || amfObj.getSrc() != src)
			{
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				amfObj.setSrc(src);
				headerSize += 4;
				doSetTimecode = true;
			}

			// size and type
			chunkWorkBuffer[4] = (byte) (0xff & (packetLen >> 16));
			// Length is written as 24-bit big-endian into bytes 4 to 6, so 305 becomes 00 01 31,
			// followed by the type byte.
			chunkWorkBuffer[5] = (byte) (0xff & (packetLen >> 8));
			chunkWorkBuffer[6] = (byte) (0xff & packetLen);
			chunkWorkBuffer[7] = (byte) packetType;
			amfObj.setSize(packetLen);
			amfObj.setType(packetType);
			headerSize += 4;

			// Timecodes from 0xFFFFFF up do not fit 24 bits: the field is set to FFFFFF and the
			// full 32-bit value follows the header, as for 20000000 ms.
			boolean extendedTimecode = false;
			if (tc >= 0x00ffffffL)
			{
				chunkWorkBuffer[1] = (byte) 0xff;
				chunkWorkBuffer[2] = (byte) 0xff;
				chunkWorkBuffer[3] = (byte) 0xff;
				extendedTimecode = true;
			}
			else
			{
				chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
				chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
				chunkWorkBuffer[3] = (byte) ((0xff & tc));
			}
			amfObj.setTimecode(tc);
			headerSize += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String hMsg = FileChunk.toString(-5 - -52, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(hMsg);
				else
					WMSLoggerFactory.getLogger(null).info(hMsg);
			}

			// Ids of 64 and above use the extended form: a lead byte holding the format bits plus
			// a length marker, then the id minus 64 in one byte up to 255 or two bytes beyond. Id
			// 70 gives extId 6 and a two-byte lead.
			if (id >= 64)
			{
				int extId = id - 64;
				int extIdHeaderLen = 3;
				if (extId <= 0x0ff)
				{
					extIdHeaderLen = 2;
				}

				byte[] midHeaderBuffer = new byte[extIdHeaderLen];
				switch (headerSize)
				{
					case 1:
						midHeaderBuffer[0] = (byte) (0xc0 + (extIdHeaderLen - 2));
						break;
					case 4:
						midHeaderBuffer[0] = (byte) (0x80 + (extIdHeaderLen - 2));
						break;
					case 8:
						midHeaderBuffer[0] = (byte) (0x40 + (extIdHeaderLen - 2));
						break;
					case 12:
						midHeaderBuffer[0] = (byte) (0x00 + (extIdHeaderLen - 2));
						break;
					default:
						break;
				}

				midHeaderBuffer[1] = (byte) (0xFF & extId);
				if (extIdHeaderLen == 3)
					midHeaderBuffer[2] = (byte) (0xFF & (extId >> 8));

				outStream.write(midHeaderBuffer, 0, extIdHeaderLen);
				outStream.write(chunkWorkBuffer, 1, headerSize - 1);
				totalBytesWritten += (headerSize + 1);
			}
			else
			{
				// Small ids carry the format bits in the top of the id byte: 12-byte headers leave
				// them 0 and 8-byte headers set 0x40.
				switch (headerSize)
				{
					case 1:
						chunkWorkBuffer[0] |= 0xc0;
						break;
					case 4:
						chunkWorkBuffer[0] |= 0x80;
						break;
					case 8:
						chunkWorkBuffer[0] |= 0x40;
						break;
					default:
						break;
				}
				outStream.write(chunkWorkBuffer, 0, headerSize);
				totalBytesWritten += headerSize;
			}

			if (extendedTimecode)
			{
				chunkWorkBuffer[0] = (byte) ((0xff & (tc >> 24)));
				chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
				chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
				chunkWorkBuffer[3] = (byte) ((0xff & tc));

				outStream.write(chunkWorkBuffer, 0, 4);
				totalBytesWritten = 4;
			}
			
		    // The chunk loop counts the prefix as payload: a 300-byte video sample with chunkLen
		    // 128 is 305 bytes, sent as the 5-byte prefix and 123 data bytes, then 128, then 49.
		    if (packetLen > 0)
			{
				int remainingDataLen = packetLen;
				int state = 0;
				boolean firstChunk = true;
				byte[] workingBuffer = packetDataBuffer;
				int workingOffset = boffset;
				do
				{
					// Every chunk after the first starts with a continuation header holding just
					// the id, plus the 4-byte timecode again when extended.
					if (state > 0)
					{
						// continuation chunk header
						if (id >= 64)
						{
							int extId = id - 64;
							int extIdHeaderLen = 3;
							if (extId <= 0x0ff)
							{
								extIdHeaderLen = 2;
							}

							chunkWorkBuffer[0] = (byte) (0xc0 + (extIdHeaderLen - 2));

							chunkWorkBuffer[1] = (byte) (0xFF & extId);
							if (extIdHeaderLen == 3)
								chunkWorkBuffer[2] = (byte) (0xFF & (extId >> 8));

							outStream.write(chunkWorkBuffer, 0, extIdHeaderLen);
							totalBytesWritten += extIdHeaderLen;
						}
						else
						{
							chunkWorkBuffer[0] = (byte) ((0xff & id) | 0xc0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalBytesWritten++;
						}
						if (extendedTimecode)
						{
							chunkWorkBuffer[0] = (byte) ((0xff & (tc >> 24)));
							chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
							chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
							chunkWorkBuffer[3] = (byte) ((0xff & tc));

							outStream.write(chunkWorkBuffer, 0, 4);
							totalBytesWritten = 4;
						}
					}

					int readLen = chunkLen;
					if (readLen > (remainingDataLen - state))
						readLen = remainingDataLen - state;					

					// send the payload
					try
					{
						if (specLen > 0 && firstChunk)
						{
							chunkWorkBuffer[0] = getFirstByte(trackCursor);
							chunkWorkBuffer[1] = (byte) 1;
							
							// The video prefix is the first byte, then 1, then the composition
							// time offset in milliseconds as 24-bit big-endian, so 40 ms gives 00
							// 00 28.
							if(specLen >= 5 && trackCursor.getCurrentType() == 9)
							{
								int ctsMilliSec = trackCursor.getCTTSMillis();
								chunkWorkBuffer[2] = (byte) ((ctsMilliSec >> 16) & 0xFF);
								chunkWorkBuffer[3] = (byte) ((ctsMilliSec >> 8) & 0xFF);
								chunkWorkBuffer[4] = (byte) ((ctsMilliSec) & 0xFF);								
							}								
							outStream.write(chunkWorkBuffer, 0, specLen);
						}
						
						if (workingBuffer != null)
						{
							// In the first chunk the prefix takes specLen of the chunk's bytes, so
							// only readLen minus specLen data bytes follow it.
							int writeLen = firstChunk ? readLen - specLen : readLen;
							outStream.write(workingBuffer, workingOffset, writeLen);
							workingOffset += writeLen;
						}
						firstChunk = false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(9 * 29, "")+e.toString());
						e.printStackTrace();
					}
		
					totalBytesWritten += readLen;
					
					state += readLen;
				}
				while (state != remainingDataLen);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 33 * 35)+e.toString());
			e.printStackTrace();
		}

		return totalBytesWritten;
	}

	
	/**
	 * Same header and chunking as directOutput, but for a payload built by the caller: the length
	 * and type come from the header slots and the bytes are written straight from packetDataBuffer
	 * with no prefix. Used for commands, configuration packets and empty frames.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendTC, int src, OutputStream outStream, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkLen, byte[] packetDataBuffer)
	{
		int totalBytesWritten = 0;
		try
		{
			long tc = ((long)chunkHeaderValues[2])&0xffffffffL;
			int packetLen = chunkHeaderValues[1];
			int packetType = chunkHeaderValues[0];
			
			int id = amfObj.getId();
			boolean doSetTimecode = sendTC | amfObj.isNew();
			amfObj.setNew(false);
			int headerSize = 1;

			chunkWorkBuffer[0] = (byte) (0xff & id);

			if (doSetTimecode || amfObj.getSrc() != src)
			{
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				amfObj.setSrc(src);
				headerSize += 4;
				doSetTimecode = true;
			}

			// size and type
			chunkWorkBuffer[4] = (byte) (0xff & (packetLen >> 16));
			chunkWorkBuffer[5] = (byte) (0xff & (packetLen >> 8));
			chunkWorkBuffer[6] = (byte) (0xff & packetLen);
			chunkWorkBuffer[7] = (byte) packetType;
			amfObj.setSize(packetLen);
			amfObj.setType(packetType);
			headerSize += 4;

			boolean extendedTimecode = false;
			if (tc >= 0x00ffffffL)
			{
				chunkWorkBuffer[1] = (byte) 0xff;
				chunkWorkBuffer[2] = (byte) 0xff;
				chunkWorkBuffer[3] = (byte) 0xff;
				extendedTimecode = true;
			}
			else
			{
				chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
				chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
				chunkWorkBuffer[3] = (byte) ((0xff & tc));
			}
			amfObj.setTimecode(tc);
			headerSize += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String hMsg = FileChunk.toString(51 * 5, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(hMsg);
				else
					WMSLoggerFactory.getLogger(null).info(hMsg);
			}

			if (id >= 64)
			{
				int extId = id - 64;
				int extIdHeaderLen = 3;
				if (extId <= 0x0ff)
				{
					extIdHeaderLen = 2;
				}

				byte[] midHeaderBuffer = new byte[extIdHeaderLen];
				switch (headerSize)
				{
					case 1:
						midHeaderBuffer[0] = (byte) (0xc0 + (extIdHeaderLen - 2));
						break;
					case 4:
						midHeaderBuffer[0] = (byte) (0x80 + (extIdHeaderLen - 2));
						break;
					case 8:
						midHeaderBuffer[0] = (byte) (0x40 + (extIdHeaderLen - 2));
						break;
					case 12:
						midHeaderBuffer[0] = (byte) (0x00 + (extIdHeaderLen - 2));
						break;
					default:
						break;
				}

				midHeaderBuffer[1] = (byte) (0xFF & extId);
				if (extIdHeaderLen == 3)
					midHeaderBuffer[2] = (byte) (0xFF & (extId >> 8));

				outStream.write(midHeaderBuffer, 0, extIdHeaderLen);
				outStream.write(chunkWorkBuffer, 1, headerSize - 1);
				totalBytesWritten += (headerSize + 1);
			}
			else
			{
				switch (headerSize)
				{
					case 1:
						chunkWorkBuffer[0] |= 0xc0;
						break;
					case 4:
						chunkWorkBuffer[0] |= 0x80;
						break;
					case 8:
						chunkWorkBuffer[0] |= 0x40;
						break;
					default:
						break;
				}
				outStream.write(chunkWorkBuffer, 0, headerSize);
				totalBytesWritten += headerSize;
			}

			if (extendedTimecode)
			{
				chunkWorkBuffer[0] = (byte) ((0xff & (tc >> 24)));
				chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
				chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
				chunkWorkBuffer[3] = (byte) ((0xff & tc));

				outStream.write(chunkWorkBuffer, 0, 4);
				totalBytesWritten = 4;
			}

			if (packetLen > 0)
			{
				int state = 0;
				int readLen = 0;
	
				do
				{
					if (state > 0)
					{
						// continuation chunk header
						if (id >= 64)
						{
							int extId = id - 64;
							int extIdHeaderLen = 3;
							if (extId <= 0x0ff)
							{
								extIdHeaderLen = 2;
							}
	
							chunkWorkBuffer[0] = (byte) (0xc0 + (extIdHeaderLen - 2));
	
							chunkWorkBuffer[1] = (byte) (0xFF & extId);
							if (extIdHeaderLen == 3)
								chunkWorkBuffer[2] = (byte) (0xFF & (extId >> 8));
	
							outStream.write(chunkWorkBuffer, 0, extIdHeaderLen);
							totalBytesWritten += extIdHeaderLen;
						}
						else
						{
							chunkWorkBuffer[0] = (byte) ((0xff & id) | 0xc0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalBytesWritten += 1;
						}
						if (extendedTimecode)
						{
							chunkWorkBuffer[0] = (byte) ((0xff & (tc >> 24)));
							chunkWorkBuffer[1] = (byte) ((0xff & (tc >> 16)));
							chunkWorkBuffer[2] = (byte) ((0xff & (tc >> 8)));
							chunkWorkBuffer[3] = (byte) ((0xff & tc));
	
							outStream.write(chunkWorkBuffer, 0, 4);
							totalBytesWritten = 4;
						}
					}
	
					// Chunking as in directOutput, so a 45-byte configuration with chunkLen 128
					// goes out in one chunk.
					readLen = chunkLen;
					if (readLen > (packetLen - state))
						readLen = packetLen - state;
	
					// send the payload
					try
					{
						outStream.write(packetDataBuffer, state, readLen);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(96 + 104, "")+e.toString());						
					}
	
					totalBytesWritten += readLen;
	
					state += readLen;
				}
				while (state != packetLen);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 1362 / 209)+e.toString());
			e.printStackTrace();
		}

		return totalBytesWritten;
	}
	
	/**
	 * Diagnostic walk over every sample with its own cursor, logging samples whose size is not
	 * positive or is at least checkLen, then the sample count; the playback cursor is untouched.
	 * Requires an open container.
	 */
	public void debugPackets(int checkLen)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(videoTrack,audioTrack,dataTrack,1);
		
		int i = 0;
		while (true)
		{
			int len = (int) cursor.getSize();
			long tc = cursor.getTimeMillis();
			if (len <= 0 || len >= checkLen)
				logger.info(Base64.substring("", 731 / 197)+len+""+checkLen);
			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(FileChunk.toString(522 / 153, "")+i);
				break;
			}
				
			i++;
		}
		
	}

	/**
	 * Plans the next read-ahead window. It positions the planning cursor where the given request
	 * ended, or at the playback cursor when none is given, collects sample locations until their
	 * sizes exceed readAheadSize, and hands the request to the virtual host's IO scheduler.
	 * Returns null when the planning cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAhead)
	{
		H264ReadAheadRequest readAheadRequest = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		
		// Created lazily from the selected tracks the first time a window is planned.
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrack,audioTrack, dataTrak);
		
		// get the next set of read ahead packets and trigger the read ahead
		long sample = 0;
		long sampleDesc = 0;
		
		if (currReadAhead != null)
			cursorReadAhead.setCurrentPosition(currReadAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (cursorReadAhead.isAtEnd())
			return readAheadRequest;
		
		// A cached request is reused when one is available; new requests get the data track and
		// converter once, when created.
		if (readAheadCache.size() > 0)
		{
			readAheadRequest = readAheadCache.remove(0);
			readAheadRequest.clear();
		}
		else
		{
			readAheadRequest = new H264ReadAheadRequest();
			readAheadRequest.setDataTrack(dataTrak);
			readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
		}
		readAheadRequest.setFileStream(videoFileStream);
		readAheadRequest.setReadAheadTrigger(readAheadTrigger);
		
		// With readAheadSize 65536 and 30000-byte samples the totals run 30000, 60000 and 90000,
		// so three samples are taken and the window holds 90000 bytes.
		long fragLen = 0;
		do
		{
			long packetLen = cursorReadAhead.getSize();
			int packetType = cursorReadAhead.getCurrentType();
			sample = cursorReadAhead.getSample();
			sampleDesc = cursorReadAhead.getSampleDesc();
			readAheadRequest.addPacket(packetType, sample ,cursorReadAhead.getFileLoc(), packetLen, sampleDesc);
			
			fragLen += packetLen;
			cursorReadAhead.moveNextSample();
		}
		while (fragLen <= readAheadSize && !cursorReadAhead.isAtEnd());
		
		if (readAheadRequest != null)
		{
			// The request remembers where the planning cursor stopped, which is where the
			// following window begins.
			readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
			
			// Execution on the IO scheduler is requested only when a stream is present.
			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
		}

		return readAheadRequest;
	}
	
	/**
	 * Finds the buffered packet for a type and sample, blocking until its request completes. It
	 * tries the current request, then the prefetched next one, then plans a new window from the
	 * playback cursor; requests that do not hold the sample are cached or dropped. After a hit
	 * past the trigger point, the following window is started if none is pending, and null is
	 * returned when no window holds the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket readAheadPacket = null;

		// The do-while(false) is a block that break can leave as soon as a packet is found.
		do
		{
			
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
				if (readAheadPacket != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
	
			// The prefetched window is promoted to current before it is searched.
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
	
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
				if (readAheadPacket != null)
					break;
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
	
			// A fresh window starts at the playback cursor's current position, which is how a seek
			// or rewind away from buffered data gets served.
			currReadAhead = tiggerNextReadAhead(null);
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
		}
		while (false);

		// Starts the window following the current one while the current one is still being
		// consumed.
		if (readAheadPacket != null && nextReadAhead == null && readAheadPacket.isAfterTrigger)
			nextReadAhead = tiggerNextReadAhead(currReadAhead);
		
		return readAheadPacket;
	}

	/**
	 * Variant of the normal writer that adds packet objects to amfPackets instead of writing
	 * bytes, each stamped with its absolute timecode, so no deltas or chunk headers are computed
	 * here. Stopping rules match the byte writer: end, break, maxTC, or with no limit the first
	 * video packet or more than 20 iterations. Returns the total size of the packets added.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor readerPlaylistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fpSettings)
	{
		int totalBytesWritten = 0;
			
		boolean videoSent = false;
		int itemCount = 0;
		long packetTC = 0;
		
		long maxTime = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		long sample = 0;
		long sampleDesc = 0;

		while (true)
		{
			synchronized(lock)
			{
				// Also stops when there is no cursor, as before open or after close.
				if (readerPlaylistCursor.isBreakLoop() || cursor == null)
					break;
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				sample = cursor.getSample();
				sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				// The timecode is read as unsigned 32 bits and becomes the absolute timecode of
				// every packet built for this sample.
				packetTC = ((long) chunkHeaderValues[2])&0xffffffffL;
				
				if (maxTime > 0 && packetTC >= maxTime)
					break;
				
				switch (chunkHeaderValues[0])
				{
					case 8:
					{
						if (!stream.isReceiveAudio() || (writeControl.isSkipAudio()) || (writeControl.isAudioFilter()))
							break;
						readerPlaylistCursor.setLastAudioTC(packetTC);
						readerPlaylistCursor.incAudioPacketCount();
	
						// Audio configuration packets are built only when audioCodec is 10.
						if (audioCodec == 10 && sampleDesc != readerPlaylistCursor.getAudioSampleDesc())
						{	
							byte[] audioConfiguration = getAudioCodecConfig(sampleDesc);
							if (!readerPlaylistCursor.compareAndSetAudioCodecConfig(audioConfiguration))
							{
								AMFPacket amfPacketConfig = buildAudioConfigPacket(chunkHeaderValues[2], audioConfiguration);
								
								if (amfPacketConfig != null)
								{
									amfPacketConfig.setAbsTimecode(packetTC);
									amfPackets.add(amfPacketConfig);
									itemCount++;
									int bytesWritten = amfPacketConfig.getSize();																				
									totalBytesWritten += bytesWritten;
									byteCounters[0] += bytesWritten;
									byteCounters[1] += 1;
									// The new description is recorded only after a configuration
									// packet was built, so a missing configuration is looked up
									// again on the next audio sample.
									readerPlaylistCursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}
						
						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(packetTC);
							amfPackets.add(amfPacket);
							itemCount++;
							int bytesWritten = amfPacket.getSize();
							totalBytesWritten += bytesWritten;
							writeResults.incAudioPackets();
							videoSent = false;
							byteCounters[0] += bytesWritten;
							byteCounters[1] += 1;
						}
	
						break;
					}
					case 9:
					{
						// Unlike the byte writer, video the stream does not receive is dropped
						// here whatever videoCodec is.
						if (!stream.isReceiveVideo())
						{
							break;
						}
						
						if (readerPlaylistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							readerPlaylistCursor.setWaitForKeyFrame(false);
						}
	
						boolean sendPacket = writeControl.testVideoFrame(chunkHeaderValues[3]);						
	
						if (sendPacket)
						{
							// As in the byte writer, a changed description sends configuration
							// only when the playlist cursor does not already hold the same bytes,
							// and it is counted as a video packet.
							if (sampleDesc != readerPlaylistCursor.getVideoSampleDesc())
							{									
								byte[] videoConfiguration = getVideoCodecConfig(sampleDesc);																		
								if (!readerPlaylistCursor.compareAndSetVideoCodecConfig(videoConfiguration))
								{
									AMFPacket amfPacketConfig = buildVideoConfigPacket(chunkHeaderValues[2], videoConfiguration);							
									if (amfPacketConfig != null)
									{
										amfPacketConfig.setAbsTimecode(packetTC);
										amfPackets.add(amfPacketConfig);
										itemCount++;																		
										int bytesWritten = amfPacketConfig.getSize();
										totalBytesWritten += bytesWritten;
										writeResults.incVideoPackets();
										byteCounters[2] += bytesWritten;
										byteCounters[3] += 1;
										readerPlaylistCursor.setVideoSampleDesc(sampleDesc);
									}									
								}
							}						
							
							readerPlaylistCursor.setLastVideoTC(packetTC);	
							readerPlaylistCursor.incVideoPacketCount();
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(packetTC);
								amfPackets.add(amfPacket);					
								itemCount++;							
								int bytesWritten = amfPacket.getSize();
								totalBytesWritten += bytesWritten;
								writeResults.incVideoPackets();
								byteCounters[2] += bytesWritten;
								byteCounters[3] += 1;
								videoSent = true;
							}
							break;
						}

						if (!sendPacket)
						{
							byteCounters[6] += chunkHeaderValues[1];	// still need to count dropped video packets
							byteCounters[7] += 1;							
						}
						break;
					}
					case 15:
					case 18:
					{
						// The embedded metadata sample merged by readMetadata is skipped.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;
						readerPlaylistCursor.incDataPacketCount();
						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sample);
						if (amfPacket != null)
						{							
							amfPacket.setAbsTimecode(packetTC);
							amfPackets.add(amfPacket);							
							itemCount++;							
							int bytesWritten = amfPacket.getSize();
							totalBytesWritten += bytesWritten;
							writeResults.incDataPackets();
							videoSent = false;
							byteCounters[4] += bytesWritten;
							byteCounters[5] += 1;
						}
						break;
					}
					default:
						break;
				}
				writeResults.setLastTC(packetTC);
	
				cursor.moveNextSample();
	
				// With no limit, a call returns after the first video packet or after 21
				// iterations; with a limit, once the sample time reaches it.
				if (maxTime == 0)
				{
					if (videoSent || itemCount > 20)
						break;
				}
				else if (packetTC >= maxTime)
					break;
			}
		}

		writeResults.setTotalSize(totalBytesWritten);

		return totalBytesWritten;
	}

	/**
	 * Builds a video packet of 0x17, four zero bytes and the avcC bytes, or returns null without a
	 * configuration; callers set the absolute timecode on the result.
	 */
	private final AMFPacket buildVideoConfigPacket(int tc, byte[] videoConfiguration)
	{
		AMFPacket amfPacketConfig = null;
		
	    if(videoConfiguration != null)
	    {
			amfPacketConfig = new AMFPacket(9, 0, videoConfiguration.length + 5);
			byte[] pdata = amfPacketConfig.getData();
			pdata[0] = (byte)0x17;
			pdata[1] = (byte)0;
			pdata[2] = (byte)0;
			pdata[3] = (byte)0;
			pdata[4] = (byte)0;

			int newOffset = 5;
			amfPacketConfig.addDataEx(videoConfiguration, 0, newOffset, videoConfiguration.length);		
	    }

		return amfPacketConfig;
	}

	/**
	 * Audio counterpart: 0xAF, 0, then the configuration bytes, or null without a configuration.
	 */
	private final AMFPacket buildAudioConfigPacket(int tc, byte[] audioConfiguration)
	{
		AMFPacket amfPacketConfig = null;
		
	    if(audioConfiguration != null)
	    {
			amfPacketConfig = new AMFPacket(8, 0, audioConfiguration.length + 2);
			byte[] pdata = amfPacketConfig.getData();
			pdata[0] = (byte)0xAF;
			pdata[1] = (byte)0;

			int newOffset = 2;
			amfPacketConfig.addDataEx(audioConfiguration, 0, newOffset, audioConfiguration.length);		
	    }

		return amfPacketConfig;
	}

	/**
	 * Builds a packet for one sample from its buffered read-ahead data, with the same prefixes as
	 * directOutput: audioExtraSize bytes for audio, five for video with the composition offset,
	 * and none for data. Returns null when no buffered data exists or the sample is empty, and
	 * logs any exception.
	 */
	protected AMFPacket getFramePacket(int[] header, long sample)
	{
		AMFPacket amfPacket = null;
		try
		{
			int packetType = header[0];
			int packetLen = 0;
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
			if (readAheadPacket != null)
			{
				packetLen = (int) readAheadPacket.getSize();
			}
			
			if (packetLen > 0)
			{
				// Prefix length: 5 by default for video, audioExtraSize for audio, 0 for data
				// types 18 and 15.
				int packetHeaderLen = 5;
				if (packetType == 8)
					packetHeaderLen = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					packetHeaderLen = 0;
				
				amfPacket = new AMFPacket(header[0], 0, packetLen+packetHeaderLen);
				byte[] packetHeaderData = amfPacket.getData();
				// The first byte comes from the shared header slots the caller filled for this
				// sample.
				packetHeaderData[0] = (byte) chunkHeaderValues[3];
				
				if (packetHeaderLen > 1)
					packetHeaderData[1] = (byte) 1;
				
				// The 24-bit composition offset is read from the playback cursor, so 40 ms gives
				// 00 00 28.
				if(packetHeaderLen == 5)
				{
					int cttsMillis = cursor.getCTTSMillis();
					packetHeaderData[2] = (byte) ((cttsMillis >> 16) & 0xFF);
					packetHeaderData[3] = (byte) ((cttsMillis >> 8) & 0xFF);
					packetHeaderData[4] = (byte) ((cttsMillis) & 0xFF);
				}
				
				byte[] packetData = null;
				int pOffset = 0;
				if (readAheadPacket != null)
				{
					packetData = readAheadPacket.getBuffer();
					pOffset = readAheadPacket.boffset;
				}
				// The sample bytes are placed directly after the prefix.
				amfPacket.addDataEx(packetData, pOffset, packetHeaderLen, packetLen);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.toString(315 / 86, "")+e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndex) {
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex) {
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndex) {
		this.trackIndexData = trackIndex;
	}

	/**
	 * This and the lookups below return 0, an empty string, -1 or null when nothing is open.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			trackCount =  moovAtom.getVideoTrackCount();			
		}

		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			trackCount =  moovAtom.getAudioTrackCount();			
		}

		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			trackCount =  moovAtom.getDataTrackCount();			
		}

		return trackCount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			language =  moovAtom.getAudioTrackLanguage(trackIndex);
		}

		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			language =  moovAtom.getDataTrackLanguage(trackIndex);
		}

		return language;
	}

	/**
	 * Looks up the track by its index among data-type tracks and returns its header track id, or
	 * -1 when there is no such track.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (dataTrack != null)
				trackId =  dataTrack.getTkhdAtom().getTrackId(); 
		}

		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (dataTrack != null)
				trackId =  dataTrack.getTkhdAtom().getTrackId(); 
		}

		return trackId;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak dataTrack = null;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}

		return dataTrack;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak dataTrack = null;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}

		return dataTrack;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak dataTrack = null;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}

		return dataTrack;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
				trackId =  dataTrack.getTkhdAtom().getTrackId();
		}

		return trackId;
	}

	/**
	 * Width and height come from the track header of the indexed video track, -1 when there is no
	 * such track.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long trackWidth = -1;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
				trackWidth =  dataTrack.getTkhdAtom().getTrackWidth();
		}

		return trackWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trackHeight = -1;
		
		if (container != null)
		{
			QTAtommoov moovAtom = container.getMoovAtom();
			QTAtomtrak dataTrack =  moovAtom.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (dataTrack != null)
				trackHeight =  dataTrack.getTkhdAtom().getTrackHeight();
		}

		return trackHeight;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String dc)
	{
		this.trackDataCharSet = dc;
	}

	/**
	 * Converts one data-track sample to serialized AMF, for text tracks only: a list of a fixed
	 * name and an object holding an empty value, the track index, the language and, when the
	 * length prefix fits, the decoded text. A null track or a non-text track returns null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] packetDataBytes, int packetDataOffset, int packetDataSize)
	{
		byte[] result = null;
		AMFDataList dataList = null;
		QTAtomstbl dataTrackStbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataTrackStbl != null && dataTrackStbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
			dataList = new AMFDataList();
			AMFDataObj sampleData = new AMFDataObj();
			dataList.add(new AMFDataItem(Base64.substring("", 1505 / 247)));
			dataList.add(sampleData);
			
			// extract sampleData
			String language = dataTrack.getLanguageStr();
			
			{
				sampleData.put(FileChunk.toString(114 - 25, ""), new AMFDataItem(""));
				sampleData.put(FileChunk.toString(1411 / 218, ""), new AMFDataItem(dataTrack.getTrackIndex()));
				sampleData.put(FileChunk.toString(9 - -44, ""), new AMFDataItem(language));
				
				// the text is preceded by a two byte length
				if(packetDataSize >= 2)
				{
					int offset = 0;
					// The first two bytes give the text length; with 7 bytes of sample data and a
					// length of 5, the text is the 5 bytes after the prefix.
					int textLen = BufferUtils.byteArrayToInt(packetDataBytes, packetDataOffset, 2);
					offset += 2;
					// A zero length or one larger than the remaining bytes leaves the text field
					// out.
					if(textLen > 0 && textLen <= (packetDataSize - offset))
					{
						String textData = "";
						try
						{
							// Decoded with trackDataCharSet; an unsupported charset or a decoding
							// exception leaves the text empty.
							textData = new String(packetDataBytes, packetDataOffset+offset, textLen, trackDataCharSet);
						}
						catch (Exception e){}
						sampleData.put(Base64.substring("", 7 * 13), new AMFDataItem(textData));
					}
					
				}
			}
		}

		if (dataList != null)
			result = dataList.serialize(0);

		return result;
	}
	
	public int getCursorType()
	{
		return cursorType;
	}

	/**
	 * Used only when open next builds the playback cursor.
	 */
	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

}
