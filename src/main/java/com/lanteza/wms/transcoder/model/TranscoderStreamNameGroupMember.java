/*
 * Describes one rendition of a name group: a destination name, flags that include or exclude its
 * audio and video, and the MediaListRendition that the group publishes. The codec getters resolve
 * the effective codec from the stream destination, and they fall back to the session's source
 * codec when the destination codec is -1. checkRediness fills the rendition's name, bitrates,
 * codec ids and size from destination settings, source data or encoder codec info, and it reports
 * any gap into a shared readiness object. Once nothing is missing, it sets isAllReady and later
 * calls return at once. The group replaces the lock in addMember.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();

	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Cleared by the group's validateMembers when the destination disables this track. When false,
	 * the codec getter returns -1 and checkRediness skips the track.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once by checkRediness when no data is missing. Nothing in this class resets it.
	 */
	protected boolean isAllReady = false;

	public TranscoderStreamNameGroupMember()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is excluded, when the destination or session destination is missing,
	 * or when there are no audio settings. A destination codec of -1 is replaced by the source
	 * codec: destination -1 with source 10 gives 10, while destination 2 gives 2 whatever the
	 * source is.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int currentAudioCodec = -1;

		if (isAudio)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			if (destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null)
				{
					currentAudioCodec = audio.getCodec();

					if (currentAudioCodec == -1)
					{
						currentAudioCodec = transcodingSession.getSourceAudioCodec();
					}
				}
			}
		}

		return currentAudioCodec;
	}

	/**
	 * Works like getAudioCodec for the video track, including the fallback from -1 to the
	 * session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int currentVideoCodec = -1;

		if (isVideo)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
			if (destination != null && sessionDestination != null)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null)
				{
					currentVideoCodec = video.getCodec();

					if (currentVideoCodec == -1)
					{
						currentVideoCodec = transcodingSession.getSourceVideoCodec();
					}
				}
			}
		}

		return currentVideoCodec;
	}

	/**
	 * Returns without flagging anything when the destination or session destination is missing. A
	 * member whose destination is disabled has no track checked, so it is marked ready straight
	 * away.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized (lock)
		{
			if (isAllReady)
				return;
		}

		boolean bitrateIsMissing = false;
		boolean videoCodecIdIsMissing = false;
		boolean audioCodecIdIsMissing = false;
		boolean sizeIsMissing = false;

		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDestination = transcodingSession.getSessionDestination(name);
		if (destination == null || sessionDestination == null)
			return;

		// The rendition name is the destination stream extension followed by the destination
		// stream name.
		String dstStreamName = sessionDestination.getDstStreamExt() + sessionDestination.getDstStreamName();
		mediaListRendition.setName(dstStreamName);

		if (destination.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio audio = destination.getAudio();
			if (audio != null)
			{
				int currentAudioCodec = audio.getCodec();
				// For a codec of -1, the values come from the source. For source codecs 10 and 2,
				// the codec id comes from the session's audio codec info. For any other source
				// codec, the id is built from the bare codec number. A source codec of -1 flags
				// the id as missing.
				if (currentAudioCodec == -1)
				{
					if (transcodingSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int) transcodingSession.getSourceAudioBitrate());
					else
						bitrateIsMissing = true;

					int sourceCodec = transcodingSession.getSourceAudioCodec();
					if (sourceCodec != -1)
					{
						if (sourceCodec == 10)
						{
							MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfo != null)
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							else
								audioCodecIdIsMissing = true;
						}
						else if (sourceCodec == 2)
						{
							MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfo != null)
								mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
							else
								audioCodecIdIsMissing = true;
						}
						else
						{
							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(sourceCodec);
							String codecStr = codecInfo.toCodecsStr();
							mediaListRendition.setAudioCodecId(codecStr);
						}
					}
					else
					{
						audioCodecIdIsMissing = true;
					}
				}
				else if (currentAudioCodec == 10 || currentAudioCodec == 9)
				{
					int bitrate = audio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						bitrateIsMissing = true;

					MediaCodecInfoAudio codecInfo = null;
					TranscoderSessionAudioEncode sessionEncode = transcodingSession.getSessionAudio().getEncode(name);
					if (sessionEncode != null)
						codecInfo = sessionEncode.getCodecInfo();

					if (codecInfo != null)
						mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
					else
						audioCodecIdIsMissing = true;
				}
				else
				{
					// For other codecs, the codec string is built from the bare number, so only
					// the bitrate can be flagged here.
					int bitrate = audio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						bitrateIsMissing = true;

					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(currentAudioCodec);
					String codecStr = codecInfo.toCodecsStr();

					mediaListRendition.setAudioCodecId(codecStr);
				}
			}
		}

		if (destination.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video != null)
			{
				int currentVideoCodec = video.getCodec();
				// For source codec 7, the codec id and display size come from the session's video
				// codec info. Other source codecs set only the codec id and leave the size
				// unflagged.
				if (currentVideoCodec == -1)
				{
					if (transcodingSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int) transcodingSession.getSourceVideoBitrate());
					else
						bitrateIsMissing = true;

					int sourceCodec = transcodingSession.getSourceVideoCodec();
					if (sourceCodec != -1)
					{
						if (sourceCodec == 7)
						{
							MediaCodecInfoVideo codecInfo = transcodingSession.getSessionVideo().getCodecInfo();
							if (codecInfo != null)
							{
								mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
								mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
							}
							else
							{
								videoCodecIdIsMissing = true;
								sizeIsMissing = true;
							}
						}
						else
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(sourceCodec);
							String codecStr = codecInfo.toCodecsStr();

							mediaListRendition.setVideoCodecId(codecStr);
						}
					}
					else
					{
						videoCodecIdIsMissing = true;
						sizeIsMissing = true;
					}
				}
				else if (currentVideoCodec == 7 || currentVideoCodec == 8)
				{
					int bitrate = video.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						bitrateIsMissing = true;

					MediaCodecInfoVideo codecInfo = null;
					TranscoderSessionVideoEncode sessionEncode = transcodingSession.getSessionVideo().getEncode(name);
					if (sessionEncode != null)
						codecInfo = sessionEncode.getCodecInfo();

					if (codecInfo != null)
					{
						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
						mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
					}
					else
					{
						videoCodecIdIsMissing = true;
						sizeIsMissing = true;
					}
				}
				else
				{
					int bitrate = video.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						bitrateIsMissing = true;

					MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
					codecInfo.setCodecId(currentVideoCodec);
					String codecStr = codecInfo.toCodecsStr();

					mediaListRendition.setVideoCodecId(codecStr);
				}
			}
			else
			{
				// A destination with no video settings flags bitrate, codec id and size, so the
				// member stays unready.
				bitrateIsMissing = true;
				videoCodecIdIsMissing = true;
				sizeIsMissing = true;
			}
		}

		// Flags are only ever set to true on the shared object, never cleared, so gaps from every
		// member checked with it accumulate.
		if (bitrateIsMissing || bitrateIsMissing)
			rediness.bitrateMissing = true;
		if (audioCodecIdIsMissing)
			rediness.audioCodecIdMissing = true;
		if (videoCodecIdIsMissing)
			rediness.videoCodecIdMissing = true;
		if (sizeIsMissing)
			rediness.sizeMissing = true;

		synchronized (lock)
		{
			// The rendition fields above are written outside the lock. Only the readiness flag is
			// set under it.
			if (!bitrateIsMissing && !audioCodecIdIsMissing && !videoCodecIdIsMissing && !audioCodecIdIsMissing && !sizeIsMissing)
			{
				isAllReady = true;
			}
		}
	}

	/**
	 * Replaces every occurrence of a fixed token in the member name with nameExt.
	 */
	public String getName(String nameExt)
	{
		String name = this.getName();
		if (name == null)
			name = Base64.substring("", 51 * 35) + this.name;

		name = name.replace(Base64.substring("", 17 * 33), nameExt);

		return name;
	}

	public String getName()
	{
		String name = null;

		synchronized (lock)
		{
			name = this.name;
		}

		return name;
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the field itself rather than a copy, so callers see later updates made by
	 * checkRediness.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition mediaListRendition = null;
		synchronized (lock)
		{
			mediaListRendition = this.mediaListRendition;
		}

		return mediaListRendition;
	}
}
