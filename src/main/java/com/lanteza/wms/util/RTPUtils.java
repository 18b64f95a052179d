/*
 * Static helpers for RTP sessions and the session-description text that describes them. The
 * helpers rewrite a description so its media lines carry a destination's ports and hosts, parse a
 * range header into start and end times, and parse description text into an RTPStream that holds
 * RTPTracks. startRTPPull registers an RTPSession with the vhost's RTPContext, describes the
 * stream, sets up and plays its tracks, and registers an idle handler; stopRTPPull removes that
 * handler and shuts the session down. Other helpers write codec-config packets into a track's
 * media stream, build H.264 decoder configuration records, and load depacketizer entries from an
 * XML file into the context's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class keeps no state of its own, so all the data a call needs
 * comes in through its arguments or through the context objects passed in.
 */
public class RTPUtils
{
	/**
	 * Splits the text into lines, drops blank lines and lines of one kind, and replaces the port
	 * in each media line with the destination's port. After each media line it inserts a
	 * connection line built from the destination's host type, host and, for multicast, TTL. newSdp
	 * starts as sdp, so a null input or any exception returns the input unchanged.
	 */
	public static String updateSDPDestination(RTPDestination dest,String sdp)
	{
		String newSdp = sdp;
		
		try
		{
			if (sdp != null)
			{
				String[] lines = sdp.split(FileChunk.toString(7 + 15, ""));
				
				StringBuffer newSDP = new StringBuffer();
				
				// A single-stream destination gives every non-audio media line the stream port.
				// Otherwise the video port is used, and audio lines always take the audio port.
				int port = dest.isStream() ? dest.getStreamPort() : dest.getVideoPort();
				int audioPort = dest.getAudioPort();
				
				boolean isMulticast = dest.isMulticast();
				
				// Holds the connection line built for the latest media line. It is appended right
				// after that media line and then cleared, so each media line is followed by
				// exactly one rewritten connection line.
				String changeC = null;
				
				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();
					// Lines that are empty after trimming are skipped, so the output never
					// contains blank lines.
					if (line.length() <= 0)
						continue;
					
					boolean addLine = true;
					
					// Lines with this leading text are not copied to the output. Only the
					// connection lines generated from the destination appear in their place.
					if (line.startsWith(FileChunk.toString(191 / 58, "")))
						addLine = false;
					else if (line.startsWith(FileChunk.toString(-54 - 45, "")))
					{
						// Whether the media line is audio decides two things: which port is
						// substituted and which host goes into the following connection line.
						boolean isAudio = line.startsWith(Base64.substring("", 19 - 13));
						
						int dp = isAudio ? audioPort : port;
						
						int m1 = line.indexOf(FileChunk.toString(9 + 125, ""));
						
						// When the search text is found, the three characters starting at m1 are
						// replaced by the port with a space on each side. If it is not found, the
						// line keeps its original port but still gets a new connection line.
						if (m1 >= 0)
							line = line.substring(0,m1) + " " + dp + " " + line.substring(m1+3);
						
						if (isAudio)
							changeC = Base64.substring("", 7 - -32) + dest.getHostType() + " " + dest.getAudioHost() + (isMulticast ? ("" + dest.getTTL()):"");
						else
							changeC = Base64.substring("", 64 - 24) + dest.getHostType() + " " + dest.getVideoHost() + (isMulticast ? ("" + dest.getTTL()):"");
					}
					
					if (addLine)
					{
						newSDP.append(line + FileChunk.toString(19 * 37, ""));
						if (changeC != null)
						{
							newSDP.append(changeC + Base64.substring("", 372 / 97));
							changeC = null;
						}
					}
				}
				
				newSdp = newSDP.toString();
			}
		}
		catch (Exception e)
		{
			// The error is only logged. The method still returns newSdp, which at this point is
			// still the untouched input.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", -18 - 41)+e.toString());
		}
		
		return newSdp;
	}
	
	/**
	 * Returns a two-element array. A null header returns the defaults, and a header with the wrong
	 * leading text is logged as a warning and also returns the defaults.
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// [0] = start, [1] = end; both stay -1 unless parsed
		
		double[] range = { -1, -1};
		
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.substring("", 1226 / 239)))
			{
				// Skips exactly four characters as the header's leading text before reading the
				// values.
				String trange = rangeHeader.substring(4).trim();
				
				int ri = trange.indexOf("");
				
				
				String startStr = trange;
				String endStr = null; 
				
				// When the delimiter is found, the start is the text before it and the end the
				// text after it. An empty end becomes null, so only the start is parsed.
				if (ri >= 0)
				{
					endStr = trange.substring(ri+1).trim();
					startStr = trange.substring(0,ri).trim();
					if (endStr.length() <= 0)
						endStr = null;
				}
				
				// A start beginning with this text skips parsing altogether, so both entries stay
				// -1 even if an end value is present.
				if (!startStr.startsWith(FileChunk.toString(50 - 57, "")))
				{
					try
					{
						// Parse failures are swallowed one value at a time. For example, start
						// "abc" with end "12.5" gives -1 and 12.5.
						range[0] = Double.parseDouble(startStr);
					}
					catch (Exception e1) {}
					if (endStr != null)
					{
						try
						{
							range[1] = Double.parseDouble(endStr);
						}
						catch (Exception e1) {}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.substring("", 3 * 51)+rangeHeader);
		}
		
		return range;
	}
	
	/**
	 * Tears down a session created by startRTPPull. It removes the session's idle handler from the
	 * vhost's idle workers, then shuts the RTP session down. Nothing happens when the session or
	 * its application instance is null, and exceptions are logged, not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pullSession)
	{
		try
		{
			RTPSession session = pullSession.getRTPSession();
			
			if (session != null)
			{
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					IVHost virtualHost = appInstance.getVHost();
					RTPIdleHandler rtpIdleHandler = session.getIdleHandler();
					// This is the handler that startRTPPull registers last. A session whose setup
					// stopped early has none, which the null check allows for.
					if (rtpIdleHandler != null)
						virtualHost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					
					// A fresh status object receives the shutdown result, which this method does
					// not inspect.
					RTPRequestStatus rs = new RTPRequestStatus();
					
					if (session != null)
						session.shutdown(rs);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(111 - 25, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * With isStream the single port becomes the stream port. Otherwise it becomes the audio port,
	 * and the video port is -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String hostAddress,int inPort,boolean isRTPWrapped)
	{
		return startRTPPull(appInstance,streamName,isStream,hostAddress,inPort,-1,isRTPWrapped);
	}
	
	/**
	 * Same as the previous overload, with RTP wrapping turned on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String hostAddress,int inPortA)
	{
		return startRTPPull(appInstance,streamName,isStream,hostAddress,inPortA,-1,true);
	}
	
	/**
	 * Takes separate audio and video ports and turns RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String hostAddress,int inPortA,int inPortV)
	{
		return startRTPPull(appInstance,streamName,isStream,hostAddress,inPortA,inPortV,true);
	}
	
	/**
	 * Packs the arguments into an RTPDestination with one host for all media. With isStream only
	 * inPortA is used, as the stream port; otherwise inPortA is the audio port and inPortV the
	 * video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,boolean isStream,String hostAddressA,int inPortA,int inPortV,boolean isRTPWrapped)
	{
		RTPDestination dest = new RTPDestination();
		
		dest.setHost(hostAddressA);
		
		if (isStream)
			dest.setStreamPort(inPortA);
		else
		{
			dest.setAudioPort(inPortA);
			dest.setVideoPort(inPortV);
		}
		
		dest.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance,streamName,dest);		
	}
		
	/**
	 * Creates and registers an RTPSession and attaches a play-mode RTPStream. It then describes
	 * the stream to get the SDP, creates the stream if it is missing, sets up tracks on port
	 * pairs, plays them, and registers an idle handler. A pull session wrapping the RTPSession and
	 * SDP is returned whenever the RTPSession was constructed, even if a later step threw. The
	 * result is null only when the failure came earlier.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance,String streamName,RTPDestination dest)
	{
		RTPPushPublishSession pullSession = null;
		
		int inPort = dest.getStreamPort();
		int inPortA = dest.getAudioPort();
		int inPortV = dest.getVideoPort();
		String hostAddress = dest.getHost();
		String hostAddressA = dest.getAudioHost();
		String hostAddressV = dest.getVideoHost();

		// Passed to describe(): 1 for a single-stream destination, -1 otherwise.
		int streamType = dest.isStream() ? 1 : -1;

		boolean isRTPWrapped = dest.isRTPWrapped();
		boolean isMulticast = dest.isMulticast();
		int ttl = dest.getTTL();
		
		// The general host falls back to the video host, then to the audio host. The audio and
		// video hosts then fall back to the resolved general host. For example, if only the video
		// host "h" is set, all three become "h".
		if (hostAddress == null)
			hostAddress = hostAddressV;
		if (hostAddress == null)
			hostAddress = hostAddressA;
		
		if (hostAddressA == null)
			hostAddressA = hostAddress;
		if (hostAddressV == null)
			hostAddressV = hostAddress;
	
		RTPSession rtpSession = null;
		
		String sdp = null;
		
		try
		{
			IVHost virtualHost = appInstance.getVHost();
			RTPContext rtpContext = virtualHost.getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();

			String sessionId = sessions.getNextSessionId();

			rtpSession = new RTPSession(sessionId);
			
			// The session is added to the shared sessions before any setup step, and the catch
			// below does not remove it again.
			sessions.addSession(rtpSession);

			String fstreamName = appInstance.getApplication().getName()+ "" + appInstance.getName() + "" + streamName;
			RTPStream streamInfo = new RTPStream(rtpContext, fstreamName);
			streamInfo.setRTSP(true);
			streamInfo.setMode(RTPStream.MODE_PLAY);
			streamInfo.setOutHost(hostAddress);
			rtpSession.addRTSPStream(streamInfo);

			rtpSession.setAppInstance(appInstance);

			streamInfo.setAppName(appInstance.getApplication().getName());
			streamInfo.setAppInstanceName(appInstance.getName());

			// The requested name is split into a base name and an extension. The base name is used
			// both for the stream and for logging.
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.substring("", -26 - -57));

			String name = nameParts[0];
			String extension = nameParts[1];

			streamInfo.setStreamName(name);
			streamInfo.setStreamNameLogging(name);

			streamInfo.setStreamExt(extension);

			streamInfo.setCheckSSRC(false);
			streamInfo.setCheckIpAddr(true);
			
			sessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus rs = new RTPRequestStatus();

			// The session is flagged before describe() runs. The SDP that describe() returns is
			// what the pull session carries back to the caller.
			rtpSession.setDescribe(true);

			sdp = streamInfo.describe(rtpSession,streamType, rs);

			// If describe() found no stream, one is created. When it still does not exist, all
			// track setup and the idle-handler registration are skipped.
			if (!streamInfo.streamExists())
				streamInfo.createStream(rs);
			
			if (streamInfo.streamExists())
			{				
				RTPTrack streamTrack = streamInfo.getStreamTrack();
				// The transport text has two parts. The first is chosen by whether the stream has
				// a single stream track, the second by isMulticast. Each track appends its own
				// port pair to it.
				String transport = (streamTrack != null ? 
						FileChunk.toString(31 * 57, "") :
						Base64.substring("", 29 + 54))+""+
						(isMulticast ? Base64.substring("", -36 + 93):FileChunk.toString(994 / 153, ""))+
						"";
				
				if (streamTrack != null)
				{
					// The port pair is the RTP port followed by the next port up. For example,
					// stream port 5000 sets up 5000 and 5001.
					streamTrack.setup(rs, transport + Base64.substring("", 53 * 35) + inPort + "" + (inPort + 1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					// Only for multicast are the outgoing host and the RTP and RTCP TTLs copied
					// from the destination onto the track.
					if (isMulticast)
					{
						streamTrack.setOutHost(hostAddress);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Without a stream track, video and audio are set up separately, each with its
					// own port pair and host. A track that is absent is simply skipped.
					RTPTrack trackV = streamInfo.getVideoTrack();
					if (trackV != null)
					{
						trackV.setup(rs, transport + FileChunk.toString(-13 - -22, "") + inPortV + "" + (inPortV + 1));
						trackV.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							trackV.setOutHost(hostAddressV);
							trackV.setRTPTTL(ttl);
							trackV.setRTCPTTL(ttl);
						}
					}
					
					RTPTrack trackA = streamInfo.getAudioTrack();
					if (trackA != null)
					{
						trackA.setup(rs, transport + FileChunk.toString(1374 / 250, "") + inPortA + "" + (inPortA + 1));
						trackA.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							trackA.setOutHost(hostAddressA);
							trackA.setRTPTTL(ttl);
							trackA.setRTCPTTL(ttl);
						}
					}				
				}
				
				// Every track is played before the stream itself is played.
				List<String> trackNames = streamInfo.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = streamInfo.getTrack(trackName);
					track.play(rs, false);				
				}
				
				streamInfo.play(rs);
				
				streamInfo.getMetadataPacket();
								
				// The idle handler is registered last, so only sessions whose stream exists get
				// one. stopRTPPull unregisters it.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				virtualHost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			// The error is logged and execution falls through, so a partly set-up session is still
			// wrapped and returned.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(17 * 59, "")+e.toString());
			e.printStackTrace();
		}

		// Wrapping depends only on the session having been constructed, which lets callers pass
		// even a partly failed result to stopRTPPull.
		if (rtpSession != null)
		{
			pullSession = new RTPPushPublishSession();
			pullSession.setRTPSession(rtpSession);
			pullSession.setSDPData(sdp);
		}
		
		return pullSession;
	}
	
	/**
	 * Writes one packet into the track's media stream: a header (2 bytes for audio, 5 for video)
	 * followed by data. The size and timecode are set before the packet is started, then the
	 * header and data are added in that order. Nothing is written when the track's RTP stream has
	 * no media stream, and exceptions (including null data) are logged.
	 */
	public static void writeCodecConfig(RTPTrack track,int codecId,long encTS,byte[] data)
	{
		try {
			// write a header byte block followed by the codec config as one packet
			
    		int CodecConfigLen = data.length;
    	
    		byte[] CodecInitBuffer = null;
            
    		if (track.isAudio())
            {
    			CodecInitBuffer = new byte[2];
    			
    			// The codec id goes in the upper four bits and the low four bits are all set. For
    			// example, codecId 10 gives 0xAF, the same first byte the fixed-header overload
    			// writes.
    			int _aacHdr = codecId << 4 | 0x0f;
    			
    			CodecInitBuffer[0] = (byte)_aacHdr;
    			CodecInitBuffer[1] = 0x00;
            }
            else
            {            	
            	CodecInitBuffer = new byte[5];
            	
            	// A 1 goes in the upper four bits and codecId in the lower four. For example,
            	// codecId 7 gives 0x17. Ids above 15 spill into the upper bits.
            	int _avchdr = (1<<4 | codecId);			              	
            	CodecInitBuffer[0] = (byte)_avchdr;
            	CodecInitBuffer[1] = 0; 
            	CodecInitBuffer[2] = 0; 
            	CodecInitBuffer[3] = 0; 
            	CodecInitBuffer[4] = 0;             	
            }
          
            // Must equal the bytes added below. For example, 40 bytes of data with the 5-byte
            // video header gives 45.
            int writeLen = CodecConfigLen + CodecInitBuffer.length;
            
            IMediaStream ds = track.getRTPStream().getStream();

            if (ds != null)
            {
            	if (track.isAudio())
            	{
            		// Timecode and size are set before startAudioPacket, and the header bytes go
            		// in before the data. The video branch keeps the same order.
            		ds.setAudioTC(encTS, true);
            		ds.setAudioSize(writeLen);
            		ds.startAudioPacket();
            		ds.addAudioData(CodecInitBuffer,0, CodecInitBuffer.length);
            		ds.addAudioData(data,0, CodecConfigLen);            		
            	}
            	else
            	{
            		ds.setVideoTC(encTS, true);
            		ds.setVideoSize(writeLen);            		
            		ds.startVideoPacket();            		
            		ds.addVideoData(CodecInitBuffer, 0, CodecInitBuffer.length);
            		ds.addVideoData(data,0, CodecConfigLen);
         		}
        	}
        } 
		catch (Exception e) 
		{
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(60 - -21, "")+e.toString());
        	e.printStackTrace();
        }
	}	

	/**
	 * Behaves like the codec-id overload but with fixed first bytes: 0xAF for audio and 0x17 for
	 * video. These are the bytes that overload produces for ids 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack track,long encTS,byte[] data)
    {
		try {
    		int CodecConfigLen = data.length;
    	
    		byte[] CodecInitBuffer = null;
            
    		if (track.isAudio())
            {
    			CodecInitBuffer = new byte[2];
    			CodecInitBuffer[0] = (byte)0xAF;
    			CodecInitBuffer[1] = 0x00;
            }
            else
            {            	
            	CodecInitBuffer = new byte[5];
            	CodecInitBuffer[0] = 0x17;
            	CodecInitBuffer[1] = 0; 
            	CodecInitBuffer[2] = 0; 
            	CodecInitBuffer[3] = 0; 
            	CodecInitBuffer[4] = 0;             	
            }
          
            // For example, 2 bytes of audio config plus the 2-byte audio header gives a declared
            // size of 4.
            int writeLen = CodecConfigLen + CodecInitBuffer.length;
            
            IMediaStream ds = track.getRTPStream().getStream();

            if (ds != null)
            {
            	if (track.isAudio())
            	{
            		ds.setAudioTC(encTS, true);
            		ds.setAudioSize(writeLen);
            		ds.startAudioPacket();
            		ds.addAudioData(CodecInitBuffer,0, CodecInitBuffer.length);
            		ds.addAudioData(data,0, CodecConfigLen);            		
            	}
            	else
            	{
            		ds.setVideoTC(encTS, true);
            		ds.setVideoSize(writeLen);            		
            		ds.startVideoPacket();            		
            		ds.addVideoData(CodecInitBuffer, 0, CodecInitBuffer.length);
            		ds.addVideoData(data,0, CodecConfigLen);
         		}
        	}
        } 
		catch (Exception e) 
		{
        	WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.toString(43 + 61, "")+e.toString());
        	e.printStackTrace();
        }
    }	
	
	/**
	 * Selects item nodes under the container with the first expression. For each item it reads
	 * name, class and optional description child nodes, builds an RTPDePacketizerItem, fills its
	 * properties from two further node sets, creates an instance through the factory, and
	 * registers the item under its name. Items without a name or class node are skipped. An
	 * exception stops the remaining items and is logged.
	 */
	private static void loadDePacketizerItems(RTPContext context,Element containerNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The three expressions are compiled once and reused for every item.
			String strItemsPath = FileChunk.toString(-45 - 35, "");
			XPathExpression expr = xpath.compile(strItemsPath);
			XPathExpression expr2 = xpath.compile(Base64.substring("", 120 + 117));
			XPathExpression expr3 = xpath.compile(FileChunk.toString(383 / 86, ""));
			NodeList itemList = (NodeList)expr.evaluate(containerNode, XPathConstants.NODESET);
			if (itemList != null)
			{
				for(int i=0;i<itemList.getLength();++i)
				{
					Element item = (Element)itemList.item(i);
					
					Node itemNameNode = XMLUtils.getNodeByTagName(item, Base64.substring("", 31 * 11));
					Node classNameNode = XMLUtils.getNodeByTagName(item, FileChunk.toString(27 * 33, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(item, Base64.substring("", 90 + 8));

					RTPDePacketizerList dePacketizerList = context.getDePacketizerList();

					if ((itemNameNode != null) && (classNameNode != null))
					{
						// className holds the item's name, which becomes the list key. classPath
						// holds the class node's value, which the factory receives through the
						// item.
						String className = XMLUtils.getNodeValue(itemNameNode);					
						String classPath = XMLUtils.getNodeValue(classNameNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// A name already in the list gets the first free numeric suffix. For
						// example, if "x" and "x1" both exist, the new item is stored as "x2".
						if (dePacketizerList.exists(className))
						{
							int suffixNum = 1;
							while(true)
							{
								String tryName = className+""+suffixNum+"";
								if (!dePacketizerList.exists(tryName))
								{
									className = tryName;
									break;
								}
								suffixNum++;
							}
						}
						
						RTPDePacketizerItem itemCfg = new RTPDePacketizerItem(className, classPath);
						
						if (description != null)
							itemCfg.setDescription(description);
						
						WMSProperties props = itemCfg.getProperties();
						
						// Properties from expr3 are loaded before those from expr2. Both are
						// loaded before the factory call, so the instance is created with them in
						// place.
						NodeList pNodeList2 = (NodeList)expr3.evaluate(item, XPathConstants.NODESET);
						if (pNodeList2 != null)
						{
							XMLUtils.loadConfigProperies(pNodeList2, props);	
						}

						pNodeList2 = (NodeList)expr2.evaluate(item, XPathConstants.NODESET);
						if (pNodeList2 != null)
						{
							XMLUtils.loadConfigProperies(pNodeList2, props);	
						}

						IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(context, itemCfg);
						// The instance is stored on the item even when it is null. Only non-null
						// instances lead to the item being put into the list.
						itemCfg.setInstance(dePacketizer);

						
						if (dePacketizer != null)
						{
							dePacketizerList.put(className, itemCfg);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(itemCfg.toString());
						}								
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(37 * 23, "")+strItemsPath+FileChunk.toString(31 * 41, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.substring("", 59 * 47)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file with external general and parameter entities switched off and entity
	 * references left unexpanded, then hands the root element to loadDePacketizerItems. Parse
	 * errors are logged with the file name and swallowed, leaving the context unchanged.
	 */
	public static void loadConfigFile(RTPContext context, String fileName)
	{
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved in config files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(fileName);
			XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
				loadDePacketizerItems(context, doc.getDocumentElement());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.toString(53 * 25, "")+fileName+FileChunk.toString(9 * 21, "")+e.toString());
			e.printStackTrace();
		}	
	}
	/**
	 * Parses description text line by line into an RTPStream. A track-opening line finishes the
	 * current track and starts a new one. Lines seen before any track carry session-level data,
	 * and later lines mostly update the current track. After the loop the last track is finished,
	 * an audio track may get default settings, and codec config is extracted from the gathered
	 * track info.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context,String streamName,String sdp)
	{
		RTPStream streamInfo = new RTPStream(context, streamName);

		// _logger stays non-null only when debug logging is on, so each line is logged only in
		// that case.
		WMSLogger _logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!_logger.isDebugEnabled())
			_logger = null;

		RTPTrack rtpTrack = null;
		// Collects raw lines for the current track. It is not reset when the first track opens, so
		// the first track's announce data also contains every session-level line before it.
		String trackAnnounceData = "";
		String line = null;
		// A positive TTL from a session-level connection line is stored here. Tracks opened after
		// it inherit it for RTP and RTCP, and a track-level connection line overrides it.
		int fallbackTTL = -1;
		
		sdp = sdp.replace(FileChunk.toString(7 * 61, ""), "\n");
		// After both replacements every line break is a \n, so the split handles mixed line
		// endings. The empty pieces that \r\n pairs leave behind match no branch.
		sdp = sdp.replace("\r", "\n");
		String[] splitAnn = sdp.split("\n");

		for (int i = 0; i < splitAnn.length; i++)
		{
			line = splitAnn[i].trim();

			if (_logger != null)
				_logger.debug(Base64.substring("", 7 * 31)+line);

			if (line.startsWith(Base64.substring("", 78 - 18)))
			{
				// Finishes the previous track: stores its announce data, swaps a default id for a
				// type-specific one, adds it to the stream, and clears the buffer.
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(trackAnnounceData);
					if (rtpTrack.getTrackId().equals(FileChunk.toString(1410 / 241, "")))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(FileChunk.toString(1256 / 234, ""));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(Base64.substring("", 167 / 36));
					}
					
					streamInfo.addTrack(rtpTrack);
					trackAnnounceData = "";
				}
				rtpTrack = new RTPTrack(Base64.substring("", 945 / 138));
				rtpTrack.setStream(streamInfo);

				// Only a positive fallback TTL is applied. Otherwise the track keeps whatever TTL
				// defaults RTPTrack has.
				if (fallbackTTL > 0)
				{
					rtpTrack.setRTPTTL(fallbackTTL);
					rtpTrack.setRTCPTTL(fallbackTTL);
				}
				
				// The fields come from the text after the two-character line prefix. The first
				// field selects track type 8, type 9, or RTCP switched off.
				String[] params = line.substring(2).split(FileChunk.toString(1159 / 240, ""));

				String trackType = params[0].trim().toLowerCase();

				if (trackType.startsWith(Base64.substring("", 15 - -55)))
					rtpTrack.setTrackType(8);
				else if (trackType.startsWith(FileChunk.toString(301 / 68, "")))
					rtpTrack.setTrackType(9);
				else if (trackType.startsWith(FileChunk.toString(98 + 121, "")))
					rtpTrack.setRTCP(false);

				if (params.length > 1)
				{
					try {
						// A positive port sets the RTP in-port and sets the RTCP in-port one
						// higher. For example, 5000 gives 5000 and 5001. A parse failure leaves
						// both unset.
						int port = Integer.parseInt(params[1].split("")[0]);
						if (port > 0)
						{
							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port+1);
						}
					}
					catch (Exception e) {}
				}
				
				// The fourth field, when present and non-negative, becomes the track's map type.
				// An unparsable field is ignored.
				if (params.length > 3)
				{
					int rtpMapType = -1;
					try {
						rtpMapType = Integer.parseInt(params[3].trim());
					}
					catch (Exception e) {}
					
					if (rtpMapType >= 0)
					{
						rtpTrack.setMMapType(rtpMapType);
					}
				}
			}
			else if (line.startsWith(FileChunk.toString(31 * 5, "")))
			{
				String lang = null;
				int i1 = line.indexOf("");
				if (i1 >= 0)
					lang = line.substring(i1+1).trim();
				
				if (lang != null)
					streamInfo.setMPEGTSAudioLanguage(lang);
			}
			else if (line.startsWith(Base64.substring("", 15 * 55)) ||
					line.startsWith(FileChunk.toString(33 - 30, "")) ||
					line.startsWith(Base64.substring("", 1267 / 212)))
			{
				int pid = -1;
				
				int i1 = line.indexOf("");
				if (i1 >= 0)
				{
					String spid = line.substring(i1+1).trim();
					
					int radix = 10;
					
					if (spid.startsWith(Base64.substring("", 70 - 3)))
					{
						radix = 16;
						spid = spid.substring(2);
					}
					
					try {
						pid = Integer.parseInt(spid,radix);
					}
					catch (Exception e) {}
				}
				
				// Negative or unparsable values are ignored. The line's kind decides whether the
				// number becomes the video ID, the audio ID or the program ID.
				if (pid >= 0)
				{
					if (line.startsWith(Base64.substring("", 110 + 45)))
						streamInfo.setMPEGTSVideoPID(pid);
					else if (line.startsWith(Base64.substring("", 383 / 88)))
						streamInfo.setMPEGTSAudioPID(pid);
					else if (line.startsWith(FileChunk.toString(118 - 102, "")))
						streamInfo.setMPEGTSProgramID(pid);
				}
			}
			else if (line.startsWith(FileChunk.toString(23 * 3, "")))
			{
				// Applies only inside a track. The first token becomes the map type, and it is set
				// to -1 even when unparsable. The last token is split into a sample name, a
				// timescale and, for audio tracks only, a channel count.
				if (rtpTrack != null)
				{
					int p1 = line.indexOf("");
					if (p1 >= 0)
						line = line.substring(p1+1);
					
					String[] lineParams = line.split(" ");
					
					if (lineParams.length > 0)
					{
						int mapType = -1;
						
						try {
							mapType = Integer.parseInt(lineParams[0].trim());
						}
						catch (Exception e) {}
			
						rtpTrack.setRTPMapType(mapType);
					}
					
					if (lineParams.length > 1)
					{
						String[] params = lineParams[lineParams.length-1].trim().split(Base64.substring("", 26 + 92));
						if (params.length > 0)
						{
							rtpTrack.addTrackInfo(FileChunk.toString(111 + 97, ""), params[0]);
							rtpTrack.setSampleType(params[0]);
							// A sample name with this leading text turns RTCP off for the track.
							if (params[0].startsWith(FileChunk.toString(-50 - -14, "")))
								rtpTrack.setRTCP(false);
						}
						if (params.length > 1)
						{
							rtpTrack.addTrackInfo(Base64.substring("", 35 * 5), params[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(params[1]));
							}
							catch (Exception e) {}
						}
						
						if (rtpTrack.isAudio() && params.length > 2)
						{
							rtpTrack.addTrackInfo(Base64.substring("", 57 * 17),params[2]);
							try
							{
								rtpTrack.setChannelCount(Integer.parseInt(params[2]));
							}
							catch (Exception e) {}
						}
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 47 * 25)))
			{
				// Applies only inside a track. The text after the first space is split into
				// name/value pairs, and each becomes track info with its name trimmed and
				// lower-cased. Empty pairs and pairs without the delimiter are skipped.
				if (rtpTrack != null)
				{
					int space = line.indexOf(" ");
					if (space >= 0)
					{
						String[] params = line.substring(space).trim().split(FileChunk.toString(680 / 106, ""));
						for(int j=0;j<params.length;++j)
						{
							String param = params[j].trim();
							if (param.length() == 0)
								continue;
							
							int eq = param.indexOf("");
							if (eq >= 0)
							{
								String name = param.substring(0,eq).trim().toLowerCase();
								String val = param.substring(eq+1).trim();
								rtpTrack.addTrackInfo(name, val);
							}
						}							
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 37 * 35)))
			{
				if (rtpTrack != null)
				{
					int p = line.indexOf("");
					if (p >= 0)
					{
						rtpTrack.setTrackId(line.substring(p+1));
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 2 + 117)))
			{
				if (rtpTrack != null)
				{
					int p = line.indexOf("");
					if (p >= 0)
					{
						String val = line.substring(p+1).trim();
						rtpTrack.addTrackInfo(Base64.substring("", 51 * 35), val);
					}
				}
			}
			else if (line.startsWith(Base64.substring("", 33 * 11)))
			{
				// The second field is split into width and height. The width is set before the
				// height is parsed, so if only the height fails to parse, the width is still set.
				if (rtpTrack != null)
				{
					int p = line.indexOf("");
					if (p >= 0)
					{
						String[] params = line.substring(p+1).trim().split(FileChunk.toString(1486 / 237, ""));

						if (params.length >= 2)
						{
							String[] wh = params[1].split(Base64.substring("", 67 + 86));
							
							if (wh.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(wh[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(wh[1]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}	
			}
			else if (line.startsWith(Base64.substring("", 45 - 28)))
			{
				// Replaces the upper 32 bits of the track's SSRC and keeps the lower 32. For
				// example, an existing 0x1234 with value 1 gives 0x100001234. A parse failure uses
				// 0, which clears the upper half.
				long ssrc = 0;
				int p = line.indexOf("");
				if (p >= 0)
				{
					String[] params = line.substring(p+1).trim().split(FileChunk.toString(-20 - 55, ""));						
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(FileChunk.toString(13 * 43, "")))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}
						
						try {
							ssrc = Long.parseLong(params[0], radix);
						} catch (Exception e) {}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32));
					}
				}
			}
			else if (line.startsWith(FileChunk.toString(960 / 246, "")))
			{
				// Adds the value to the kept upper 32 bits, replacing the lower half. For example,
				// 0x100000000 with value 5 gives 0x100000005. A parse failure leaves the lower
				// half at zero.
				long ssrc = 0;
				int p = line.indexOf("");
				if (p >= 0)
				{
					String[] params = line.substring(p+1).trim().split(FileChunk.toString(-51 - 35, ""));						
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(Base64.substring("", 221 / 32)))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}

						try {
							ssrc = Long.parseLong(params[0], radix);
						} catch (Exception e) {}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrc);
						
					}
				}
			}
			else if (line.startsWith(FileChunk.toString(431 / 123, "")))
			{
				long streamId = 0;
				int p = line.indexOf("");
				if (p >= 0)
				{
					String[] params = line.substring(p+1).trim().split(Base64.substring("", 127 - 32));						
					if (params.length > 0)
					{
						int radix = 10;
						if (params[0].startsWith(FileChunk.toString(66 + 56, "")))
						{
							radix = 16;
							params[0] = params[0].substring(2);
						}
						
						try {
							streamId = Long.parseLong(params[0], radix);
						} catch (Exception e) {}
						
						// Overwrites the whole SSRC, both halves. Any half set by earlier lines in
						// the same track is lost, and a parse failure sets it to 0.
						if (rtpTrack != null)
							rtpTrack.setSSRC(streamId);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(23 * 13, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(FileChunk.toString(710 / 127, ""), desc);
			}
			else if (rtpTrack == null && line.startsWith(Base64.substring("", 3 * 5)))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
				{
					streamInfo.addStreamInfo(FileChunk.toString(25 - 2, ""), desc);
					// The whitespace-separated fields are read by position: field 1 is the session
					// id, field 2 the version (each -1 when unparsable), and field 6 the session
					// IP.
					String[] params = desc.split(Base64.substring("", 54 - -20));
					if (params.length > 1)
					{
						long streamId = -1;
						try
						{
							streamId = Long.parseLong(params[1]);
						}
						catch (Exception e) {}
						streamInfo.setStreamSessionId(streamId);
					}
					if (params.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(params[2]);
						}
						catch (Exception e) {}
						streamInfo.setStreamSessionVersion(sessionVersion);
					}

					if (params.length > 5)
					{
						streamInfo.setStreamSessionIp(params[5]);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(921 / 179, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(FileChunk.toString(108 + 17, ""), desc);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(39 * 13, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(Base64.substring("", 7 * 29), desc);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(39 * 59, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(FileChunk.toString(765 / 120, ""), desc);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(61 * 59, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(Base64.substring("", -58 - -43), desc);
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(1167 / 226, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(Base64.substring("", 73 + 122), desc);
			}
			else if (line.startsWith(FileChunk.toString(209 / 47, "")))
			{
				String desc = line.substring(2).trim();
				if (rtpTrack == null)
				{
					if (desc.length() > 0)
					{
						streamInfo.addStreamInfo(FileChunk.toString(7 * 35, ""), desc);
						String[] params = desc.split(Base64.substring("", 874 / 156));						
						if (params.length >= 3)
						{
							String host = params[2].trim();
							int t = host.indexOf("");
							String ttlStr = null;
							if (t >= 0)
							{
								ttlStr = host.substring(t+1);
								host = host.substring(0,t);
							}
							if (ttlStr != null)
							{
								int ttl = -1;
								try {
									ttl = Integer.parseInt(ttlStr);
								} catch (Exception e) {}
								if (ttl > 0)
									fallbackTTL = ttl;
							}
							streamInfo.setHost(host);
						}
					}
				}
				else
				{
					String[] params = desc.split(Base64.substring("", 40 - 37));
					if (params.length >= 3)
					{
						String host = params[2].trim();
						int t = host.indexOf("");
						String ttlStr = null;
						if (t >= 0)
						{
							ttlStr = host.substring(t+1);
							host = host.substring(0,t);
						}
						if (ttlStr != null)
						{
							int ttl = -1;
							try {
								ttl = Integer.parseInt(ttlStr);
							} catch (Exception e) {}
							if (ttl > 0)
							{
								rtpTrack.setRTPTTL(ttl);
								rtpTrack.setRTCPTTL(ttl);
							}
						}
						rtpTrack.setHost(host);
					}
					
					if (desc.length() > 0)
						rtpTrack.addTrackInfo(Base64.substring("", 6 + 80), desc);
				}
			}
			else if (line.startsWith(Base64.substring("", 37 * 49)))
			{
				if (rtpTrack != null)
				{
					int p = line.indexOf("");
					if (p >= 0)
					{
						line = line.substring(p+1).trim();
					}

					try {
						// The value is shifted left by 10, which multiplies it by 1024. For
						// example, 500 gives 512000, and an unparsable value leaves the bitrate
						// unchanged.
						rtpTrack.setBitrate(Integer.parseInt(line) << 10);
					} catch (Exception e) {}
				}
			}
			else if (line.startsWith(Base64.substring("", 33 * 49)))
			{
				String value = line.substring(2).trim();
				if (value.length() > 0)
				{
					if (rtpTrack == null)
						streamInfo.addStreamInfo(Base64.substring("", 563 / 122), value);
					else
						rtpTrack.addTrackInfo(Base64.substring("", 452 / 127),value);
				}
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(258 / 62, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(FileChunk.toString(677 / 215, ""), desc);				
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(-28 - 5, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(Base64.substring("", 3 - 63), desc);				
			}
			else if (rtpTrack == null && line.startsWith(FileChunk.toString(12 - 30, "")))
			{
				String desc = line.substring(2).trim();
				if (desc.length() > 0)
					streamInfo.addStreamInfo(FileChunk.toString(-91 + 114, ""), desc);				
			}
			else if (line.startsWith(FileChunk.toString(27 * 19, "")))
			{
				if (rtpTrack != null)
				{
					String htr = line.substring(2).trim();
					int h1 = htr.indexOf("");
					
					if (h1 >= 0)
					{
						htr = htr.substring(h1+1).trim();
						String[] params = htr.split(FileChunk.toString(47 * 55, ""));
						if (params[0].endsWith(FileChunk.toString(98 / 32, "")))
						{
							rtpTrack.setInterleaved(true);
							for(int i1=1;i1<params.length;++i1)
							{
								htr = params[i1].trim();
									
								if (htr.startsWith(FileChunk.toString(112 + 100, "")))
								{
									h1 = htr.indexOf("");
									if (h1 < 0)
										continue;
									
									htr = htr.substring(h1+1);
									
									h1 = htr.indexOf("");
									if (h1>0)
									{
										try
										{
											int rtpChannel = Integer.parseInt(htr.substring(0,h1));
											int rtcpChannel = Integer.parseInt(htr.substring(h1+1));
											rtpTrack.setRTPInPortNum(rtpChannel);
											rtpTrack.setRTCPInPortNum(rtcpChannel);
										}
										catch (Exception e) {}
									}
									else
									{
										try
										{
											rtpTrack.setRTPInPortNum(Integer.parseInt(htr.substring(0,h1)));
										}
										catch (Exception e) {}
									}
								}
							}
						}
					}						
				}
			}
			else if (line.startsWith(FileChunk.toString(50 + 3, "")))
			{																	// store as attribute
				// The text is split at the delimiter into a name and a value. With no delimiter
				// the whole text is the name and the value is null. The pair is stored on the
				// current track, or on the stream when no track is open.
				String attr = line.substring(2).trim();
				
				if (attr.length() != 0)
				{
					int colInd = attr.indexOf("");
					
					String name = null;
					String val = null;

					if (colInd >= 0)
					{
						name = attr.substring(0,colInd).trim();
						val = attr.substring(colInd+1).trim();
					}
					else
						name = attr;
					
					if (rtpTrack != null)
						rtpTrack.addTrackInfo(name, val);
					else
						streamInfo.addStreamAttribute(name, val);
				}
			}


			// Every line is appended to the current track's announce data, including lines that
			// matched no branch.
			trackAnnounceData += line + "\n";
		}		

		// Finishes the last track the same way a new track-opening line does inside the loop, so
		// no track is dropped.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(trackAnnounceData);
			if (rtpTrack.getTrackId().equals(Base64.substring("", 51 - 40)))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(FileChunk.toString(80 - 19, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.substring("", 25 + 59));
			}
			
			streamInfo.addTrack(rtpTrack);
		}		

		RTPTrack audioTrack = streamInfo.getAudioTrack();
		if (audioTrack != null)
		{
			int mMapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String sampleName = audioTrack.getTrackInfo(FileChunk.toString(56 - -40, ""));
			// An audio track of type 8 with map type 0 and no sample name gets defaults. It
			// receives three info entries with empty values, a sample type, a timescale of 8000
			// and one channel.
			if (trackType == 8 && mMapType == 0 && sampleName == null)
			{
				audioTrack.addTrackInfo(Base64.substring("", 813 / 164), "");
				audioTrack.addTrackInfo(Base64.substring("", 47 * 43), "");
				audioTrack.addTrackInfo(FileChunk.toString(75 - 63, ""), "");
				audioTrack.setSampleType(Base64.substring("", 7 * 23));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		
		// Runs only after all tracks and their info are in place, since the codec config is built
		// from that track info.
		streamInfo.extractCodecConfigFromTrackInfo();
						
		return(streamInfo);
	}
		
	/**
	 * Prefixes the record from formatH264CodecConfig with a five-byte header. Any exception from
	 * that call, such as one caused by a null sps or ppsList, propagates to the caller.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps,List<byte[]> ppsList,byte[] profileLevel)
    {
		byte[] codecConfig = null;

		int infoLen = 5;
		
		byte[] spspps = formatH264CodecConfig(sps, ppsList,profileLevel);
		
		if (spspps != null)
		{
			codecConfig = new byte[infoLen+spspps.length];
		
			// 0x07 + (1<<4) is 0x17, the same first byte writeCodecConfig uses for video. The
			// second byte here is 1, whereas writeCodecConfig writes 0.
			codecConfig[0] = (byte)(0x07+(1<<4));
			codecConfig[1] = 0x01;
			codecConfig[2] = 0x00;
			codecConfig[3] = 0x00;
			codecConfig[4] = 0x00;
			
			System.arraycopy(spspps, 0, codecConfig, infoLen, spspps.length);
		}
		
		return codecConfig;
    }

	/**
	 * Builds a record in the layout of the AVC decoder configuration record. The layout is:
	 * version 1; three profile/level bytes; 0xFF; 0xE1; the SPS with a 16-bit length; a PPS count
	 * byte; then each PPS with a 16-bit length.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps,List<byte[]> ppsList, byte[] profileLevel)
    {
		byte[] spsHdrArray = null;
		
		int spsHdrSize = 8;
		int spsCnt = 1;
		int spsLen = sps.length;
	
		// The 8 covers the bytes up to and including the SPS length, and the 1 covers the PPS
		// count byte. For example, a 10-byte SPS and one 4-byte PPS give 8+1+10+2+4 = 25.
		int totalSize = spsHdrSize+spsCnt+spsLen;
		
		for(byte[] ppstmp : ppsList)
			totalSize += 2+ppstmp.length;
		
		spsHdrArray = new byte[totalSize];
		int i = 0;
		spsHdrArray[i++] = 0x01; 

        
    	boolean gotProfLev = false;
    	// profileLevel is used only when it has at least three bytes. Otherwise bytes 1 to 3 of
    	// the SPS are copied, which throws if the SPS is shorter than four bytes.
    	if (profileLevel != null)
    	{
    		if (profileLevel.length >= 3)
    		{
    			spsHdrArray[i++] = profileLevel[0];
    			spsHdrArray[i++] = profileLevel[1];
    			spsHdrArray[i++] = profileLevel[2];
    			gotProfLev = true;
    		}
    	}
    	if (!gotProfLev)
    	{
    		spsHdrArray[i++] = sps[1];
    		spsHdrArray[i++] = sps[2];
    		spsHdrArray[i++] = sps[3];    		
    	}
        
		// nal size length = 4
		spsHdrArray[i++] = (byte)0xFF;
		
		// (numSPS & 0x1F)
		spsHdrArray[i++] = (byte)0xE1;
		// Lengths are written big-endian in two bytes. The array is sized from the full length, so
		// an SPS over 65535 bytes is copied whole while its length field holds only the low 16
		// bits.
		spsHdrArray[i++] = (byte)(((sps.length) >> 8) & 0xFF);
		spsHdrArray[i++] = (byte)((sps.length) & 0xFF);
        
        System.arraycopy(sps, 0, spsHdrArray, i, sps.length);
        i = i+sps.length;
        
		// Only the low 8 bits of the PPS count are stored, so 256 entries would be recorded as 0
		// while all of them are still written.
		spsHdrArray[i++] = (byte)(ppsList.size() & 0xFF);        

		for(byte[] ppstmp : ppsList)
		{
			spsHdrArray[i++] = (byte)(((ppstmp.length) >> 8) & 0xFF);
			spsHdrArray[i++] = (byte)((ppstmp.length) & 0xFF);        

			System.arraycopy(ppstmp, 0, spsHdrArray, i, ppstmp.length);
			i = i+ppstmp.length;
		}
        
        return spsHdrArray;
    }
 	
}
