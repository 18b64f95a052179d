/*
 * Serves an MP3 file as timed chunks for the San Jose HTTP streamer. indexFile loads the
 * poll-interval and chunk-duration settings once per reader. It then records the file's metadata,
 * duration and bitrate on the index item and splits the play window into fixed-length child items.
 * fillChunk later turns one child's time range into audio messages, seeking when needed and
 * reading MP3 frames up to the stop timecode. Both methods hold the inherited lock, so indexing
 * and chunk filling never interleave on the shared bitstream and sample position.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose 
{
	/**
	 * Poll interval in milliseconds; application and HTTP-streamer properties can override it.
	 */
	private int pollInterval = 500;
	private int indexChunkDuration = 10000;	///< default index chunk duration (in milliseconds)
	/**
	 * Cleared after the first loadProperties call, so properties are read at most once per reader
	 * even if indexFile runs again.
	 */
	private boolean propertiesPending = true;

	/**
	 * Application properties are applied first and HTTP-streamer properties second, so a value in
	 * the streamer properties wins. Each getPropertyInt falls back to the current value when its
	 * key is absent. If the application context is null the defaults stay, and the flag is still
	 * cleared.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties appProps = appContext.getProperties();			
				WMSProperties hsProps = appContext.getAppInstance().getHTTPStreamerProperties();
				pollInterval = appProps.getPropertyInt(Base64.substring("", 23 * 23), pollInterval);
				pollInterval = hsProps.getPropertyInt(Base64.substring("", 6 - 42), pollInterval);
				indexChunkDuration = appProps.getPropertyInt(Base64.substring("", 17 * 11), indexChunkDuration);
				indexChunkDuration = hsProps.getPropertyInt(FileChunk.toString(27 * 63, ""), indexChunkDuration);
			}
			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)    
	{
		loadProperties(indexItem);	

		synchronized(lock)
		{
			try
			{   		
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.toString(59 * 35, "");
				
				if (metaDataStr != null)
				{
					indexItem.setMetaData(metaDataStr);
				}

				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Bitrate in bits per second is bytes × 8 × 1000 / ms; for example, 1,250,000
				// bytes over 100,000 ms gives 100,000. The step is skipped when size or duration
				// is zero, so there is no division by zero.
				if (streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
								
				long startTimecode = 0;
				long playStart = indexItem.getPlayStart();
				if (playStart > 0)
					startTimecode = playStart;
					
				// End of the play window: the whole file by default, or playStart plus the
				// requested duration capped at the file duration. For example, duration 60000,
				// start 5000 and requested 30000 give 35000.
				long playDuration = duration;
				long playDuration2 = indexItem.getPlayDuration();
				if (playDuration2 > 0)
					playDuration = Math.min(duration, playStart+playDuration2);
					
				int index = 0;

				// Cuts the window into indexChunkDuration pieces and shortens the last piece to
				// fit. With start 5000, end 35000 and 10000 ms chunks this yields 5000–15000,
				// 15000–25000 and 25000–35000, numbered 1 to 3. A start at or past the end adds no
				// items, because chunkDuration is not positive.
				do
				{
					long chunkStartTimecode = startTimecode;
					long chunkDuration = indexChunkDuration;
					if(chunkStartTimecode + chunkDuration > playDuration)
						chunkDuration = playDuration - chunkStartTimecode;
					
					if (chunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
					index++;
					indexItemH264.setIndex(index);
										
					indexItemH264.setStartTimecode(chunkStartTimecode);
					indexItemH264.setStopTimecode(chunkStartTimecode+chunkDuration);
					// No video sample range is recorded for these audio chunks.
					indexItemH264.setStartVideoSample(-1);
					indexItemH264.setLastVideoSample(-1);
							
					indexItem.addIndexItem(indexItemH264);
					
					startTimecode += chunkDuration;
					
				} while(startTimecode < playDuration);

				// The file info (stream name, byte length, duration in seconds) is stored on the
				// session only when one exists.
				IHTTPStreamerSession streamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (streamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, ((double)this.duration)/1000.0);
					streamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.toString(37 * 45, "")+e.toString());
			}
		}
	}
	
	/**
	 * Fills the chunk with the MP3 frames that cover the child item's start-to-stop time range.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)	
	{
		synchronized(lock)
		{
			try
			{
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
						
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
				chunk.setStreamMode(2);
				long sampleTC = sample2TC(currentSample);
				// Seeks only if the current position is before the chunk start, or half a chunk
				// duration or more past it. For example, with 10000 ms chunks and start 20000,
				// positions 20000–24999 are read on without seeking, so sequential requests
				// continue from where the last one stopped.
				if (sampleTC < startTimecode || sampleTC >= startTimecode+(indexChunkDuration/2))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						sampleTC = sample2TC(currentSample);
					}
				}
					
				// Reads at least one frame, then continues while the next frame's timecode is
				// before the stop timecode. Each frame is stamped with the timecode of its first
				// sample.
				do
				{
					h = bitstream.readFrame();
						
					if(h == null)
						break;
						
					// A non-positive frame size ends the chunk; bitrateErrorSent ensures the error
					// is logged only once per reader.
					if(bitstream.framesize <= 0)
					{
						if(bitrateErrorSent == false)  
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(11 * 37, "")+bitstream.framesize+FileChunk.toString(43 + 92, ""));
							bitrateErrorSent = true;
						}
						break;
					}
						
					if (bitstream.framesize+5 > 0)
					{
						// The message body is one packet header byte, then the frame's sync
						// header, then the frame payload.
						byte[] mp3Data = new byte[1+syncHeader.length+bitstream.framesize];
						h.getSyncHeader(syncHeader);
						int i = 0;
						mp3Data[i++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, mp3Data, i, syncHeader.length);
						i += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, mp3Data, i, bitstream.framesize);
						i += bitstream.framesize;
						// RTMP message type 8: audio
						chunk.addRTMPHeader(8, mp3Data.length, sampleTC);
						chunk.addBlock(mp3Data, 0, mp3Data.length);
						chunk.addRTMPFooter(mp3Data.length);
					}
						
					bitstream.closeFrame();
					
					// Advances by one frame's samples, so the loop test and the next frame's
					// timecode follow the reader position.
					currentSample += samplesPerFrame;
					sampleTC = sample2TC(currentSample);
				} 
				while(sampleTC < stopTimecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.toString(34 - -25, "")+e.toString());
				e.printStackTrace();
			}
		}	
	}
}
