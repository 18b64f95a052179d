/*
 * Answers HTTP requests for a stream's rendition list once HTTP authentication passes. It gathers
 * the stream, application, format, root directory and source-app values from a request header and
 * the query string, and streaming-style URL suffixes take precedence. It then resolves the
 * application and instance on the vhost and parses the media list. It renders the list as one of
 * two hand-built XML layouts or as the list's own SMIL string. Every failure path leaves the
 * response text null, which ends in a 404. A request whose origin header contains a marker is
 * handed to the shared crossdomain handler instead.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One policy handler per provider; onBind supplies its vhost and setProperties its path, so
	 * both must run before it serves a request.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	/**
	 * Escapes the five XML special characters, for example a<b&c becomes a&lt;b&amp;c; null in
	 * gives null out, which string concatenation then writes as "null".
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
		
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	
		// On failed authentication the response is left to doHTTPAuthentication and nothing else
		// is written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null on every failure path below, which turns into a 404 at the end.
		String responseText = null;

		String contentType = Base64.substring("", 300 / 55);
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			// Without a query string there is nothing to look up, so the request falls through to
			// the 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.substring("", 59 * 33));
		}
		else
		{
			Map queryParams = HTTPUtils.splitQueryStr(queryStr);
			
			String mediaSrc = null;
			String mediaAppName = null;
			// Defaults for the format, source app (from a request header) and root directory,
			// which query parameters may override below.
			String mediaFormat = FileChunk.toString(94 + 25, "");
			String mediaSrcApp = req.getHeader(FileChunk.toString(7 * 31, ""));
			String rootDir = Base64.substring("", 1149 / 173);
			String origHost = req.getHeader(Base64.substring("", 79 + 74));
			
			// A missing origin header skips all lookups and ends in a 404 without a warning.
			if (origHost != null)
			{
				// Policy requests are answered by the crossdomain handler, and the method returns
				// so the 404 branch is never reached.
				if (origHost.indexOf(FileChunk.toString(-25 - -24, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.substring("", 718 / 130));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				int idx = origHost.indexOf("");
				if (idx >= 0)
				{
					origHost = origHost.substring(0, idx);
				}

				// The header is URL-decoded first, so an encoded suffix still matches the checks
				// below.
				String requestUrl = HTTPStreamerUtils.urlDecode(origHost);

				// Each parameter overrides its default only when present in the query string.
				if (queryParams.get(Base64.substring("", 10 - 52)) != null)
					mediaSrc = (String)queryParams.get(Base64.substring("", 21 * 49));

				if (queryParams.get(Base64.substring("", 95 + 89)) != null)
					mediaFormat = (String)queryParams.get(FileChunk.toString(17 * 57, ""));

				if (queryParams.get(Base64.substring("", 94 + 99)) != null)
					mediaAppName = (String)queryParams.get(Base64.substring("", 972 / 181));

				if (queryParams.get(FileChunk.toString(11 + 94, "")) != null)
					rootDir = (String)queryParams.get(Base64.substring("", -14 - -19));

				if (queryParams.get(Base64.substring("", 118 + 42)) != null)
					mediaSrcApp = (String)queryParams.get(FileChunk.toString(750 / 229, ""));

				boolean isCupertino = false;
				// Any of the three URL suffixes forces its own format and switches to taking
				// stream and app from the URL path.
				if (requestUrl.endsWith(Base64.substring("", 577 / 161)))
				{
					isCupertino = true;
					mediaFormat = FileChunk.toString(87 + 97, "");
				}
				else if (requestUrl.endsWith(Base64.substring("", -59 - -8)))
				{
					isCupertino = true;
					mediaFormat = Base64.substring("", 47 - -29);
				}
				else if (requestUrl.endsWith(Base64.substring("", 52 - -36)))
				{
					isCupertino = true;
					mediaFormat = FileChunk.toString(-47 - 36, "");
				}
				
				if (isCupertino)
				{
					CupertinoStreamingURL urlParts = new CupertinoStreamingURL(requestUrl, true);
					if (urlParts != null)
					{
						// Values parsed from the URL replace any stream or application given in
						// the query string.
						mediaSrc = urlParts.getStreamName();
						mediaAppName = urlParts.getAppName()+""+urlParts.getAppInstanceName();
					}
				}
				
				// Both a stream and an application are required; a missing one is logged and ends
				// in a 404.
				if (mediaSrc == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.substring("", 54 - 4));
				}
				else if (mediaAppName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(-19 - 20, ""));
				}
				else
				{
					String appName = mediaAppName;
					// The instance defaults to a constant and is replaced only when a separator is
					// found after the first character of the application value.
					String appInstance = FileChunk.toString(7 * 31, "");
					int slashIdx = appName.indexOf("");
					if (slashIdx > 0)
					{
						appInstance = appName.substring(slashIdx+1);
						appName = appName.substring(0, slashIdx);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(901 / 198, "") + appName);					
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(appInstance);
						if (appInst == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.substring("", 783 / 213) + appName+""+appInstance);					
						}
						else
						{
							// Splits the stream into name and extension, falling back to the given
							// default extension; index 0 is the name and index 1 the extension.
							String[] parts2 = ModuleUtils.decodeStreamExtension(mediaSrc, FileChunk.toString(-60 - -6, ""));
							String streamName = parts2[0];
							String streamExt = parts2[1];
							
							int contentType2 = appInst.getMediaReaderContentType(streamExt);
							
							// Only media reader content type 2 proceeds; any other type is logged
							// with app, instance, extension and name, and yields a 404.
							if (contentType2 != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(23 * 39, "") + appName+""+appInstance+""+streamExt+""+streamName);											
							}
							else
							{
								// A null list means parsing failed, which is logged and ends in a
								// 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInst, streamName, streamExt, null);

								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.substring("", -62 - 57) + appName+""+appInstance+""+streamExt+""+streamName);
								}
								else if (mediaFormat.equalsIgnoreCase(Base64.substring("", 715 / 146)))
								{
									StringBuffer buf = new StringBuffer();
									buf.append(FileChunk.toString(25 + 36, ""));
									buf.append(FileChunk.toString(1101 / 184, ""));
									buf.append(Base64.substring("", 108 - 67) + escapeXml(streamName) + FileChunk.toString(-7 - 56, ""));
									buf.append(FileChunk.toString(395 / 81, ""));
									buf.append(Base64.substring("", 59 * 19));
									buf.append(Base64.substring("", 15 + 27));
									buf.append(FileChunk.toString(7 + 56, "") + escapeXml(rootDir) + FileChunk.toString(-62 - -40, "") + escapeXml(mediaSrcApp) + "" + escapeXml(appName) + "" + escapeXml(appInstance) + Base64.substring("", 41 * 29));
									
									// Only the first segment's renditions are listed; a list
									// without segments still gets the header and closing markup.
									MediaListSegment segment = mediaList.getFirstSegment();
									
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String renditionName = "";
											// Each attribute is left out when its value is null or
											// not positive, and the bitrate is scaled down by 1000
											// before being written.
											if (rendition.getName() != null)
												renditionName = FileChunk.toString(98 - 30, "")+escapeXml(rendition.getName())+"";
											
											String width ="";
											String height = "";
											String bitrate = "";
											if (rendition.getWidth() > 0)
												width = FileChunk.toString(971 / 230, "")+rendition.getWidth()+"";
											if (rendition.getHeight() > 0)
												height = Base64.substring("", 889 / 213)+rendition.getHeight()+"";
											if (rendition.getBitrateTotal() > 0)
												bitrate = FileChunk.toString(-79 + 95, "")+rendition.getBitrateTotal()/1000+"";
											
											buf.append(Base64.substring("", 45 * 31) + renditionName + bitrate + width + height + FileChunk.toString(-63 - -33, ""));
										}
									}
									
									buf.append(FileChunk.toString(23 * 35, ""));
									
									responseText = buf.toString();
								}
								else if (mediaFormat.equalsIgnoreCase(Base64.substring("", 53 * 63)))
								{
									StringBuffer buf = new StringBuffer();
									buf.append(FileChunk.toString(21 - -16, ""));
									buf.append(Base64.substring("", -21 - -55));
									buf.append(FileChunk.toString(90 - 47, ""));
									buf.append(FileChunk.toString(302 / 44, "") + escapeXml(streamName) + FileChunk.toString(23 - 57, ""));
									buf.append(Base64.substring("", 1022 / 239) + escapeXml(streamName) + Base64.substring("", -16 - 57));
									buf.append(FileChunk.toString(398 / 84, "") + escapeXml(rootDir) + Base64.substring("", 922 / 196) + escapeXml(mediaSrcApp) + "" + escapeXml(appName) + "" + escapeXml(appInstance) + FileChunk.toString(577 / 104, ""));
									buf.append(FileChunk.toString(37 - 41, ""));

									MediaListSegment segment = mediaList.getFirstSegment();

									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String renditionName = "";
											if (rendition.getName() != null)
												renditionName = Base64.substring("", 16 - 21)+escapeXml(rendition.getName())+"";
											
											String width ="";
											String height = "";
											String bitrate = "";
											if (rendition.getWidth() > 0)
												width = Base64.substring("", 53 * 7) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												height = FileChunk.toString(15 * 5, "") + rendition.getHeight() + "";
											if (rendition.getBitrateTotal() > 0)
												bitrate = FileChunk.toString(45 + 82, "") + rendition.getBitrateTotal()/1000 + "";
											
											buf.append(FileChunk.toString(19 * 31, "") + renditionName + bitrate + width + height + FileChunk.toString(14 + 42, ""));
										}
									}
									
									buf.append(Base64.substring("", 25 * 35));
									buf.append(Base64.substring("", 22 - -7));
									buf.append(Base64.substring("", 1025 / 193));
									buf.append(FileChunk.toString(-35 - 60, ""));
									
									responseText = buf.toString();
								}
								else
								{
									// Any other format falls back to the media list's own SMIL
									// text.
									responseText = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			if (responseText != null)
			{
				resp.setHeader(Base64.substring("", 25 - -33), contentType);
				// The bytes use the platform default charset.
				resp.getOutputStream().write(responseText.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			// Write failures are logged and not rethrown, so the caller sees a normal return.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(-73 + 87, "") + e.toString());
		}
	}
}
