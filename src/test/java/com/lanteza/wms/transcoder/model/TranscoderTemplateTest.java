/*
 * Tests the transcoder model without a running transcoder. A template XML file is loaded into a
 * TranscoderStream and its encodes and name groups are checked. Frame-size holders are computed
 * against source sizes, and a video session keeps one entry per distinct frame size. The audio
 * session's decoder frame reuse is traced step by step, and the bitrate calculator is fed
 * fixed-size packets until it stops measuring.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The transcoder's template, stream-name groups, frame-size rules and source bitrate measure. LiveStreamTranscoder itself is the
 * licence check (its constructor refuses), so the test starts behind it, with the template loader.
 */
public class TranscoderTemplateTest
{
	/**
	 * Three encodes: 360p transcodes video with pass-through audio, source passes both through,
	 * and off is disabled with its audio disabled; group all lists 360p and source.
	 */
	private static final String TEMPLATE = "<Root><Transcode><Encodes>"
		+ "<Encode><Enable>true</Enable><Name>360p</Name><StreamName>mp4:360p</StreamName>"
		+ "<Video><Codec>7</Codec><Bitrate>850000</Bitrate><FrameSize><FitMode>fit-height</FitMode><Width>640</Width><Height>360</Height></FrameSize></Video>"
		+ "<Audio><Codec>PassThru</Codec></Audio></Encode>"
		+ "<Encode><Enable>true</Enable><Name>source</Name><Video><Codec>PassThru</Codec></Video><Audio><Codec>PassThru</Codec></Audio></Encode>"
		+ "<Encode><Enable>false</Enable><Name>off</Name><Audio><Codec>Disable</Codec></Audio></Encode>"
		+ "</Encodes><StreamNameGroups><StreamNameGroup><StreamName>all</StreamName><Members>"
		+ "<Member><EncodeName>360p</EncodeName></Member><Member><EncodeName>source</EncodeName></Member>"
		+ "</Members></StreamNameGroup></StreamNameGroups></Transcode></Root>";

	@Test
	public void templateDefinesEncodesAndNameGroups() throws Exception
	{
		File file = File.createTempFile("transcode", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), TEMPLATE.getBytes("UTF-8"));

		TranscoderStream stream = new TranscoderStream();
		// The template location is passed as a URL string, so the temp file is given as a file:
		// URL.
		TranscoderStreamUtils.loadTemplate(null, stream, file.toURI().toURL().toString());

		// The disabled encode still counts as a destination; off has no video and disabled audio,
		// so it adds to none of the three encode counts.
		assertEquals(3, stream.getDestinations().size());
		assertEquals(1, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(2, stream.getCountOfPassThroughAudioEncodes());
		TranscoderStreamDestination encode = stream.getDestination("360p");
		assertEquals("mp4:360p", encode.getStreamName());
		assertEquals(850000, encode.getVideo().getBitrate());
		assertTrue(stream.getDestination("off").isAudioDisable());
		assertTrue(!stream.getDestination("off").isEnable());
		TranscoderStreamNameGroup group = stream.getNameGroups().getNameGroup("all");
		assertNotNull(group);
		assertEquals(2, group.getMemberCount());
	}

	/**
	 * Wraps a requested size in a holder and computes the output size for the given source
	 * dimensions.
	 */
	private static TranscoderVideoFrameSizeHolder sized(int width, int height, int fitMode, int[] crop, long srcWidth, long srcHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, fitMode, crop, null, TranscoderStream.FOURCC_YV12));
		holder.calculateActualSize(srcWidth, srcHeight);
		return holder;
	}

	@Test
	public void frameSizeFitModesKeepTheSourceAspect()
	{
		// Fit-height keeps height 360 and scales width by the source aspect: 1920 * 360 / 800 =
		// 864.
		TranscoderVideoFrameSizeHolder fitHeight = sized(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, 1920, 800);
		assertEquals(864, fitHeight.getActualWidth());
		assertEquals(360, fitHeight.getActualHeight());

		// Fit-width keeps width 640: 800 * 640 / 1920 = 266.67, truncated to 266.
		TranscoderVideoFrameSizeHolder fitWidth = sized(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, 1920, 800);
		assertEquals(640, fitWidth.getActualWidth());
		assertEquals(266, fitWidth.getActualHeight());

		// Match-source takes the source size less the crop, the first two values from the width
		// and the last two from the height: 1280 - 20 = 1260, 720 - 40 = 680.
		TranscoderVideoFrameSizeHolder cropped = sized(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, new int[] {10, 10, 20, 20}, 1280, 720);
		assertEquals(1260, cropped.getActualWidth());
		assertEquals(680, cropped.getActualHeight());
	}

	@Test
	public void encodersWithTheSameFrameSizeShareOneScaledFrame()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12));
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12));
		session.addEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, new int[] {0, 0, 8, 8}, null, TranscoderStream.FOURCC_YV12));
		// The two equal sizes collapse into one entry and the cropped size stays apart; a fresh
		// equal size finds the first stored object.
		assertEquals(2, session.getEncoderFrameSizes().size());
		assertSame(session.getEncoderFrameSizes().get(0), session.getEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, 3, null, null, TranscoderStream.FOURCC_YV12)));
	}

	@Test
	public void decoderBuffersAreReusedOnlyWhenEveryEncoderIsDone()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		// Frame 0 will wait on two encoders and frame 1 on one; while any count is above zero the
		// next frame is -1, even after frame 1's reaches zero, and only the last mark on frame 0
		// yields 2.
		session.setDecoderTotalFrames(2);
		assertEquals(0, session.getDecoderNextFrame());
		session.incDecoderSentFrames();
		session.addEncoderFrameCounter(0, 2);
		session.incDecoderSentFrames();
		session.addEncoderFrameCounter(1, 1);
		assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(1);
		assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(2, session.getDecoderNextFrame());
	}

	@Test
	public void sourceBitrateCountsTheBytesOfTheMeasuredWindow()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		// Video packets of 6000 bytes arrive every 500 ms until the calculator stops measuring:
		// 12000 bytes a second is 96000 bits a second.
		for (long t = 0; calculator.isCalculating(); t += 500)
		{
			AMFPacket packet = new AMFPacket(9, 0, 6000);
			packet.setAbsTimecode(t);
			calculator.handlePacket(null, packet);
		}
		assertEquals(96000, calculator.getVideoBitrate());
	}
}
