/*
 * Holds one QTMediaCursor per track in a three-slot array indexed by VIDEO, AUDIO and DATA, with
 * null for a track the file lacks. After construction and after every move, seek or restore,
 * pickCurrent rescans the slots and stores the winning index in current. Every per-sample getter
 * reads that one track. When no present track has samples left, current becomes NONE and the
 * getters fall back to -1 or 0.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file together: the current sample is the one
 * of the track that comes next, by time (or by file offset for cursor type 1). Samples count from
 * 0; the packet types are 9 for video, 8 for audio and 18 for data.
 */
public class H264Cursor
{
	/**
	 * Value of current when no track has a sample left; isAtEnd and the getters test for it.
	 */
	private static final int NONE = -1;
	private static final int VIDEO = 0;
	private static final int AUDIO = 1;
	private static final int DATA = 2;
	/**
	 * Indexed by the slot constants, so its order must follow VIDEO, AUDIO, DATA.
	 */
	private static final int[] PACKET_TYPES = {9, 8, 18};

	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	/**
	 * True only for cursor type 1. Tracks then compete by file offset rather than by time.
	 */
	private boolean fileOrder = false;
	/**
	 * Set by movePrevSample and cleared by every forward move, seek or restore. It flips the
	 * comparison in pickCurrent, so the latest key wins.
	 */
	private boolean backwards = false;
	private int current = NONE;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		tracks[VIDEO] = videoTrack == null ? null : new QTMediaCursor(videoTrack);
		tracks[AUDIO] = audioTrack == null ? null : new QTMediaCursor(audioTrack);
		tracks[DATA] = dataTrack == null ? null : new QTMediaCursor(dataTrack);
		fileOrder = cursorType == 1;
		// Chooses the starting current track so the getters work before any move.
		pickCurrent();
	}

	/**
	 * Picks, among present tracks not at their end, the one with the lowest key, or the highest
	 * key when going backwards. The comparison is strict, so on a tie the lower slot wins: video,
	 * then audio, then data. Going forward, video at 40 ms and audio at 23 ms give audio; both at
	 * 40 ms give video. With no candidate, current stays NONE.
	 */
	private final void pickCurrent()
	{
		current = NONE;
		long best = 0;
		for (int i = 0; i < tracks.length; i++)
		{
			QTMediaCursor track = tracks[i];
			if (track == null || track.isAtEnd())
				continue;
			// Times go through each track's own millisecond conversion, so tracks with different
			// timescales compare on one scale.
			long key = fileOrder ? track.getFileLoc() : track.timecodeToTimeMillis(track.getTimecode());
			if (current == NONE || (backwards ? key > best : key < best))
			{
				current = i;
				best = key;
			}
		}
	}

	private final QTMediaCursor currentTrack()
	{
		return current == NONE ? null : tracks[current];
	}

	private final long sampleOf(int index)
	{
		return tracks[index] == null ? -1 : tracks[index].getSample();
	}

	/**
	 * A seek on one track turns the direction forward and re-picks the current track. For an
	 * absent track nothing changes.
	 */
	private final void setSampleOf(int index, long sample)
	{
		if (tracks[index] != null)
		{
			tracks[index].setSample(sample);
			backwards = false;
			pickCurrent();
		}
	}

	private final int countOf(int index)
	{
		return tracks[index] == null ? 0 : tracks[index].getSampleCount();
	}

	/**
	 * Drops all track cursors. Afterwards every track reads as absent and isAtEnd is true;
	 * fileOrder and backwards keep their values.
	 */
	public void close()
	{
		tracks = new QTMediaCursor[3];
		current = NONE;
	}

	public boolean containsVideo()
	{
		return countOf(VIDEO) > 0;
	}

	public boolean containsAudio()
	{
		return countOf(AUDIO) > 0;
	}

	public boolean containsData()
	{
		return countOf(DATA) > 0;
	}

	public long getVideoSampleCount()
	{
		return countOf(VIDEO);
	}

	public long getAudioSampleCount()
	{
		return countOf(AUDIO);
	}

	public long getDataSampleCount()
	{
		return countOf(DATA);
	}

	public long getVideoSample()
	{
		return sampleOf(VIDEO);
	}

	public long getAudioSample()
	{
		return sampleOf(AUDIO);
	}

	public long getDataSample()
	{
		return sampleOf(DATA);
	}

	public void setVideoSample(long sample)
	{
		setSampleOf(VIDEO, sample);
	}

	public void setAudioSample(long sample)
	{
		setSampleOf(AUDIO, sample);
	}

	public void setDataSample(long sample)
	{
		setSampleOf(DATA, sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return tracks[AUDIO] != null && tracks[AUDIO].isValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return tracks[DATA] != null && tracks[DATA].isValid(sample);
	}

	/**
	 * Seeks the data track to its sample count, one past its last 0-based sample (10 for a
	 * 10-sample track).
	 */
	public void setDataAtEnd()
	{
		setSampleOf(DATA, countOf(DATA));
	}

	public boolean isAtDataEnd()
	{
		return tracks[DATA] == null || tracks[DATA].isAtEnd();
	}

	/**
	 * Whether a track is at its end follows from its sample position alone, which the seek sets
	 * with setXSample; no other end state is kept, so these leave the position as it is.
	 */
	public void resetVideoAtEnd()
	{
	}

	public void resetAudioAtEnd()
	{
	}

	public void resetDataAtEnd()
	{
	}

	public boolean isAtEnd()
	{
		return current == NONE;
	}

	/**
	 * Steps only the current track forward by one. The other tracks keep their positions and
	 * compete again, which interleaves the tracks. Does nothing at the end.
	 */
	public void moveNextSample()
	{
		QTMediaCursor track = currentTrack();
		if (track == null)
			return;
		track.setSample(track.getSample() + 1);
		backwards = false;
		pickCurrent();
	}

	/**
	 * Steps the current track back by one and sets backwards, so the next pick takes the latest
	 * key. The other tracks do not move.
	 */
	public void movePrevSample()
	{
		QTMediaCursor track = currentTrack();
		if (track == null)
			return;
		track.setSample(track.getSample() - 1);
		backwards = true;
		pickCurrent();
	}

	public int getCurrentType()
	{
		return current == NONE ? 0 : PACKET_TYPES[current];
	}

	public long getSample()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? -1 : track.getSample();
	}

	public long getFileLoc()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? -1 : track.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor track = currentTrack();
		return track != null && track.isKeyFrame(track.getSample());
	}

	public long getTimeMillis()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.timecodeToTimeMillis(track.getTimecode());
	}

	/**
	 * Multiplies before dividing, so precision is kept until the truncating division. Timecode
	 * 180000 at timescale 90000 with scale 1000 gives 2000.
	 */
	public long getTimeScaled(int scale)
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : track.getTimecode() * scale / track.getTimescale();
	}

	/**
	 * Composition offset of the current sample in milliseconds.
	 */
	public int getCTTSMillis()
	{
		QTMediaCursor track = currentTrack();
		return track == null ? 0 : (int)track.timecodeToTimeMillis(track.getCTTS());
	}

	public long getAudioTimescale()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getTotalSize();
	}

	public long audioGetTotalTrackSize()
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	/**
	 * Requires a video track: this slot is read without the null check its neighbours make.
	 */
	public long getVideoKeyFrameSample(int index)
	{
		return tracks[VIDEO].getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int mode)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].findKeySample(sample, mode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return tracks[DATA] == null ? 0 : tracks[DATA].sampleToTimecode(sample);
	}

	/**
	 * Sample lookups give -1 for an absent track, while the time conversions give 0.
	 */
	public long videoTimecodeToSample(long timecode)
	{
		return tracks[VIDEO] == null ? -1 : tracks[VIDEO].timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return tracks[AUDIO] == null ? -1 : tracks[AUDIO].timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return tracks[DATA] == null ? -1 : tracks[DATA].timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return tracks[DATA] == null ? 0 : tracks[DATA].timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return tracks[VIDEO] == null ? 0 : tracks[VIDEO].timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return tracks[AUDIO] == null ? 0 : tracks[AUDIO].timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return tracks[DATA] == null ? 0 : tracks[DATA].timecodeToTimeMillis(timecode);
	}

	/**
	 * Saves only the three sample positions, with -1 for absent tracks. current and the direction
	 * are rebuilt when the position is restored.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = sampleOf(VIDEO);
		position.audioSample = sampleOf(AUDIO);
		position.dataSample = sampleOf(DATA);
		return position;
	}

	/**
	 * Saved values for absent tracks are ignored. Afterwards the direction is forward and the
	 * current track is re-picked.
	 */
	public void setCurrentPosition(H264CursorPosition position)
	{
		if (tracks[VIDEO] != null)
			tracks[VIDEO].setSample(position.videoSample);
		if (tracks[AUDIO] != null)
			tracks[AUDIO].setSample(position.audioSample);
		if (tracks[DATA] != null)
			tracks[DATA].setSample(position.dataSample);
		backwards = false;
		pickCurrent();
	}
}
