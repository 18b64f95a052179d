/*
 * Declares what a virtual host offers the rest of the server. This covers its lifecycle (init with
 * a home path, shutdown, starting and shutting down applications), client lookup, removal and
 * killing, and thread pools with I/O scheduling. It also covers I/O and connection counters,
 * timeouts and frequencies, each with a setter, and registries for authentication methods, DVR
 * recorders and stores, HTTP streamers, packetizers, transcoders and media casters. Listeners can
 * be registered for applications, acceptors and idle workers. AuthenticationUtils and DvrUtils
 * load config files into the lists it returns.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public void init(String homePath);

	public void shutdown();

	public void shutdownApplication(String name);

	public boolean startApplicationInstance(String name);

	public boolean startApplicationInstance(String name, String instanceName);

	public List getApplicationFolderNames();

	public List getApplicationNames();

	public StreamList getStreamTypes();

	public int getClientTimeout();

	public IClient getClient(int clientId, boolean createIfNotFound);

	public IClient getClient(int clientId);

	public void removeClient(int clientId);

	public boolean isApplicationLoaded(String name);

	public IApplication getApplication(String name);

	public String getHomePath();

	public WMSProperties getProperties();

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	/**
	 * HostPortList is a plain ArrayList of HostPort.
	 */
	public HostPortList getHostPortsList();

	public ThreadPool getThreadPool();

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public String getName();

	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);

	/**
	 * Listeners are IIdleWorkerNotify, the callback IdleWorkersUtil runs for each worker it starts
	 * or halts.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener);

	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public int getFileIOPoolSize();

	public int getNetConnectionProcessorCount();

	public void addApplicationListener(IApplicationNotify listener);

	public void removeApplicationListener(IApplicationNotify listener);

	/**
	 * IAcceptorNotify listeners receive the HostPort and acceptor map on creation and destruction.
	 */
	public void addAcceptorListener(IAcceptorNotify listener);

	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * The overloads taking protocolType return per-protocol counters; the per-protocol connection
	 * counter is the ConnectionCounterSimple type, not ConnectionCounter.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int protocolType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int protocolType);

	public double getTimeRunningSeconds();

	public int getConnectionLimit();

	public void updateLoggingDuration();

	public int getApplicationTimeout();

	public int getPingTimeout();

	public int getValidationFrequency();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	/**
	 * The lock is the edu.emory.mathcs backport ReadWriteLock, not the java.util.concurrent one.
	 */
	public ReadWriteLock getApplicationLock();

	public int getClientIdleFrequency();

	public int getRTPIdleFrequency();

	public int getIdleCheckFrequency();

	public int getIdleWorkerCount();

	public int getKeepAliveTimeout();

	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();

	public MediaCasterList getMediaCasterList();

	public int getNetConnectionIdleFrequency();

	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	/**
	 * AuthenticationUtils.loadConfigFile puts each configured method here, keyed by its trimmed
	 * Name.
	 */
	public AuthenticationList getAuthenticationList();

	public int getIdleMinimumWaitTime();

	/**
	 * Clients registered with these workers before their start() are dropped, because no worker
	 * exists yet.
	 */
	public IdleWorkersUtil getIdleWorkers();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * Adapters are stored through putHTTPStreamerAdapter and looked up by the same adapterID
	 * string.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID);

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	/**
	 * DvrUtils.loadConfigFile fills this list's recorder definitions and the store list's store
	 * definitions.
	 */
	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public void addStartupStream(StartupStream startupStream);

	public boolean isStartStarupStreams();

	public int getMaximumPendingReadBytes();

	public int getNextNetConnectionId();

	public void killClient(int clientId);

	public void setClientTimeout(int clientTimeout);

	public void setFileIOPoolSize(int fileIOPoolSize);

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();

	public void setApplicationTimeout(int applicationTimeout);

	public void setPingTimeout(int pingTimeout);

	public void setValidationFrequency(int validationFrequency);

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public void setClientIdleFrequency(int clientIdleFrequency);

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public void setIdleWorkerCount(int idleWorkerCount);

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	public void putHTTPStreamerAdapter(String adapterID,IHTTPStreamerAdapter adapter);

	public void setStartStarupStreams(boolean startStartupStreams);

	public int getMediaReaderContentType(String mediaTypeString);

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
}
