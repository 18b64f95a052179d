package com.lanteza.wms.media;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.util.PacketFragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The format rules the file and live jobs rest on: H.264 SPS and avcC, NAL units, SEI, MP3 frame
 * headers, AAC config.
 */
public class MediaFormatsTest
{
	// Baseline, level 3.0, 320x240, SAR 12:11, 25 fps; holds an emulation prevention byte (00 00 03)
	public static final byte[] SPS_320X240 = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xf4, 0x0a, 0x0f, (byte)0xd8, 0x10, (byte)0x80,
		0x00, 0x00, 0x03, 0x00, (byte)0x80, 0x00, 0x00, 0x19, 0x42};
	// High, level 4.0, 120x68 macroblocks cropped by 8 lines to 1920x1080
	static final byte[] SPS_1080 = {0x67, 0x64, 0x00, 0x28, (byte)0xac, (byte)0xe5, 0x01, (byte)0xe0, 0x08, (byte)0x9f, (byte)0x95};
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	public static byte[] avcc(byte[] sps)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = new ArrayList<byte[]>(Arrays.asList(PPS));
		return H264Utils.codecConfigInfoToAVCC(info);
	}

	@Test
	public void decodesSpsOfAvcc()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(SPS_320X240));
		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		assertEquals(349, info.displayWidth);
		assertEquals(25.0, info.frameRate, 0.001);

		info = H264Utils.decodeAVCC(avcc(SPS_1080));
		assertEquals(100, info.profileIDC);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc(SPS_1080), 0, avcc(SPS_1080).length);
		assertArrayEquals(SPS_1080, parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
		assertEquals("640028", parts.getProfileLevelIdStr());
		assertNull(H264Utils.decodeAVCC(new byte[]{1, 66}, 0));
	}

	@Test
	public void readsNalUnits()
	{
		// two-byte lengths: a non-reference slice and an IDR slice
		byte[] frame = {0, 2, 0x01, 0x11, 0, 3, 0x65, 0x22, 0x33};
		assertEquals(1, H264Utils.extractFrameType(frame, 0, frame.length, 2));
		assertEquals(3, H264Utils.extractFrameType(frame, 0, 4, 2));
		byte[] fixed = H264Utils.fixNALUnitSizeLen(frame, 0, frame.length, 2, 4);
		assertArrayEquals(new byte[]{0, 0, 0, 2, 0x01, 0x11, 0, 0, 0, 3, 0x65, 0x22, 0x33}, fixed);

		// a start code inside a 4-byte length-prefixed unit becomes a unit of its own
		byte[] mixed = {0x17, 1, 0, 0, 0, 0, 0, 0, 9, 0x06, 0x05, 0, 0, 0, 1, 0x65, 0x44, 0x55};
		byte[] split = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 3);
		assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x06, 0x05, 0, 0, 0, 3, 0x65, 0x44, 0x55}, split);
	}

	@Test
	public void extractsAndInjectsSeiMessages()
	{
		// FLV video header, SEI unit (type 5 payload of 2 bytes, RBSP stop), IDR unit
		byte[] data = {0x17, 1, 0, 0, 0, 0, 0, 0, 6, 0x06, 0x05, 0x02, 0x11, 0x22, (byte)0x80, 0, 0, 0, 2, 0x65, 0x01};
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.setDataBuffer(data);
		H264SEIMessages sei = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, sei.getMessageCount());
		assertEquals(5, sei.getPayloadType(0));
		assertArrayEquals(new byte[]{0x11, 0x22}, sei.getPayload(0));
		assertFalse(sei.isModified());

		sei.setPayload(0, new byte[]{0x33});
		assertTrue(sei.isModified());
		sei.injectSEIMessages(packet, 4);
		assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x06, 0x05, 0x01, 0x33, (byte)0x80, 0, 0, 0, 2, 0x65, 0x01}, packet.getData());

		packet.setDataBuffer(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x01});
		assertNull(H264SEIMessages.extractSEIMessages(packet, 4));
	}

	/** MPEG-1 layer III, 128 kbps, 44.1 kHz, stereo: 417-byte frames. */
	public static byte[] mp3Frames(int junk, int frames)
	{
		byte[] data = new byte[junk + frames * 417];
		for (int i = 0; i < frames; i++)
		{
			int pos = junk + i * 417;
			data[pos] = (byte)0xff;
			data[pos + 1] = (byte)0xfb;
			data[pos + 2] = (byte)0x90;
			data[pos + 3] = 0x00;
		}
		return data;
	}

	@Test
	public void readsMp3FrameHeaders()
	{
		int header = 0xfffb9000;
		assertTrue(MP3Utils.isValidHeader(header));
		assertEquals(3, MP3Utils.getLayer(header));
		assertEquals(128000, MP3Utils.getBitrate(header));
		assertEquals(44100, MP3Utils.getSampleRate(header));
		assertEquals(417, MP3Utils.getFrameSize(header));
		assertEquals(1152, MP3Utils.getSamplesPerFrame(header));
		// MPEG-2 layer III, 64 kbps, 22.05 kHz, mono
		int mpeg2 = 0xfff380c0;
		assertEquals(208, MP3Utils.getFrameSize(mpeg2));
		assertEquals(576, MP3Utils.getSamplesPerFrame(mpeg2));
		assertEquals(1, MP3Utils.getChannels(mpeg2));
		assertFalse(MP3Utils.isValidHeader(0xfffbf000));
		assertEquals(34, MP3Utils.layerToObjectType(3));

		// a lone sync word in the junk before the frames is not a frame
		byte[] data = mp3Frames(30, 3);
		data[5] = (byte)0xff;
		data[6] = (byte)0xfb;
		data[7] = (byte)0x90;
		assertEquals(30, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 128000));
		assertEquals(3, MP3Utils.getLayer(data, 0, data.length));
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[500], 0, 500, 0));
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xff, (byte)0xfb, (byte)0x90, 0});
		assertEquals(0x55, wfx[0]);
		assertEquals(16000, (wfx[8] & 0xff) | (wfx[9] & 0xff) << 8);
	}

	@Test
	public void readsId3Frames()
	{
		// synchronized text: UTF-8, "eng", milliseconds, lyrics; "a" at 10 ms, "b" at 20 ms up to the frame end
		byte[] sylt = {3, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText text = new ID3V2FrameSynchronizedText("SYLT", 0);
		text.deserializeBody(sylt, 0, sylt.length);
		assertEquals(2, text.getContentDescriptors().size());
		assertEquals("b", text.getContentDescriptors().get(1).getValue());
		assertEquals(20, text.getContentDescriptors().get(1).getTimecode());

		// text information in UTF-16 with a byte order mark and a terminating zero
		byte[] tit2 = {1, (byte)0xff, (byte)0xfe, 'h', 0, (byte)0xe9, 0, 0, 0};
		ID3V2FrameTextInformation title = new ID3V2FrameTextInformation("TIT2");
		title.deserializeBody(tit2, 0, tit2.length);
		assertEquals("h\u00e9", title.getValue());
	}

	@Test
	public void readsAacConfig()
	{
		// AAC LC, rate index 4 (44.1 kHz), 2 channels
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, config.getProfileObjectType());
		assertEquals(4, config.getRateIndex());
		assertEquals(2, config.getChannels());
	}

	@Test
	public void readsMpeg4VideoObjectLayer()
	{
		// visual object sequence (simple profile, level 3), VOL: 320x240, 30000/1001 fps fixed rate
		byte[] config = {0x00, 0x00, 0x01, (byte)0xb0, 0x03, 0x00, 0x00, 0x01, 0x20, 0x00, (byte)0x84, 0x5d, 0x4c, 0x30, 0x7d, 0x30,
			(byte)0xa0, 0x41, (byte)0xe1, 0x40};
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, config);
		assertEquals(320, info.getFrameWidth());
		assertEquals(240, info.getFrameHeight());
		assertEquals(29.97, info.getFrameRate(), 0.01);
		assertEquals(3, info.getLevel());
		assertEquals(240, CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, avcc(SPS_320X240)).getFrameHeight());
	}

	@Test
	public void splitsMpeg2FramesAtTheSequenceHeader()
	{
		// I picture, sequence header, P picture: the header opens the second frame
		byte[] es = {0, 0, 1, 0, 0, 0x08, 0x11, 0x22, 0, 0, 1, (byte)0xb3, 0x14, 0x00, (byte)0xf0, 0x13, 0x33,
			0, 0, 1, 0, 0, 0x10, 0x44, 0x55};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(es, 0, es.length));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(8, frames.get(0).getSize());
		assertEquals(1, frames.get(0).getFrameType());
		assertArrayEquals(Arrays.copyOfRange(es, 8, es.length), frames.get(1).toArray());
		assertEquals(1040, frames.get(1).getTimecodeMillis());
	}

	@Test
	public void trexMarksAudioSamplesAsSyncSamples()
	{
		// an audio track: its trun carries no per-sample flags, so the trex defaults hold for each sample
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.trackType = 8;
		byte[] trex = new byte[MP4FragmentWriter.getTREXSize(media)];
		assertEquals(trex.length, MP4FragmentWriter.writeAtomTREX(trex, 0, new MP4FragmentWriterContext(), media));
		assertEquals(media.trackId, ByteBuffer.wrap(trex).getInt(12));
		assertEquals(0, ByteBuffer.wrap(trex).getInt(28));
	}
}
