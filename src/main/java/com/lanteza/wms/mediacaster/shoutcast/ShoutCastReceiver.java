/*
 * Pulls an audio stream over a network session, feeds the received bytes to a decoder, and
 * republishes the decoded MP3 or AAC frames and their metadata as a live stream of the application
 * instance. init creates and publishes a clientless stream, then resolves the stream alias to a
 * URL and schedules a Reconnector on the vhost thread pool, which connects with the redirect URL
 * if one is set and registers the session. onData builds the decoder and a FrameReceiver on
 * demand; the receiver's callbacks derive millisecond timecodes from sample counts and write
 * audio, codec-config and data packets to the stream under the shared lock. The watchdog compares
 * the sequence number of the newest play packet between runs and forces a reconnect when nothing
 * new arrives within the stream timeout, while stateLock keeps the watchdog and the reconnector
 * from overlapping. Header and metadata packets are stored so MetaDataProvider can hand them to
 * players that start later.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * MediaCaster for handling ShoutCast Streams.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener {

	/**
	 * Created on demand in onData and set to null by connectSession, so every new session is
	 * parsed by a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Kept across decoders until resetStream sets it to null, which restarts first-frame handling
	 * and timecodes after a reconnect.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * URL resolved from the stream alias; null after tearDown or a failed parse, which makes
	 * connectSession return null and the Reconnector stop.
	 */
	private ShoutCastURL url = null;
	/**
	 * Set by doRedirect; while non-null it is used instead of url for every later connection until
	 * tearDown clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;

	/**
	 * Whether a closed or reset session leads to a new connection attempt; tearDown turns it off
	 * before closing anything.
	 */
	private boolean reconnectEnabled = false;
	/**
	 * True from scheduleReconnect until the Reconnector exits, on success, stop or exception;
	 * guarded by stateLock so at most one Reconnector is queued, and doWatchdog skips its run
	 * while it is set.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs; a Reconnector that wakes during that time sleeps again instead
	 * of connecting.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards only the two flags above. The Reconnector takes it while holding lock, but no code
	 * here takes lock while holding stateLock, so the two cannot deadlock each other.
	 */
	private Object stateLock = new Object();
	
	/**
	 * Latest header packet, read by MetaDataProvider without taking lock; connectSession clears it
	 * on every connect.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata AMF packets in arrival order, each stamped with an absolute timecode; guarded by
	 * lock.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	// Properties
	private String characterEncoding = Base64.substring("", 115 / 32);
	/**
	 * Number of MP3 frames merged into one audio packet; a value of 1 or less writes each frame as
	 * its own packet.
	 */
	private int packetBufferSize = 4;
	private int dataBufferCount = 1;
	/**
	 * Guarded by synchronizing on the set itself; duplicates are ignored because it is a set.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();

	private boolean sendOnMetaDataEvents = true; // Whether metadata is also sent to the stream as data events

	/**
	 * The session handler is created once and reused for every connection; connectSession only
	 * changes its path.
	 */
	public ShoutCastReceiver() {
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(FileChunk.toString(599 / 176, ""));
	}

	/**
	 * Reads tuning values from the caster properties, keeping the field defaults when a property
	 * is absent, then opens a clientless stream at the map's next index, marks it open, not
	 * playing and not recording, installs the MetaDataProvider and announces the publish. The
	 * alias resolution at the end only schedules the first connection, so init returns before any
	 * data has arrived.
	 */
	@Override
	public void init(MediaCasterStreamItem stream, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(stream, mediaCaster, appInstance, streamName, streamExt);
		streamTimeout = getProperties().getPropertyInt(FileChunk.toString(-19 - -31, ""),streamTimeout);
		characterEncoding = getProperties().getPropertyStr(FileChunk.toString(74 - 53, ""), characterEncoding);
		packetBufferSize = getProperties().getPropertyInt(FileChunk.toString(21 * 15, ""), packetBufferSize);
		dataBufferCount = getProperties().getPropertyInt(FileChunk.toString(423 / 129, ""), dataBufferCount);

		// The converted name is used only to resolve the alias; the stream itself keeps the raw
		// streamName.
		String localStreamName = mediaCaster.idStringToName(streamName);

		MediaStreamMap map = appInstance.getStreams();
		int streamIndex = map.getNextStreamIndex();
		IMediaStream mediaStream = map.getStreamClientless(streamIndex, mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, mediaStream, Base64.substring("", 228 / 41), "", 200, null);

		
		boolean isRecord = false;
		// Append mode is taken over from the new stream, while record is always false for a pulled
		// stream.
		boolean isAppend = mediaStream.isAppend();

		mediaStream.setOpen(true);
		mediaStream.setPlay(false);
		mediaStream.setRecord(isRecord);
		mediaStream.setAppend(isAppend);
		mediaStream.setName(streamName);
		mediaStream.setExt(streamExt);
		mediaStream.setQueryStr("");
		// Lets players that join later receive the stored header and latest metadata packet before
		// live data.
		mediaStream.setMetaDataProvider(new MetaDataProvider());
		
		// These notifications run before setStream, so during them getStream() still returns the
		// previous value and the frame callbacks would drop data.
		map.notifyPlayPublish(mediaStream);
		mediaStream.startPublishing();
		
        // Vhost, application and instance names are put into the global log values just before the
        // publish entry is logged; tearDown does the same before its unpublish entry.
        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 125 + 36), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 98 - 52), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1625 / 233, ""), appInstance.getName());
        
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.substring("", 47 * 41), "", 200, streamName);
		mediaStream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// From here the frame callbacks see a non-null stream and start writing packets to it.
		setStream(mediaStream);

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.info(FileChunk.toString(63 * 35, "") + packetBufferSize);

		// Start the connection to the server
		startFromAlias(localStreamName);
	}

	/**
	 * Picks redirectUrl over url, clears the stored header and metadata packets, drops the decoder
	 * so the next onData starts parsing from scratch, points the session handler at the path and
	 * query, and connects through the vhost's connection with the configured timeout. It returns
	 * null when url is null or the connect throws, which the Reconnector counts as a failed
	 * attempt and retries. The Reconnector already holds lock when calling this, which works
	 * because Java monitors are reentrant.
	 */
	final private IoSession connectSession() {

		synchronized(lock) {			
			if (url == null)
				return null;

			ShoutCastURL connectURL = redirectUrl;

			if (connectURL == null)
				connectURL = this.url;

			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			logger.info(FileChunk.toString(-55 - 20, "") + connectURL.toString());

			headerPacket.set(null);
			metaDataPackets.clear();

			VHost vhost = (VHost)getStream().getStreams().getVHost();
			MediaCasterConnection connection = vhost.getMediaCasterConnection();

			sessionHandler.setPath(connectURL.getPathWithQuery());
			// A new decoder, still tied to the current frameReceiver, is built by the first onData
			// of the new session.
			decoder = null;

			int connectTimeOutMS = this.getMediaCasterDef().getConnectionTimeout();;
			IoSession session = null;

			try {
				session = connection.connect(sessionHandler, connectURL.getIp(), connectURL.getPort(), connectTimeOutMS);
			}
			catch (Exception ex) {
				// A connect exception is only logged, so the method still returns null rather than
				// propagating.
				logger.error(FileChunk.toString(639 / 170, "") + ex.toString());
			}

			return session;
		}
	}

	/**
	 * Helper method for parsing a string into a ShoutCastURL object. 
	 * @param theURL A url in the format [scheme://...]host[:port][/path][?query]
	 * @return A ShoutCastURL object or null if the URL cannot be parsed.
	 */
	final private ShoutCastURL parseUrl(String theURL) {
		
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try {
			// For a URL with host h, port 8000, path /live and query x=1 this yields those four
			// parts; for text java.net.URI cannot parse, the fields keep their defaults.
			URI uri = new URI(theURL);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			logger.error(FileChunk.toString(94 + 58, "") + e.toString());
		}
		
		// URI reports -1 when no port is given; the default becomes 80.
		if (port == -1)
			port = 80;
	    
	    // getPath can return null, for example for an opaque URI, so path is normalized to an
	    // empty string before building the object.
	    if (path == null)
	    	path = "";
	    else if (path.length() == 0)
	    	path = "";
		
	    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
	    logger.debug(FileChunk.toString(54 - -25, "") + theURL +
			    		 Base64.substring("", -42 - 47) + host + 
			             Base64.substring("", 65 - 37) + port + 
			             FileChunk.toString(734 / 112, "") + path);

	    // Only a host is required; the query is attached only when the URL has one.
	    if (host != null) {
	    	ShoutCastURL scUrl = new ShoutCastURL(host, port, path);
	    	if (query != null)
	    		scUrl.setQuery(query);
			return scUrl;
	    }
		
		return null;
	}

	/**
	 * Runs on the vhost thread pool and loops: sleep the base-class reconnect delay, at least 100
	 * ms, skip the attempt while the watchdog runs, then try connectSession under lock. It ends on
	 * success, when url is null, reconnects are disabled or the stream item is no longer valid, or
	 * on any exception. Each of these exits clears reconnectScheduled, so a later
	 * scheduleReconnect can queue a new task.
	 */
	class Reconnector implements Runnable {

		private ShoutCastReceiver receiver = null;

		public Reconnector(ShoutCastReceiver r) {
			this.receiver = r;
		}
		
		public void run() {
			
			try {
				// Resets the decoder and drops the frame receiver before connecting, so the first
				// frame of the new session is treated as a first frame again; the stream's
				// timecodes are reset too.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while (true) {
					
					long currentTimeMillis = System.currentTimeMillis();
					long delay = getReconnectDelay(currentTimeMillis);
					
					// A computed delay of 0 or a negative value still waits 100 ms.
					delay = Math.max(delay, 100); // Wait at least a few milliseconds
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(43 + 111, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);

					// If watchdog is running, sleep again.
					
					synchronized (stateLock) {
						// continue returns to the sleep, so the attempt happens only after the
						// watchdog has finished.
						if (watchdogRunning)
							continue;
					}
					
					boolean isStreamValid = getMediaCasterStreamItem().isValid();
					currentTimeMillis = System.currentTimeMillis();
					// The attempt time is recorded before connecting, and a success is stamped
					// with the same timestamp.
					setConnectLastAttempt(currentTimeMillis);
					
					resetStreamTimeout();
					
				    synchronized(lock) {

				      // Checked under lock so tearDown, which clears url and reconnectEnabled
				      // under the same lock, cannot interleave with a connect.
				      if (url == null || !reconnectEnabled || ! isStreamValid) {
					      synchronized(stateLock) {
					    	  reconnectScheduled = false;
					      }
					      break;
				      }

				      ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
				      IoSession session = connectSession();
				      				      
				      if (session != null) {
			    		  setConnectLastSuccess(currentTimeMillis);
				    	  // Registers the session with the base class; sessionClosed,
				    	  // resetConnection and tearDown remove it again.
				    	  addSession(session);
					      synchronized(stateLock) {
					    	  reconnectScheduled = false;
					      }
					      ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
					      break;
				      }
				      else {
				          ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);				    	  
				      }
				    }
				}
			}
			catch(Exception ex) {
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				logger.error(Base64.substring("", 485 / 134) + ex.toString());				
				synchronized(stateLock) {
					reconnectScheduled = false;
				}
			}
		}
	}
	
	/**
	 * This is used to trigger a delayed re-connect from watchdog, etc.
	 */
	final private void scheduleReconnect() {
		
		boolean updateReconnect = false;
		
		// Check-and-set under stateLock so that concurrent callers such as sessionClosed,
		// resetConnection and startFromAlias queue at most one Reconnector; the task is submitted
		// after the lock is released.
		synchronized (stateLock) {
			if (!reconnectScheduled) {
				reconnectScheduled = true;
				updateReconnect = true;
			}
		}

		if (!updateReconnect)
			return;
		
		this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	
	// Methods for Shoutcast sessions.
	
	final private boolean startFromAlias(String streamName) {
	
		boolean isValid = false;
		
		synchronized(lock) {

			String name = streamName;
			
			String theURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			
			if (theURL != null) {
								
				url = parseUrl(theURL);
				
				if (url != null) {
			      WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			      logger.debug(Base64.substring("", 31 * 11) + theURL + "" + url.toString());
				  reconnectEnabled = true;
					
				  isValid = true;
				  
				  scheduleReconnect();
				} else {
			      WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			      logger.debug(FileChunk.toString(623 / 137, ""));
					reconnectEnabled = false;
				}
			} else {
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				logger.warn(FileChunk.toString(460 / 135, "") + name);
				reconnectEnabled = true;
			}
		}
		
		return isValid;
	}

	/**
	 * Clears url and redirectUrl and disables reconnects first, so a Reconnector that wakes later
	 * finds url null and exits, and the close below does not trigger a new connection. It then
	 * closes the last session, unpublishes the stream, removes it from the map and sets it to
	 * null, after which the frame callbacks drop incoming data.
	 */
	final private void tearDown() {

		synchronized(lock) {

			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			logger.debug(FileChunk.toString(1037 / 210, "") + url);

			url = null;
			redirectUrl = null;
			reconnectEnabled = false;
			
			IoSession session = getLastSession();

			if (session != null) {
				removeSession(session);
				logger.debug(Base64.substring("", 854 / 216));
				session.close();
			}
			
			IMediaStream stream = getStream();
			
			if (stream != null) {
				MediaStreamMap map = getAppInstance().getStreams();
				// The map and stream index are read before the try, so the stream is still removed
				// from the map when unpublishing throws.
				int streamIndex = getStream().getSrc();
				
				try {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null) {
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-35 - -62, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 58 - -28), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(338 / 78, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
							Base64.substring("", 59 * 47), "", 200, stream.getName());
					// Exceptions from these unpublish steps are only logged, so teardown always
					// continues to removeStream and setStream(null).
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.toString(17 * 21, "") + e.toString());
				}
				map.removeStream(streamIndex);
				setStream(null);
			}
			
		}		
	}

	/**
	 * Remembers the format of the frames last put into the packet buffer, with -1 meaning not yet
	 * known; onFrameMP3 compares it with the current format and flushes before frames of different
	 * formats would share one packet.
	 */
	class PacketInfo {

		int mp3Frequency = -1; 
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1; 
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		/**
		 * True once either frequency has been recorded; before that no format comparison is made.
		 */
		public boolean isSet() {
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels) {
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels) {
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		public int getMP3frequency() {
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency) {
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame() {
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame) {
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels() {
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels) {
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency() {
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency) {
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame() {
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame) {
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels() {
			return aacChannels;
		}

		public void setAACchannels(int aacChannels) {
			this.aacChannels = aacChannels;
		}


	}

	/**
	 * Collects several MP3 frames, each header plus data, in one growing byte array and writes
	 * them as a single audio packet on flush. capacity is the frame count the first allocation is
	 * sized for, count the frames added since the last flush, pendingTimecode the time of the
	 * first frame in the pending batch and lastTimecode that of the previous batch.
	 */
	class PacketBuffer {

		byte[] buffer = null;
		int length = 0 ;
		int count = 0 ;
		long timecode = 0;
		int capacity = 0;

		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int numPackets) {
			this.capacity = numPackets;
			
		}

		public void flush(IMediaStream mediaStream, byte[] frameHeader) {
			// Flushing an empty buffer writes nothing and only resets the counters.
			if (buffer != null && length > 0) {

				// Set the timecode to the delta from the previous timecode (if it exists).
				if (lastTimecode < 0) {
					mediaStream.setAudioTC(0, true);
				}
				else
					mediaStream.setAudioTC(pendingTimecode-lastTimecode, false);				
				
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				// The packet is frameHeader followed by all batched frames, so onFrameMP3's
				// headerData appears once per batch rather than once per frame.
				mediaStream.setAudioSize(frameHeader.length + length);
				mediaStream.startAudioPacket();
				mediaStream.addAudioData(frameHeader, 0, frameHeader.length);
				mediaStream.addAudioData(this.buffer, 0, this.length);
			}
			
			this.length = 0;			
			this.count = 0;
		}
		
		public void setTimecode(long timecode) {
			// Only the first timecode since the last flush is kept, so a batch carries the time of
			// its first frame.
			if (pendingTimecode < 0) {
				pendingTimecode = timecode;
			}
		}

		public void setSize(int size) {
			if (buffer == null) {
				// Allocates only once; with size 418 and capacity 4 this is (512 × 4) << 1 = 4096
				// bytes, and later calls have no effect.
				buffer = new byte[Math.max(size, 512) * this.capacity << 1];
			}			
		}

		public void inc() {
			this.count++;
		}

		public void add(byte[] data, int offset, int len) {
			if (buffer == null) {
				buffer = new byte[Math.max(len, 512) * this.capacity << 1];				
			}
			else if (this.length + len > this.buffer.length) {
				// Grows to twice the needed length; 4000 buffered bytes plus 500 more exceed 4096,
				// so the new array holds 9000 bytes.
				this.buffer = Arrays.copyOf(this.buffer, (this.length + len) << 1);
			}

			System.arraycopy(data, offset, this.buffer, this.length, len);
			this.length += len;
		}
	}

	/**
	 * Supplies stored packets to a stream start: the header packet if any, then the newest
	 * metadata packet whose absolute timecode is at or before the start timecode.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider {

		public void onStreamStart(List packets, long timecode) {
			
			Object firstPacket = headerPacket.get();
			
			if (firstPacket != null) {
				packets.add(firstPacket);
			}

			AMFPacket packet = null;
			long packetTimecode = -1L;
			
			synchronized(lock) {
				// Scans in list order and stops at the first packet later than the start, so the
				// selection relies on packets being stored in rising timecode order.
				for(Iterator it = metaDataPackets.iterator(); it.hasNext(); ) {
					AMFPacket p = (AMFPacket)it.next();
					if (timecode < p.getAbsTimecode()) {
						break;
					}
					packet = p;
					packetTimecode = p.getAbsTimecode();
				}
				
				if (packet != null) {
					packets.add(packet);
					// Prunes from the head the packets more than 600000 ms older than the start,
					// keeping the selected one and stopping at the first that does not qualify;
					// with packets at 0, 700000 and 900000 and a start of 1000000, 900000 is sent
					// and only 0 is removed.
					for(Iterator it = metaDataPackets.iterator(); it.hasNext(); ) {
						AMFPacket p = (AMFPacket)it.next();
						long diff = timecode - p.getAbsTimecode();
						if(p.getAbsTimecode() != packetTimecode && diff > 600000) {
							it.remove();
						} else {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives decoded frames and metadata from the decoder and writes them to the current stream.
	 * A frame's timecode in milliseconds is a base timecode plus the samples accumulated since the
	 * last format change converted at the current rate, and each audio packet carries the delta
	 * from the previous timecode. isFirstFrame, accumulatedSamples and currentTimecode are shared
	 * by the AAC and MP3 paths.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver {

		boolean isFirstFrame = true;
		long startTimecode = 0;
		long accumulatedSamples = 0;
		long currentTimecode = 0;
		int frameIndex = 0;
		
		int mp3Frequency = -1; 
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1; 
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		long aacBaseTimecode = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver() {}
		
		private final long samplesToMillis(long samples, int frequency) {
			// Integer division truncates, but the result is always derived from the running total,
			// so the error never accumulates: 1152-sample frames at 44100 Hz give 26, 52, 78 and
			// 104 ms, deltas of 26 each.
			return (samples * 1000) / frequency;
		}
		
		/**
		 * Serializes an AMF list of the name followed by a mixed array of the metadata into a data
		 * packet of type 18 for the given source. Four keys are parsed with Integer.parseInt and
		 * stored as doubles, so "128" becomes 128.0 and an unparsable value becomes 0.0; all other
		 * values stay strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String,String> metaData, String name, int src) {
            AMFDataList nameData = new AMFDataList();
            			
			AMFDataMixedArray metaDataArray = new AMFDataMixedArray();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			// The logger is set to null when debug is off, so the per-key string concatenation is
			// skipped entirely.
			if (!logger.isDebugEnabled())
				logger = null;
			
			if (logger != null) logger.debug(FileChunk.toString(43 * 19, ""));
			
			// The label lets each numeric branch skip the string put at the end of the loop body.
			particularValues:
            for (String metaKey : metaData.keySet()) {
            	String metaValue = metaData.get(metaKey);

            	if (logger != null) logger.debug(FileChunk.toString(80 + 106, "") + metaKey + Base64.substring("", 127 - 46) + metaValue);

            	if (metaKey.equals(Base64.substring("", -50 - -39))) {
            		int value = 0;
            		try {
            			value = Integer.parseInt(metaValue);
            		} catch (Exception e) {}
            		
            		metaDataArray.put(metaKey, new AMFDataItem((double)value));
            		continue particularValues;
            	}

            	if (metaKey.equals(Base64.substring("", -12 - -46))) {
            		int value = 0;
            		try {
            			value = Integer.parseInt(metaValue);
            		} catch (Exception e) {}

            		metaDataArray.put(metaKey, new AMFDataItem((double)value));
            		continue particularValues;
            	}

            	if (metaKey.equals(Base64.substring("", 513 / 138))) {
            		int value = 0;
            		try {
            			value = Integer.parseInt(metaValue);
            		} catch (Exception e) {}

            		metaDataArray.put(metaKey, new AMFDataItem((double)value));
            		continue particularValues;
            	}

            	if (metaKey.equals(Base64.substring("", 3 - 13))) {
            		int value = 0;
            		try {
            			value = Integer.parseInt(metaValue);
            		} catch (Exception e) {}

            		metaDataArray.put(metaKey, new AMFDataItem((double)value));
            		continue particularValues;
            	}            	
            	
        		metaDataArray.put(metaKey, new AMFDataItem(metaValue));  
            }
            
            nameData.add(new AMFDataItem(name));
            nameData.add(metaDataArray); 			
            
            byte[] outBuffer = nameData.serialize();			
			int dataLen = outBuffer.length;			
			AMFPacket packet = new AMFPacket(18, src, dataLen);
			packet.addData(outBuffer, 0, dataLen);
			
			return packet;
		}
		
		/**
		 * Listeners are notified first and outside lock; a listener exception is logged and does
		 * not stop the packets. Under lock, when sending is enabled and a stream exists, one
		 * packet is stored with the current timecode for later joiners and a second one, built
		 * under another name, is written to the stream at once.
		 */
		public void onMetaData(Map<String,String> metaData) {
			
			try {
				notifyMetaDataMetaData(metaData);
			} catch (Exception ex) {
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				logger.error(FileChunk.toString(51 * 5, "") + ex.toString());
			}
			
			synchronized(lock) {

				IMediaStream stream = getStream();
				
				if (sendOnMetaDataEvents && stream != null) {
					AMFPacket packet = buildMetaDataPacket(metaData, FileChunk.toString(493 / 114, ""), stream.getSrc());
					packet.setAbsTimecode(currentTimecode);
					metaDataPackets.add(packet);

					// Send as event
					packet = buildMetaDataPacket(metaData, Base64.substring("", 465 / 130), stream.getSrc());

					AMFDataList nameData = new AMFDataList(packet.getData());

					stream.setDataType(18);
					// Data packets use an absolute timecode (true), while audio packets from this
					// receiver carry deltas.
					stream.setDataTC(currentTimecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(), 0, packet.getSize());
				}
			}
		}

		/**
		 * Listeners are notified even when sending is disabled; the header packet is replaced only
		 * when sending is enabled and a stream exists.
		 */
		public void onHeaderData(Map<String,String> metaData) {
			
			try {
				notifyMetaDataHeaderData(metaData);
			} catch (Exception ex) {
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
				logger.error(FileChunk.toString(7 * 63, "") + ex.toString());
			}
			
			synchronized(lock) {
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null) {
					headerPacket.set(buildMetaDataPacket(metaData, Base64.substring("", -42 + 57), stream.getSrc()));
				}
			}
		}

		/**
		 * Writes a 4-byte codec-config audio packet at absolute timecode 0: two marker bytes
		 * followed by the configuration derived from the frame.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long packetLen) {

			synchronized(lock) {
				IMediaStream stream = getStream();

				if (stream != null) {				
					stream.setAudioTC(0, true);
					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();
					
					byte[] codecConfig = new byte[4];
					codecConfig[0] = -81; // 0xAF = AAC
					codecConfig[1] = 0x00; // 0x00 = decoder config					
					// The configuration is written from offset 2, after the two marker bytes.
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 2);
					stream.setAudioSize(codecConfig.length);
					stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		
		/**
		 * Records the format on the first frame and notifies listeners. On a later change of rate,
		 * frame size or channel count it notifies again and rebases: the base becomes
		 * currentTimecode and the sample count restarts, so at 10000 ms a switch to 48000 Hz puts
		 * the next 1024-sample frame at 10000 + 21 = 10021 ms.
		 */
		public void onFrameAAC(AACFrame frame, byte[] frameData, long packetLen) {
			
			synchronized(lock) {
				IMediaStream stream = getStream();

				if (stream != null) {
					
					int samplesPerFrame = frame.getSampleCount();
					int rate = frame.getSampleRate();  // get the human readable sample rate.
					int channels = frame.getChannels();
					
					// Set metadata on the first frame.
					if (aacFrequency == -1) {
						
						aacFrequency = rate;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(rate, channels, samplesPerFrame);
					}
					
					// Detect codec change or change in rate or channel count and do something about it.
					if (aacFrequency != rate || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels) {

						aacFrequency = rate;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						notifyAACEncodeInfo(rate, channels, samplesPerFrame);
						
						// Set base timecode so timecodes are reset.
						aacBaseTimecode = currentTimecode;						
						accumulatedSamples = 0;
					}

					long accumulatedDelta = 0;
					long timecode = 0;
					
					// The first frame gets absolute timecode 0 and restarts the counters; each
					// later frame adds its samples, and only the difference to currentTimecode is
					// sent.
					if (isFirstFrame) {
						
						accumulatedSamples = 0;
						currentTimecode = 0;
					}
					else {
						accumulatedSamples += samplesPerFrame;

						timecode = aacBaseTimecode + samplesToMillis(accumulatedSamples, rate);										
						accumulatedDelta = timecode - currentTimecode;
						currentTimecode += accumulatedDelta;						
					}
					
					stream.setAudioTC(accumulatedDelta, isFirstFrame);
					byte[] frameHeader = new byte[2];
					frameHeader[0] = (byte)0xAF;
					frameHeader[1] = 0x01; // 0x01 = data
					
					// Skip the 7 byte header
					stream.setAudioSize(frameHeader.length + frame.getSize() - AACUtils.AAC_HEADER_SIZE);
					stream.startAudioPacket();
					stream.addAudioData(frameHeader, 0, frameHeader.length);
					// The payload starts packetLen + AAC_HEADER_SIZE bytes into frameData, just
					// past this frame's header.
					stream.addAudioData(frameData, (int)(packetLen+AACUtils.AAC_HEADER_SIZE), frame.getSize()-AACUtils.AAC_HEADER_SIZE); // Send a slice with the header stripped off.					

					isFirstFrame = false;
										
				}
			}
		}

		
		/**
		 * Uses the same timecode scheme as the AAC path with its own base timecode; the format
		 * bookkeeping runs even when there is no stream. With packetBufferSize above 1, frames are
		 * batched and timed by the buffer; otherwise each frame is written at once as headerData,
		 * header and frame data with a delta timecode.
		 */
		public void onFrameMP3(int samplingRate, int samplesInFrame,	int channelCount, byte[] header, byte[] headerData, byte[] frameData) 
		{
			synchronized(lock)
			{			
				//Set metadata on the first frame.
				if (mp3Frequency == -1) {
					mp3Frequency = samplingRate;
					mp3SamplesPerFrame = samplesInFrame;
					mp3Channels = channelCount;
					notifyMP3EncodeInfo(samplingRate, channelCount, samplesInFrame);
				}

				// Detect codec change or change in rate or channel count and do something about it.
				if (mp3Frequency != samplingRate || mp3SamplesPerFrame != samplesInFrame || mp3Channels != channelCount) {

					mp3Frequency = samplingRate;
					mp3SamplesPerFrame = samplesInFrame;
					mp3Channels = channelCount;
					notifyMP3EncodeInfo(samplingRate, channelCount, samplesInFrame);
					
					// Set base timecode so timecodes are reset.
					mp3BaseTimecode = currentTimecode;
					accumulatedSamples = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream == null)
					return;
				
				long accumulatedDelta = 0;
				long timecode = 0;
				
				if (isFirstFrame) {
					timecode = 0;
					accumulatedSamples = 0;
					currentTimecode = 0;
				}
				else {
					accumulatedSamples += samplesInFrame;

					timecode = mp3BaseTimecode + samplesToMillis(accumulatedSamples,samplingRate);										
					accumulatedDelta = timecode - currentTimecode;
					currentTimecode += accumulatedDelta;
				}

				// On this path no setAudioTC is called per frame; the buffer passes its batch
				// timecode on flush.
				if (packetBufferSize > 1) {
					if (packetBuffer == null)
						packetBuffer = new PacketBuffer(packetBufferSize);
					
					// Flush the buffer when the packet info changes.					
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels)) { 
						packetBuffer.flush(stream, headerData);						
					}
					
					packetBuffer.setTimecode(currentTimecode);
					packetBuffer.setSize(header.length + frameData.length);
					
					packetBuffer.add(header, 0, header.length);
					packetBuffer.add(frameData, 0, frameData.length);
					packetBuffer.inc();

					// With packetBufferSize 4, frames one to four are collected and written
					// together after the fourth, stamped with the first frame's time.
					if (packetBuffer.count >= packetBufferSize) {
						packetBuffer.flush(stream, headerData);
					}

					// Recorded after the frame is added, so the next frame is compared with the
					// format now in the buffer.
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);

				}
				else {
					stream.setAudioTC(accumulatedDelta, isFirstFrame);
					stream.setAudioSize(header.length + headerData.length + frameData.length);
					stream.startAudioPacket();
					stream.addAudioData(headerData,0,headerData.length);
					stream.addAudioData(header,0,header.length);
					stream.addAudioData(frameData,0,frameData.length);
				}
					
				isFirstFrame = false;
			}
		}


		/**
		 * Passes the decoder's trim request to the stream under lock.
		 */
		public void onTrim() {

			IMediaStream stream = getStream();
			if (stream != null) {
				synchronized (lock) {
					stream.trim();
				}
			}
		}

	}

	/**
	 * IMediaCasterDataReceiver implementation: passes the received bytes to the decoder.
	 * @param buffer the received data
	 */	
	public void onData(ByteBuffer buffer) {
				
		// A missing decoder is rebuilt here, with a new FrameReceiver only if resetStream dropped
		// the old one, so the first data after connectSession or resetStream starts a fresh parse.
		synchronized(this.lock) {

			if (decoder == null) {
				if (frameReceiver == null) {
					frameReceiver = new FrameReceiver();
				}					
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] bytes = null;
			// The length passed on is the buffer's limit, and bytes from index 0 up to it are
			// handed to the decoder.
			int len = buffer.limit();
			
			// When the buffer exposes no backing array, array() throws and the bytes are copied
			// out instead.
			try {
				bytes = buffer.array();
			}
			catch (Exception ex) {}
			
			if (bytes == null) {
				bytes = new byte[buffer.limit()];
				buffer.get(bytes);
			}

			decoder.addData(bytes, 0, len);

			IMediaStream stream = getStream();
			// Each received buffer counts as one message of len bytes for both the stream and the
			// application counters.
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(len, 1);
			
			IApplicationInstance ai = getAppInstance();
			if (ai != null)
				ai.getIOPerformanceCounter().incrementMessagesIn(len, 1);
		}
	}	

	/**
	 * Nothing is done on open; the Reconnector registers the session once connect returns.
	 */
	public void sessionOpened(IoSession session) {
	}

    /**
     * Only streams that implement IMediaStreamTimecodeControl can be reset; for others a warning
     * is logged and timecodes continue.
     */
    public void resetStreamTimecodes() {
    	
		IMediaStream stream = getStream();
		if (stream != null) {
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.substring("", -59 - 61));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.toString(33 * 27, ""));
		}
    }
    
    /**
     * The FrameReceiver is recreated by the first onData after connectSession has dropped the
     * decoder. The missing-time and last-sequence values are cleared so the watchdog starts its
     * stall measurement anew.
     */
    public void resetStream() {
    	
    	if (decoder != null)
    		decoder.reset();
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
    }
    
	/**
	 * IoHandler implementation to keep track of closed sessions.
	 * @param session
	 */
	public void sessionClosed(IoSession session) {

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);		
		logger.info(FileChunk.toString(426 / 89, ""));

		// A reconnect is scheduled only when the closed session was the current one and reconnects
		// are enabled, so a close caused by tearDown does not reconnect.
		synchronized(this.lock) {
			
			boolean wasCurrentSession = isCurrentSession(session);

			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.substring("", 459 / 88) + wasCurrentSession + Base64.substring("", 238 / 68) + reconnectEnabled);
			
			if (wasCurrentSession && reconnectEnabled)
				scheduleReconnect();
		}
	}

	/**
	 * Delegates to tearDown, which also stops any pending reconnection.
	 */
	public void shutdown(boolean force) {

		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(FileChunk.toString(65 - 11, "") + url);		
		tearDown();
	}

	public void registerPlayer(IMediaStreamPlay player) {
	}

	public void unregisterPlayer(IMediaStreamPlay player) {
	}

	/**
	 * Closes and removes the last session, then schedules the reconnect directly when reconnects
	 * are enabled; scheduleReconnect ignores the call if one is already queued.
	 */
	public void resetConnection() {
		
		synchronized(this.lock) {

			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(44 - -11, "") + session);

			if (session != null) {
				removeSession(session);
				session.close();
			}

			if (reconnectEnabled)
				scheduleReconnect();
		}
	}	

	@Override
	public void forceReset()
	{
		// The watchdog's timeout path ends here.
		resetConnection();
	}

	/**
	 * Sets the URL used for the next connection.
	 * @param theURL new url
	 */
	public void doRedirect(String theURL) {
		
		// Takes effect at the next connectSession; an unparsable URL sets it to null, so
		// connections fall back to url.
		synchronized(this.lock) {
			this.redirectUrl = parseUrl(theURL);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.info(FileChunk.toString(63 + 28, "") + this.redirectUrl);		
	}

	@Override
	public boolean doWatchdog() {
		
		boolean didInc = false;
		
		synchronized (stateLock) {
			if (reconnectScheduled) {
				return false;
			}
			watchdogRunning = true;
		}
		
		try {
			didInc = doWatchdogInternal();
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCaster.class);
			logger.error(FileChunk.toString(51 * 3, "") + e.toString());				
		}
		
		synchronized (stateLock) {
			watchdogRunning = false;
		}
		
		return didInc;
	}
	
	/**
	 * Records a reason code and the check time on each run: 1 when the timeout is disabled, 2 with
	 * no session, 4 with no stream, and 100 during a check, with bit 1 added when no new packet
	 * has arrived. A stall is timed from the first run that sees no new sequence number, so with a
	 * timeout of 12000 ms a run 12001 ms after that one triggers the reset. Always returns false.
	 */
	public boolean doWatchdogInternal() {

		if (!validateMediaCaster())
			return false;
		
		boolean doReset = false;
		
		long lastSeq = 0;				
		long currentTimeMillis = System.currentTimeMillis();
		int reason = 0;

		if (streamTimeout <= 0) {
			reason = 1;
		}
		else {
			synchronized (lock) {
	
				IoSession session = getLastSession();
				
				if (session == null) {
					reason = 2;
				} else {
					IMediaStream stream = getStream();
					
					if (stream == null) {
						reason = 4;
					} else {
						
						reason = 100;
						boolean allDataReceived = true;
						
						List packets = stream.getPlayPackets();
						
						if (packets.size() == 0) {
							allDataReceived = false;
						}
						else {
							AMFPacket packet = (AMFPacket)packets.get(packets.size()-1);
							lastSeq = packet.getSeq();

							// Progress means the newest play packet's sequence number differs from
							// the value seen at the previous run.
							if (lastSeq != streamLastSeq) {
								streamLastSeq = lastSeq;
							} else {
								allDataReceived = false;
							}						
						}
						
						if (!allDataReceived) {
							reason |= 1;
							if (streamMissingTime == -1) {
								streamMissingTime = currentTimeMillis;
							} else if (currentTimeMillis-streamMissingTime > streamTimeout) {
								doReset = true;
							}
						} else { 
							streamMissingTime = -1; 
						}
						
						if (doReset) {
							// The reset goes ahead only when the base class's resetMediaCaster()
							// agrees; the missing time is then cleared by resetStream when the
							// Reconnector runs.
							if (resetMediaCaster()) {
								setStreamRunning(false);
								setStreamTimeoutLastReset(currentTimeMillis);
								WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
								logger.info(Base64.substring("", 39 - -53) + url + FileChunk.toString(257 / 40, ""));
								forceReset();
							}
						}
						else {
							if (allDataReceived) {
								setStreamRunning(true);
							}
						}
					}
				}
			}
		}

		setStreamTimeoutReason(reason);
		setStreamTimeoutLastTime(currentTimeMillis);
		
		return false;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String value) {
		characterEncoding = value;
	}
	
	
	/**
	 * Registers a metadata listener.
	 * @param l
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify l) {
		// Adding a listener that is already registered has no effect.
		synchronized(metaDataListeners) {
			metaDataListeners.add(l);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify l) {
		synchronized(metaDataListeners) {			
			// Returns whether the listener was registered.
			return metaDataListeners.remove(l);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String,String> metaData) {
		// Each notify method copies the set under its lock and calls the listeners outside it, so
		// a listener may add or remove listeners during the callback; changes apply from the next
		// notification.
		List<IShoutCastMetaDataNotify> l = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners) {
			l.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : l) {
			listener.onHeaderData(this, metaData);
		}	
	}

	public void notifyMetaDataMetaData(Map<String,String> metaData) {
		// Same snapshot-and-call pattern as the header notification.
		List<IShoutCastMetaDataNotify> l = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners) {
			l.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : l) {
			listener.onMetaData(this, metaData);
		}	
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame) {
		// Called on the first AAC frame and on every later format change.
		List<IShoutCastMetaDataNotify> l = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners) {
			l.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : l) {
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}	
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame) {
		// Called on the first MP3 frame and on every later format change.
		List<IShoutCastMetaDataNotify> l = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners) {
			l.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify listener : l) {
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}	
	}

	/**
	 * When false, onMetaData and onHeaderData still notify listeners but neither store nor send
	 * AMF packets.
	 */
	public boolean isSendOnMetaDataEvents() {
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents) {
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	public void addPacketToMetaDataPackets(AMFPacket aPacket) {
		// onStreamStart stops at the first packet later than the start time, so a packet added out
		// of timecode order can be skipped.
		synchronized(this.lock) {
			metaDataPackets.add(aPacket);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket aPacket) {
		// Replaced by the next onHeaderData and cleared by the next connect.
		synchronized(this.lock) {
			headerPacket.set(aPacket);
		}
	}

}
