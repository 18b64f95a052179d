package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video (ISO/IEC 14496-2): the visual object sequence and video object layer
 * headers that form its codec config, and the frame type of a video object plane.
 */
public class MPEG4Utils
{
	// pixel aspect ratios of aspect_ratio_info 1..5 (Table 6-12)
	private static final int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * The caller must leave three bytes readable from i; both scan loops below stop early enough
	 * for that.
	 */
	private static boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + len;
		// Stops while i + 4 < end so the byte after the start code (profile byte or VOL payload)
		// exists.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xff;
			if (code == 0xb0)
			{
				info.profile_and_level_indication = buf[i + 4] & 0xff;
				// For example, 0xf5 gives profile 15 and level 5.
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				try
				{
					decodeVOL(new BitReader(buf, i + 4, end - i - 4), info);
				}
				catch (Exception e)
				{
					// a truncated header leaves the fields read so far
				}
				// Only the first VOL is read; any later headers in the buffer are ignored.
				break;
			}
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled by the pixel aspect. For example, 704 wide at 12:11 gives 768;
		// integer division truncates.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		return info;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo info)
	{
		br.skip(1);
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1)
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.skip(3);
			if (br.getInt(1) == 1)
				br.skip(79);
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1);
		info.time_base_den = br.getInt(16);
		br.skip(1);
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			int bits = 1;
			// Reads the smallest bit count, at least 1, with 2^bits >= time_base_den. For example,
			// den 30000 needs 15 bits, and num 1001 then gives about 29.97 fps.
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		// Width, height and progressive flag are read only for shape 0; other shapes leave them 0.
		if (info.shape == 0)
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			// The flag is the inverse of the bit read: a 0 bit gives progressive_frame 1.
			info.progressive_frame = br.getInt(1) == 0 ? 1 : 0;
		}
	}

	/**
	 * The config headers of a frame: from the first visual object sequence, visual object or video
	 * object layer start code up to the first GOV or VOP; null if there is no VOL.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] buf = packet.toArray();
		if (buf == null)
			return null;
		int size = packet.getSize();
		int start = -1;
		boolean foundVOL = false;
		for (int i = 0; i + 3 < size; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xff;
			// Codes up to 0x2f, plus 0xb0 and 0xb5, count as config; start stays at the first of
			// them.
			if (code == 0xb0 || code == 0xb5 || code <= 0x2f)
			{
				if (start < 0)
					start = i;
				foundVOL |= code >= 0x20 && code <= 0x2f;
			}
			else if ((code == 0xb3 || code == 0xb6) && start >= 0)
			{
				// A GOV (0xb3) or VOP (0xb6) after the config ends the copy; without one the copy
				// runs to the packet end.
				size = i;
				break;
			}
		}
		if (!foundVOL)
			return null;
		byte[] config = new byte[size - start];
		System.arraycopy(buf, start, config, 0, config.length);
		return config;
	}

	/**
	 * Sets the frame type from the first VOP header: 1 for an I-VOP, 3 for a B-VOP, else 2.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int size = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return false;
		int frameType = 2;
		for (int i = 0; i + 4 < size; i++)
		{
			if (isStartCode(buf, i) && (buf[i + 3] & 0xff) == 0xb6)
			{
				// With no VOP start code in the packet, the type stays 2.
				int vopCodingType = (buf[i + 4] >> 6) & 3;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}
		packet.setFrameType(frameType);
		// Replaces all fragments with one covering the whole packet; the method returns true
		// whenever the buffer is non-null.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(buf, 0, size));
		return true;
	}
}
