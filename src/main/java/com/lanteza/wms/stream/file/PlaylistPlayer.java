/*
 * Plays a playlist of file-backed nodes into an output stream, one batch of packets per call to
 * play. Each call opens a media reader for the current node if needed. It then handles a pending
 * start, seek or unpause, and writes packets up to a timecode limit paced against wall-clock time.
 * All control state lives in a PlaylistCursor and is changed while holding the stream's monitor,
 * and the client buffer time has its own bufferLock. seek, pause and startPlay only record work in
 * the cursor, and the next play call carries it out. After every call that sends bytes, a
 * PlaylistTracker is pushed onto a newest-first list and handed to the client's write listener, so
 * later calls can measure client lag and choose frame filtering.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	
	/**
	 * Seek types stored in the cursor; the start-up switch in play branches on them, and
	 * seekWithType receives SEEK or UNPAUSE.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * The current node's reader is opened lazily. It is closed and set to null on node change,
	 * full reset, shutdown and reader swap, and every user reopens it when null.
	 */
	private Playlist playlist = null;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into playlist of the node being played; advanceNode moves it forward and clamps it to
	 * the last node once the playlist is exhausted.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node (or a zero-length node) has been closed out; while true, advanceNode
	 * does nothing and play skips the packet sending section.
	 */
	private boolean finished = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; ensureBufferSize only ever grows it to
	 * the current chunk size.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused header for directly written packets: slot 0 is the packet type (8 or 18 here), slot 1
	 * the payload size, slot 2 the low 32 bits of the timecode.
	 */
	private int[] packetHeader = null;
	/**
	 * Guards only bufferTime, so the client buffer can be set without waiting for the stream
	 * monitor held during a send.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;

	/**
	 * Cleared by shutdown; every locked section of play, length, size and updateLoggingValues
	 * checks it and gives up.
	 */
	private boolean running = true;
	/**
	 * Replaced by startPlay from the player's throttled flag; when false, each send writes a fixed
	 * currentMinBufferAlt milliseconds ahead instead of pacing against wall time.
	 */
	private boolean adaptiveBuffer = true;
	/**
	 * Set after a start, seek or unpause notification is sent, and cleared when the matching stop
	 * is sent, so each node that started playing gets exactly one stop.
	 */
	private boolean playStopPending = false;
	/**
	 * When true, the lag-based filtering in play is overridden and every frame is output.
	 */
	private boolean lowLatencyMode = false;
	/**
	 * Lag thresholds in milliseconds compared against lastTCToCheck in play; exceeding 1, 2 or 3
	 * drops progressively more video frame kinds, and exceeding 4 also filters audio.
	 */
	private int filterThreshold1 = 1000;
	private int filterThreshold2 = 2000;
	private int filterThreshold3 = 3000;
	private int filterThreshold4 = 3000;
	/**
	 * Number of sends in a segment before any lag-based filtering is allowed.
	 */
	private int minSeqCount = 2;

	/**
	 * Configured minimum lead times; the current* copies are restored from these at each start and
	 * lowered to 1000/1000/500 when the client reports no buffer.
	 */
	private int minBufferTime = 2000;
	private int minBufferTimeAlt = 2000;
	private int minBufferTimeFallback = 1000;
	private int currentMinBuffer = 0;
	private int currentMinBufferAlt = 0;
	private int currentMinBufferFallback = 0;

	/**
	 * Upper bound applied to the write limit computed during buffer fill and steady sending.
	 */
	private int maxTC = 8000;
	/**
	 * Source of increasing tracker sequence numbers; a higher sequence means a later play call.
	 */
	private long trackerSequence = 0;
	
	/**
	 * Holds the sequence of the tracker created at the most recent start, so play can tell whether
	 * the client's reported tracker predates that start.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker; each tracker's next points to the one pushed before it, and play truncates
	 * the list behind the client's reported position.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter chosen on the previous send, kept only to log when the choice changes.
	 */
	private int currentVideoFilter = PlaylistWriteControl.FILTER_OUTPUTALL;
	@SuppressWarnings("unused")
	private long reserved = 0;
	/**
	 * seekWithType refuses seeks and unpauses when more start trackers than this are still
	 * pending; zero or less disables the check.
	 */
	private int maxStreamsPerClient = 4;
	
	/**
	 * Written by switchName and taken with getAndSet(null) in play, so each request is consumed at
	 * most once and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Describes the output of one play call: bytes sent, first and last timecode written, and the
	 * buffer time in force. audio is true only for a tracker created during a start-up, which
	 * countPendingTrackers and the lag check count as active streams.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long startTC = -1;
		long endTC = -1;
		long sequence = 0;
		boolean audio = false;
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		
		/**
		 * Pre-increment makes the first tracker's sequence 1, so the -1 used for "no reported
		 * tracker" is below every real sequence.
		 */
		public PlaylistTracker()
		{
			sequence = ++trackerSequence;
		}
	}
	
	/**
	 * Reads tuning values and seek modes from the stream's properties, using the field defaults
	 * when a property is absent, and prepares the cursor to start at the first node.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];

		bufferLock = new Object();

		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.finished = false;
			this.cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		
		// The logger is kept only when debug is enabled, so every debug call below is skipped by a
		// null check instead of building its message.
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			
			String seekMode = props.getPropertyStr(Base64.substring("", 33 - -48), null);
			
			String seekVideoMode = props.getPropertyStr(Base64.substring("", 252 / 46), null);
			
			lowLatencyMode = props.getPropertyBoolean(Base64.substring("", 124 / 38), lowLatencyMode);
			filterThreshold1 = props.getPropertyInt(Base64.substring("", -63 - -1), filterThreshold1);
			filterThreshold2 = props.getPropertyInt(FileChunk.toString(-53 - 10, ""), filterThreshold2);
			filterThreshold3 = props.getPropertyInt(Base64.substring("", 35 + 33), filterThreshold3);
			// filterThreshold4 takes threshold 3's configured value as its default before its own
			// property is read.
			filterThreshold4 = filterThreshold3;
			filterThreshold4 = props.getPropertyInt(Base64.substring("", 66 + 8), filterThreshold4);
			minSeqCount = props.getPropertyInt(FileChunk.toString(139 / 38, ""), minSeqCount);
			maxStreamsPerClient = props.getPropertyInt(FileChunk.toString(720 / 158, ""), maxStreamsPerClient);
			
			minBufferTime = props.getPropertyInt(Base64.substring("", 797 / 131), minBufferTime);
			minBufferTimeAlt = props.getPropertyInt(Base64.substring("", 9 - 1), minBufferTimeAlt);
			minBufferTimeFallback = props.getPropertyInt(FileChunk.toString(-47 - 29, ""), minBufferTimeFallback);
			
			maxTC = props.getPropertyInt(Base64.substring("", 35 * 17), maxTC);

			useBurst = props.getPropertyBoolean(FileChunk.toString(18 - -3, ""), useBurst);
			
			// The working minimums start equal to the configured ones; play restores them at each
			// start-up.
			currentMinBuffer = minBufferTime;
			currentMinBufferAlt = minBufferTimeAlt;
			currentMinBufferFallback = minBufferTimeFallback;
			
			if (logger != null)
			{
				logger.debug(Base64.substring("", 47 - 37) + lowLatencyMode);
				logger.debug(FileChunk.toString(714 / 149, "") + filterThreshold1);
				logger.debug(FileChunk.toString(7 * 9, "") + filterThreshold2);
				logger.debug(FileChunk.toString(39 - 20, "") + filterThreshold3);
				logger.debug(FileChunk.toString(61 + 78, "") + filterThreshold4);
				logger.debug(FileChunk.toString(21 - 39, "") + minSeqCount);
				logger.debug(FileChunk.toString(775 / 127, "") + maxStreamsPerClient);
				logger.debug(Base64.substring("", 27 * 17) + minBufferTime);
				logger.debug(Base64.substring("", 61 * 7) + minBufferTimeAlt);
				logger.debug(FileChunk.toString(75 - 72, "") + minBufferTimeFallback);
				logger.debug(Base64.substring("", 32 - 17) + maxTC);
			}
			
			// The seek mode selects a pair of seek target and video seek target in the cursor
			// (1/3, 3/2 or 4/1); an unrecognised value is logged as an error and leaves the cursor
			// defaults.
			if (seekMode != null)
			{
				if (seekMode.trim().equalsIgnoreCase(Base64.substring("", 805 / 205)))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekMode.trim().equalsIgnoreCase(FileChunk.toString(4 - 27, "")))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekMode.trim().equalsIgnoreCase(Base64.substring("", 5 + 47)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 47 - 23) + seekMode);
				}
				
				if (logger != null)
					logger.debug(Base64.substring("", 55 + 41) + seekMode);
			}
			
			// The video seek mode is applied after the seek mode, so when both are set it
			// overrides only the video target chosen there.
			if (seekVideoMode != null)
			{
				if (seekVideoMode.equalsIgnoreCase(Base64.substring("", 19 * 43)))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoMode.equalsIgnoreCase(Base64.substring("", 35 * 33)))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoMode.equalsIgnoreCase(FileChunk.toString(99 + 14, "")))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(114 + 49, "") + seekVideoMode);
				}				

				if (logger != null)
					logger.debug(Base64.substring("", 654 / 200) + seekVideoMode);
			}
		}
	}
	
	/**
	 * burstChecked starts true so the first play call works out burstEnabled once; useBurst can be
	 * turned off by property so burstEnabled stays false.
	 */
	private boolean burstEnabled = false;
	
	private boolean useBurst = true;
	private boolean burstChecked = true;
	
	/**
	 * Asks the client to test its version against an empty list and treats any non-negative answer
	 * as burst-capable; a stream with no client is not capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int version = client.testFlashVersion(new int[]{});
			return version >= 0;
		}
		
		return false;
	}
	
	/**
	 * Writes the stream's burst start bytes when bursting is enabled; a failed write is ignored so
	 * that a broken output does not abort the play call.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] burst = stream.getBurstStartStop(true);
			try
			{
				out.write(burst);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart, writing the stream's burst end bytes with the same error
	 * handling.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (burstEnabled)
		{
			byte[] burst = stream.getBurstStartStop(false);
			try
			{
				out.write(burst);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * A switch request posted by switchName; play copies its name and stream extension into the
	 * current node when it adopts the new reader.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String source = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String name, String source, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.source = source;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			return FileChunk.toString(64 + 110, "") + this.name + FileChunk.toString(41 - 11, "");
		}
	}
	
	/**
	 * Posts a switch to another stream; it takes effect on the next play call and replaces any
	 * request not yet taken.
	 */
	public void switchName(String name, String source, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.pendingSwitch.set(new PlaylistSwitch(name, source, streamExt, queryStr, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node as a global log value so the log call that follows can read it; every
	 * caller clears it with clearLogNode right after.
	 */
	private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 35 - 8), node);
	}
	
	/**
	 * Prefers the node currently published as a log value and falls back to the playlist node at
	 * nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 14 - -63));
		if (node == null)
			node = this.playlist.get(nodeIndex);
		return node;
	}
	
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 31 * 31));
	}
	
	/**
	 * Allocates only when there is no buffer or it is smaller than requested, so a buffer sized
	 * for a larger chunk size is kept.
	 */
	private final void ensureBufferSize(int bufferSize)
	{
		boolean newBuffer = false;
		
		if (this.chunkBuffer == null)
			newBuffer = true;
		else if (this.chunkBuffer.length < bufferSize)
			newBuffer = true;
		
		if (newBuffer)
			this.chunkBuffer = new byte[bufferSize];
		
	}

	/**
	 * Interrupts the cursor and clears running under the stream lock, so any play call in progress
	 * breaks out at its next check and later calls return 0.
	 */
	public void shutdown()
	{
		synchronized(this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;			
		}
	}
	
	/**
	 * A full reset returns to the first node, drops the reader and the tracker history, and flags
	 * a playlist reset so the next start-up sends a reset notice. A partial reset only clears
	 * finished so playing can continue.
	 */
	public void reset(boolean fullReset)
	{
		synchronized(this.stream)
		{
			if (fullReset)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerTC = -1;
				this.trackerHead = null;
				this.currentVideoFilter = PlaylistWriteControl.FILTER_OUTPUTALL;
			}
			
			this.finished = false;
		}
	}
	
	/**
	 * Requests a start-up with buffer fill on the next play call.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Sends a type 18 message built by ResponseFunction, then each metadata buffer of the reader
	 * as a type 18 packet, all at the given timecode. Only the metadata packets are added to
	 * pktStats, with bytes in slot 4 and packet count in slot 5. Returns 0 without a reader and
	 * the total bytes written otherwise.
	 */
	public int sendMetadata(OutputStream out, long[] pktStats, AMFObj amfDataObj, long timecode)
	{
		int sendCount = 0;
		
		if (this.reader == null)
			return 0;
		
		List<ByteBuffer> metadata = this.reader.getMetadata();
		
		if (metadata != null)
		{
			int chunkSize = this.cursor.getWriteControl().getChunkSize();
			ensureBufferSize(chunkSize);

			int datasize = 0;
			AMFDataObj params = null;
			
    		ResponseFunction response = new ResponseFunction(this.stream.getClient(), this.stream.getRespAMFDataObj());
    		response.createSeekMessage(FileChunk.toString(1253 / 224, ""));
    		response.setSrc(this.stream.getSrc());
    		response.setType(18);
    		response.setTimecode(timecode);
    		params = new AMFDataObj();
    		params.put(Base64.substring("", 111 + 64), new AMFDataItem(Base64.substring("", 58 + 31)));
    		response.addBody(params);
    		sendCount += response.write(out, true, chunkSize);
			
			for(ByteBuffer buffer : metadata)
			{
				// The size is the whole backing array of the buffer, not its remaining bytes.
				datasize = buffer.array().length;
				this.packetHeader[0] = 18;
				this.packetHeader[1] = datasize;
				// Only the low 32 bits of the timecode fit the header; for example 0x100000010
				// becomes 16.
				this.packetHeader[2] = (int)(timecode & 0xffffffffL);
				int firstPktSize = StreamUtils.directOutput(buffer.array(), this.packetHeader, true, this.stream.getSrc(), out, amfDataObj, this.chunkBuffer, chunkSize);
				sendCount += firstPktSize;
				pktStats[4] = (pktStats[4] + firstPktSize);
				pktStats[5] = (pktStats[5] + 1);
			}
		}
		
		return sendCount;
	}
	
	/**
	 * Ends the current node and moves to the next one.
	 */
	private final int advanceNode(OutputStream out, PlaylistNode node)
	{
		return advanceNode(out, node, true);
	}
	
	/**
	 * Closes out a node and returns the bytes sent. With closeTracker, the node index advances.
	 * Past the end, it sends an empty audio packet at the last playlist timecode, then status 2
	 * and a stop if one is pending, and marks finished. Otherwise it sends an empty audio packet
	 * and status 1, then drops the reader so the next play call opens the next node. Without
	 * closeTracker, it only sends a pending stop and resets the cursor.
	 */
	private final int advanceNode(OutputStream out, PlaylistNode node, boolean closeTracker)
	{
		int sendCount = 0;
		
		long lastTC = 0;
		
		String nodeName = node.getName();
		
		if (!this.finished)
		{
			WMSLogger debugLogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!debugLogger.isDebugEnabled())
				debugLogger = null;
			
			if (closeTracker)
			{
				// The stop log event is sent once per play start; clearing the flag prevents a
				// second stop log for the same node.
				if (this.stream.isSendPlayStopLogEvent())
				{
					putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.toString(568 / 158, ""), "", 200, nodeName);
					clearLogNode();										
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}
				
				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				ensureBufferSize(chunkSize);
				
				this.nodeIndex++;
	
				if (this.nodeIndex >= this.playlist.size())
				{
	
					long offset = this.cursor.getStartTCOffset();
					// Playlist timecode is the cursor's node-relative last timecode plus the
					// node's offset, for example 5000 + 46000 = 51000.
					lastTC = this.cursor.getLastTC() + offset;
					boolean sendStop = this.playStopPending;
					this.playStopPending = false;
					
					if (debugLogger != null)
						debugLogger.debug(Base64.substring("", 60 + 72) + this.cursor.getLastTC() + FileChunk.toString(21 + 126, "") + lastTC);
					
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int)(lastTC & 0xffffffffL);
					
					sendCount += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize);
					
					if (sendStop)
					{
						sendCount += this.stream.sendPlayStatus(out, lastTC, 2, 0.0, 0.0);
						if (debugLogger != null)
							debugLogger.debug(FileChunk.toString(27 - -42, "") + this.cursor.getLastTC() + Base64.substring("", 19 * 37) + lastTC);
						sendCount += this.stream.sendPlayStop(out, lastTC, nodeName);	
					}
	
					// Clamping keeps nodeIndex valid for later playlist.get calls from length,
					// size and pause.
					this.nodeIndex = this.playlist.size() - 1;
					this.finished = true;
				}
				else
				{
					long offset = this.cursor.getStartTCOffset();
					lastTC = this.cursor.getLastTC() + offset;
	
					this.playStopPending = false;
					
					if (debugLogger != null)
						debugLogger.debug(Base64.substring("", 53 * 17) + this.cursor.getLastTC() + FileChunk.toString(27 * 33, "") + lastTC);
					
					this.packetHeader[0] = 8;
					this.packetHeader[1] = 0;
					this.packetHeader[2] = (int)(lastTC & 0xffffffffL);
					
					sendCount += StreamUtils.directOutput((byte[])null, this.packetHeader, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.chunkBuffer, chunkSize); 
					
					sendCount += this.stream.sendPlayStatus(out, lastTC, 1, 0.0, 0.0);
					
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					// With the reader null and startPlaying set, the next play call opens the next
					// node's reader and runs its start-up, sending absolute timecodes again.
					this.cursor.reset();
					
					this.cursor.setStartPlaying(true);
					
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long offset = this.cursor.getStartTCOffset();
				lastTC = this.cursor.getLastTC() + offset;
				boolean sendStop = this.playStopPending;
				this.playStopPending = false;
				
				if (sendStop)
				{
					if (debugLogger != null)
						debugLogger.debug(FileChunk.toString(55 * 15, "") + this.cursor.getLastTC() + Base64.substring("", 1 + 7) + lastTC);
					sendCount += this.stream.sendPlayStop(out, lastTC, nodeName);	
				}

				this.cursor.reset();
			}
		}

		return sendCount;
	}
	
	/**
	 * Creates and initialises a reader without opening it; callers open it afterwards with the
	 * storage path.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Looks up a reader by the node's lower-cased extension and returns null when none is
	 * registered; with open true it also opens the node's file from the application's storage
	 * path.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String srcExt = node.getStreamExt().toLowerCase();

		IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), srcExt);
		if (mediaReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, this.stream, node.getStreamExt(), storagePath, node.getName());
			if (open)
				mediaReader.open(storagePath, node.getName());
		}
		return mediaReader;
	}
	
	/**
	 * Returns the node's playable length and caches its start and stop timecodes on the node.
	 * Start is 0, or the type-1 seek result for playStart. Stop is the type-4 seek result for
	 * playStart + playLen, or the file duration when there is no positive playLen. For example,
	 * playStart 10000 and playLen 5000 seek to 15000, and a result of 14960 gives 14960 minus the
	 * start. A negative result becomes 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;

		IMediaReader mr = null;
		
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (mr == null)
					mr = createReader(node, true);
				PlaylistSeekResult result = mr.seek(startTC, 1);
				if (result != null)
					startTC = result.getResultTimecode();
				
				// The reader is closed after each bound, so a node missing both bounds opens its
				// file twice.
				if (mr != null)
					mr.close();
				mr = null;
			}
			node.setStartTC(startTC);
		}
		
		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			
			if (node.getPlayLen() > 0)
			{
				stopTC = 0;
				if (node.getPlayStart() > 0)
				{
					stopTC = Math.round(node.getPlayStart());
				}
				stopTC += Math.round(node.getPlayLen());
				if (mr == null)
					mr = createReader(node, true);
				PlaylistSeekResult result = mr.seek(stopTC, 4);
				if (result != null)
					stopTC = result.getResultTimecode();
				
				if (mr != null)
					mr.close();
				mr = null;
			}
			else
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (mr == null)
					mr = createReader(node, true);
				stopTC = mr.getDuration();
				if (mr != null)
					mr.close();
				mr = null;
			}
			
			node.setStopTC(stopTC);
		}
		
		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Gives the amount to add to a node-relative timecode to get a playlist timecode: the summed
	 * durations of the nodes before targetNode in this player's playlist, minus targetNode's
	 * start. For nodes of 30000 and 20000 before a node starting at 4000, the offset is 46000, so
	 * timecode 4000 maps to 50000.
	 */
	public long getNodeOffset(Playlist playlist, int targetNode)
	{
		long duration = 0;
		
		for(int i = 0; i < targetNode; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			duration += getNodeDuration(node);
		}

		duration -= this.playlist.get(targetNode).getStartTC();
		
		return duration;
	}
	
	/**
	 * Creates the tracker on first use and keeps an existing one, so a tracker created during
	 * start-up keeps its audio flag.
	 */
	private final PlaylistTracker ensureTracker(PlaylistTracker curTracker, boolean audioUsed)
	{
		if (curTracker == null)
		{
			curTracker = new PlaylistTracker();
			curTracker.audio = audioUsed;
		}
		return curTracker;
	}
	
	/**
	 * Counts start trackers not yet reached by the client. It reads the sequence of the tracker
	 * the write listener last reported for this stream, then walks from the entry after
	 * trackerHead towards older ones. It stops at the first older than that sequence and counts
	 * those flagged audio. With no reported tracker the sequence is -1 and every audio tracker
	 * after the head is counted. An exception is logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream playStream)
	{
		int count = 0;
		try
		{
			long curSequence = -1;
			if (playStream != null)
			{
				// Key under which this stream's tracker info is looked up, formed from a prefix
				// and the stream's source id.
				String src = Base64.substring("", 22 - 18) + playStream.getSrc();
				Client streamClient = (Client)playStream.getClient();
				if (streamClient != null)
				{
					ClientWriteListener wl = streamClient.getWriteListener();
					if (wl != null)
					{
						ClientResponseTracker rt = wl.getLastTracker();
						if (rt != null)
						{
							PlaylistTracker status = (PlaylistTracker)rt.getInfo(src);
							if (status != null)
							{
								curSequence = status.sequence;
							}
						}
					}
				}
			}
			
			PlaylistTracker curTracker = this.trackerHead;
			if (curTracker != null)
			{
				PlaylistTracker tracker = curTracker.next;
				while(tracker != null)
				{
					if (tracker.sequence < curSequence)
						break;
					
					if (tracker.audio)
						count++;
					
					tracker = tracker.next;
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", -6 - -20) + e.toString());
		}
		
		return count;
	}
	
	/**
	 * Performs one step of playback and returns the bytes written. It first opens the node's
	 * reader, then applies any pending switch. Next it runs a start-up, sending notifications, an
	 * absolute timecode, metadata and the buffer fill, or else a paced send of packets. It ends
	 * nodes as they run out and finally records a tracker for what was sent.
	 */
	public int play(IMediaStream playStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] pktStats)
	{
		int sendCount = 0;

		// These returns happen before enterReader, so no leaveReader is owed.
		if (this.playlist == null)
			return 0;
		
		if (this.playlist.size() <= 0)
			return 0;

		WMSLogger debugLogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!debugLogger.isDebugEnabled())
			debugLogger = null;
		
		// enterReader is paired with leaveReader after playBlock; inside the block, exits use
		// break playBlock so that pairing and the tracker bookkeeping still run.
		synchronized (this.stream)
		{
			if (this.cursor.isBreakLoop() || !this.running)
				return 0;
			this.cursor.enterReader();
		}

		Client client = (Client)playStream.getClient();
		// The chunk size is refreshed from the client on every call because the client can change
		// it between calls.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// These values feed only the debug log at the end of the call.
		int videoFilter = -1;
		long bufferAheadTC = -1;
		long interruptTC = -1;
		long expectedSeqCount = -1;

		PlaylistTracker outputPT = null;
		PlaylistReaderWriteResults writeResults = null;
		
		ClientWriteListener wl = client.getWriteListener();
		// Key for this stream's info in the write listener's trackers; the same string is used to
		// read the reported tracker and to register the new one.
		String src = FileChunk.toString(45 * 41, "") + playStream.getSrc();
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		playBlock:
		{
		if (node != null)
		{
			if (this.reader == null)
				this.reader = openReader(node);
	
			if (this.reader != null)
			{
				// A reader that is not open is opened under the stream lock after resetting the
				// cursor. If it still is not open, a stream-not-found notice is sent once per node
				// and the node is skipped, so the next call tries the following node.
				if (!this.reader.isOpen())
				{					
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
						
						this.cursor.reset();
						
						String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							this.reader.open(storagePath, node.getName());
							this.cursor.setStartPlaying(true);
							
							if (!this.reader.isOpen())
							{
								if (!node.isSentStreamNotFound())
								{
									sendCount += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
							
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 205 / 57) + storagePath + "" + node.getName() + Base64.substring("", 628 / 163) + ex.toString());
							ex.printStackTrace();
						}
						
						if (!this.reader.isOpen())
						{
							sendCount += advanceNode(out, node);
							break playBlock;
						}
					}
				}
				
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				// Limits and filters are rebuilt on every call, so nothing from the previous
				// call's write carries over.
				writeControl.reset();
				
				writeResults = this.cursor.getWriteResults();
				
		    	FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
		    	
		    	boolean isFastPlay = fastPlaySettings != null;
		    	
				int playReset = node.getPlayReset();
				// Passed to every packet write; true only for play reset values above 1.
				boolean hasNonZeroLen = playReset > 1;
				
				boolean isRtmfp = this.stream.getClient().getProtocol() == 1;
				
				// Burst capability is evaluated once, on the first call that reaches this point.
				if (this.burstChecked)
				{
					if (this.useBurst)
						this.burstEnabled = this.isBurstCapable(this.stream);
					this.burstChecked = false;
				}

				PlaylistSwitch playlistSwitch = null;
				// A pending switch opens the new file. If nothing has been played yet, the new
				// reader simply replaces the old one. Otherwise the new reader is seeked to the
				// last video timecode and the old reader writes up to the found timecode. The
				// readers are then swapped and positioned, a switch notice is sent and the codec
				// state is reset. Audio-only output or a failed seek discards the request.
				if ((playlistSwitch = this.pendingSwitch.getAndSet(null)) != null)
				{
					PlaylistNode node2 = null;
					
					node2 = new PlaylistNode();
					node2.setName(playlistSwitch.name);
					node2.setStreamExt(playlistSwitch.streamExt);
					
					IMediaReader rdr;
					if ((rdr = createReader(node2, true)) != null)
					{
						long lastTC = this.cursor.getLastTC();
						long lastVideoTC = this.cursor.getLastVideoTC();
						
						// A last timecode of 0 or less means nothing has been written for this
						// node, so the new reader can start from its own beginning.
						if (lastTC <= 0)
						{
							node.setName(playlistSwitch.name);
							node.setStreamExt(playlistSwitch.streamExt);
							if (this.reader != null)
								this.reader.close();
							this.reader = rdr;
							rdr = null;
						}
						else
						{
							boolean audioOnly = false;
							
							if (lastTC > 0 && lastVideoTC <= 0)
								audioOnly = true;
							
							if (!audioOnly)
							{
								if (debugLogger != null)
									debugLogger.debug(FileChunk.toString(334 / 85, "") + lastVideoTC);

								PlaylistSeekResult seekResult = rdr.seek(lastVideoTC, 2);
								
								if (seekResult != null)
								{
									IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();

									if (streamPos != null)
									{
										long newTC = seekResult.getResultVideoTimecode();										

										if (debugLogger != null)
											debugLogger.debug(FileChunk.toString(49 * 47, "") + lastVideoTC + "" + newTC);

										/*
										 * Catch up existing reader
										 */
										
										writeControl.setMaxTC(newTC);
										// Catch-up: the old reader writes packets up to the new
										// reader's video timecode, so the two streams join at the
										// same point.
										sendCount = sendCount + this.reader.writePackets(playStream, out, amfAudioObj, amfVideoObj, amfDataObj, this.cursor, writeControl, writeResults, pktStats, fastPlaySettings, hasNonZeroLen);
										this.cursor.incSendSeqCount();
										
										if (writeControl.getVideoFilter() != PlaylistWriteControl.FILTER_OUTPUTALL)
											this.cursor.setWaitForKeyFrame(true);
										if (this.cursor.isDelayedFillBuffer())
											this.cursor.setDelayedFillBuffer(false);
										
										if (debugLogger != null)
											debugLogger.debug(Base64.substring("", 38 - 8));
										
										/*
										 * Set new reader 
										 */
										
										node.setName(playlistSwitch.name);
										// The node is renamed so later stop notices and log values
										// use the new stream's name.
										node.setStreamExt(playlistSwitch.streamExt);
										if (this.reader != null)
											this.reader.close();
										this.reader = rdr;
										rdr = null;

										/*
										 * Sync new reader
										 */
										
										this.reader.setStreamPosition(streamPos);
										
										/*
										 * Send switch notification
										 */
										
										this.stream.sendVODPlaySwitch(out, playlistSwitch.name, newTC);

										/*
										 * Reset codec config
										 */
										
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					// Still non-null here only when the new reader was not adopted, so it is
					// closed instead of leaking.
					if (rdr != null)
						rdr.close();
				}
				
				/*
				 * Start of play init
				 */
				
				boolean sentAudioChunk = false;
				boolean startFilling = false;
				// Set for a fresh start of a node whose play length is 0; such a node only gets
				// start markers and is closed out in this same call.
				boolean doFinalAudioTC = false;
				IMediaReaderStreamPosition videoStreamPos = null;					

				// Start-up section, run under the stream lock so a concurrent seek or shutdown
				// cannot change the cursor halfway through.
				if (this.cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;

						this.cursor.setFastPlaySettings(fastPlaySettings);
						
						// The playlist reset notice is sent once, at the first start-up after a
						// full reset.
						if (this.cursor.isPlaylistReset())
						{
							sendCount += this.stream.sendPlayReset(out, node.getName());
							this.cursor.setPlaylistReset(false);
						}
						
						long startTC = 0;
						
						int seekType = this.cursor.getSeekType();
						switch(seekType)
						{
							case SEEKTYPE_NONE:
							{
								// Normal start: seeks only for a positive play start or a node of
								// zero duration, and a failed seek rewinds to 0. Seek target 1
								// starts from the video position when it is valid. Targets 3 and 4
								// start from the main position and keep the video position for a
								// generated key frame. Target 1 keeps it only for a zero-length
								// node.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());									
									long seekStartTime = System.currentTimeMillis();
									PlaylistSeekResult seekResult = this.reader.seek(startTC, 1);
									long seekStopTime = System.currentTimeMillis();
									if (seekResult == null)
									{
										startTC = 0;
										this.reader.rewind();
									}
									else
									{
										switch(this.cursor.getSeekTarget())
										{
											case 1:
											{
												IMediaReaderStreamPosition seekVideoPos = seekResult.getVideoStreamPos();

												if (seekVideoPos == null || !seekVideoPos.isValid())
												{
													startTC = seekResult.getResultTimecode();
													this.reader.setStreamPosition(seekResult.getStreamPos());	
												}
												else
												{
													startTC = seekResult.getResultVideoTimecode();
													this.reader.setStreamPosition(seekResult.getVideoStreamPos());	
												}
												
												videoStreamPos = null;
												if (node.getPlayLen() == 0)
													videoStreamPos = seekVideoPos;
												break;
											}
											case 3:
											{
												startTC = seekResult.getResultTimecode();
												videoStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											case 4:
											{
												startTC = seekResult.getResultTimecode();
												videoStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											default:
												break;
										}
									}
									if (debugLogger != null)
										debugLogger.debug(FileChunk.toString(-31 - -55, "") + (seekStopTime - seekStartTime) + FileChunk.toString(84 + 111, "") + startTC);									
									this.cursor.setSeekReqLocation(startTC);
									this.cursor.setSeekResLocation(startTC);
								}
								
								// Keeps the playlist timecode at or above zero using the cursor's
								// current offset; for example a startTC of -40 with offset 0
								// becomes 0.
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();

								this.cursor.setFillBuffer(true);
								
								node.setStartTC(startTC);
								this.cursor.setEndTC(-1);

								// A positive play length sets an end timecode from a type-4 seek
								// to playStart + playLen, which later caps every write. A length
								// of 0 ends the node after start-up. A negative length leaves
								// endTC at -1, so the node plays to the end of the file.
								if (node.getPlayLen() > 0)
								{
									long stopTC = 0;
									
									if (node.getPlayStart() > 0)
									{
										stopTC = Math.round(node.getPlayStart());
									}
																
									stopTC += Math.round(node.getPlayLen());

									PlaylistSeekResult seekResult = this.reader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();
									
									this.cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)
								{
									doFinalAudioTC = true;
								}
								
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								
								// The offset is recomputed for the node being started so that all
								// timecodes sent from here on are playlist-relative.
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// A stop still pending from the node the cursor played before is
								// sent, with timecode -1, before this node's start is announced.
								if (this.playStopPending)
								{
									PlaylistNode prevNode = this.cursor.getNode();
									if (prevNode != null)
									{
										sendCount += this.stream.sendPlayStop(out, -1, prevNode.getName());

										putLogNode(prevNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, FileChunk.toString(88 + 2, ""), "", 200, prevNode.getName());
										clearLogNode();										
										playStream.notifyActionStop();
									}
									
									this.playStopPending = false;
								}
								
								long offset = this.cursor.getStartTCOffset();
								
								// The third argument is false only for the first stream of the
								// playlist, letting the client tell a fresh play from a
								// transition.
								sendCount += this.stream.sendPlayStart(out, node.getName(), !this.cursor.isFirstStream(), startTC + offset, this.cursor.getSeekTypes());
								this.playStopPending = true;
								
								break;
							}
							// Seek: start from the location found by seekWithType, clamped to at
							// least 0 and to a non-negative playlist timecode, and report both the
							// requested and resulting positions.
							case SEEKTYPE_SEEK:
							{
								startTC = this.cursor.getSeekResLocation();
								
								videoStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
									startTC = 0;
								
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								long offset = this.cursor.getStartTCOffset();
																
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
															
								sendCount += this.stream.sendPlaySeek(out, this.cursor.getSeekReqLocation(), startTC + offset, node.getName(), this.cursor.getSeekTypes());
								this.playStopPending = true;

								break;
							}
							// Unpause takes the same path as a seek but sends an unpause notice
							// instead.
							case SEEKTYPE_UNPAUSE:
							{
								startTC = this.cursor.getSeekResLocation();
								
								videoStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
									startTC = 0;
								
								if (startTC + this.cursor.getStartTCOffset() < 0)
									startTC = -this.cursor.getStartTCOffset();
								
								long offset = this.cursor.getStartTCOffset();
																
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
															
								sendCount += this.stream.sendUnpauseNotify(out, startTC + offset, node.getName(), this.cursor.getSeekTypes());
								this.playStopPending = true;

								break;
							}
							default:
								break;
						}
									
						// Play notifications and the start log run only when the queued seek types
						// are empty or include a normal start, so a pure seek or unpause is not
						// logged as a new play.
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
						{
							playStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							playStream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 57 * 63), new Long(startTC));

							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, Base64.substring("", 68 - 4), "", 200, node.getName());
							clearLogNode();
						}
	
						if (!client.isConnected())
							break playBlock;
						
						/*
						 * Calculate buffer sizes, etc for startup
						 */
						
						this.currentMinBuffer = this.minBufferTime;
						this.currentMinBufferAlt = this.minBufferTimeAlt;
						this.currentMinBufferFallback = this.minBufferTimeFallback;
						
						// A client that set no buffer gets smaller minimum lead times for this
						// start-up.
						int lastBuffer = getBufferTime();
						if (lastBuffer <= 0)
						{
							this.currentMinBuffer = 1000;
							this.currentMinBufferAlt = 1000;
							this.currentMinBufferFallback = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.toString(27 - 23, ""));
						}
						
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
	
						// Every per-segment timecode in the cursor starts at startTC, which the
						// pacing and lag calculations later measure from.
						this.cursor.setNode(node);
						this.cursor.setLastAudioTC(startTC);
						this.cursor.setLastVideoTC(startTC);
						this.cursor.setLastBroadcastTC(startTC);
						this.cursor.setLastVideoFastTC(startTC);
						this.cursor.setLastTC(startTC);
						this.cursor.setStartTC(startTC);
						this.cursor.setFirstStream(false);
						this.cursor.setSeekType(0);
						this.cursor.clearSeekTypes();
						this.cursor.setDelayedFillBuffer(false);
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);
						
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);
						
						this.finished = false;
	
						// This call's tracker is flagged audio and its sequence remembered, so
						// later calls can tell whether the client has caught up to this start.
						outputPT = ensureTracker(outputPT, true);						
						this.lastTrackerTC = outputPT.sequence;
						
						this.reader.startPlayback();
						
						// Sends an empty audio packet carrying the absolute playlist timecode and
						// counts it as one audio packet. For example startTC 3000 and offset 46000
						// give 49000, and a negative sum is sent as 0.
						if (this.cursor.isSendAbsAudioTC())
						{
							if (!isFastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								ensureBufferSize(chunkSize);
								this.packetHeader[0] = 8;
								this.packetHeader[1] = 0;
								this.packetHeader[2] = (int)(startTC & 0xffffffffL);
								this.packetHeader[2] += this.cursor.getStartTCOffset();
								if (this.packetHeader[2] < 0)
									this.packetHeader[2] = 0;
								sendCount += StreamUtils.directOutput((byte[])null, this.packetHeader, true, playStream.getSrc(), out, amfAudioObj, this.chunkBuffer, chunkSize);
								writeResults.incAudioPackets();
							}
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setSendAbsAudioTC(false);
						}
	
						if (!isFastPlay)
						{
							// Metadata is stamped at the same playlist timecode, clamped at 0, and
							// is not sent in fast play.
							long mdTC = startTC + this.cursor.getStartTCOffset();
							if (mdTC < 0)
								mdTC = 0;
							sendCount += sendMetadata(out, pktStats, amfDataObj, mdTC);
						}
						
						int queuePreBuffer = 0;
						
						// The client's buffer time is capped by its maximum settable buffer when
						// that is positive; for example 5000 with a maximum of 3000 gives 3000.
						synchronized(this.bufferLock)
						{
							queuePreBuffer = getBufferTime();
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0 && queuePreBuffer > maxSetBufferTime)
								queuePreBuffer = maxSetBufferTime;
							this.cursor.setLastSendBufferTime(queuePreBuffer);
						}						
						
						// The buffer fill writes every frame and audio. While playing, it writes
						// up to startTC + max(client buffer, minimum), kept one below endTC and
						// capped by maxTC. For example startTC 0, buffer 3000 and minimum 2000
						// give 3000, or 2499 with endTC 2500. When paused, or for a zero-length
						// node, the limit is 0 and audio is skipped.
						if (this.cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(PlaylistWriteControl.FILTER_OUTPUTALL);
							writeControl.setAudioFilter(false);

							if (this.stream.isPlaying() && !doFinalAudioTC)
							{
								long maxTC = startTC + Math.max(queuePreBuffer, this.currentMinBuffer);
								
								if (this.cursor.getEndTC() >= 0 && maxTC > this.cursor.getEndTC())
								{
									maxTC = this.cursor.getEndTC();
									if (maxTC > 0)
										maxTC--;
								}

								if (maxTC > this.maxTC)
									maxTC = this.maxTC;
								
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek during playback writes nothing now; the fill is deferred to a
							// later call and the client is told to go idle immediately.
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								this.cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
						}
						
						startFilling = this.cursor.isFillBuffer();
					}
				}
	
				/*
				 * Buffer filling TC
				 */
				
				boolean startedPlayback = false;

				if (startFilling)
				{
					// The real start timecode and wall time anchor the pacing in later sends: lead
					// is measured from this moment.
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());
					videoFilter = writeControl.getVideoFilter();
					bufferAheadTC = 0;
					expectedSeqCount = this.cursor.getSendSeqCount();
					long maxTC = writeControl.getMaxTC();
					
					IMediaReaderStreamPosition checkPos = this.reader.getStreamPosition();

					boolean keyFrameSent = false;
					
					// With a valid key frame position, the reader jumps there and writes a
					// generated key frame stamped at the start timecode with limit 0, then returns
					// to the saved position and limit. Later writes wait for a key frame unless
					// the seek target is 4.
					if (videoStreamPos != null && videoStreamPos.isValid())
					{
						if (!startedPlayback)
						{
							sendBurstStart(out, playStream);
							startedPlayback = true;
						}

						this.reader.setStreamPosition(videoStreamPos);
						
						writeControl.setMaxTC(0);
						this.cursor.setForceVideoTC(this.cursor.getStartTC());
						this.cursor.setSeekStartStreamPos(checkPos);
						
						sendCount += this.reader.writeGeneratedKeyFrame(playStream, out, amfAudioObj, amfVideoObj, amfDataObj, this.cursor, writeControl, writeResults, pktStats, fastPlaySettings, hasNonZeroLen);

						writeControl.setSkipAudio(false);
						this.cursor.setSeekStartStreamPos(null);														
						this.reader.setStreamPosition(checkPos);
						writeControl.setMaxTC(maxTC);
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						keyFrameSent = true;
					}
					
					// Normal packets are written unless only the key frame was wanted (limit 0); a
					// zero-length node instead gets an empty video packet.
					if (!keyFrameSent || maxTC > 0)
					{
						if (!startedPlayback)
						{
							sendBurstStart(out, playStream);
							startedPlayback = true;
						}
						
						sendCount += this.reader.writePackets(playStream, out, amfAudioObj, amfVideoObj, amfDataObj, this.cursor, writeControl, writeResults, pktStats, fastPlaySettings, hasNonZeroLen);
						writeControl.setSkipAudio(false);
					}
					else if (doFinalAudioTC)
					{
						if (!startedPlayback)
						{
							sendBurstStart(out, playStream);
							startedPlayback = true;
						}
						
						sendCount += this.reader.sendZeroLengthPacket(9, 0, false, playStream, out, amfVideoObj, this.cursor, writeControl, writeResults, pktStats, false);
					}
					// A deferred fill does not count as a send, so filtering stays off until real
					// sends accumulate.
					if (!this.cursor.isDelayedFillBuffer())
						this.cursor.incSendSeqCount();

					sentAudioChunk = true;
				}
				
				/*
				 * Play packets section					
				 */
				
				if (this.cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
						
						// When the only audio written was the timecode marker and the stream is
						// paused or the node is zero length, empty audio and video packets are
						// added at 0. Control bytes are also sent while paused.
						if (sentAudioChunk && writeResults.getAudioPackets() == 1)
						{
							if (!this.stream.isPlaying() || doFinalAudioTC)
							{
								int chunkSize = this.cursor.getWriteControl().getChunkSize();
								ensureBufferSize(chunkSize);
								if (!isFastPlay && this.stream.isReceiveAudio())
								{
									this.packetHeader[0] = 8;
									this.packetHeader[1] = 0;
									this.packetHeader[2] = 0;
									sendCount += StreamUtils.directOutput((byte[])null, this.packetHeader, false, playStream.getSrc(), out, amfAudioObj, this.chunkBuffer, chunkSize);
								}
								if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								{
									sendCount += this.reader.sendZeroLengthPacket(9, 0, false, playStream, out, amfVideoObj, this.cursor, writeControl, writeResults, pktStats, false);
								}
								
								if (!this.stream.isPlaying())
									sendCount += playStream.sendControlBytes(1, out);
							}							
						}
						
						// Clearing these flags sends the next call to the steady packet sending
						// section.
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);
						
						// A zero-length node is closed out here: stop log, then status 2 and stop
						// if pending, then cursor reset and finished, without advancing the node
						// index.
						if (doFinalAudioTC)
						{
							boolean sendStop = this.playStopPending;
							this.playStopPending = false;
							long offset = this.cursor.getStartTCOffset();
							long lastTC = this.cursor.getLastTC() + offset;
	
							if (playStream.isSendPlayStopLogEvent())
							{
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, FileChunk.toString(182 / 44, ""), "", 200, node.getName());
								clearLogNode();
	
								playStream.setSendPlayStopLogEvent(false);
								playStream.notifyActionStop();
							}
							
							if (sendStop)
							{
								sendCount += this.stream.sendPlayStatus(out, lastTC, 2, 0.0, 0.0);
								sendCount += this.stream.sendPlayStop(out, lastTC, node.getName());
							}
	
							this.cursor.reset();
							this.finished = true;
						}
						else if (writeResults.isHitEnd())
						{
							/*
							 * Advance to next node
							 */
							sendCount += advanceNode(out, node);
						}
					}
				}
				
				// The burst end is written only when this call wrote a burst start.
				if (sentAudioChunk)
				{
					if (startedPlayback)
					{
						sendBurstEnd(out, playStream);
					}
				}
				else if (!this.finished)
				{
					long lastTC = 0;
					
					/* 
					 * Packet sending section
					 */
					
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
						
						// While paused, nothing is sent.
						if (!this.stream.isPlaying())
						{
							break playBlock;
						}

						int queuePreBuffer = 0;
						int lastSendBufferTime = 0;
						
						synchronized(this.bufferLock)
						{
							queuePreBuffer = getBufferTime();
							int maxSetIn = client.getMaximumSetBufferTime();
							if (maxSetIn > 0 && queuePreBuffer > maxSetIn)
								queuePreBuffer = maxSetIn;
							// The previous call's buffer time is kept so a growing client buffer
							// can be detected below.
							lastSendBufferTime = this.cursor.getLastSendBufferTime();
							this.cursor.setLastSendBufferTime(queuePreBuffer);
						}
						
						/*
						 * Choose video and audio filtering from how far the client lags behind
						 */
						
						long curTime = System.currentTimeMillis();
						int checkBuffer = Math.max(this.currentMinBuffer, queuePreBuffer);
						
						// A deferred fill or a client buffer that grew restarts the send count,
						// which holds off filtering for minSeqCount sends.
						if (this.cursor.isDelayedFillBuffer() || (queuePreBuffer > lastSendBufferTime))
						{
							this.cursor.setSendSeqCount(0);
						}
						
						// Lead to write now: wall time since the real start, minus media time
						// already sent since the start timecode, plus checkBuffer. For example
						// 10000 elapsed, 9000 sent and checkBuffer 3000 give 4000, and
						// lastTCMinusBuffer 1000.
						lastTC = curTime - this.cursor.getRealStartTime();
						long encTC = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
						lastTC -= encTC;
						lastTC += checkBuffer;

						long lastTCToCheck = 0;
						int lastSendBufferTimeOutside = 0;
						int newVideoFilter = PlaylistWriteControl.FILTER_OUTPUTALL;
						boolean audioFilter = false;
						boolean skipSend = false;

						long lastTCMinusBuffer = (lastTC - checkBuffer);
						
						// Lag check against the tracker the client last reported. The walk from
						// the entry after the head takes the largest buffer time and cuts the list
						// at the first entry older than the report. It counts start trackers as
						// active streams. If the report predates the latest start, the tracker of
						// that start stands in for it.
						ClientResponseTracker rt = wl.getLastTracker();
						if (rt != null)
						{
							PlaylistTracker status = (PlaylistTracker)rt.getInfo(src);
							if (status != null)
							{
								lastSendBufferTimeOutside = trackerHead.sendBufferTime;
								
								/*
								 * Track pending streams
								 */
								
								PlaylistTracker tracker = trackerHead.next;
								
								PlaylistTracker match = null;
								int activeStreams = 0;
								boolean trackBack = false;
								
								if (status.sequence < this.lastTrackerTC)
									trackBack = true;
								
								while(tracker != null)
								{
									if (tracker.sendBufferTime > lastSendBufferTimeOutside)
										lastSendBufferTimeOutside = tracker.sendBufferTime;
									
									if (tracker.sequence < status.sequence)
									{
										tracker.next = null;
										break;
									}
									
									if (trackBack && tracker.sequence == this.lastTrackerTC)
										match = tracker;

									if (tracker.audio)
										activeStreams++;
									
									tracker = tracker.next;
								}
								
								if (match != null)
									status = match;
								
								// Progress inside the reported tracker is interpolated by bytes:
								// for 10000..12000 with 300 of 1200 sent it is 10500. Lag is the
								// newest end timecode minus progress, largest buffer and
								// currentMinBufferAlt; 20000 - 10500 - 3000 - 2000 = 4500.
								if (status.sequence >= this.lastTrackerTC)
								{
									long tcSent = rt.getSent();
									long tcTotal = rt.getSize();
									long tcProgress = status.startTC + (status.endTC - status.startTC) * tcSent / tcTotal;
									
									lastTCToCheck = trackerHead.endTC - tcProgress - lastSendBufferTimeOutside - this.currentMinBufferAlt;
									
									// Sending is skipped when two or more starts are pending or
									// the lag exceeds the larger of thresholds 3 and 4; with
									// defaults, a lag of 4500 skips.
									if (activeStreams >= 2 || lastTCToCheck > Math.max(this.filterThreshold4, this.filterThreshold3))
										skipSend = true;
									
									// After more than one send, the lag picks the filtering: above
									// threshold 4 audio is filtered, and above 3, 2 or 1 the video
									// filter is NOKFRAMES, NOPFRAMES or NODFRAMES respectively.
									if (this.cursor.getSendSeqCount() > 1)
									{
										if (lastTCToCheck > this.filterThreshold4)
											audioFilter = true;

										if (lastTCToCheck > this.filterThreshold3)
											newVideoFilter = PlaylistWriteControl.FILTER_NOKFRAMES;
										else if (lastTCToCheck > this.filterThreshold2)
											newVideoFilter = PlaylistWriteControl.FILTER_NOPFRAMES;
										else if (lastTCToCheck > this.filterThreshold1)
											newVideoFilter = PlaylistWriteControl.FILTER_NODFRAMES;
									}
								}
							}
						}

						if (this.currentVideoFilter != newVideoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.substring("", 32 + 93) + src + FileChunk.toString(124 - 71, "") + this.currentVideoFilter + "" + newVideoFilter + FileChunk.toString(45 * 15, "") + lastTCToCheck + Base64.substring("", 1028 / 168) + lastSendBufferTimeOutside);
						
						// Fast play, low latency mode or too few sends in this segment override
						// the lag choice with full output.
						if (isFastPlay || this.lowLatencyMode || this.cursor.getSendSeqCount() < this.minSeqCount)
						{						
							newVideoFilter = PlaylistWriteControl.FILTER_OUTPUTALL;
							audioFilter = false;
						}
						
						// A receive FPS of -2 forces at least NODFRAMES; -3 forces at least
						// NOPFRAMES and a wait for a key frame.
						int flashFPS = this.stream.getReceiveVideoFPS();
						if (flashFPS < -1)
						{
							if (flashFPS == -2)
							{
								if (newVideoFilter == PlaylistWriteControl.FILTER_OUTPUTALL)
									newVideoFilter = PlaylistWriteControl.FILTER_NODFRAMES;
							}
							else if (flashFPS == -3)
							{
								if (newVideoFilter == PlaylistWriteControl.FILTER_OUTPUTALL || newVideoFilter == PlaylistWriteControl.FILTER_NODFRAMES)
								{
									newVideoFilter = PlaylistWriteControl.FILTER_NOPFRAMES;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						writeControl.setVideoFilter(newVideoFilter);
						writeControl.setAudioFilter(audioFilter);
						
						this.currentVideoFilter = newVideoFilter;

						videoFilter = writeControl.getVideoFilter();
						bufferAheadTC = lastTCMinusBuffer;
						expectedSeqCount = this.cursor.getSendSeqCount();
						
						interruptTC = lastTC;

						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;

						// With adaptive pacing, a lead below minus the fallback skips this call,
						// and any other lead is raised to at least currentMinBufferAlt. A skipped
						// send also moves the real start time so the next call measures its lead
						// from now, not including the skipped time. The lead is capped by maxTC.
						// Without adaptive pacing the lead is always currentMinBufferAlt.
						if (this.adaptiveBuffer)
						{
							if (lastTC < -this.currentMinBufferFallback)
								break playBlock;
							
							if (lastTC < this.currentMinBufferAlt)
								lastTC = this.currentMinBufferAlt;							

							if (skipSend)
							{
								this.cursor.setRealStartTime((curTime - encTC) + checkBuffer);
								break playBlock;
							}
							
							if (lastTC > this.maxTC)
								lastTC = this.maxTC;
						}
						else
							lastTC = this.currentMinBufferAlt;
					}
						
					// The lead becomes an absolute limit by adding the cursor's adjusted last
					// timecode; for example 4000 + 9000 gives 13000.
					lastTC += this.cursor.getLastTCAdj();
					
					boolean hitEnd = false;
					
					// A limit past endTC is kept one below it and marks the node as ended after
					// this write.
					if (this.cursor.getEndTC() >= 0 && lastTC > this.cursor.getEndTC())
					{
						hitEnd = true;
						lastTC = this.cursor.getEndTC();
						if (lastTC > 0)
							lastTC--;
					}

					writeControl.setMaxTC(lastTC);
					
					// In this section startedPlayback is still false, so the packets are always
					// wrapped in burst start and end.
					if (!startedPlayback)
					{
						sendBurstStart(out, playStream);
					}

					long writeSentCount = this.reader.writePackets(playStream, out, amfAudioObj, amfVideoObj, amfDataObj, this.cursor, writeControl, writeResults, pktStats, fastPlaySettings, hasNonZeroLen);					
					
					sendBurstEnd(out, playStream);
					
					sendCount = (int)(sendCount + writeSentCount);
					
					this.cursor.incSendSeqCount();

					// After a filtered write the cursor waits for a key frame, so resumed video
					// starts at a decodable frame.
					if (writeControl.getVideoFilter() != PlaylistWriteControl.FILTER_OUTPUTALL)
						this.cursor.setWaitForKeyFrame(true);
					if (this.cursor.isDelayedFillBuffer())
						this.cursor.setDelayedFillBuffer(false);
					
					synchronized (this.stream)
					{
						if (!this.cursor.isBreakLoop() && this.running)
						{
							if (hitEnd)
								writeResults.setHitEnd(true);
							
							// At the node's end an unknown stop timecode is taken from the last
							// timecode written, as long as the limit was not 0, before the node is
							// closed out.
							if (writeResults.isHitEnd())
							{
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(this.cursor.getLastTC());
								sendCount += advanceNode(out, node);
							}
						}
					}
				}
			}
		}
		}

		synchronized (this.stream)
		{
			// Pairs with enterReader at the top of the call.
			this.cursor.leaveReader();
		}
		
		if (sendCount > 0 && debugLogger != null)
		{
			String txtPos = "" + Base64.substring("", 10 - 21) + videoFilter + Base64.substring("", 565 / 83) + interruptTC + FileChunk.toString(21 + 122, "") + bufferAheadTC + "" + this.filterThreshold1 + "" + this.filterThreshold2 + "" + this.filterThreshold3 + "" + this.filterThreshold4 + "";
			String txtPos2 = Base64.substring("", 600 / 104) + expectedSeqCount + "" + this.minSeqCount + "";
			debugLogger.debug(FileChunk.toString(91 + 63, "") + sendCount + Base64.substring("", 3 * 51) + this.cursor.getLastTC() + Base64.substring("", 63 + 98) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			debugLogger.debug(txtPos + txtPos2);
		}

		// When bytes were sent, the tracker (the start-up one, or a new one flagged non-audio)
		// records the first and last timecodes and buffer time. It is pushed as the new head and
		// registered with the write listener under src, where later calls read it back as the
		// client's reported position.
		if (writeResults != null && sendCount > 0)
		{
			outputPT = ensureTracker(outputPT, false);
			outputPT.packetCount = sendCount;
			outputPT.startTC = writeResults.getFirstTC();
			outputPT.endTC = writeResults.getLastTC();
			outputPT.sendBufferTime = this.cursor.getLastSendBufferTime();
			
			outputPT.next = this.trackerHead;
			this.trackerHead = outputPT;
			
			wl.getPendingTracker().putInfo(src, outputPT);
		}
		
		return sendCount;
	}
	
	/**
	 * Records a seek or unpause for the next play call. A playlist-wide timecode is mapped to a
	 * node, and the node's reader is opened and seeked. The found position, the end timecode and
	 * the offset are stored in the cursor. The seek is ignored when too many started streams are
	 * still pending for the client.
	 */
	private final void seekWithType(long seekTC, int pauseNotify)
	{
		if (this.playlist == null)
			return;
		
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return;
		
		synchronized (this.stream)
		{
			if (pauseNotify == SEEKTYPE_SEEK || pauseNotify == SEEKTYPE_UNPAUSE)
			{
				if (this.maxStreamsPerClient > 0)
				{
					int numStreams = countPendingTrackers(this.stream);
					if (numStreams > this.maxStreamsPerClient)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(37 + 119, "") + numStreams + "" + this.maxStreamsPerClient + "", this.stream, FileChunk.toString(108 + 56, ""), "", 500, node.getName());
						return;
					}
				}
			}
			
			int playlistSize = this.playlist.size();
			
			if (playlistSize > 1)
			{
				long curTC = 0;
				int curIndex = -1;
				
				// Picks the first node whose cumulative end reaches the seek time, or the last
				// node, and makes the time node-relative. With durations 30000 and 20000, a seek
				// to 42000 selects node 1 at 12000.
				for(int i = 0; i < playlistSize; i++)
				{
					PlaylistNode cnode = this.playlist.get(i);
					
					long cdur = getNodeDuration(cnode);
					
					if (seekTC <= curTC + cdur || i == playlistSize - 1)
					{
						seekTC -= curTC;
						curIndex = i;
						break;
					}
					
					curTC += cdur;
				}
				
				// Switching nodes drops the old reader so the new node's file is opened below.
				if (this.nodeIndex != curIndex)
				{
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					this.nodeIndex = curIndex;
					node = this.playlist.get(this.nodeIndex);
				}
			}
			
			if (this.reader == null)
				this.reader = openReader(node);

			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					
					try
					{
						this.reader.open(storagePath, node.getName());
						this.cursor.setStartPlaying(true);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.toString(119 - 14, "") + storagePath + "" + node.getName() + Base64.substring("", 49 - 17) + ex.toString());
					}
				}
				
				if (this.reader.isOpen())
				{				
					// Interrupting the cursor makes a play call in progress break out at its next
					// check instead of writing from the old position.
					this.cursor.setSeeking(true);
					this.cursor.setInterruptPlay();

					// The node's start timecode must be known to turn the node-relative seek time
					// into a file timecode.
					if (!node.isStartTCValid())
						getNodeDuration(node);
					
					long startTC = seekTC + node.getStartTC();
					
					long pos = startTC;
					
					IMediaReaderStreamPosition videoStreamPos = null;					

					System.currentTimeMillis();
					
					// An unpause with seek target 1 seeks with value 1 in place of the configured
					// video target.
					int seekValue = this.cursor.getSeekVideoTarget();
					if (this.cursor.getSeekTarget() == 1 && pauseNotify == SEEKTYPE_UNPAUSE)
						seekValue = 1;
					PlaylistSeekResult seekResult = this.reader.seek(startTC, seekValue);
					
					System.currentTimeMillis();
										
					if (seekResult == null)
					{
						pos = 0;
						this.reader.rewind();
					}
					else
					{
						switch(this.cursor.getSeekTarget())
						{
							case 1:
							{
								if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
								{
									pos = seekResult.getResultVideoTimecode();
									this.reader.setStreamPosition(seekResult.getVideoStreamPos());
									videoStreamPos = seekResult.getVideoStreamPos();
								}
								else
								{
									pos = seekResult.getResultTimecode();
									this.reader.setStreamPosition(seekResult.getStreamPos());												
								}
								break;
							}
							case 3:
							{
								pos = seekResult.getResultTimecode();
								videoStreamPos = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());	
								break;
							}
							case 4:
							{
								pos = seekResult.getResultTimecode();
								videoStreamPos = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());	
								break;
							}
							default:
								break;
						}
					}
					
					this.cursor.setSeekType(pauseNotify);
					this.cursor.addSeekType(pauseNotify);
					this.cursor.setSeekReqLocation(startTC);
					this.cursor.setSeekResLocation(pos);
					this.cursor.setSeekVideoStreamPos(videoStreamPos);

					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
					this.cursor.setSendAbsAudioTC(true);
					
					this.cursor.setStartPlaying(true);
					this.cursor.setFillBuffer(true);
					
					long newEndTC = -1;

					// A positive play length keeps or computes the node's stop timecode as the
					// end; otherwise the end is -1 and the node plays to the end of its file.
					if (node.getPlayLen() > 0)
					{
						if (node.getStopTC() == -1)
						{
							newEndTC = 0;						
							
							if (node.getPlayStart() > 0)
							{
								newEndTC = Math.round(node.getPlayStart());
							}
														
							newEndTC += Math.round(node.getPlayLen());
		
							PlaylistSeekResult result = this.reader.seek(newEndTC, 4);
							if (result != null)
								newEndTC = result.getResultTimecode();
							
							node.setStopTC(newEndTC);
						}
						else
						{
							newEndTC = node.getStopTC();
						}
					}
					
					this.cursor.setEndTC(newEndTC);
					this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
					this.cursor.setSeeking(false);
										
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(164 / 35, ""), new Long(pos));

					// An unpause re-arms the stop log event, since the pause counted as a stop; a
					// seek only logs.
					if (pauseNotify == SEEKTYPE_UNPAUSE)
					{
						this.stream.setSendPlayStopLogEvent(true);
						
						putLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.substring("", -9 - -39), "", 200, node.getName());
						clearLogNode();										
					}
					else
					{
						putLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.toString(718 / 135, ""), "", 200, node.getName());
						clearLogNode();										
					}
				}
			}
		}		
	}
	
	/**
	 * Seeks to a playlist-wide timecode; playback resumes from there on the next play call.
	 */
	public void seek(long seekTC)
	{
		seekWithType(seekTC, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long pauseLocation)
	{
		
	}
	
	/**
	 * pause -1 toggles based on whether the stream is playing, 1 pauses and any other value
	 * resumes; the stream's playing flag is set accordingly. Pausing sends a pause notice and log
	 * entry, and resuming runs an unpause seek to pauseLocation. That seek takes the same stream
	 * monitor again, which Java allows for the thread already holding it.
	 */
	public void pause(int pause, long pauseLocation)
	{
		synchronized (this.stream)
		{
			boolean isPlaying = false;
			
			if (pause == -1)
			{
				isPlaying = this.stream.isPlaying();
			}
			else
				isPlaying = pause == 1;
			
			this.stream.setIsPlaying(!isPlaying);
			
			if (isPlaying)
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				
				// With no playlist node at the index, the stream's own name is used in the notice
				// and the log.
				this.stream.sendPauseNotify(pauseLocation, node == null ? this.stream.getName() : node.getName());

				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.substring("", 50 - 5), "", 200, node == null ? this.stream.getName() : node.getName());
				if (node != null)
					clearLogNode();										
			}
			else
			{
				seekWithType(pauseLocation, SEEKTYPE_UNPAUSE);
			}
		}
	}
	
	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		return this.playlist.size() > 0;
	}
	
	/**
	 * Stores the client's buffer time under bufferLock; play reads it at start-up and on every
	 * send.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTime = bufferTime;
		}
		
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the stored client buffer time, read under bufferLock.
	 */
	public int getBufferTime(boolean full)
	{
		int bufferTime = 0;
		
		synchronized(this.bufferLock)
		{
			bufferTime = this.bufferTime;
		}
		
		return bufferTime;
	}
	
	/**
	 * Makes a play call in progress stop at its next check of the cursor.
	 */
	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
		}		
	}
		
	/**
	 * Queues a normal start with buffer fill for the next play call and takes the pacing mode from
	 * the player's throttled flag; the player must be a MediaStreamFilePlay for the cast to
	 * succeed.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.adaptiveBuffer = ((MediaStreamFilePlay)(Object)this.stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{
		
	}
	
	/**
	 * Returns the current node's file duration in seconds, for example 90500 ms as 90.5, opening
	 * the reader if needed. Open errors are ignored, and 0.0 is returned when there is no node or
	 * the reader cannot be opened.
	 */
	public double length()
	{
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return 0.0;
		
		if (this.reader == null)
			this.reader = openReader(node);
		if (this.reader != null)
		{
			if (!this.reader.isOpen())
			{
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						return 0.0;
					
					String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					
					try
					{
						this.reader.open(storagePath, node.getName());
					}
					catch(Exception ex)
					{
					}
				}
			}
			
			if (this.reader.isOpen())
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				return (reader.getDuration() / 1000d);	
			}
		}
		
		return 0.0;
	}
	
	/**
	 * Returns the reader's getLength value for the current node, opening it if needed, or 0 when
	 * there is no node or it cannot be opened.
	 */
	public long size()
	{
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return 0;
		
		if (this.reader == null)
			this.reader = openReader(node);
		if (this.reader != null)
		{
			if (!this.reader.isOpen())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						return 0;

					String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					
					try
					{
						this.reader.open(storagePath, node.getName());
					}
					catch(Exception ex)
					{
					}
				}
			}
			
			if (this.reader.isOpen())
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				return this.reader.getLength();
			}
		}
		
		return 0;
	}
	
	/**
	 * Publishes the current node's reader path, extension, length, duration in seconds, node name,
	 * last timecode and client path as global log values. It opens the reader if needed and does
	 * nothing when that fails.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		
		if (node == null)
			return;
		
		if (this.reader == null)
			this.reader = openReader(node);
		if (this.reader != null)
		{
			if (!this.reader.isOpen())
			{
				synchronized(this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						return;
					
					String storagePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();

					try
					{
						this.reader.open(storagePath, node.getName());
					}
					catch(Exception ex)
					{
					}
				}
			}
			
			if (this.reader.isOpen())
			{
				this.stream.getStreams().getAppInstance().getStreamStoragePath();
				
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 63 * 53), this.reader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 10 - -52), this.reader.getMediaExtension());				
	
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-16 - 49, ""), new Long(this.reader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 36 - 27), new Double(this.reader.getDuration() / 1000.0));
				
				String nodeName = node.getName();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(25 - -54, ""), nodeName);
				
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(81 - 47, "")) != null)
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 54 + 126), WMSLoggerFactory.getGlobalLogValue(""));
				else
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 115 + 71), nodeName);
				// The timecode value is set only when no earlier seek or start has already
				// published one.
				if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.substring("", 1680 / 248)))
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 29 - 49), new Long(this.cursor.getLastTC()));

				// The client path joins the client URI, the node name and the media extension; a
				// non-empty query string is appended below.
				String clientPath = this.stream.getClient().getUri() + "" + nodeName + "" + this.reader.getMediaExtension();
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -37 - -20), clientPath);
				
				String query = node.getQueryStr();
				
				// An empty query string removes the query values, so values from an earlier node
				// do not remain.
				if (query.length() > 0)
				{
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(25 - 42, ""), query);
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 38 + 2), query);
					clientPath += "" + query;
				}
				else
				{
					WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(62 - -11, ""));
					WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 71 - 9));					
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 45 * 51), clientPath);
			}
		}
	}
	
	/**
	 * Seek target chosen by the seek mode property, or the cursor default.
	 */
	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	/**
	 * Closes any reader still held when the player is collected; errors from the close are ignored
	 * so the superclass finalizer still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch(Exception ex)
		{}
		
		super.finalize();
	}	
}
