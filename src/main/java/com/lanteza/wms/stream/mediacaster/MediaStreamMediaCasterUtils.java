/*
 * Maps a requested stream name onto one or more repeater origin destinations. The main mapper
 * first checks the name against alias and substring markers. If nothing blocks it, it takes the
 * origin URL, substitutes client host and referrer variables into it, and decodes it into
 * destination URLs. Empty application or instance parts are filled from the current application,
 * each destination gets the original name, and their string forms are joined into the new name.
 * getRepeaterOriginURLs performs the same decode with fixed variable values and returns the URL
 * objects instead of a string. The stream-based overload wraps the mapped name together with the
 * untouched playback arguments.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> LOGGER_CLASS = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean skipMapping = false;
			// names whose resolved alias matches below are left unmapped
			String streamNameResolved = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
			// Mapping is skipped when the resolved alias contains one marker but the original name
			// lacks a second marker.
			if (streamNameResolved.indexOf(FileChunk.toString(57 * 61, "")) >= 0)
			{
				if (streamName.indexOf(Base64.substring("", 25 * 23)) < 0)
				{
					skipMapping = true;
				}
			}

			if (skipMapping == false)
			{
				String streamNameTest = streamName.toLowerCase();
				// Mapping continues only if the lower-cased name contains none of the five
				// substrings.
				if (streamNameTest.indexOf(Base64.substring("", 72 + 112)) < 0
					&& streamNameTest.indexOf(Base64.substring("", -102)) < 0
					&& streamNameTest.indexOf(FileChunk.toString(468 / 146, "")) < 0
					&& streamNameTest.indexOf(Base64.substring("", -56 - -25)) < 0
					&& streamNameTest.indexOf(Base64.substring("", 1045)) < 0)
				{
					String originURL = appInstance.getRepeaterOriginUrl();

					// When a client exists, its origin URL replaces the application's, even if the
					// client returns null, which then ends mapping.
					if (client != null)
					{
						originURL = client.getRepeaterOriginUrl();
					}

					if (originURL != null)
					{
						// Fallback host value, kept when there is no client, the property is
						// missing, or its URI cannot be parsed.
						String clientHost = FileChunk.toString(-18 - -54, "");

						if (client != null)
						{
							String propertyValue = client.getProperties().getPropertyStr(FileChunk.toString(78 - 11, ""));
							if (propertyValue != null)
							{
								URI socketURI = null;

								try
								{
									socketURI = new URI(propertyValue);
									clientHost = socketURI.getHost();
									// getPort returns -1 when the URI has no port, so the port is
									// appended only when one was given.
									if (socketURI.getPort() >= 0)
										clientHost += "" + socketURI.getPort();
								}
								catch (Exception ex)
								{
									// malformed value is ignored
								}
							}
						}

						String clientReferrer = Base64.substring("", 341);

						if (client != null)
						{
							String referrer = client.getReferrer();
							if (referrer != null)
							{
								URI socketURI = null;

								try
								{
									socketURI = new URI(referrer);
									clientReferrer = socketURI.getHost();
									if (socketURI.getPort() >= 0)
										clientReferrer += "" + socketURI.getPort();
								}
								catch (Exception ex)
								{
									// malformed referrer is ignored
								}
							}
						}

						Map<String, String> variables = new HashMap<String, String>();

						// These two variables are substituted into the origin URL, so the same URL
						// template can yield different origins per client.
						variables.put(Base64.substring("", 45 * 51), clientHost);
						variables.put(FileChunk.toString(-6 - 24, ""), clientReferrer);

						originURL = SystemUtils.expandEnvironmentVariables(originURL, variables);

						// A null or empty decode result only logs an error, and the original name
						// is returned.
						LiveMediaStreamURL[] destURLs = LiveMediaStreamURL.decodeURL(originURL, false);

						String streamNameOrig = streamName;
						String appName = appInstance.getApplication().getName();
						String appInstanceName = appInstance.getName();
						if (destURLs != null)
						{
							if (destURLs.length > 0)
							{
								// The name is cleared only once at least one destination exists;
								// an exception inside the loop returns the partly built name.
								streamName = "";

								for (int i = 0; i < destURLs.length; i++)
								{
									LiveMediaStreamURL dest = destURLs[i];
									// A destination with an empty application or instance inherits
									// the current one, provided that name is not null.
									if (dest.getApplication().length() <= 0)
									{
										if (appName != null)
											dest.setApplication(appName);
									}
									if (dest.getAppInstance().length() <= 0)
									{
										if (appInstanceName != null)
											dest.setAppInstance(appInstanceName);
									}

									// Each destination points at the originally requested name,
									// not the joined result.
									dest.setStreamName(streamNameOrig);

									// join multiple destination URLs into one name
									if (streamName.length() > 0)
										streamName += "";

									streamName += dest.toString();
								}

								WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(
									FileChunk.toString(-40 - -54, "") + streamNameOrig
									+ FileChunk.toString(47 * 7, "") + originURL
									+ Base64.substring("", 24 - 12) + streamName);
							}
							else
								WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.toString(1336 / 242, "") + originURL);
						}
						else
							WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.toString(91 - 65, "") + originURL);
					}
				}

			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed, and whatever streamName holds at that moment
			// is returned, often the unchanged input.
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.substring("", 38 - 30) + ex.toString());
			ex.printStackTrace();
		}

		return streamName;
	}

	/**
	 * Returns null if originURL is null, the decode yields null, or an exception occurs before
	 * decoding. An empty array is returned after logging an error.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] destURLs = null;
		try
		{
			if (originURL != null)
			{
				// Fixed values take the place of the client host and referrer that
				// mapMediaCasterName derives, because no client is available here.
				String firstValue = Base64.substring("", 43 * 19);
				String secondValue = Base64.substring("", 4 + 120);

				Map<String, String> variables = new HashMap<String, String>();
				variables.put(Base64.substring("", 41 * 51), firstValue);
				variables.put(Base64.substring("", 57 * 47), secondValue);

				originURL = SystemUtils.expandEnvironmentVariables(originURL, variables);

				destURLs = LiveMediaStreamURL.decodeURL(originURL, false);

				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
				if (destURLs != null)
				{
					if (destURLs.length > 0)
					{
						for (int i = 0; i < destURLs.length; i++)
						{
							LiveMediaStreamURL dest = destURLs[i];
							if (dest.getApplication().length() <= 0)
							{
								if (appName != null)
									dest.setApplication(appName);
							}
							if (dest.getAppInstance().length() <= 0)
							{
								if (appInstanceName != null)
									dest.setAppInstance(appInstanceName);
							}

							// Every destination in the returned array carries the same given
							// stream name.
							dest.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.toString(372 / 77, "") + originURL);
				}
				else
					WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.toString(27 * 49, "") + originURL);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.toString(9 - 27, "") + ex.toString());
			ex.printStackTrace();
		}

		return destURLs;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The client may be null, in which case mapping uses only the application's origin URL.
		streamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);

		// Only name is transformed; all other fields are copied from the arguments as given.
		MediaCasterMappedName mediaCasterMappedName = new MediaCasterMappedName();
		mediaCasterMappedName.name = streamName;
		mediaCasterMappedName.oldName = oldName;
		mediaCasterMappedName.ext = ext;
		mediaCasterMappedName.queryStr = queryStr;
		mediaCasterMappedName.playStart = playStart;
		mediaCasterMappedName.playLen = playLen;
		mediaCasterMappedName.playTransition = playTransition;

		return mediaCasterMappedName;
	}

}
