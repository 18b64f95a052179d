package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages (payload type and payload) of the SEI NAL units of an FLV H.264 video packet.
 * A listener that changes a payload marks the messages modified; injectSEIMessages then writes
 * them back into the packet as one SEI NAL unit.
 */
public class H264SEIMessages
{
	/**
	 * The FLV AVC tag body header: a frame type/codec byte, a packet type byte and a 3-byte
	 * composition time.
	 */
	private static final int FLV_VIDEO_HEADER_SIZE = 5;

	private List<Integer> payloadTypes = new ArrayList<Integer>();
	private List<byte[]> payloads = new ArrayList<byte[]>();
	private boolean modified = false;

	public int getMessageCount()
	{
		return payloads.size();
	}

	public int getPayloadType(int index)
	{
		return payloadTypes.get(index).intValue();
	}

	public byte[] getPayload(int index)
	{
		return payloads.get(index);
	}

	public void setPayload(int index, byte[] payload)
	{
		payloads.set(index, payload);
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	/**
	 * @return the messages, or null when the packet holds no SEI NAL unit
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		if (data == null || packet.getSize() <= FLV_VIDEO_HEADER_SIZE)
			return null;
		H264SEIMessages messages = null;
		for (int[] nal : H264Utils.findNALUnits(data, FLV_VIDEO_HEADER_SIZE, packet.getSize() - FLV_VIDEO_HEADER_SIZE, nalUnitLen))
		{
			// A unit shorter than 2 bytes has no payload after the NAL header byte.
			if (nal[1] < 2 || (data[nal[0]] & 0x1f) != H264Utils.NALTYPE_SEI)
				continue;
			if (messages == null)
				messages = new H264SEIMessages();
			// Skips the NAL header byte and strips emulation prevention bytes so that sizes count
			// real payload bytes.
			byte[] rbsp = H264Utils.nalToRBSP(data, nal[0] + 1, nal[1] - 1);
			int pos = 0;
			// each message: type and size coded as runs of 0xff plus a last byte; 0x80 ends the RBSP
			while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
			{
				int type = 0;
				// For example, type 5 is the single byte 05, and type 300 is ff 2d (255 + 45).
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					type += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				type += rbsp[pos++] & 0xff;
				int size = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					size += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				size += rbsp[pos++] & 0xff;
				// An overrunning message ends parsing of this NAL unit. Messages read before it
				// are kept.
				if (pos + size > rbsp.length)
					break;
				byte[] payload = new byte[size];
				System.arraycopy(rbsp, pos, payload, 0, size);
				pos += size;
				messages.payloadTypes.add(Integer.valueOf(type));
				messages.payloads.add(payload);
			}
		}
		return messages;
	}

	private static void writeValue(ByteArrayOutputStream out, int value)
	{
		// Inverse of the parse loop. 255 becomes ff 00, because a lone ff would continue the run.
		while (value >= 0xff)
		{
			out.write(0xff);
			value -= 0xff;
		}
		out.write(value);
	}

	/**
	 * Replaces the SEI NAL units of the packet with one that holds these messages.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (int i = 0; i < payloads.size(); i++)
		{
			writeValue(rbsp, getPayloadType(i));
			writeValue(rbsp, payloads.get(i).length);
			rbsp.write(payloads.get(i), 0, payloads.get(i).length);
		}
		// 0x80 is the RBSP trailing bits: a stop bit followed by zero alignment.
		rbsp.write(0x80);

		// emulation prevention: 00 00 followed by 00..03 gets an 03 in between
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		// The NAL header byte is nal_ref_idc 0 with type SEI.
		nal.write(H264Utils.NALTYPE_SEI);
		int zeros = 0;
		for (byte b : rbsp.toByteArray())
		{
			// This is checked before b is written, so a 00 00 03 already in the payload also gets
			// an extra 03.
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			nal.write(b);
		}
		byte[] seiNal = nal.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream(packet.getSize() + seiNal.length);
		out.write(data, 0, FLV_VIDEO_HEADER_SIZE);
		// The first SEI unit's slot takes the new SEI and later SEI units are dropped. If the
		// packet holds no SEI unit, the messages are not written at all.
		boolean written = false;
		for (int[] unit : H264Utils.findNALUnits(data, FLV_VIDEO_HEADER_SIZE, packet.getSize() - FLV_VIDEO_HEADER_SIZE, nalUnitLen))
		{
			// The unit[1] > 0 check avoids reading a header byte from an empty unit.
			boolean isSEI = unit[1] > 0 && (data[unit[0]] & 0x1f) == H264Utils.NALTYPE_SEI;
			if (isSEI && written)
				continue;
			byte[] src = isSEI ? seiNal : data;
			int offset = isSEI ? 0 : unit[0];
			int len = isSEI ? seiNal.length : unit[1];
			// The big-endian length prefix in nalUnitLen bytes matches what findNALUnits reads.
			for (int i = nalUnitLen - 1; i >= 0; i--)
				out.write((len >> (8 * i)) & 0xff);
			out.write(src, offset, len);
			written |= isSEI;
		}
		// Bytes after the last complete NAL unit are not carried over.
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}
}
