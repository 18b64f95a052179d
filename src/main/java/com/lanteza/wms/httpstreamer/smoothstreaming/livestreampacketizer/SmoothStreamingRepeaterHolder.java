/*
 * Describes one repeater item and rebuilds it from bytes with deserialize; only repeater types 2,
 * 3 and 100 carry a body, filling in the media packet, the fragment header with audio or video
 * info, or the message. The sequence is not in the bytes: it stays -1 until setSequence, and the
 * repeater list numbers items as it adds them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// one item a repeater origin sends to its edges for an audio (type 8) or video (type 9) track. Repeater types:
// 1 fragment start, 2 media packet, 3 fragment header, 4 fragment end, 5 clear, 6 PlayReady key, 100 message
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Stays -1 until a repeater list stamps the item; the list compares it to pick out items after
	 * a given sequence.
	 */
	private long sequence = -1;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	// an item as an origin sends it: repeaterType(1) type(1) fragmentId(8) startTime(8) endTime(8) then per type:
	// 2 timecode(8) ctts(4) frameType(4) size(4) data; 3 header size(4) header, media info size(4) media info; 100 message (UTF)
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
			SmoothStreamingRepeaterHolder h = new SmoothStreamingRepeaterHolder();
			h.repeaterType = in.readByte();
			h.type = in.readByte();
			h.fragmentId = in.readLong();
			h.startTime = in.readLong();
			h.endTime = in.readLong();
			// Types 1, 4, 5 and 6 have no case here, so their items carry only the common header
			// fields.
			switch (h.repeaterType)
			{
				case 2:
					h.mediaPacket = new SmoothStreamingMediaPacket();
					// The packet's type comes from the common header byte, not from its own body.
					h.mediaPacket.setType(h.type);
					h.mediaPacket.setTimecode(in.readLong());
					h.mediaPacket.setCTTS(in.readInt());
					h.mediaPacket.setFrameType(in.readInt());
					// The 4-byte size sets the frame array, and readFully fails if fewer bytes
					// follow, which ends in a null return.
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					// The whole frame becomes a single fragment of the packet's list.
					h.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(frame, 0, frame.length));
					break;
				case 3:
					byte[] header = new byte[in.readInt()];
					in.readFully(header);
					h.fragmentHeader = new SmoothStreamingFragmentHeader();
					h.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
					byte[] info = new byte[in.readInt()];
					in.readFully(info);
					// Type 8 selects audio info; every other track type, not only 9, is read as
					// video info.
					if (h.type == 8)
						h.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
					else
						h.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(info, 0, info.length);
					break;
				case 100:
					h.repeaterMessage = in.readUTF();
					break;
			}
			return h;
		}
		catch (Exception e)
		{
			// Any read failure, such as a truncated record or a negative array size, yields null,
			// so callers must check for it.
			return null;
		}
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
