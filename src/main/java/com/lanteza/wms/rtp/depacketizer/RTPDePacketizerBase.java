/*
 * Base for RTP depacketizers, whose subclasses call these helpers while turning incoming RTP and
 * RTCP datagrams into track packets. Call setProperties before init, because init reads the
 * RTCP-missing warning interval from the merged properties. checkRTPSSRC and checkRTCPSSRC filter
 * packets by source host and SSRC, and they share one latched SSRC and one mismatch flag.
 * removeRTPPadding and skipRTPExtensions give the bounds of the payload. Each codec id is
 * published to a track at most once per instance, and an extra RTCP listener class can be loaded
 * from the properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String	RTCPWAITING_WARNING						= "";

	protected RTPContext			rtpContext								= null;
	protected RTPDePacketizerItem	rtpDePacketizerItem						= null;

	/**
	 * SSRC latched from the first checked RTP or RTCP packet; -1 means none seen yet, and both
	 * check methods read and set it.
	 */
	private long					lastSSRC								= -1;
	private boolean					mismatchWarned							= false;
	private boolean					rtcpMismatchWarned						= false;
	protected boolean				debugLog								= false;

	private boolean					firstRTPCheck							= true;
	private boolean					checkRTPSSRC							= true;
	private String					rtpRemoteHost							= null;

	private boolean					firstRTCPCheck							= true;
	private boolean					checkRTCPSSRC							= true;
	private String					rtcpRemoteHost							= null;

	/**
	 * Milliseconds between missing-RTCP warnings; zero or less turns the warning off.
	 */
	protected int					rtcpMissingWarningTime					= 6000;
	protected long					lastRTCPCheckTime						= -1;

	protected WMSProperties			properties								= new WMSProperties();

	protected RTCPHandler			rtcpHandler								= new RTCPHandler(this);

	protected boolean				setVideoCodecId							= false;
	protected boolean				setAudioCodecId							= false;

	protected RTPReceiverReportHandler receiverReportHandler 				= new RTPReceiverReportHandler();

	public RTPDePacketizerBase()
	{
	}

	/**
	 * Returns the length without RTP padding, using the P bit (0x20 of the first byte) and the
	 * count in the last byte. For example, length 172 with P set and a last byte of 4 gives 168. A
	 * count larger than the packet gives 0, and a zero length comes back unchanged without the
	 * buffer being read.
	 */
	protected int removeRTPPadding(byte[] rtpPacketBuf, int rtpPacketOffset, int rtpPacketLen)
	{
		int payloadLen = rtpPacketLen;
		// check the P bit - padding
		if (rtpPacketLen > 0)
		{
			boolean hasPadding = false;
			int b = rtpPacketBuf[rtpPacketOffset + 0] & 0xFF;
			if (((b >> 5) & 0x01) == 1)
				hasPadding = true;
			if (hasPadding)
			{
				int padding = rtpPacketBuf[rtpPacketOffset + rtpPacketLen - 1] & 0xFF;
				payloadLen = rtpPacketLen - padding;
				if (payloadLen < 0)
					payloadLen = 0;
			}
		}
		return payloadLen;
	}

	/**
	 * Only the first call per instance reaches the track; later calls, even with another id, are
	 * ignored.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#setProperties(com.lanteza.wms.application.WMSProperties)
	 */
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map, so keys missing from the argument keep their earlier
		// values and matching keys are overwritten.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#init(com.lanteza.wms.rtp.model.RTPContext, com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem)
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// Read once here, so properties set after init do not change the interval.
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(FileChunk.toString(485 / 132, ""), this.rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	public void checkRTCPMissingWarning()
	{
		// The first call only starts the timer, and the timer restarts on each warning, so at most
		// one warning is logged per interval. With 6000 ms, calls at 0, 3000 and 6500 ms log once,
		// at 6500.
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(-64 - -55, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	public boolean checkRTPSSRC(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen)
	{
		boolean addrFound = false;
		boolean ssrcFound = false;

		// The SSRC switch and, when IP checking is on, the remote host come from the first packet
		// only and stay fixed for this instance.
		if (firstRTPCheck)
		{
			checkRTPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && sockAddress != null && sockAddress instanceof InetSocketAddress)
				rtpRemoteHost = ((InetSocketAddress) sockAddress).getAddress().getHostAddress();
			firstRTPCheck = false;
		}

		addrFound = true;
		if (rtpRemoteHost != null && sockAddress != null && sockAddress instanceof InetSocketAddress)
		{
			String src = ((InetSocketAddress) sockAddress).getAddress().getHostAddress();
			if (!src.equals(rtpRemoteHost))
				addrFound = false;
		}

		// Address and SSRC mismatches share this flag, so only the first mismatch of either kind
		// is logged.
		if (!addrFound && !mismatchWarned)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(57 * 21, "") + ((InetSocketAddress) sockAddress).getAddress().getHostAddress() + "" + rtpRemoteHost);
			mismatchWarned = true;
		}

		if (!checkRTPSSRC)
			ssrcFound = true;
		else
		{
			ssrcFound = false;

			// Check SSRC matches
			long ssrc = BufferUtils.byteArrayToLong(rtpPacketBuf, offset + 8, 4); 
			// The first SSRC seen is accepted and latched, and later packets pass only if they
			// match it. An RTP header carries it in bytes 8-11.
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				ssrcFound = true;
			}
			else if (ssrc == lastSSRC)
				ssrcFound = true;
			if (!ssrcFound && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 88 + 85) + Long.toHexString(lastSSRC) + "" + Long.toHexString(ssrc));
				mismatchWarned = true;
			}
		}

		return addrFound && ssrcFound;
	}

	public boolean checkRTCPSSRC(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen)
	{
		boolean addrFound = false;
		boolean ssrcFound = false;

		if (firstRTCPCheck)
		{
			checkRTCPSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && sockAddress != null && sockAddress instanceof InetSocketAddress)
				rtcpRemoteHost = ((InetSocketAddress) sockAddress).getAddress().getHostAddress();
			firstRTCPCheck = false;
		}

		addrFound = true;
		if (rtcpRemoteHost != null && sockAddress != null && sockAddress instanceof InetSocketAddress)
		{
			String src = ((InetSocketAddress) sockAddress).getAddress().getHostAddress();
			if (!src.equals(rtcpRemoteHost))
				addrFound = false;
		}

		if (!addrFound && !mismatchWarned)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(440 / 105, "") + ((InetSocketAddress) sockAddress).getAddress().getHostAddress() + "" + rtpRemoteHost);
			mismatchWarned = true;
		}

		if (!checkRTCPSSRC)
			ssrcFound = true;
		else
		{
			ssrcFound = false;

			// RTCP carries the sender SSRC in bytes 4-7. Because lastSSRC is shared, whichever of
			// RTP or RTCP arrives first fixes the SSRC that both must match.
			long ssrc = BufferUtils.byteArrayToLong(rtpPacketBuf, offset + 4, 4);
			if (lastSSRC == -1)
			{
				lastSSRC = ssrc;
				ssrcFound = true;
			}
			else if (ssrc == lastSSRC)
				ssrcFound = true;
			if (!ssrcFound && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(1496 / 238, "") + Long.toHexString(lastSSRC) + "" + Long.toHexString(ssrc));
				rtcpMismatchWarned = true;
			}
		}

		return addrFound && ssrcFound;
	}

	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String rtcpEventHandlerClass = properties.getPropertyStr(FileChunk.toString(23 * 35, ""));

			if (rtcpEventHandlerClass != null)
			{
				try
				{
					Class<?> clazz = null;
					clazz = Class.forName(rtcpEventHandlerClass);

					if (clazz != null)
					{
						// The class needs a public no-arg constructor and must implement
						// IRTCPEventNotify; any failure here or in the cast goes to the catch
						// below.
						Object obj = clazz.newInstance();
						if (obj != null)
						{
							IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify) obj;
							rtcpEventNotify.setTimecodeProvider(rtpTimecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.substring("", 604 / 169) + rtcpEventHandlerClass);
					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.substring("", 45 * 49) + rtcpEventHandlerClass);
				}
				catch (Exception e)
				{
					// Load errors are logged, not thrown, so the stream runs on without the extra
					// listener.
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.toString(111 + 24, "") + e.toString());
				}
			}
		}
	}

	/**
	 * pos is the end of the fixed header, relative to rtpPacketOffset. The X bit is 0x10 of the
	 * first byte, and the extension's length in 32-bit words is the 16 bits at pos+2.
	 */
	public int skipRTPExtensions(byte[] rtpPacketBuf, int rtpPacketOffset, int rtpPacketLen, int pos)
	{
		// check for extensions
		int payloadPos = pos;

		// check the X bit - extension header field
		if (((rtpPacketBuf[rtpPacketOffset + 0] & 0xFF) >> 4 & 0x01) == 1)
		{
			// extension header exists
			int extLen = ((rtpPacketBuf[rtpPacketOffset + payloadPos + 2] & 0xFF) << 8) + (rtpPacketBuf[rtpPacketOffset + payloadPos + 3] & 0xFF) + 1;
			// That word count leaves out the 4-byte extension header, hence the +1 above. A count
			// of 2 gives (2+1)*4 = 12, so with pos 12 the payload starts at 24.
			extLen <<= 2;
			payloadPos += extLen;
			// An extension reaching the packet end is ignored and the original pos is returned.
			if (payloadPos >= rtpPacketLen)
				payloadPos = pos;
		}

		return payloadPos;
	}

	/**
	 * @return the receiverReportHandler
	 */
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
