/*
 * Builds a MediaList from a SMIL-style XML file in an application instance's stream storage
 * folder. Every video and audio element that has a src becomes a rendition, and all renditions go
 * into one segment.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaListUtils
{
	private static int intAttribute(Element element, String name)
	{
		// A missing attribute reads as "", so absent and non-numeric values both give 0.
		String value = element.getAttribute(name);
		try
		{
			return value.length() == 0 ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Reads a media list: a SMIL file in the stream storage folder whose switch holds one video or
	 * audio element per rendition (src, system-bitrate, width, height). Returns null when the
	 * file is missing or holds no rendition.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpStreamerSession)
	{
		File file = new File(appInstance.getStreamStoragePath(), streamName);
		// The name is tried as given first, then with the extension added: "show" with "smil"
		// tries show, then show.smil.
		if (!file.isFile() && streamExt != null)
			file = new File(appInstance.getStreamStoragePath(), streamName + "." + streamExt);
		if (!file.isFile())
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);

			MediaList mediaList = new MediaList();
			mediaList.setName(streamName);
			MediaListSegment segment = new MediaListSegment();
			// Every element at any depth is scanned in document order, so renditions need not sit
			// inside a switch; tag names must match exactly, case included.
			NodeList nodes = doc.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				String tag = element.getTagName();
				// video gets type 9 and audio gets 8; other tags are ignored, as are elements
				// without a src.
				int type = tag.equals("video") ? 9 : (tag.equals("audio") ? 8 : 0);
				if (type == 0 || element.getAttribute("src").length() == 0)
					continue;
				MediaListRendition rendition = new MediaListRendition();
				rendition.setName(element.getAttribute("src"));
				rendition.setType(type);
				rendition.setBitrateTotal(intAttribute(element, "system-bitrate"));
				rendition.setSize(intAttribute(element, "width"), intAttribute(element, "height"));
				segment.addRendition(rendition);
			}
			// A file with no rendition gives null, as does any parse error.
			if (segment.getRenditions().size() == 0)
				return null;
			mediaList.addSegment(segment);
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + file + ": " + e.toString());
			return null;
		}
	}
}
