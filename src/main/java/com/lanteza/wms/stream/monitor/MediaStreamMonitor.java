/*
 * Tracks the health of one media stream by being polled. Each monitor() call pulls the stream's
 * current play-packet list and walks only the packets whose sequence numbers are newer than the
 * last one seen. It compares timecode steps within the audio, video and data tracks, and between
 * audio and video, against configured tolerances, and checks wall-clock timeouts for stream, video
 * and audio startup and for pauses in new packets. The highest-priority problem found becomes the
 * health state; a failure state is only replaced by another failure or cleared by reset(). Packet
 * processing in monitor(), most of reset(), and every getter and setter synchronize on the object
 * getLock() returns.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set true by init() when the class logger has debug enabled; when true, each monitor() call
	 * logs one summary line. It is public, so callers can also set it directly.
	 */
	public boolean debugLog = false;

	/**
	 * Health codes held in healthState: 0 means healthy, 1 is the initial state before any packet
	 * is seen, and the rest name the latest failure monitor() detected. healthStateToName() maps
	 * each code to a label.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * Shared monitor for monitor(), the body of reset(), and every getter and setter. getLock()
	 * exposes it, so callers can hold it across several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	protected long lastSeq = -1;					// sequence of the last packet of the latest batch of packets
	/**
	 * Each per-track timecode is -1 until that track's first packet, and -1 skips the gap check
	 * for the next packet of that track.
	 */
	protected long lastVideoTC = -1;				// last video packet timecode processed
	protected long lastAudioTC = -1;				// last audio packet timecode processed
	protected long lastDataTC = -1;					// last data packet timecode processed
	/**
	 * Real-time markers hold the currentTimeMillis() of the monitor() call that processed the
	 * packet, not the packet's arrival time.
	 */
	protected long lastVideoRT = -1;				// last video packet real-time processed
	protected long lastAudioRT = -1;				// last audio packet real-time processed
	protected long lastDataRT = -1;					// last data packet real-time processed
	protected long lastNewPacketsRT = -1;			// last new packet real-time processed
	protected long firstMonitorTC = -1;				// real-time first monitor call
	protected long lastMonitorTC = -1;				// real-time last monitor call made
	/**
	 * Set true by the first monitor() call that finds any packet; until then only the stream
	 * startup timeout is checked.
	 */
	protected boolean isStreamStarted = false;
	/**
	 * These counters grow for every offending packet whether or not the matching enable flag is
	 * on, and only reset() zeroes them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Timeouts are wall-clock milliseconds, compared with differences of currentTimeMillis(). A
	 * value of 0 or less disables that check, so the video and audio checks start out disabled.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	// video timecode tolerance
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	/**
	 * A timecode step above the positive tolerance, or below the negative one, is out of
	 * tolerance; with these defaults, steps from -500 to 3000 inclusive pass. The units are those
	 * of getAbsTimecode().
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	// audio timecode tolerance
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	// data timecode tolerance
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	// AV sync tolerance
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * The largest absolute difference allowed between the latest video and audio timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor()
	{
	}

	/**
	 * Binds the stream without taking the lock and turns debug logging on if the logger allows it;
	 * it never turns it off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Callers can synchronize on this to read or change several settings as one step.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Drops the stream without the lock. Later monitor() calls then see no packets and, once the
	 * stream has started, can reach the stream timeout.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears the sequence and per-track markers so the next packets count as the first of each
	 * track, which skips their gap checks.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}

	/**
	 * Returns the monitor to NOTSTARTED, restarts the timers at the next monitor() call, and
	 * zeroes all counters. Configuration and the bound stream are kept; this is the only way out
	 * of a failure state.
	 */
	public void reset()
	{
		// Logged before the lock is taken.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.substring("", 33 - -29)+ getStreamContext()+ "");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Context text for log lines: the stream's getContextStr(), or a fixed fallback when no stream
	 * is bound.
	 */
	private final String getStreamContext()
	{
		return (stream == null)? FileChunk.toString(26 - 53, ""): stream.getContextStr();
	}

	/**
	 * Runs one health check. Timeouts only advance when it is called again, since they compare
	 * poll times. Any exception is logged and swallowed, and fields the failing call already
	 * updated keep their new values.
	 */
	public void monitor()
	{
		// Every real-time marker set during this call receives this one timestamp.
		long curTime = System.currentTimeMillis();
		long timeSinceLastMonitor = 0;
		// The first call leaves the gap at 0; the value only feeds the debug line. This field and
		// firstMonitorTC are written before the lock is taken.
		if (lastMonitorTC > 0)
		{
			timeSinceLastMonitor = curTime - lastMonitorTC;
		}
		lastMonitorTC = curTime;

		if (firstMonitorTC < 0)
		{
			firstMonitorTC = curTime;
		}

		// The sequence range processed in this call only, used for the debug line; it stays -1
		// when nothing new was processed.
		long firstSeq = -1;
		long lastSeqF = -1;
		try
		{
			int newState = -1;
			int newSeqCnt = 0;
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;
			boolean bAudioTCPosOut = false, bAudioTCNegOut = false;
			boolean bVideoTCPosOut = false, bVideoTCNegOut = false;
			boolean bDataTCPosOut = false, bDataTCNegOut = false;
			boolean bAVSyncOut = false;
			long audioTC = 0;
			long videoTC = 0;
			long dataTC = 0;
			boolean bHasPackets = false;
			boolean bHasNewPackets = false;

			// lock for the duration
			synchronized(lock)
			{
				// With no stream or a null list, the call proceeds as if no packets arrived, so
				// only timeouts can change the state.
				List<AMFPacket> packets = null;
				if (stream != null)
				{
					packets = stream.getPlayPackets();
				}

				if (packets != null)
				{
					int cnt = packets.size();
					if (cnt > 0)
					{
						bHasPackets = true;

						// The last packet's sequence, set against lastSeq, locates where the
						// unseen packets begin.
						AMFPacket tmpPacket = packets.get(cnt - 1);
						int i = 0;

						if (lastSeq >= 0)
						{
							// This assumes sequence numbers rise by one per list entry. Example:
							// 10 packets ending at seq 105 with lastSeq 100 give i = 10 - 5 = 5,
							// so indices 5..9 (seqs 101..105) are new; with lastSeq 105, i = 10
							// and nothing is new.
							i = (int) (cnt - (tmpPacket.getSeq() - lastSeq));

							// A negative start means more packets are new than the list holds;
							// e.g. 10 packets ending at seq 130 after lastSeq 100 give i = -20.
							// The markers are cleared so the gap checks start over, and the whole
							// list is processed.
							if (i < 0)		// we need to reset packets
							{
								resetLastTimestamps();
								i = 0;
							}
						}

						// If the list's last sequence is below lastSeq, i exceeds cnt, this loop
						// does not run, and lastSeq keeps its value.
						for (; i < cnt; i++)
						{
							AMFPacket packet = packets.get(i);
							lastSeq = packet.getSeq();
							newSeqCnt++;
							int type = packet.getType();
							long timeCode = packet.getAbsTimecode();

							if (firstSeq < 0)
							{
								firstSeq = lastSeq;
							}
							lastSeqF = lastSeq;

							switch (type)
							{
							default:
								break;

							// The gap is this audio timecode minus the previous one. With previous
							// 1000, current 4500 gives 3500, above 3000, a positive breach, and
							// current 400 gives -600, below -500, a negative breach. audioTC keeps
							// only the latest offending gap, for the debug line.
							case 8:		// audio
								if (lastAudioTC >= 0)
								{
									if ((timeCode - lastAudioTC) > streamMonitorAudioTCPosTolerance)
									{
										bAudioTCPosOut = true;
										audioTC = timeCode - lastAudioTC;
										audioOutOfToleranceCount++;
									}
									else if ((timeCode - lastAudioTC) < streamMonitorAudioTCNegTolerance)
									{
										bAudioTCNegOut = true;
										audioTC = timeCode - lastAudioTC;
										audioOutOfToleranceCount++;
									}
								}
								// The marker moves on even after a breach, so one jump is counted
								// once and not again on every later packet.
								lastAudioTC = timeCode;
								lastAudioRT = curTime;
								audioPacketCount++;
								break;

							// Video and data follow the same gap rules, each with its own
							// tolerances and counter.
							case 9:		// video
								if (lastVideoTC >= 0)
								{
									if ((timeCode - lastVideoTC) > streamMonitorVideoTCPosTolerance)
									{
										bVideoTCPosOut = true;
										videoTC = timeCode - lastVideoTC;
										videoOutOfToleranceCount++;
									}
									else if ((timeCode - lastVideoTC) < streamMonitorVideoTCNegTolerance)
									{
										bVideoTCNegOut = true;
										videoTC = timeCode - lastVideoTC;
										videoOutOfToleranceCount++;
									}
								}
								lastVideoTC = timeCode;
								lastVideoRT = curTime;
								videoPacketCount++;
								break;

							case 15:	// data
							case 18:
								if (lastDataTC >= 0)
								{
									if ((timeCode - lastDataTC) > streamMonitorDataTCPosTolerance)
									{
										bDataTCPosOut = true;
										dataTC = timeCode - lastDataTC;
										dataOutOfToleranceCount++;
									}
									else if ((timeCode - lastDataTC) < streamMonitorDataTCNegTolerance)
									{
										bDataTCNegOut = true;
										dataTC = timeCode - lastDataTC;
										dataOutOfToleranceCount++;
									}
								}
								dataPacketCount++;
								lastDataTC = timeCode;
								lastDataRT = curTime;
								break;
							}

							// Checked after every audio or video packet once both tracks have a
							// timecode, so a lasting drift counts once per such packet; e.g. video
							// 10000 and audio 8000 differ by 2000, above 1500. Data packets never
							// trigger this check.
							if ((lastVideoTC >= 0) && (lastAudioTC >= 0))
							{
								if ((type == 9) || (type == 8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										bAVSyncOut = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
						}

						// True whenever the loop ran at least once; false when every packet in the
						// list had already been seen.
						bHasNewPackets = newSeqCnt > 0;
					}
				}

				// Any packet in the list starts the stream, even one already seen. Before that,
				// only the startup timeout, measured from the first monitor() call, can set a
				// state.
				if (!isStreamStarted)
				{
					if (bHasPackets)
					{
						isStreamStarted = true;
					}
					else
					{
						if ((curTime - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						{
							newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
						}
					}
				}

				// Skipped when the startup timeout fired in this call, because newState is already
				// set.
				if (isStreamStarted && newState < 0)
				{
					if (bHasNewPackets)
					{
						lastNewPacketsRT = curTime;
					}
					else
					{
						// Measured from the poll time of the last call that saw new packets. With
						// the default 12000, a stream silent since a poll at t=50000 times out at
						// the first poll after t=62000.
						if ((curTime - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						{
							newState = MONITORSTATE_STREAMTIMEOUT;
						}
					}

					if (newState < 0)
					{
						// These checks run in a fixed order, each only if no earlier one set a
						// state: video first, then audio, then the tolerance checks.
						if (lastVideoTC < 0)
						{
							// The video start timeout counts from the first monitor() call, not
							// from stream start.
							if ((streamMonitorVideoStartTimeout > 0) && ((curTime - firstMonitorTC) > streamMonitorVideoStartTimeout))
							{
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else
						{
							// Only when this call brought no video packets is the time since the
							// last video poll checked against the video timeout.
							if (videoPacketCount <= 0)
							{
								if ((streamMonitorVideoTimeout > 0) && ((curTime - lastVideoRT) > streamMonitorVideoTimeout))
								{
									newState = MONITORSTATE_VIDEOTIMEOUT;
								}
							}
						}

						if (newState < 0)
						{
							if (lastAudioTC < 0)
							{
								if ((streamMonitorAudioStartTimeout > 0) && ((curTime - firstMonitorTC) > streamMonitorAudioStartTimeout))
								{
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (audioPacketCount <= 0)
								{
									if ((streamMonitorAudioTimeout > 0) && ((curTime - lastAudioRT) > streamMonitorAudioTimeout))
									{
										newState = MONITORSTATE_AUDIOTIMEOUT;
									}
								}
							}

							// Unlike the timeouts, these four checks do not stop at the first hit.
							// Each enabled check that fired overwrites newState, so AV sync
							// outranks data, data outranks audio, and audio outranks video. Within
							// a track, a negative gap outranks a positive one.
							if (newState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (bVideoTCNegOut)
									{
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									}
									else if (bVideoTCPosOut)
									{
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (bAudioTCNegOut)
									{
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									}
									else if (bAudioTCPosOut)
									{
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorDataTCToleranceEnable)
								{
									if (bDataTCNegOut)
									{
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									}
									else if (bDataTCPosOut)
									{
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAVSyncToleranceEnable)
								{
									if (bAVSyncOut)
									{
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
							}
						}
					}
				}

				// A detected problem replaces the state. With no problem, the state only moves
				// from NOTSTARTED to HEALTHY, so a failure state persists after the stream
				// recovers, until reset().
				if (newState >= 0)
				{
					healthState = newState;
				}
				else
				{
					if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}

				// One summary line: context, time since the last call, sequence range and lastSeq,
				// health state, packet counts per type, and per-track counters with their enable
				// flags and last offending gaps.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.substring("", 29 * 39)+ getStreamContext()+ Base64.substring("", 7 - -29));
					sb.append(Base64.substring("", 88 + 78)+ timeSinceLastMonitor);
					sb.append(FileChunk.toString(18 - 27, "")+ firstSeq+ ""+ lastSeqF+ ""+ lastSeq);
					sb.append(FileChunk.toString(-36 - 41, "")+ healthState);

					sb.append(Base64.substring("", 850 / 140)+ newSeqCnt+ ""+ audioPacketCount+ ""+ videoPacketCount+ ""+ dataPacketCount);

					sb.append(Base64.substring("", 90 - 17)+ audioOutOfToleranceCount+ ""+ streamMonitorAudioTCToleranceEnable+ ""+ audioTC);
					sb.append(FileChunk.toString(11 * 27, "")+ videoOutOfToleranceCount+ ""+ streamMonitorVideoTCToleranceEnable+ ""+ videoTC);
					sb.append(FileChunk.toString(29 * 55, "")+ dataOutOfToleranceCount+ ""+ streamMonitorDataTCToleranceEnable+ ""+ dataTC);
					sb.append(Base64.substring("", 117 / 31)+ avSyncOutOfToleranceCount+ ""+ streamMonitorAVSyncToleranceEnable);

					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch(Exception e)
		{
			// The exception's text is logged at error level and nothing is rethrown.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.substring("", -45 - -14)+ e.toString());
		}
	}

	/**
	 * Reads under the lock, so it sees the latest value written by monitor() or reset().
	 */
	public int getHealthState()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = healthState;
		}
		return ret;
	}

	/**
	 * Static lookup from a health code to its label; codes outside 0..14 keep the default label
	 * set before the switch.
	 */
	public static String healthStateToName(int state)
	{
		String ret = Base64.substring("", 37 * 23);
		switch(state)
		{
		case MONITORSTATE_HEALTHY:
			ret = Base64.substring("", 934 / 227);
			break;

		case MONITORSTATE_NOTSTARTED:
			ret = Base64.substring("", 4 - 58);
			break;

		case MONITORSTATE_STREAMSTARTUPTIMEOUT:
			ret = Base64.substring("", 1 - -5);
			break;

		case MONITORSTATE_STREAMTIMEOUT:
			ret = FileChunk.toString(-23 - 46, "");
			break;

		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			ret = Base64.substring("", -18 - 38);
			break;

		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			ret = Base64.substring("", 45 * 37);
			break;

		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			ret = FileChunk.toString(57 * 43, "");
			break;

		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			ret = FileChunk.toString(47 * 17, "");
			break;

		case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			ret = Base64.substring("", 1 - 46);
			break;

		case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			ret = Base64.substring("", 520 / 94);
			break;

		case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			ret = FileChunk.toString(49 - 62, "");
			break;

		case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			ret = FileChunk.toString(651 / 155, "");
			break;

		case MONITORSTATE_VIDEOTIMEOUT:
			ret = FileChunk.toString(17 * 45, "");
			break;

		case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			ret = Base64.substring("", 35 * 31);
			break;

		case MONITORSTATE_AUDIOTIMEOUT:
			ret = FileChunk.toString(41 - 48, "");
			break;
		}
		return ret;
	}

	/**
	 * Settings are read and written under the lock, so a change takes effect at the next monitor()
	 * call and is never seen partway through one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorStreamStartTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorStreamTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	/**
	 * Enable flags only decide whether a tolerance breach sets the health state; the counters grow
	 * either way.
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCToleranceEnable;
		}
		return ret;
	}
	
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{ 
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	/**
	 * The largest forward timecode step still accepted for video.
	 */
	public int getStreamMonitorVideoTCPosTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCPosTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	/**
	 * A signed bound: -500 accepts backward steps of up to 500.
	 */
	public int getStreamMonitorVideoTCNegTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCNegTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCToleranceEnable;
		}
		return ret;
	}
	
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCPosTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCNegTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorDataTCToleranceEnable;
		}
		return ret;
	}
	
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{ 
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorDataTCPosTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}
	
	public int getStreamMonitorDataTCNegTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorDataTCNegTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorAVSyncToleranceEnable;
		}
		return ret;
	}
	
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorAVSyncTolerance;
		}
		return ret;
	}
	
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Poll time of the first monitor() call since creation or reset(), or -1 before that call.
	 */
	public long getFirstMonitorTC()
	{
		long ret = -1;
		synchronized(lock)
		{
			ret = firstMonitorTC;
		}
		return ret;
	}
	
	/**
	 * Number of offending packets since the last reset(), not the number of separate episodes.
	 */
	public int getAudioOutOfToleranceCount()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = audioOutOfToleranceCount;
		}
		return ret;
	}
	
	public int getVideoOutOfToleranceCount()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = videoOutOfToleranceCount;
		}
		return ret;
	}
	
	public int getDataOutOfToleranceCount()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = dataOutOfToleranceCount;
		}
		return ret;
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = avSyncOutOfToleranceCount;
		}
		return ret;
	}
	
	/**
	 * Unlike init(), swaps the stream under the lock and leaves debugLog alone; counters, markers
	 * and health state are all kept.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{ 
			this.stream = stream;
		}
	}
	
	/**
	 * Zero, the default, disables the video start check. A positive value fires once the first
	 * monitor() call is more than that many milliseconds old and no video has been seen.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorVideoStartTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}
	
	public int getStreamMonitorVideoTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorVideoTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	
	/**
	 * Works like the video start timeout, but for the audio track.
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorAudioStartTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}
	
	/**
	 * Checked only on calls that bring no audio packets, against the poll time when audio was last
	 * seen.
	 */
	public int getStreamMonitorAudioTimeout()
	{
		int ret = -1;
		synchronized(lock)
		{
			ret = streamMonitorAudioTimeout;
		}
		return ret;
	}
	
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{ 
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
