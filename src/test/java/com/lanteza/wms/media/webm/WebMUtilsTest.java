package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

/**
 * The EBML track entries WebMUtils writes for live WebM packets are read back by its parser.
 */
public class WebMUtilsTest
{
	@Test
	public void videoTrackEntryRoundTrip()
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setDisplayWidth(640);
		info.setDisplayHeight(360);
		info.setFrameRate(25.0);
		// The last argument leaves that many bytes free at the front for the FLV header.
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(info, 1, 5);
		// TrackEntry id 0xAE after the five bytes left for the FLV video header
		assertEquals(0xAE, track[5] & 0xFF);

		// Reading starts past the reserved bytes.
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		assertEquals(640, read.getDisplayWidth());
		assertEquals(360, read.getDisplayHeight());
		assertEquals(25.0, read.getFrameRate(), 0.001);
	}

	@Test
	public void audioTrackEntryRoundTrip()
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setAudioChannels(2);
		info.setAudioSampleFrequency(48000);
		info.setCodecConfig(new byte[] {1, 2, 3});
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(info, 2, 2);

		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 2, track.length - 2);
		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		// The codec private data comes back with all 3 of its bytes.
		assertEquals(3, read.getCodecConfig().length);
	}
}
