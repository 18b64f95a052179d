/*
 * Holds the codec setup for one track and the media facts derived from it. Raw H.264 or AAC
 * configuration bytes are decoded to fill in video width and height or audio channel count and
 * sample rate, and MP3 audio gets these from its first frame header instead. The item count
 * follows either the data-type list or the number of size-prefixed entries in preformatted bytes,
 * whichever was set last. Width and height start at -1 and the sample rate at 0 until something
 * sets them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte h264CodecConfig[] = null;
	private byte aacCodecConfig[] = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte bytes[] = null;
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	private int itemCount = 1;
	
	/**
	 * Adding a type resets the item count to the list size, replacing any count that setBytes or
	 * setItemCount set earlier.
	 */
	public void addDataType(String t)
	{
		dataTypes.add(t);
		itemCount = dataTypes.size();
	}
	
	/**
	 * Returns a new list, so callers can change it without touching this object's types.
	 */
	public List<String> getDataTypes()
	{
		List<String> dt = new ArrayList<String>();
		dt.addAll(dataTypes);
		return dt;
	}
	
	public boolean isPreFormatted()
	{
		if (bytes != null)
			return true;
		return false;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
	
	/**
	 * Walks entries that each begin with a 4-byte length covering the whole entry, and adds that
	 * length to reach the next one. For 20 bytes whose first length is 12 and second is 8, loc
	 * goes 0, 12, 20 and 2 is returned. It stops when fewer than 4 bytes remain or the end is
	 * reached.
	 */
	private final int countEntries(byte[] data)
	{
		int entries = 0;
		int loc = 0;
		while (loc+4 <= data.length)
		{
			long entrySize = BufferUtils.byteArrayToLong(data, loc, 4);
			loc += entrySize;
			entries++;
			if (loc >= data.length)
				break;
		}
		return entries;
	}
	
	/**
	 * Non-null bytes mark the config as preformatted and replace the item count with their entry
	 * count. Null keeps the old count.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		if (this.bytes != null)
			this.itemCount = countEntries(this.bytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	/**
	 * Width and height are copied only when decoding succeeds. A null config or a failed decode
	 * clears the info but keeps the previous dimensions.
	 */
	public void setH264CodecConfig(byte[] config)
	{
		h264CodecConfig = config;

		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("", 714 / 112)+h264CodecConfigInfo.toString());
		}
	}

	/**
	 * As with H.264, a null or undecodable config clears the frame but leaves the old channel
	 * count and sample rate in place.
	 */
	public void setAACCodecConfig(byte[] config)
	{
		aacCodecConfig = config;

		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();

			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("", 31 - -48)+aacFrame.toString());
		}
	}

	/**
	 * Reads the first MP3 frame header found in data. A zero result from the sync means no header,
	 * and nothing changes. Any exception is logged and swallowed, which also leaves the audio
	 * values unchanged.
	 */
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData header = new MP3HeaderData();

			int ret = MP3BufferedDecoder.syncHeader((byte) 0, data, header);
			if (ret != 0)
			{
				MP3BufferedDecoder.decodeHeader(ret, 0, header);
				// Mode value 3 maps to one channel, and every other mode maps to two.
				audioChannelCount = (header.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(header);
				
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("", 120 - 104)+audioChannelCount+Base64.substring("", 33 * 61)+audioSampleRate);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.toString(-52 - -16, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	
	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}
	
	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	
	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}
	
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
}
