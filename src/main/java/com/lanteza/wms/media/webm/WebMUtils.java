/*
 * Translates between codec descriptions and WebM/EBML bytes. getWebMHeader writes an EBML header,
 * opens a Segment of unknown size and emits an Info group and a Tracks group holding at most one
 * audio and one video TrackEntry, built from codec info or from AMF packets decoded first. The
 * webmTrackTo...CodecConfig methods go the other way: they run WebMReaderParser.parseTracks over
 * track bytes with a local listener that fills a codec info object. The ...ToWebMTrack methods
 * serialise a single TrackEntry. Each writer passes the item returned by pushGroupStart to the
 * matching popGroupStart, so nested groups are closed innermost first.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	// EBML element ids
	private static final long EBMLID_EBML = 440786851L;
	private static final long EBMLID_DocType = 17026L;
	private static final long EBMLID_DocTypeVersion = 17031L;
	private static final long EBMLID_DocTypeReadVersion = 17029L;
	private static final long EBMLID_Segment = 408125543L;
	private static final long EBMLID_Info = 357149030L;
	private static final long EBMLID_SegmentUID = 29604L;
	private static final long EBMLID_TimecodeScale = 2807729L;
	private static final long EBMLID_MuxingApp = 19840L;
	private static final long EBMLID_WritingApp = 22337L;
	private static final long EBMLID_DateUTC = 17505L;
	private static final long EBMLID_Duration = 17545L;
	private static final long EBMLID_Tracks = 374648427L;
	private static final long EBMLID_TrackEntry = 174L;
	private static final long EBMLID_TrackNumber = 215L;
	private static final long EBMLID_TrackType = 131L;
	private static final long EBMLID_TrackUID = 29637L;
	private static final long EBMLID_TrackDefaultDuration = 2352003L;
	private static final long EBMLID_TrackAudio = 225L;
	private static final long EBMLID_TrackAudioChannels = 159L;
	private static final long EBMLID_TrackAudioSampleRate = 181L;
	private static final long EBMLID_TrackAudioBitDepth = 25188L;
	private static final long EBMLID_TrackCodecID = 134L;
	private static final long EBMLID_TrackCodecPrivate = 25506L;
	private static final long EBMLID_TrackName = 21358L;
	private static final long EBMLID_TrackVideo = 224L;
	private static final long EBMLID_VideoPixelWidth = 176L;
	private static final long EBMLID_VideoPixelHeight = 186L;
	private static final long EBMLID_VideoDisplayWidth = 21680L;
	private static final long EBMLID_VideoDisplayHeight = 21690L;
	private static final long EBMLID_VideoFrameRate = 2327523L;

	// size value marking an element of unknown length
	private static final long EBML_Unknown = 72057594037927935L;

	/**
	 * Packets are decoded only when present, so a null packet leaves that codec info null and the
	 * delegate then omits that track. A packet too short to carry track bytes also yields null.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioDuration, AMFPacket videoPacket, int videoDuration)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;
		
		if(audioPacket != null)
			audioCodecInfo = webmTrackToAudioCodecConfig(audioPacket);
		if(videoPacket != null)
			videoCodecInfo = webmTrackToVideoCodecConfig(videoPacket);
		
		return getWebMHeader(stream, audioCodecInfo, audioDuration, videoCodecInfo, videoDuration);
	}

	/**
	 * Whether a track is written depends on the stream's published codec ids as well as on the
	 * codec info given. Audio needs id 9 plus positive channels and sample rate; video needs id 8
	 * plus positive width and height. Returns null when writing throws.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioDuration, MediaCodecInfoVideo videoCodecInfo, int videoDuration)
	{
		byte[] ebmlMetaHeader = null;
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int width = 0;
		int height = 0;
		double fps = 0;
		int channels = 0;
		int sampleRate = 0;
		// bitsPerSample is fixed at 16, so its test in the audio condition always passes.
		int bitsPerSample = 16;
		byte[] audioConfig = null;
		
		if(audioCodecInfo != null)
		{
			channels = audioCodecInfo.getAudioChannels();
			sampleRate = audioCodecInfo.getAudioSampleFrequency();
			audioConfig = audioCodecInfo.getCodecConfig();
		}
		if(videoCodecInfo != null)
		{
			width = videoCodecInfo.getDisplayWidth();
			height = videoCodecInfo.getDisplayHeight();
			fps = videoCodecInfo.getFrameRate();
		}
		
		try
		{
			int size = 8192;
	
			// EBML
			WebMWriterOutputStream ebmlOutStream = new WebMWriterOutputStream(size);
			WebMWriterGroupItem grItemEBML = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_EBML);
			
			WebMWriterUtils.writeString(ebmlOutStream, EBMLID_DocType, FileChunk.toString(3, ""));
			WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_DocTypeVersion, 2);
			WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_DocTypeReadVersion, 2);
			
			// After the EBML header closes, the Segment is written with EBML_Unknown as its size
			// and has no matching pop. The returned bytes therefore end inside an open Segment,
			// and under EBML unknown-size rules whatever the caller appends next falls within it.
			WebMWriterUtils.popGroupStart(ebmlOutStream, grItemEBML);
	
			// Segment start
			WebMWriterUtils.writeGroupStart(ebmlOutStream, EBMLID_Segment, EBML_Unknown);
	
			// Info start
			WebMWriterGroupItem grItemInfo = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_Info);
	
			WebMWriterUtils.writeBytes(ebmlOutStream, EBMLID_SegmentUID, WebMWriterUtils.generateUUID(16));
			// A TimecodeScale of 1000000 nanoseconds makes each timecode unit one millisecond.
			WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TimecodeScale, 1000000);
			WebMWriterUtils.writeString(ebmlOutStream, EBMLID_MuxingApp, FileChunk.toString(31, ""));
			WebMWriterUtils.writeString(ebmlOutStream, EBMLID_WritingApp, FileChunk.toString(46, ""));
			
			// DateUTC takes the current wall-clock time in milliseconds from Date.getTime, and
			// Duration is a fixed 1e11 whatever the content.
			WebMWriterUtils.writeUnsignedLong(ebmlOutStream, EBMLID_DateUTC, (new java.util.Date()).getTime());
			WebMWriterUtils.writeDouble(ebmlOutStream, EBMLID_Duration, 100000000000.0);
	
			// Info end
			WebMWriterUtils.popGroupStart(ebmlOutStream, grItemInfo);
			// Tracks start
			WebMWriterGroupItem grItemTracks = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_Tracks);
	
			// add audio track
			if(audioCodecId == 9 && channels > 0 && sampleRate > 0 && bitsPerSample > 0)
			{
				// The audioDuration argument is written as this entry's TrackNumber. The Audio
				// group holds channels and the sample rate as a float; no BitDepth is written
				// here, unlike in audioCodecConfigToWebMTrack.
				WebMWriterGroupItem grItemTrkEntry = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_TrackEntry);
				// track entry
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TrackNumber, audioDuration);
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TrackType, WebMConstants.TRACKTYPE_AUDIO);
				WebMWriterUtils.writeBytes(ebmlOutStream, EBMLID_TrackUID, WebMWriterUtils.generateUUID());
	
				// audio start
				WebMWriterGroupItem grItemTrkAudio = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_TrackAudio);
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TrackAudioChannels, channels);
				WebMWriterUtils.writeDouble(ebmlOutStream, EBMLID_TrackAudioSampleRate, sampleRate);
				// audio end
				WebMWriterUtils.popGroupStart(ebmlOutStream, grItemTrkAudio);
				
				WebMWriterUtils.writeString(ebmlOutStream, EBMLID_TrackCodecID, Base64.substring("", 4));
				
				// CodecPrivate is included only when the codec info carried config bytes.
				if(audioConfig != null)
					WebMWriterUtils.writeBytes(ebmlOutStream, EBMLID_TrackCodecPrivate, audioConfig);
				
				WebMWriterUtils.writeString(ebmlOutStream, EBMLID_TrackName, Base64.substring("", 4));
				
				// track entry end
				WebMWriterUtils.popGroupStart(ebmlOutStream, grItemTrkEntry);
			}
	
			// add video track
			if(videoCodecId == 8 && width > 0 && height > 0)
			{
				// track entry
				WebMWriterGroupItem grItemTrkEntry = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_TrackEntry);
				// general data
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TrackNumber, videoDuration);
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_TrackType, WebMConstants.TRACKTYPE_VIDEO);
				WebMWriterUtils.writeBytes(ebmlOutStream, EBMLID_TrackUID, WebMWriterUtils.generateUUID());
	
				// DefaultDuration is the frame length in nanoseconds: 1e12 divided by fps in
				// thousandths, truncated. Thus fps 30 gives 1e12/30000 = 33333333, and 29.97 gives
				// 1e12/29970 = 33366700. The element is skipped when fps is not positive.
				if (fps > 0)
					WebMWriterUtils.writeUnsignedLong(ebmlOutStream, EBMLID_TrackDefaultDuration, 1000000000000l / (long) (fps * 1000.0));
	
				// video start
				WebMWriterGroupItem grItemTrkVideo = WebMWriterUtils.pushGroupStart(ebmlOutStream, EBMLID_TrackVideo);
	
				// Pixel and display sizes are both set from the codec info's display width and
				// height.
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_VideoPixelWidth, width);
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_VideoPixelHeight, height);
	
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_VideoDisplayWidth, width);
				WebMWriterUtils.writeUnsignedInt(ebmlOutStream, EBMLID_VideoDisplayHeight, height);
	
				// video end
				WebMWriterUtils.popGroupStart(ebmlOutStream, grItemTrkVideo);
	
				WebMWriterUtils.writeString(ebmlOutStream, EBMLID_TrackCodecID, FileChunk.toString(4, ""));
				WebMWriterUtils.writeString(ebmlOutStream, EBMLID_TrackName, FileChunk.toString(5, ""));
	
				// track entry end
				WebMWriterUtils.popGroupStart(ebmlOutStream, grItemTrkEntry);
			}
	
			// Tracks end
			WebMWriterUtils.popGroupStart(ebmlOutStream, grItemTracks);
			
			ebmlMetaHeader = ebmlOutStream.getBuffer(true);
		}
		catch (Exception e)
		{
			// On failure only the stream's context string is logged, and the method returns null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.substring("", 5) + stream.getContextStr() + "");
		}
	
		return ebmlMetaHeader;
	}

	/**
	 * Skips a 5-byte packet prefix before the track bytes; returns null if nothing follows it, as
	 * with a 5-byte packet.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		int headerOffset = 5;
		byte[] data = packet.getData();
		if(data.length > headerOffset)
			videoCodecInfo = webmTrackToVideoCodecConfig(data, headerOffset, data.length-headerOffset);
		return videoCodecInfo;
	}

	/**
	 * Same as the video form but with a 2-byte prefix, so a packet of 2 bytes or fewer returns
	 * null.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		int headerOffset = 2;
		byte[] data = packet.getData();
		if(data.length > headerOffset)
			audioCodecInfo = webmTrackToAudioCodecConfig(data, headerOffset, data.length-headerOffset);
		return audioCodecInfo;
	}

	/**
	 * Always returns a codec info with id 8, even when parsing throws; in that case it keeps only
	 * what the listener set before the failure. The buffer covers trackData from offset to
	 * offset+trackSize, and parseTracks reports elements through the VideoTrackNotify callbacks,
	 * which write into that same codec info.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] trackData, int offset, int trackSize)
	{
		MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
		videoCodecInfo.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer rawDataBuffer = new WebMRandomAccessReaderBuffer(trackData, offset, offset+trackSize);
			WebMReaderContext readerContext = new WebMReaderContext();
			// Local listener bound to the codec info passed in; callbacks it does not override
			// come from WebMReaderParserNotifyBase.
			class VideoTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodecInfo;
				
				public VideoTrackNotify(MediaCodecInfoVideo videoCodecInfo)
				{
					this.videoCodecInfo = videoCodecInfo;
				}
	
				@Override
				public void onTrackVideo(long ebmlId, long uid, long pixelWidth, long pixelHeight, long[] colorBuffer, double fps, boolean isInterlaced)
				{
					// Pixel width goes to display width, and pixel height goes to both video and
					// display height. A non-positive fps leaves any earlier frame rate in place.
					videoCodecInfo.setDisplayWidth((int)pixelWidth);
					videoCodecInfo.setVideoHeight((int)pixelHeight);
					videoCodecInfo.setDisplayWidth((int)pixelWidth);
					videoCodecInfo.setDisplayHeight((int)pixelHeight);
					if(fps > 0)
						videoCodecInfo.setFrameRate(fps);
				}
	
				@Override
				public void onTrack(long ebmlId, long uid, byte[] decoderConfig, long defaultDuration, String name, String codecId, byte[] codecPrivate)
				{
					// Fills the frame rate from DefaultDuration only when no positive rate is set
					// yet; a later onTrackVideo with a positive fps still replaces it. For
					// example, 33333333 ns gives 1e12/33333333 = 30000 by integer division, then
					// 30.0 fps.
					if(videoCodecInfo.getFrameRate() <= 0 && defaultDuration > 0)
					{
						// derive the frame rate from the default duration
						double fps = ((1000000000000l/defaultDuration)/1000.0);
						videoCodecInfo.setFrameRate(fps);
					}
				}
			}
			VideoTrackNotify trackVideoNotify = new VideoTrackNotify(videoCodecInfo);
			readerContext.setParserListener(trackVideoNotify);
			WebMReaderParser.parseTracks(rawDataBuffer, readerContext, trackSize-offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.toString(1435, "") + e.toString());
		}
		
		return videoCodecInfo;
	}

	/**
	 * Mirrors the video parser. It returns a codec info with id 9 whatever happens, holding
	 * whatever the AudioTrackNotify callbacks set before parsing ended or failed.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] trackData, int offset, int trackSize)
	{
		MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
		audioCodecInfo.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer rawDataBuffer = new WebMRandomAccessReaderBuffer(trackData, offset, offset+trackSize);
			WebMReaderContext readerContext = new WebMReaderContext();
			class AudioTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecInfo;
				
				public AudioTrackNotify(MediaCodecInfoAudio audioCodecInfo)
				{
					this.audioCodecInfo = audioCodecInfo;
				}

				@Override
				public void onTrack(long ebmlId, long uid, byte[] decoderConfig, long defaultDuration, String name, String codecId, byte[] codecPrivate)
				{
					// Keeps CodecPrivate as the codec config; a track without it leaves the config
					// unset.
					if(codecPrivate != null)
						audioCodecInfo.setCodecConfig(codecPrivate);
				}
				
				@Override
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// The sampling frequency is truncated to int, so 44100.0 becomes 44100. Zero
					// or negative frequencies and channel counts leave the defaults in place, and
					// bit depth is not stored.
					if(samplingFrequency > 0)
						audioCodecInfo.setAudioSampleFrequency((int)samplingFrequency);
					if(channels > 0) 
						audioCodecInfo.setAudioChannels((int)channels);
				}
			}
			AudioTrackNotify trackAudioNotify = new AudioTrackNotify(audioCodecInfo);
			readerContext.setParserListener(trackAudioNotify);
			WebMReaderParser.parseTracks(rawDataBuffer, readerContext, trackSize-offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.toString(1089, "") + e.toString());
		}
		
		return audioCodecInfo;
	}

	/**
	 * Serialises one video TrackEntry. The defaultDuration argument is written as the TrackNumber
	 * element, and a positive trackNumber is passed to setPosition before anything is written.
	 * Bytes written so far are still returned after an exception is logged.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int defaultDuration, int trackNumber)
	{
		int width = videoCodecInfo.getDisplayWidth();
		int height = videoCodecInfo.getDisplayHeight();
		double fps = videoCodecInfo.getFrameRate();

		WebMWriterOutputStream trackOutStream = new WebMWriterOutputStream(200);
		
		if(trackNumber > 0)
			trackOutStream.setPosition(trackNumber);
		
		try
		{
			WebMWriterGroupItem grItemTrkEntry = WebMWriterUtils.pushGroupStart(trackOutStream, EBMLID_TrackEntry);
			// track
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackNumber, defaultDuration);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackType, WebMConstants.TRACKTYPE_VIDEO);
			WebMWriterUtils.writeBytes(trackOutStream, EBMLID_TrackUID, WebMWriterUtils.generateUUID());

			// Same nanosecond frame length as in getWebMHeader but cast to int here, so fps 25
			// gives 40000000. When fps is positive, FrameRate is also written as a double inside
			// the Video group.
			if (fps > 0)
				WebMWriterUtils.writeUnsignedLong(trackOutStream, EBMLID_TrackDefaultDuration, (int) (1000000000000l / (long) (fps * 1000.0)));

			// video
			WebMWriterGroupItem grItemTrkVideo = WebMWriterUtils.pushGroupStart(trackOutStream, EBMLID_TrackVideo);

			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_VideoPixelWidth, width);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_VideoPixelHeight, height);

			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_VideoDisplayWidth, width);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_VideoDisplayHeight, height);
			
			if (fps > 0)
				WebMWriterUtils.writeDouble(trackOutStream, EBMLID_VideoFrameRate, fps);

			WebMWriterUtils.popGroupStart(trackOutStream, grItemTrkVideo);

			WebMWriterUtils.writeString(trackOutStream, EBMLID_TrackCodecID, FileChunk.toString(50, ""));
			WebMWriterUtils.writeString(trackOutStream, EBMLID_TrackName, FileChunk.toString(143, ""));
			WebMWriterUtils.popGroupStart(trackOutStream, grItemTrkEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.toString(11, "") + e.toString());
		}
		
		return trackOutStream.getBuffer(true);
	}

	/**
	 * Serialises one audio TrackEntry the same way as the video form. BitDepth is fixed at 16, and
	 * channels and sample rate are not checked, so zeros are written as given.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int defaultDuration, int trackNumber)
	{
		int channels = audioCodecInfo.getAudioChannels();
		int sampleRate = audioCodecInfo.getAudioSampleFrequency();
		int bitsPerSample = 16;

		byte[] audioConfig = audioCodecInfo.getCodecConfig();
		// Capacity is 200 bytes plus the codec config length, so the CodecPrivate payload is
		// counted; a 2-byte config gives 202.
		int size = 200;
		if(audioConfig != null)
			size += audioConfig.length;
		WebMWriterOutputStream trackOutStream = new WebMWriterOutputStream(size);
		
		if(trackNumber > 0)
			trackOutStream.setPosition(trackNumber);
		
		try
		{
			WebMWriterGroupItem grItemTrkEntry = WebMWriterUtils.pushGroupStart(trackOutStream, EBMLID_TrackEntry);
			// track
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackNumber, defaultDuration);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackType, WebMConstants.TRACKTYPE_AUDIO);
			WebMWriterUtils.writeBytes(trackOutStream, EBMLID_TrackUID, WebMWriterUtils.generateUUID());
	
			// audio
			WebMWriterGroupItem grItemTrkAudio = WebMWriterUtils.pushGroupStart(trackOutStream, EBMLID_TrackAudio);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackAudioChannels, channels);
			// The sample rate is written as a float element, so 48000 becomes 48000.0.
			WebMWriterUtils.writeDouble(trackOutStream, EBMLID_TrackAudioSampleRate, sampleRate);
			WebMWriterUtils.writeUnsignedInt(trackOutStream, EBMLID_TrackAudioBitDepth, bitsPerSample);
			WebMWriterUtils.popGroupStart(trackOutStream, grItemTrkAudio);
			
			WebMWriterUtils.writeString(trackOutStream, EBMLID_TrackCodecID, Base64.substring("", 29));
			if(audioConfig != null)
				WebMWriterUtils.writeBytes(trackOutStream, EBMLID_TrackCodecPrivate, audioConfig);

			WebMWriterUtils.writeString(trackOutStream, EBMLID_TrackName, FileChunk.toString(74, ""));
			
			// track entry end
			WebMWriterUtils.popGroupStart(trackOutStream, grItemTrkEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.toString(141, "") + e.toString());
		}
		
		return trackOutStream.getBuffer(true);
	}

}
