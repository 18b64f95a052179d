/*
 * Turns a transcoder template read from a URL into the destinations, source decode settings and
 * stream name groups of a TranscoderStream. It also converts fourcc, fit-mode and profile values
 * to and from their strings. loadTemplate walks the parsed DOM with private helpers. These find
 * direct child elements by tag name, ignoring case, and read their trimmed text as strings, ints,
 * booleans or four-int arrays. They fall back to defaults when an element is absent or empty. For
 * each Encode, loadTemplate fills a destination's video and audio parts, runs their init and
 * stores the destination by name. Source settings and name groups follow, and any exception is
 * logged and ends the load.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationBase;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a transcoder template: an XML file whose Transcode element holds Encodes (each Encode with Enable,
 * Name, StreamName, Video and Audio settings), a Decode element for the source, and StreamNameGroups.
 */
public class TranscoderStreamUtils
{
	public static boolean doesTemplateExist(String templateURL)
	{
		try
		{
			// Only opening the stream is tested and nothing is read; any exception, such as a
			// malformed URL or an open that fails, yields false.
			InputStream in = new URL(templateURL).openStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static String fourccToString(int fourcc)
	{
		StringBuffer sb = new StringBuffer();
		// Bytes are taken low byte first, so 0x31637661 yields "avc1".
		for (int i = 0; i < 4; i++)
			sb.append((char)((fourcc >> (8 * i)) & 0xff));
		return sb.toString();
	}

	public static String frameSizeFitModeToString(int fitMode)
	{
		// Any value that is not one of the six constants gives "unknown".
		switch(fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				return "letterbox";
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				return "fit-width";
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				return "fit-height";
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				return "crop";
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				return "stretch";
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				return "match-source";
		}
		return "unknown";
	}

	public static int frameSizeFitModeFromString(String fitMode)
	{
		// Tries every int from LETTERBOX through MATCHSOURCE and returns the first whose name
		// matches, ignoring case, so "CROP" gives the crop mode; a null or unmatched string falls
		// through to fit-height.
		for (int mode = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX; mode <= TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE; mode++)
		{
			if (frameSizeFitModeToString(mode).equalsIgnoreCase(fitMode))
				return mode;
		}
		return TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	}

	public static long videoProfileToId(String profile)
	{
		// Only "main" and "high", ignoring case, select other profiles; null or any other string,
		// such as "baseline" or "", gives baseline.
		if (profile == null)
			return TranscoderSessionNative.H264_BASELINE;
		if (profile.equalsIgnoreCase("main"))
			return TranscoderSessionNative.H264_MAIN;
		if (profile.equalsIgnoreCase("high"))
			return TranscoderSessionNative.H264_HIGH;
		return TranscoderSessionNative.H264_BASELINE;
	}

	/**
	 * Looks only at direct children, not deeper descendants, and a null name matches every element
	 * child. A null parent gives an empty list, so chained calls such as child(child(x, "A"), "B")
	 * need no null checks when A is missing.
	 */
	private static List<Element> children(Node parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		if (parent == null)
			return list;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Tag names compare ignoring case, so Encode and encode both match; text and comment
			// nodes are skipped.
			if (node instanceof Element && (name == null || ((Element)node).getTagName().equalsIgnoreCase(name)))
				list.add((Element)node);
		}
		return list;
	}

	private static Element child(Node parent, String name)
	{
		List<Element> list = children(parent, name);
		// Returns the first matching child in document order, or null when there is none.
		return list.size() > 0 ? list.get(0) : null;
	}

	private static String text(Node parent, String name, String defaultValue)
	{
		Element element = child(parent, name);
		// A present but empty element yields "" rather than the default; intValue and boolValue
		// turn "" back into their defaults.
		return element == null ? defaultValue : element.getTextContent().trim();
	}

	private static int intValue(Node parent, String name, int defaultValue)
	{
		String value = text(parent, name, null);
		try
		{
			// Absent, empty and non-integer text all give the default, so <Bitrate>fast</Bitrate>
			// leaves the bitrate at 0.
			return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static boolean boolValue(Node parent, String name, boolean defaultValue)
	{
		String value = text(parent, name, null);
		// Boolean.parseBoolean is true only for "true", ignoring case, so <Enable>yes</Enable>
		// reads as false, while an absent Enable keeps the default.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	private static int[] intArray(String value)
	{
		if (value == null || value.length() == 0)
			return null;
		String[] parts = value.split(",");
		// Exactly four comma-separated values are needed: "0, 0, 10, 20" gives {0, 0, 10, 20},
		// while "1,2,3" gives null. A part that is not an integer throws NumberFormatException,
		// which ends loadTemplate in its catch.
		if (parts.length != 4)
			return null;
		int[] values = new int[4];
		for (int i = 0; i < 4; i++)
			values[i] = Integer.parseInt(parts[i].trim());
		return values;
	}

	/**
	 * A codec is PassThru, Disable, a codec id, or a codec name as FLVUtils reads it.
	 */
	private static int codecValue(String codec, boolean isVideo)
	{
		// A missing Codec element arrives here as null and so means pass-through; a numeric string
		// is used as the id itself before any name lookup.
		if (codec == null || codec.equalsIgnoreCase("PassThru"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		if (codec.equalsIgnoreCase("Disable"))
			return TranscoderStream.TRANSCODING_DISABLE;
		try
		{
			return Integer.parseInt(codec);
		}
		catch (NumberFormatException e)
		{
			return isVideo ? FLVUtils.videoCodecStringToId(codec) : FLVUtils.audioCodecStringToId(codec);
		}
	}

	private static void loadCommon(Element element, TranscoderStreamDestinationBase dst, boolean isVideo)
	{
		// When elements are absent, the defaults are the default implementation, GPUID -1 and
		// bitrate 0.
		dst.setCodec(codecValue(text(element, "Codec", null), isVideo));
		dst.setImplementation(intValue(element, "Implementation", TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT));
		dst.setGPUID(intValue(element, "GPUID", -1));
		dst.setBitrate(intValue(element, "Bitrate", 0));
	}

	private static void loadParameters(Element element, TranscoderStreamDestinationVideo video, TranscoderStreamDestinationAudio audio)
	{
		// Parameters without a Name are skipped and a missing Value becomes "". The video
		// destination is used whenever it is non-null and the audio one otherwise; both callers
		// here pass exactly one of them.
		for (Element parameter : children(child(element, "Parameters"), "Parameter"))
		{
			String name = text(parameter, "Name", null);
			String value = text(parameter, "Value", "");
			if (name == null)
				continue;
			if (video != null)
				video.addEncodingParameter(name, value);
			else
				audio.addEncodingParameter(name, value);
		}
	}

	public static void loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURL)
	{
		try
		{
			// The template is fetched through URL.openStream, so file URLs and http URLs both
			// work.
			InputStream in = new URL(templateURL).openStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();

			// The Transcode element may sit under the root element or be the root itself.
			Element transcode = child(document.getDocumentElement(), "Transcode");
			if (transcode == null)
				transcode = document.getDocumentElement();

			// Each Encode becomes one destination; a missing Encodes element gives no
			// destinations.
			for (Element encode : children(child(transcode, "Encodes"), "Encode"))
			{
				TranscoderStreamDestination dst = new TranscoderStreamDestination();
				dst.setEnable(boolValue(encode, "Enable", true));
				dst.setName(text(encode, "Name", ""));
				String streamName = text(encode, "StreamName", null);
				// StreamName is set only when present, so otherwise the destination keeps the
				// value it was created with.
				if (streamName != null)
					dst.setStreamName(streamName);

				Element videoElement = child(encode, "Video");
				if (videoElement != null)
				{
					TranscoderStreamDestinationVideo video = dst.addVideo();
					loadCommon(videoElement, video, true);
					// Profile, FollowSource and Interval use the video's current values as their
					// defaults, so absent elements leave them unchanged.
					video.setProfile(text(videoElement, "Profile", video.getProfile()));
					Element frameSize = child(videoElement, "FrameSize");
					if (frameSize != null)
					{
						// A missing or unknown FitMode gives fit-height. Width and Height default
						// to 0, and Crop and SourceRectangle become null unless each holds four
						// integers.
						video.setFrameSizeFitMode(frameSizeFitModeFromString(text(frameSize, "FitMode", null)));
						video.setFrameSizeWidth(intValue(frameSize, "Width", 0));
						video.setFrameSizeHeight(intValue(frameSize, "Height", 0));
						video.setCrop(intArray(text(frameSize, "Crop", null)));
						video.setSrcRect(intArray(text(frameSize, "SourceRectangle", null)));
					}
					Element keyFrameInterval = child(videoElement, "KeyFrameInterval");
					if (keyFrameInterval != null)
					{
						video.setKeyFrameIntervalFollowSource(boolValue(keyFrameInterval, "FollowSource", video.isKeyFrameIntervalFollowSource()));
						video.setKeyFrameIntervalInterval(intValue(keyFrameInterval, "Interval", video.getKeyFrameIntervalInterval()));
					}
					video.setSkipFrameCount(intValue(videoElement, "SkipFrameCount", 0));
					loadParameters(videoElement, video, null);
					// init runs only after every setting from the template has been applied to the
					// video, and the same holds for audio below.
					video.init(dst);
				}

				Element audioElement = child(encode, "Audio");
				if (audioElement != null)
				{
					TranscoderStreamDestinationAudio audio = dst.addAudio();
					loadCommon(audioElement, audio, false);
					loadParameters(audioElement, null, audio);
					audio.init(dst);
				}
				// The data part is initialised after both video and audio, even when the Encode
				// has neither.
				dst.getData().init(dst);

				// Destinations are keyed by their Name, which defaults to "".
				transcoderStream.putDestination(dst.getName(), dst);
			}

			Element decodeVideo = child(child(transcode, "Decode"), "Video");
			if (decodeVideo != null)
			{
				transcoderStream.getSource().getVideo().setDeinterlace(boolValue(decodeVideo, "Deinterlace", false));
				// Unlike loadParameters, this adds decode parameters that have no Name, giving
				// them an empty name.
				for (Element parameter : children(child(decodeVideo, "Parameters"), "Parameter"))
					transcoderStream.getSource().getVideo().addEncodingParameter(text(parameter, "Name", ""), text(parameter, "Value", ""));
			}
			// The source is initialised whether or not a Decode element exists.
			transcoderStream.getSource().init(transcoderStream);

			for (Element groupElement : children(child(transcode, "StreamNameGroups"), "StreamNameGroup"))
			{
				TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
				// A group's name comes from StreamName, then falls back to Name, then to "".
				group.setName(text(groupElement, "StreamName", text(groupElement, "Name", "")));
				for (Element memberElement : children(child(groupElement, "Members"), "Member"))
				{
					TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
					member.setName(text(memberElement, "EncodeName", ""));
					group.addMember(member);
				}
				transcoderStream.getNameGroups().addNameGroup(group);
			}
		}
		catch (Exception e)
		{
			// Anything thrown, including XML parse errors, is logged with the URL; destinations
			// and groups added before the failure stay in the TranscoderStream.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate[" + templateURL + "]: " + e.toString());
		}
	}
}
