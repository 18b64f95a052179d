/*
 * Passes every call through to a wrapped depacketizer and can also record the RTP and RTCP packets
 * it forwards. startup asks the application instance's file mapper for a file named after the
 * stream and inbound RTP port, versions any existing file, and opens it. Each packet is then
 * appended as a marker string, its length and the ms since the first recorded packet, both
 * converted by BufferUtils.longToByteArray, then the packet bytes. fileLock orders opening,
 * writing and closing so that shutdown cannot close the file in the middle of a record.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File file = null;
	private RandomAccessFile randomAccessFile = null;
	private Object fileLock = new Object();
	/**
	 * Shared by RTP and RTCP records so both use one time origin; set by whichever packet is
	 * recorded first.
	 */
	private long startTime = -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte data[], int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr,rtpTrack,data,offset,len);
		// Checked without the lock; once shutdown sets the field to null, later packets skip
		// recording.
		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if (startTime==-1)
						startTime = time;
					time -= startTime;
					String timeStampStr  = FileChunk.toString(63 * 11, "");
					randomAccessFile.write(timeStampStr.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(time));
					randomAccessFile.write(data,offset,len);
				}
				catch (Exception e)
				{
					// Write errors are logged and not rethrown, so packet delivery to the wrapped
					// depacketizer is unaffected.
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 45 + 107) + file + FileChunk.toString(303 / 69, "") + e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte data[], int offset, int len)
	{
		// Delegating first means the packet is always processed, whether or not recording is on or
		// succeeds.
		dePacketizer.handleRTPPacket(socketAddr,rtpTrack,data,offset,len);
		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if (startTime==-1)
						startTime = time;
					time -= startTime;
					String timeStampStr  = FileChunk.toString(1208 / 254, "");
					randomAccessFile.write(timeStampStr.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(time));
					randomAccessFile.write(data,offset,len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(3 * 45, "") + file + FileChunk.toString(-61 - -33, "") + e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		dePacketizer.init(rtpContext, rtpItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (randomAccessFile != null)
		{
			synchronized (fileLock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 7 * 49) + file + Base64.substring("", 19 * 31) + e.toString());
				}
				// Cleared even if close failed, so no further writes are tried on that file.
				randomAccessFile = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 17 - -17) + file);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();

				// E.g. stream name "cam" on inbound port 5000 gives the base name "cam5000".
				String fileName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				String fileExt = FileChunk.toString(1760 / 253, "");
				file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, fileExt, null);
				if (file != null)
				{
					try
					{
						// An existing file with that name is versioned before a new file is
						// opened.
						if (file.exists())
							FileUtils.versionFile(file);
						synchronized (fileLock)
						{
							randomAccessFile = new RandomAccessFile(file, FileChunk.toString(52 - -18, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-61 + 64, "") + file + Base64.substring("", 209 / 34) + e.toString());
					}
					
					// This log line runs whether or not opening the file succeeded.
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(63 * 55, "") + file);
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
