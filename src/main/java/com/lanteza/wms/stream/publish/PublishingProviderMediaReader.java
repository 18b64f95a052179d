/*
 * Plays a stored media file to a Publisher, paced by wall-clock time. Each play call asks the
 * reader for packets up to seekTimecode plus the milliseconds elapsed since the first play. It
 * rebases them to the seek point, shifts them by startOffset and forwards each one by type. The
 * constructor splits the stream name into a base name and an extension and opens a matching
 * reader. seek moves that reader and records the timecode it landed on. close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamFileName = Base64.substring("", 21 * 35);
	private String extension = FileChunk.toString(67 - 23, "");
	private long startOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Timecode the reader was last positioned at; play subtracts it so the output starts at zero
	 * plus startOffset.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Scratch array handed to every writePackets call.
	 */
	private long[] positions;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long startOffset, String streamName)
	{
		this.publisher = publisher;
		this.startOffset = startOffset;

		try
		{
			// decodeStreamExtension yields the base name and the extension, which replace the
			// field defaults before the reader is opened; any exception is logged.
			String decodedMedia[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.toString(683 / 111, ""));
			
			String streamName2 = decodedMedia[0]; 
			String extension2 = decodedMedia[1]; 
					
			boolean extensionFound = streamName2.indexOf(FileChunk.toString(53 * 39, "")) >= 0 ? true : false;

			// without the marker, cut the name at the separator
			int hackIdx = streamName2.indexOf("");
			if (!extensionFound && hackIdx >= 0)
			{
				String end = streamName2.substring(hackIdx + 1);
				streamName2 = streamName2.substring(0, hackIdx);
			}
			
			this.streamFileName = streamName2;
			this.extension = extension2;
			
			mediaReader = openMediaReader(publisher.getAppInstance());
			
			playlistCursor = new PlaylistCursor();
			positions = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", 957 / 144) + e.toString());
		}
	}
	
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String extension2 = extension.toLowerCase();
		// The reader is chosen by lowercased extension from the vhost's readers, then initialised
		// with the original-case extension and opened on the storage path; null when no reader
		// matches.
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension2);
		
		if(mediaReader!=null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), extension, streamStoragePath, streamFileName);
			mediaReader.open(streamStoragePath, streamFileName);
		}
		
		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		// Uses seek type 3.
		return this.seek(timecode, 3);
	}
	
	public boolean seek(long timecode, int seekType)
	{
		boolean ret = false;
	
		if (mediaReader.isOpen())
		{
			// On a non-null result the reader moves to the video stream position when it is
			// present and valid, otherwise to the general position, and seekTimecode takes the
			// matching landed timecode; a null result changes neither.
			PlaylistSeekResult result = mediaReader.seek(timecode, seekType);
			if (result != null)
			{
				long timecode2 = 0;
				switch(1)
				{
				case 1:
					if(result.getVideoStreamPos()!=null && result.getVideoStreamPos().isValid())
					{
						timecode2 = result.getResultVideoTimecode();
						mediaReader.setStreamPosition(result.getVideoStreamPos());
					}
					else
					{
						timecode2 = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
					}
					break;
				case 3:
					timecode2 = result.getResultTimecode();
					mediaReader.setStreamPosition(result.getStreamPos());
					break;
				case 4:
					timecode2 = result.getResultTimecode();
					mediaReader.setStreamPosition(result.getStreamPos());
					break;
				}

				this.seekTimecode = timecode2;
			}
		}
		
		return ret;
	}

	public boolean play(Publisher publisher)
	{
		boolean playing = true;

		if (this.playStartTime == -1)
		{
			this.playStartTime = System.currentTimeMillis();
		}

		try
		{
			long now = System.currentTimeMillis();
			// Pacing bound: seek 5000 and 1200 ms after the first play give maxTC 6200.
			long maxTC = this.seekTimecode+(now - this.playStartTime);

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

				playlistWriteControl.setMaxTC(maxTC);
				List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(playPackets, playlistCursor, playlistWriteControl, writeResults, positions, null);
				
				// Reaching end of file still forwards this batch, then the method reports false.
				if(writeResults.isHitEnd())
					playing = false;
				
				Iterator<AMFPacket> iter = playPackets.iterator();
				while(iter.hasNext())
				{
					AMFPacket packet2 = iter.next();

					// Packets before the seek point are dropped. Example: seekTimecode 5000,
					// packet 5300 and startOffset 1000 give 1300.
					long timecode = packet2.getAbsTimecode()-this.seekTimecode;
					if (timecode < 0)
						continue;
					timecode += startOffset;
					// Once a packet's relative time passes duration, play returns false at once
					// and the rest of the batch is discarded.
					if (duration > 0 && (timecode - startOffset) > duration)
						return false;
	
					// Metadata goes out once, before the first forwarded packet; each buffer's
					// whole backing array is sent at that packet's timecode. The flag clears even
					// when sending is off or fails.
					if (this.metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaData = (List<ByteBuffer>) mediaReader.getMetadata();
								if (metaData.size() > 0)
								{
									for (int i = 0; i < metaData.size(); i++)
									{
										ByteBuffer buffer = metaData.get(i);
										byte[] data = buffer.array();
										if (data == null)
											continue;
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 206 / 40) + timecode);
										publisher.addDataData(data, data.length, timecode);
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(945 / 159, "") + e.toString());
								e.printStackTrace();
							}
						}
						
						this.metadataPending = false;
					}

					
					switch (packet2.getType())
					{
						case 15: // tag data
						case 18: // data
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(17 * 49, "") + timecode);
							publisher.addDataData(packet2.getData(), packet2.getSize(), timecode);
							break;
							
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", -48 - 52) + timecode);
							publisher.addAudioData(packet2.getData(), packet2.getSize(), timecode);
							break;
							
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 54 - 33) + (FLVUtils.isVideoKeyFrame(packet2) ? "" : "") + "" + timecode);
							publisher.addVideoData(packet2.getData(), packet2.getSize(), timecode);
							break;
					}
				}
			}
			else
			{
				// A reader that is not open ends play.
				playing = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(11 * 31, "") + e.toString());
			e.printStackTrace();
		}
		
		return playing;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// The reader is nulled after closing, so repeat calls do nothing.
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", 1353 / 246) + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long playStartTime)
	{
		// Overrides the pacing origin; -1 makes the next play restart the clock from the current
		// time.
		this.playStartTime = playStartTime;
	}
}
