/*
 * play picks one of two paths. With no RTP stream, or a live one, it defers to LivePlayer.
 * Otherwise it turns elapsed wall clock time into a play timecode, fills vodPackets up to
 * VODREADAHEAD past that timecode and sends each buffered packet that is already due. The VOD
 * buffer, cursor and clock are touched only inside the inherited lock. The sequence getters fall
 * back to 1 when the stream, track or packetizer is missing.
 */
package com.lanteza.wms.stream.rtp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;

/**
 * Sends the packets of a played stream as RTP: live packets come from the live player, file (VOD) packets are read
 * ahead from the RTP stream's media reader and sent in real time from the start point set by resetVODThrottling.
 * Each packet goes through the packetizer of its RTP track.
 */
public class RTPPlayer extends LivePlayer
{
	/**
	 * Read-ahead distance in packet timecode units: with a play timecode of 5000, packets are read
	 * up to 6000.
	 */
	public static final int VODREADAHEAD = 1000;

	private LinkedList<AMFPacket> vodPackets = new LinkedList<AMFPacket>();
	private PlaylistCursor vodCursor = new PlaylistCursor();
	private PlaylistWriteControl vodWriteControl = new PlaylistWriteControl();
	/**
	 * Limit of the last read; a request at or below it reads nothing.
	 */
	private long vodReadTC = 0;
	private boolean vodEnd = false;
	private long vodStartTC = 0;
	/**
	 * This is -1 until a start is set, so the first VOD play call starts the clock at vodStartTC.
	 */
	private long vodStartTime = -1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	private RTPStream getRTPStream()
	{
		IMediaStream parent = stream.getParent();
		return parent == null ? null : parent.getRTPStream();
	}

	private RTPTrack getTrack(RTPStream rtpStream, AMFPacket packet)
	{
		// When the stream has a single stream track, that track carries every packet type.
		// Otherwise audio and video go to their own tracks, and other packets get no track.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null && packet.isAudio())
			track = rtpStream.getAudioTrack();
		else if (track == null && packet.isVideo())
			track = rtpStream.getVideoTrack();
		return track;
	}

	private int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	@Override
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj sendObj, byte[] buf, int chunkSize)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 0;
		RTPTrack track = getTrack(rtpStream, packet);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		// A packet is counted only once a packetizer exists. Packets with no track or no
		// packetizer return 0 and are not counted.
		packetsSent++;
		return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}

	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return super.play(out, audioObj, videoObj, dataObj, totals);

		int written = 0;
		synchronized (lock)
		{
			long now = System.currentTimeMillis();
			if (vodStartTime < 0)
				resetVODThrottling(vodStartTC);
			// Elapsed wall clock time is added to the start timecode. For example, started at
			// timecode 2000 and 1500 ms later, playTC is 3500: packets up to 3500 are sent and
			// reading goes up to 4500.
			long playTC = vodStartTC + (now - vodStartTime);
			readVODPackets(rtpStream, playTC + VODREADAHEAD);
			while (!vodPackets.isEmpty() && vodPackets.getFirst().getAbsTimecode() <= playTC)
			{
				AMFPacket packet = vodPackets.removeFirst();
				written += packetOutput(out, stream.getParent(), packet, packet.getAbsTimecode(), null, null, 0);
			}
		}
		return written;
	}

	private void readVODPackets(RTPStream rtpStream, long maxTC)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		// Nothing is read once the reader has reported its end, or when the limit has not moved
		// past the previous one.
		if (mediaReader == null || vodEnd || maxTC <= vodReadTC)
			return;
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		vodWriteControl.setMaxTC(maxTC);
		mediaReader.writePackets(packets, vodCursor, vodWriteControl, results, new long[8], null);
		vodPackets.addAll(packets);
		vodReadTC = maxTC;
		// Once the reader reports its end, later reads and peeks stop asking it for more.
		vodEnd = results.isHitEnd();
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int count)
	{
		synchronized (lock)
		{
			// Reads further ahead in VODREADAHEAD steps until enough packets are buffered or the
			// reader ends. The returned copy leaves vodPackets untouched.
			while (vodPackets.size() < count && !vodEnd && rtpStream.getMediaReader() != null)
				readVODPackets(rtpStream, vodReadTC + VODREADAHEAD);
			return new ArrayList<AMFPacket>(vodPackets.subList(0, Math.min(count, vodPackets.size())));
		}
	}

	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = startTC;
			vodStartTime = System.currentTimeMillis();
			// Packets before the new start are dropped so that play does not send them at once;
			// later packets stay buffered.
			while (!vodPackets.isEmpty() && vodPackets.getFirst().getAbsTimecode() < startTC)
				vodPackets.removeFirst();
		}
	}
}
