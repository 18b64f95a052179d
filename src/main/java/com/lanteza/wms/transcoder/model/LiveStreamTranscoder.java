/*
 * Connects one source stream to a transcoding pipeline built from a TranscoderSession and a
 * TranscoderStream, both created with this object and kept for its whole life. init resolves a
 * template, reads instance properties over the built-in defaults, then initializes the session and
 * the stream. After that, packets and metadata reach the session only while the license holder
 * reports valid. Reset, close and shutdown pass on to the stream and the session. A set of
 * registered listeners hears about each lifecycle step and about codec, encoder and
 * stream-name-group events; every notify method snapshots the set and calls each listener in turn.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet and metadata call. It is created here so the getter never returns
	 * null, but it is only initialized near the end of init.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Holds what the template describes; TranscoderStreamUtils.loadTemplate fills it during init,
	 * and isTemplateLoaded reads it.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	private int videoDecodingBuffers = 1;					// Number of video decoding buffers
	private int	videoEncodingBuffers = 2;					// Number of video encoding buffers
	private int audioDecodingBuffers = 1;					// Number of audio decoding buffers
	private int audioEncodingBuffers = 2;					// Number of audio encoding buffers
	/**
	 * init may replace this from an instance property. There is no setter, so after construction
	 * init is the only place it changes.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;	// Stream name group delay start timeout
	
	/**
	 * init reads these three from the instance properties, using the values here as fallbacks when
	 * no property is set.
	 */
	private boolean sortPackets = true;				// Sort the packets
	private int 	sortBufferSize = 750;			// The amount of data to buffer before re-ordering stream
	private int 	sortFlushInterval = 75;			// How often to check for flushing the buffer
	
	/**
	 * init sets both from the application's transcoder context. Variables in templateDir are then
	 * expanded before the directory is used.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Access is guarded by synchronizing on the set itself. Because it is a HashSet, adding a
	 * listener twice keeps one entry, and the notification order is not fixed.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Both are defaults that init may override from properties. They are independent, and nothing
	 * here checks that the rate stays below the maximum.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Gates packet and metadata delivery. getLicenseHolder returns this same instance, so any
	 * change to its state takes effect on the next packet.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Construction fails with LicensingException unless a string derived from two entries of
	 * MediaStreamBase.sinfo contains two required substrings. Each substring is composed from
	 * another sinfo entry and a fixed text.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		// Any exception raised while deriving or checking, such as a missing entry, a null value
		// or a failed cast, becomes the same LicensingException. Callers therefore see a single
		// failure type.
		try
		{
			String minfo = (String)MediaStreamBase.sinfo.get("");
			String ms = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), minfo);
			// Both containment checks must pass. A failure of either throws the same exception as
			// the catch below.
			if (ms.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.toString(80+14,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (ms.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.toString(11*5,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e) { throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); }
	}

	/**
	 * Same as the flagged form with warnings on, so an unavailable transcoder is logged.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Returns true only when both system-derived values are present and match the accepted values.
	 * In every other case it returns false, with an optional warning.
	 */
	public static boolean isTranscoderAvailable(boolean bWarn)
	{
		boolean isAvailable = false;
		
		// The library version and the platform come from system properties. If the platform
		// property is absent, a value is chosen from the running operating system.
		String libVersion = System.getProperty(FileChunk.toString(11*3,""));
		String os = System.getProperty(FileChunk.toString(31-29,""));
		if (os == null)
		{
			// Only Windows, Linux and Mac OS X get a fallback value. On any other system os stays
			// null, so the check below fails.
			if (SystemUtils.IS_OS_WINDOWS) os = FileChunk.toString(-27-(-16),"");
			else if (SystemUtils.IS_OS_LINUX) os = FileChunk.toString(690/121,"");
			else if (SystemUtils.IS_OS_MAC_OSX) os = Base64.substring("",59*27);
		}
		
		// Availability needs the platform to equal one of two accepted values and the library
		// version to equal one required value. A null in either fails the check.
		if (libVersion != null && os != null)
		{
			if ((os.equals(FileChunk.toString(16-50,"")) || os.equals(FileChunk.toString(57*57,""))) && 
					libVersion.equals(Base64.substring("",88+21)))
				isAvailable = true;
		}
		
		// The warning prints both values, and either may be null at this point.
		if (bWarn && isAvailable == false)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(36-61,"") + os + Base64.substring("",160/53) + libVersion);
		
		return isAvailable;
	}
	
	/**
	 * Listeners get onInitStart before the base class is initialized, so they see the arguments
	 * but not yet the base state.
	 */
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem streamingItem)
	{
		notifyInitStart(streamName, streamNameAlias, appInstance, streamingItem);
		super.init(streamName, streamNameAlias, appInstance, streamingItem);
		
		// These values replace anything set earlier through setTemplateName or setTemplateDir.
		// Those setters only matter when called later in init, for example from a listener.
		LiveStreamTranscoderApplicationContext tAppCtx = appInstance.getTranscoderApplicationContext();
		templateName = tAppCtx.getTemplateName();
		templateDir = tAppCtx.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		// Maps four keys to the virtual host name, its home path, the application name and the
		// instance name. expandEnvironmentVariables then substitutes them into templateDir.
		Map<String, String> sysEnv = new HashMap<String, String>();
		sysEnv.put(Base64.substring("",821/120), vhost.getName());
		sysEnv.put(FileChunk.toString(42+73,""), vhost.getHomePath());
		sysEnv.put(Base64.substring("",241/48), appInstance.getApplication().getName());
		sysEnv.put(Base64.substring("",103+116), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, sysEnv);
		
		// Listeners run after the directory is expanded but before the template names are parsed.
		// Setters called from here therefore change what gets loaded.
		notifyInitBeforeLoadTemplate();
		
		// Parse all of the template names
		String templates[] = templateName.split("");
		// Each entry is trimmed and blank entries are skipped. The first entry that resolves to a
		// URL is loaded and the loop stops, so later entries serve only as fallbacks.
		for (int t=0; t<templates.length; t++)
		{
			String thisTemplate = templates[t].trim();
			if (thisTemplate.length() > 0)
			{
				// A fixed token in the entry is replaced by the stream name, which lets one entry
				// point at a per-stream template.
				String doTemplate = thisTemplate.replace(Base64.substring("",-10-(-28)), streamName);
				String templateLocation = templateDir + "" + doTemplate;
				String templateFileURL = null;
				
				// A file under templateDir on local disk is tried first and wins over the
				// configuration source.
				if (templateFileURL == null && new File(templateLocation).exists())
					templateFileURL = URLUtils.pathToFileURL(templateLocation);
				
				if (templateFileURL == null)
				{
					// With no local file, and only when Bootstrap supplies a configuration URL,
					// the template is looked up there. The URL carries the encoded vhost name, a
					// fixed value, the application name and the template name as parameters, and
					// the template's existence is checked before a URL is built from the same
					// values.
					String sConfig = Bootstrap.getConfigURL();
					if (sConfig != null)
					{
						String appName = appInstance.getApplication().getName();
						
						boolean bExists = TranscoderStreamUtils.doesTemplateExist(
								URLUtils.appendParamsToUrl(sConfig, 
										Base64.substring("",5*55) + URLUtils.encodeValue(vhost.getName()) + "" +
										FileChunk.toString(37+28,"") + URLUtils.encodeValue(Base64.substring("",95-50)) + FileChunk.toString(1188/189,"") +
										URLUtils.encodeValue(appName) + "" +
										FileChunk.toString(86+123,"") + URLUtils.encodeValue(doTemplate)));
						// If the remote check fails, this entry produces no URL and the loop moves
						// to the next entry.
						if (bExists == true)
						{
							templateFileURL = URLUtils.appendParamsToUrl(sConfig, 
									Base64.substring("",-30-20) + URLUtils.encodeValue(vhost.getName()) +
									Base64.substring("",15*27) + URLUtils.encodeValue(Base64.substring("",915/244)) + Base64.substring("",31-19) +
									URLUtils.encodeValue(appName) +
									FileChunk.toString(46-18,"") + URLUtils.encodeValue(doTemplate));
						}
					}
				}
				
				// If no entry resolves, nothing is loaded and no error is raised. init goes on
				// with an empty transcodingStream.
				if (templateFileURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(99-41,"") + appInstance.getContextStr() + "" + streamName + FileChunk.toString(1473/213,"") + templateFileURL);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateFileURL);
					break;
				}
			}
		}
		
		// Runs whether or not a template was found.
		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The stream dump is only built when debug logging is enabled, so toString is not called
		// otherwise.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.toString(53*55,"") + appInstance.getContextStr() + "" + streamName + Base64.substring("",1069/160) + transcodingStream.toString());

		// Each setting passes its current field value as the fallback. A value set before this
		// point, such as from a listener during template loading, survives when the property is
		// absent.
		videoDecodingBuffers = super.properties.getPropertyInt(FileChunk.toString(476/108,""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.substring("",21+18), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.substring("",58+113), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.substring("",54-31), audioEncodingBuffers);
		
		sortPackets = super.properties.getPropertyBoolean(FileChunk.toString(-56-24,""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.substring("",40-9), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.substring("",11+25), sortFlushInterval);
		
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.toString(-60-(-44),""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.substring("",699/184), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.substring("",43*25), sourceStreamMaxFrameRate);

		// Both are initialized only after the template and all properties are in place, the
		// session first. Each receives the same transcodingStream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
		
		// Listeners get onInitStop only after the session and stream are initialized. If an
		// exception escapes init earlier, this notification is skipped.
		notifyInitStop();
	}

	/**
	 * Reports whether template loading put anything into transcodingStream. It is false when every
	 * template entry failed to resolve.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins the vhost name, the application instance context string and the stream name into one
	 * identifier.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+ "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Builds a property name from a prefix, the audio codec's text name and a suffix. It returns
	 * that property's int value, or 0 when the property is unset, so each source codec can carry
	 * its own decoder setting.
	 */
	public int getDecoderAudioImplementation(int sourceCodec)
	{
		int implement = 0;
		String decodeProp = Base64.substring("",31*41) + FLVUtils.audioCodecToString(sourceCodec) + FileChunk.toString(631/194,"");
		implement = super.properties.getPropertyInt(decodeProp, implement);
		return implement;
	}

	/**
	 * Video form of the same lookup. The prefix and suffix differ, and the fallback is also 0.
	 */
	public int getDecoderVideoImplementation(int sourceCodec)
	{
		int implement = 0;
		String decodeProp = FileChunk.toString(668/127,"") + FLVUtils.videoCodecToString(sourceCodec) + Base64.substring("",-49-(-34));
		implement = super.properties.getPropertyInt(decodeProp, implement);
		return implement;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * While the license holder is invalid, packets are dropped with no log and no error, and the
	 * session sees nothing.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}

	/**
	 * Same license gate as handlePacket. Metadata is dropped silently while the holder is invalid.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean isModified)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, timecode, isModified);
	}
	
	/**
	 * Listeners are told before the session resets, so they observe the state before the reset.
	 * The license holder is not checked here.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		
		transcodingSession.resetStream(stream);
	}
	
	/**
	 * Closes the stream before the session. Unlike shutdown, it sends no listener notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Start and stop notifications bracket the teardown, which runs the stream before the session.
	 * An exception from either teardown skips the stop notification.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}


	/**
	 * These accessors write fields directly. A value set before init becomes the fallback for the
	 * matching property, and a value set after init replaces what init read.
	 */
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	/**
	 * init overwrites this from the application context. A new name only affects loading when set
	 * from a listener before the entries are parsed.
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * Variable expansion happens before onInitBeforeLoadTemplate. A directory set from that
	 * listener is therefore used exactly as given, without expansion.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	
	/**
	 * Registering an already present listener has no effect.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the set under the lock so callbacks run without holding it. Listeners can then add or
	 * remove listeners mid-notification without disturbing the loop. Returns null rather than an
	 * empty list when nobody is registered, which callers check.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
		}
		return list;
	}

	/**
	 * Each notify method follows this pattern. It takes a snapshot, calls every listener, and
	 * catches and logs any Exception, so one failing listener neither stops the rest nor reaches
	 * the caller.
	 */
	public void notifyInitStart(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem streamingItem)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				// Only Exception is caught. An Error thrown by a listener still propagates out of
				// init.
				try
				{
					notify.onInitStart(this, streamName, streamNameAlias, appInstance, streamingItem);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(536/133,"") + e.toString());
				}
			}
		}
	}

	/**
	 * Sent at the end of init, after the session and stream have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-17-(-6),"") + e.toString());
				}
			}
		}
	}

	/**
	 * Called from shutdown before any teardown, while the session and stream are still live.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(919/200,"") + e.toString());
				}
			}
		}
	}

	/**
	 * Called from shutdown only after both teardowns have returned.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(12+13,"") + e.toString());
				}
			}
		}
	}

	/**
	 * Called from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",21*27) + e.toString());
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",1482/251) + e.toString());
				}
			}
		}
	}
	
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(915/151,"") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the bitrate through unchanged. This object does not store it, so only listeners see
	 * the value.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(63*29,"") + e.toString());
				}
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",51+35) + e.toString());
				}
			}
		}
	}

	/**
	 * Hands the destination object to listeners as given. This class keeps no reference to it.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDestinationCreate(this, sessionDestination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(908/164,"") + e.toString());
				}
			}
		}
	}

	/**
	 * The create, init, setup and codec-info notifications for encoders each pass the encoder
	 * object itself. Listeners can inspect or adjust it at that stage.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-32-5,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(21-43,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(23+35,"") + e.toString());
				}
			}
		}
	}


	/**
	 * Init-stage counterpart of the create notifications, following the same snapshot and
	 * per-listener catch pattern.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(605/141,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(61*29,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-41-(-60),"") + e.toString());
				}
			}
		}
	}


	/**
	 * Setup-stage notification for a video encoder, passing the encoder object as given.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(91+41,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",-67+105) + e.toString());
				}
			}
		}
	}

	
	/**
	 * Passes both the encoder and its codec info, so a listener can match the two.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, mediaCodecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(668/193,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, mediaCodecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",105/34) + e.toString());
				}
			}
		}
	}


	/**
	 * Decoder codec-info notifications carry only the codec info, with no session object.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(27*47,"") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",27*57) + e.toString());
				}
			}
		}
	}

	/**
	 * Register and unregister both pass the group object to every listener.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup newStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onRegisterStreamNameGroup(this, newStreamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("",190/48) + e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup newStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> list = copyActionListeners();
		if (list != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = list.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onUnregisterStreamNameGroup(this, newStreamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(31*15,"") + e.toString());
				}
			}
		}
	}

	/**
	 * Fixed after init: either the property value or the 5000 default.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	/**
	 * Defaults to 29.97 unless init read a property or a setter changed it.
	 */
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Returns the shared instance rather than a copy.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates entirely to the session, passing the timeout through unchanged.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}
}
