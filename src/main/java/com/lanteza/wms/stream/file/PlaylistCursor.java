/*
 * Holds the mutable play state for one playlist pass: the node being played, the write control and
 * per-pass results handed to the reader, optional fast-play settings, the last timecodes sent per
 * track, the pending seek, cached codec configs and packet counts. A reader brackets its write
 * loop with enterReader and leaveReader and polls isBreakLoop, while another thread may call
 * setInterruptPlay or setSeeking. Only the three volatile flags are guaranteed visible across
 * threads without outside locking. reset clears node-level state between nodes, and
 * getWriteResults clears the shared result object at the start of each pass.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play state of a playlist: where the current node stands, the timecodes last sent and the
 * pending seek.
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;
	/**
	 * Created once and handed out as the same instance by getWriteControl.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * One instance for the cursor's life; reset and getWriteResults clear it in place, so a
	 * reference a caller kept also sees the cleared values.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means normal play, in which calcTCAdj returns the timecode unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Volatile because setInterruptPlay and setSeeking may run on a thread other than the reader
	 * polling isBreakLoop.
	 */
	private volatile boolean inReader = false;
	private volatile boolean breakLoop = false;
	private volatile boolean seeking = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 until a value is set; reset brings it back to -1, as it does forceVideoTC.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	private int seekType = 0;
	/**
	 * Collected in call order with duplicates kept until clearSeekTypes empties it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	/**
	 * -1 means no sample description recorded; resetSampleDesc restores both to -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Compared by content, not identity, in the compareAndSet methods.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Clears what belongs to the node that was playing; the timecodes sent so far stay.
	 */
	public void reset()
	{
		// Seek state, the stream flags and the write control are left as they are too; only end
		// and forced video timecodes, the delayed fill and key-frame wait, sample descriptions
		// with their codec configs, packet counts and the write results go back to their start
		// values.
		endTC = -1;
		forceVideoTC = -1;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		// Also drops both cached codec configs, so the next compareAndSet call on either track
		// reports a change.
		resetSampleDesc();
		resetPacketCounts();
		writeResults.reset();
	}

	public void enterReader()
	{
		inReader = true;
		// Clears a stop request left from an earlier pass so it can't end this one at once.
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Asks a reader that is writing packets right now to stop.
	 */
	public void setInterruptPlay()
	{
		// A request made while no reader is inside its loop is dropped, not saved for the next
		// pass: setInterruptPlay before enterReader leaves breakLoop false.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A seek in progress stops the loop as well, whether or not an interrupt was asked.
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Results of the write pass that starts now.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Clears on each call, so a pass should fetch it once and keep the reference; a second
		// call mid-pass zeroes the counts and sets both timecodes back to -1.
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Timecode as the player sees it: in fast play the distance from the start is divided by the
	 * multiplier.
	 */
	public long calcTCAdj(long tc)
	{
		if (fastPlaySettings == null)
			return tc;
		long fpStartTC = fastPlaySettings.getStartTC();
		// Example: fast-play start 10000, tc 16000, multiplier 2 gives 10000 + round(6000 / 2) =
		// 13000.
		return fpStartTC + Math.round(Math.abs(tc - fpStartTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Reports true only for a non-null config equal in content to the stored one; any other
		// input, null included, replaces the stored reference and reports false. Passing the same
		// bytes twice gives false, then true.
		if (codecConfig != null && Arrays.equals(codecConfig, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio form, applied to the separate video cache.
		if (codecConfig != null && Arrays.equals(codecConfig, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		// Stores without comparing, so the next compareAndSet measures against this array.
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		// Called by reset, so the counts restart for each node.
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		// Returns the live list, not a copy: changes the caller makes alter the cursor's seek
		// types.
		return seekTypes;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Accumulates: two calls with 40 starting from 1000 leave 1080.
		lastVideoFastTC += delta;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}
}
