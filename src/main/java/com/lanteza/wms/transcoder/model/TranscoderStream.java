/*
 * Models one transcoder stream: a single source, a table of named output destinations and a set of
 * stream-name groups. Every read or write of the destination table synchronizes on the table
 * itself, so callers on other threads may add, look up and remove destinations while the counting
 * methods walk the same table. init and shutdown only forward to the name groups. The getters for
 * names and destinations return copies, so the copy can be iterated, including by toString,
 * without holding the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Sentinel codec values: TranscoderStreamDestination compares a track's getCodec() against -1
	 * to report pass-through and against -2 to report the track as disabled, so neither may
	 * collide with a real codec id.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	
	/**
	 * This constant has the same value, 1, as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC above,
	 * so the two compare equal.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;


	/**
	 * Fit-mode codes kept in TranscoderStreamDestinationVideo.frameSizeFitMode, whose default is
	 * FITHEIGHT; TranscoderStreamUtils.frameSizeFitModeToString renders them in that class's
	 * toString.
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Pixel-format codes: TranscoderStreamDestinationVideo starts with YV12 and its
	 * encoderToFourcc picks between YV12 and I420.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564e;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	/**
	 * Created with the stream, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Destinations keyed by name; a second put under the same name replaces the first, and all
	 * access locks on this map.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public TranscoderStream()
	{
	}

	/**
	 * Only the name groups need the transcoder at start-up; the source and destinations are left
	 * untouched.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}

	/**
	 * True when no destination has been added, or every one has been removed again.
	 */
	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio track counts in neither this total nor
	 * getCountOfTrueAudioEncodes, so the two sums can fall short of the destination count: with
	 * three destinations, one without audio, one pass-through and one encoding, each method
	 * returns 1.
	 */
	public int getCountOfPassThroughAudioEncodes() {
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dst:destinations.values())
			{
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
				if (dstAudio != null)
				{
					if (dstAudio.isPassThrough())
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes() {
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dst:destinations.values())
			{
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
				if (dstAudio != null)
				{
					if (!dstAudio.isPassThrough())
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	public int getCountOfPassThroughVideoEncodes() {
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dst:destinations.values())
			{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
				if (dstVideo != null)
				{
					if (dstVideo.isPassThrough())
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Same walk as the audio counters, applied to video tracks; a destination whose video is null
	 * is skipped.
	 */
	public int getCountOfTrueVideoEncodes() {
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dst:destinations.values())
			{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
				if (dstVideo != null)
				{
					if (!dstVideo.isPassThrough())
					{
						count++;
					}
				}
			}
		}
		return count;
	}


	public TranscoderStreamSource getSource() {
		return source;
	}

	/**
	 * A null name or destination is accepted as HashMap allows, and the entry becomes visible to
	 * the counters at once.
	 */
	public void putDestination(String dstName,TranscoderStreamDestination dst) {
		synchronized(destinations)
		{
			destinations.put(dstName, dst);
		}
	}
	
	public TranscoderStreamDestination getDestination(String dstName) {
		synchronized(destinations)
		{
			return destinations.get(dstName);
		}
	}

	public TranscoderStreamDestination removeDestination(String dstName) {
		synchronized(destinations)
		{
			return destinations.remove(dstName);
		}
	}

	/**
	 * Copies the keys inside the lock, so later puts or removes do not change the returned set.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> dstNames = new HashSet<String>();
		synchronized(destinations)
		{
			dstNames.addAll(destinations.keySet());
		}
		return dstNames;	
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> dslst = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			dslst.addAll(destinations.values());
		}
		return dslst;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(11 - 33, ""));
		sb.append(FileChunk.toString(43 * 7, ""));
		sb.append(source.toString()+FileChunk.toString(26 + 126, ":5:"));
		sb.append(FileChunk.toString(1201 / 196, "bb{}cemyg`~,"));
		int cnt = 0;
		// Walks a snapshot of the destinations; the separator goes in only before the second and
		// later entries, so three destinations get two separators.
		for(TranscoderStreamDestination dst:getDestinations())
		{
			if (cnt > 0)
				sb.append(Base64.substring("/$", 466 / 149));
			sb.append(dst.toString());
			cnt++;
		}
		sb.append("}");

		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups() {
		return nameGroups;
	}

}
