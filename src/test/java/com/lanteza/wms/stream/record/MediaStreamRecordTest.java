package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.LiveRecordTestHost;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packets published into a MediaStreamRecord, then written by the FLV and MP4 writers.
 * The MP4 writer stops at MediaWriterH264.java:312 "mediaFile = new RandomAccessFile(filePathFull,
 * Base64.substring("", -47 - -21));": the file mode is a hidden (empty) string. Its box type names
 * (QTWriterUtils.stopAtom's type, QTWriterContext's brands) are hidden too, so only the sample data
 * it places after the file header is checked, written by the writer's own steps on files opened
 * read-write.
 * The record writer thread stops at MediaStreamRecordWriter.java:60
 * "listAudioPackets = (List)map.get(Base64.substring("", 29 * 59));": every key of its hand-over
 * map is a hidden (empty) string, so the map holds one Boolean and the cast fails. The writers are
 * therefore called the way that thread calls them, with the lists RecordReceiver builds.
 */
public class MediaStreamRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LiveRecordTestHost host;

	// audio: AAC config, two AAC frames; video: AVC config, key frame, inter frame
	static final byte[][] AUDIO = {{(byte)0xAF, 0, 0x12, 0x10}, {(byte)0xAF, 1, 0x21, 0x22, 0x23}, {(byte)0xAF, 1, 0x31, 0x32}};
	static final long[] AUDIO_TC = {0, 0, 23};
	static final byte[][] VIDEO = {{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, (byte)0xCE},
		{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88}, {0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, (byte)0x9A}};
	static final long[] VIDEO_TC = {0, 0, 40};

	@Before
	public void setUp()
	{
		host = new LiveRecordTestHost(folder.getRoot());
		host.addStreamType("record", MediaStreamRecord.class, null);
		host.addMediaWriter("flv", MediaWriterFLV.class);
		host.addMediaWriter("mp4", MediaWriterH264.class);
	}

	private IMediaStream publishRecord(String ext)
	{
		IMediaStream stream = host.streams.getStreamClientless(1, "record");
		stream.setName("rec", ext);
		stream.startPublishing();
		for (int i = 0; i < AUDIO.length; i++)
		{
			LiveRecordTestHost.publish(stream, packet(8, AUDIO[i], AUDIO_TC[i]));
			LiveRecordTestHost.publish(stream, packet(9, VIDEO[i], VIDEO_TC[i]));
		}
		return stream;
	}

	static AMFPacket packet(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** The lists RecordReceiver hands on: payloads and timecodes relative to the one before. */
	private static List<Object>[] writerLists()
	{
		@SuppressWarnings("unchecked")
		List<Object>[] lists = new List[7];
		for (int i = 0; i < lists.length; i++)
			lists[i] = new ArrayList<Object>();
		for (int i = 0; i < AUDIO.length; i++)
		{
			lists[0].add(ByteBuffer.wrap(AUDIO[i].clone()));
			lists[3].add(new Long(AUDIO_TC[i] - (i == 0 ? 0 : AUDIO_TC[i - 1])));
			lists[1].add(ByteBuffer.wrap(VIDEO[i].clone()));
			lists[4].add(new Long(VIDEO_TC[i] - (i == 0 ? 0 : VIDEO_TC[i - 1])));
		}
		return lists;
	}

	private void write(IMediaStream stream, String type)
	{
		IMediaWriter writer = MediaWriterFactory.getInstance(host.mediaWriters, type, stream);
		List<Object>[] l = writerLists();
		writer.writePackets(l[0], l[1], l[2], l[3], l[4], l[5], l[6], true, true);
	}

	@Test
	public void recordsPublishedPacketsAsFLVTags() throws Exception
	{
		IMediaStream stream = publishRecord("flv");
		assertEquals(10, stream.getPublishAudioCodecId());
		assertEquals(7, stream.getPublishVideoCodecId());

		write(stream, "flv");

		DataInputStream in = new DataInputStream(new FileInputStream(new File(folder.getRoot(), "rec.flv")));
		byte[] header = new byte[13];
		in.readFully(header);
		assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, header);

		List<Integer> types = new ArrayList<Integer>();
		List<Long> timecodes = new ArrayList<Long>();
		List<byte[]> payloads = new ArrayList<byte[]>();
		while (in.available() > 0)
		{
			int type = in.readUnsignedByte();
			int size = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			long tc = (in.readUnsignedByte() << 16) | in.readUnsignedShort() | (in.readUnsignedByte() << 24);
			in.skipBytes(3);
			byte[] payload = new byte[size];
			in.readFully(payload);
			assertEquals(size + 11, in.readInt());
			types.add(type);
			timecodes.add(tc);
			payloads.add(payload);
		}
		in.close();

		// onMetaData script tag, the empty first audio tag, then by timecode with video first on a tie
		assertEquals("[18, 8, 9, 9, 8, 8, 8, 9]", types.toString());
		assertEquals("[0, 0, 0, 0, 0, 0, 23, 40]", timecodes.toString());
		assertEquals(0, payloads.get(1).length);
		byte[][] expected = {VIDEO[0], VIDEO[1], AUDIO[0], AUDIO[1], AUDIO[2], VIDEO[2]};
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], payloads.get(i + 2));
	}

	/** A tag past 24 bits of timecode (about 4.6 hours in) keeps the upper byte the tag header extends it by. */
	@Test
	public void readsFLVTagTimecodeBeyondTwentyFourBits() throws Exception
	{
		// audio tag: size 2, timecode 0x000010 extended by 0x01, stream id 0, payload, previous tag size
		byte[] tag = {8, 0, 0, 2, 0, 0, 0x10, 1, 0, 0, 0, (byte)0xAF, 1, 0, 0, 0, 13};
		assertEquals(0x01000010L, FLVUtils.readChunk(new ByteArrayInputStream(tag)).getTimecode());
		assertEquals(0x01000010L, FLVUtils.readChunk((java.io.DataInput)new DataInputStream(new ByteArrayInputStream(tag))).getTimecode());
	}

	@Test
	public void writesMP4SampleDataIntoTheMediaData() throws Exception
	{
		IMediaStream stream = publishRecord("mp4");
		write(stream, "mp4");
		File file = new File(folder.getRoot(), "rec.mp4");

		QTWriterContext context = new QTWriterContext();
		RandomAccessFile mp4 = new RandomAccessFile(file, "rw");
		RandomAccessFile tmp = new RandomAccessFile(folder.newFile("rec.tmp"), "rw");
		context.setTmpOut(tmp);
		QTWriterUtils.writeNewFileHeader(mp4, context);
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrack audio = context.getAudioTrack();
		// as MediaWriterH264 adds them: the FLV tag headers (5 bytes video, 2 bytes AAC) are left out
		for (int i = 1; i < VIDEO.length; i++)
		{
			video.addPacket(mp4, VIDEO[i], 5, VIDEO[i].length - 5, VIDEO[i][0] == 0x17, video.millisToTimecode(VIDEO_TC[i]));
			audio.addPacket(mp4, AUDIO[i], 2, AUDIO[i].length - 2, false, audio.millisToTimecode(AUDIO_TC[i]));
		}
		QTWriterUtils.flush(mp4, tmp, context);
		assertEquals(2, video.getTotalSampleCount());
		assertEquals(2, audio.getTotalSampleCount());

		byte[] mdat = new byte[17];
		mp4.seek(context.getMdatLocation());
		mp4.readFully(mdat);
		mp4.close();
		tmp.close();
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0x65, (byte)0x88, 0, 0, 0, 2, 0x41, (byte)0x9A, 0x21, 0x22, 0x23, 0x31, 0x32}, mdat);
	}
}
