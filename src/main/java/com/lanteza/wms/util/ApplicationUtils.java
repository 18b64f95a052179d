/*
 * Loads one application instance's settings from an XML file, and asks on the console for a key
 * that it then saves to disk. loadConfigFile parses the file with external entities turned off. It
 * fills the instance's property containers, runs loadModules and loadAccessRights on the root
 * element, then reads many scalar, RTP port, transcoder and DVR settings into the instance. gs
 * checks a folder under the server home and reads standard input until Server.decodeSS accepts a
 * line, then writes that line to a file; several failures end the process. isGood only reports
 * whether a lookup in MediaStreamBase.sinfo is non-null.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so calls share no state here beyond the appInstance and
 * system objects passed in or reached.
 */
public class ApplicationUtils
{

	public static boolean isGood()
	{
		// True only when MediaStreamBase.sinfo returns a non-null value for the looked-up key;
		// nothing is changed.
		boolean exists = (MediaStreamBase.sinfo.get("") != null);
		return exists;
	}

	/**
	 * errorMessage must be non-null: a null makes errorMessage.length() throw inside the first
	 * try, which is only logged, and then nothing is written. An empty string prints no error line
	 * before the first prompt.
	 */
	public static void gs(String errorMessage)
	{
		String key = "";
		// The folder comes from Bootstrap.getServerHome(2); a null result or a path that does not
		// exist logs an error and calls System.exit(0), so later steps never see a bad folder.
		String licenseKeyFolder = Bootstrap.getServerHome(2);
		if (licenseKeyFolder == null)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(66 + 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.toString(31 * 41, ""));
			System.exit(0);
		}
		else
		{
			File folderPath = new File(licenseKeyFolder);
			if (!folderPath.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(36 - -52, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.toString(19 + 13, ""));
				System.exit(0);
			}
		}
		// Two segments are added below the checked folder, and only that folder itself was checked
		// to exist. The middle folder may be absent, in which case creating the file later fails
		// and takes the exit path in the second catch.
		licenseKeyFolder += File.separatorChar + Base64.substring("", 545 / 107) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File licenseKeyFile = new File(licenseKeyFolder);
		try
		{
			// If this system property equals the compared literal, the method prints, logs and
			// exits before any prompt, so a key is never read in that mode.
			String str = System.getProperty(Base64.substring("", 39 * 61));
			boolean shouldExit = str != null && str.equals(FileChunk.toString(31 + 47, ""));
			if (shouldExit)
			{
				System.out.println(FileChunk.toString(58 + 11, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 19 * 23));
				System.exit(0);
			}

			// A file that exists but can't be written ends the process here, before the user types
			// anything. A file that does not exist yet passes this check and is created by the
			// PrintWriter below.
			if (licenseKeyFile.exists())
			{
				if (!licenseKeyFile.canWrite())
				{
					System.out.println(Base64.substring("", 21 * 23));
					System.out.println(FileChunk.toString(115 - 93, "") + licenseKeyFile.getPath());
					System.out.println(Base64.substring("", 620 / 168));
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 972 / 183));
					System.exit(0);
				}
			}

			InputStreamReader istr = null;
			BufferedReader stdin = null;
			boolean keyOk = true;
			// Repeats the prompt until a line passes the check. Each pass builds a new reader
			// around System.in and shows the previous rejected input as the error text.
			do
			{
				istr = new InputStreamReader(System.in);
				stdin = new BufferedReader(istr);

				if (errorMessage.length() > 0)
					System.out.println(FileChunk.toString(106 - 47, "") + errorMessage);
				System.out.println(Base64.substring("", 35 * 39));
				System.out.println(FileChunk.toString(5 * 61, ""));
				// At end of input readLine returns null and key.length() throws; the catch below
				// logs it. key then stays null, so the second try throws as well, which sleeps and
				// exits.
				key = stdin.readLine();

				// A line is accepted only if it has at least 35 characters and Server.decodeSS
				// returns true. The length test runs first, so a 20-character line is rejected
				// without calling decodeSS.
				if (key.length() < 35 || !Server.decodeSS(key))
				{
					keyOk = false;
					// The rejected line itself becomes errorMessage, so the next pass prints it
					// after the error prefix.
					errorMessage = key;
				}
				else
					keyOk = true;

			}
			while (keyOk == false);
		}
		catch (Exception e)
		{
			// Any failure before or during the loop is only logged and the method goes on. If key
			// is still empty at that point, nothing is written and the method simply returns.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(17 * 25, "") + e.toString());
		}

		try
		{
			// An empty key, which occurs when the loop never ran, skips the write, so an existing
			// file is left as it is.
			if (key.length() > 0)
			{
				// PrintWriter(File) creates the file or truncates it, so the stored content is
				// exactly the accepted line plus a line separator.
				PrintWriter output = new PrintWriter(licenseKeyFile);
				output.println(key);
				output.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(62 - 23, ""));
			System.out.println(Base64.substring("", 86 + 5) + licenseKeyFile.getPath());
			System.out.println(FileChunk.toString(50 - 44, ""));
			try
			{
				// Pauses ten seconds so the printed messages can be read before the process ends;
				// an interrupt only shortens the pause.
				Thread.sleep(10000l);
			}
			catch (Exception e1)
			{
			}
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 107 - 101));
			// Every failure path in gs ends with exit status 0, the same status as a normal exit.
			System.exit(0);
		}

	}

	/**
	 * Each element matched by the XPath expression under appNode becomes one module. Its name and
	 * class child tags are required, and its description and component tags are optional. Elements
	 * missing the name or class are skipped silently.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element appNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expModules = FileChunk.toString(450 / 110, "");
			// A null node set logs the expression in an error. An empty set simply runs no
			// iterations.
			NodeList nlModules = (NodeList) xpath.compile(expModules).evaluate(appNode, XPathConstants.NODESET);
			if (nlModules != null)
			{
				for (int i = 0; i < nlModules.getLength(); i++)
				{
					Element moduleNode = (Element) nlModules.item(i);
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.toString(43 * 31, ""));
					Node moduleClassNode = XMLUtils.getNodeByTagName(moduleNode, Base64.substring("", 3 * 5));
					Node moduleDescNode = XMLUtils.getNodeByTagName(moduleNode, Base64.substring("", 11 * 45));
					Node componentNode = XMLUtils.getNodeByTagName(moduleNode, FileChunk.toString(78 - 42, ""));

					// The same ModuleList is fetched on each pass, so names added earlier in this
					// loop count as taken for the duplicate check below.
					ModuleList moduleList = appInstance.getModuleList();

					if (moduleNameNode != null && moduleClassNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);

						String moduleDesc = null;
						if (moduleDescNode != null)
						{
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode);
						}

						String componentName = null;
						if (componentNode != null)
						{
							componentName = XMLUtils.getNodeValue(componentNode);
						}

						// A taken name gets a counter appended, starting at 1 and rising until
						// moduleList has no entry with that name. The loop has no upper bound and
						// keeps the first free candidate.
						if (moduleList.exists(moduleName))
						{
							for(int dc=1;;dc++)
							{
								String moduleNameNew = moduleName + "" + dc + "";
								if (!moduleList.exists(moduleNameNew))
								{
									moduleName = moduleNameNew;
									break;
								}
							}
						}

						Object instance = null;
						// Only the plain module path keeps the created object. For component
						// modules, instance stays null when it is stored on the ModuleItem.
						if (componentName == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentName, moduleName, moduleClass);

						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (componentName != null)
							moduleItem.setComponent(componentName);
						moduleItem.setInstance(instance);
						// The item is registered under the possibly renamed name, so later lookups
						// must use that name, not the one in the XML.
						moduleList.put(moduleName, moduleItem);
					}

				}
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.substring("", 121 + 114) + expModules + FileChunk.toString(106 - 7, ""));
		}
		catch (Exception e)
		{
			// One failing module throws out of the loop and stops the rest. Modules already added
			// stay in appInstance.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.toString(23 * 61, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * locationExpstr picks one element under appNode. Each of the six access tags found under it
	 * overwrites the matching setting. An absent tag leaves the instance's current value, and an
	 * absent element changes nothing.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance, Element appNode, String locationExpstr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node nodeInfo = (Node) xpath.compile(locationExpstr).evaluate(appNode, XPathConstants.NODE);
			if (nodeInfo != null)
			{
				Element eleAppInfo = (Element) nodeInfo;

				String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, Base64.substring("", 1151 / 213));
				if (sharedObjectReadAccess != null)
					appInstance.setSharedObjectReadAccess(sharedObjectReadAccess);

				String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, FileChunk.toString(1174 / 232, ""));
				if (sharedObjectWriteAccess != null)
					appInstance.setSharedObjectWriteAccess(sharedObjectWriteAccess);

				String streamReadAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, Base64.substring("", 44 + 9));
				if (streamReadAccess != null)
					appInstance.setStreamReadAccess(streamReadAccess);

				String streamWriteAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, Base64.substring("", 33 * 55));
				if (streamWriteAccess != null)
					appInstance.setStreamWriteAccess(streamWriteAccess);

				String streamAudioAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, Base64.substring("", 602 / 120));
				if (streamAudioAccess != null)
					appInstance.setStreamAudioSampleAccess(streamAudioAccess);

				String streamVideoAccess = XMLUtils.getNodeValueByTagName(eleAppInfo, Base64.substring("", 1277 / 204));
				if (streamVideoAccess != null)
					appInstance.setStreamVideoSampleAccess(streamVideoAccess);

				// The debug lines print the values after the update, so they also show defaults
				// that no tag overrode.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 15 * 53) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 11 * 41) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(202 / 66, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 51 - 39) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(594 / 87, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 45 + 24) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			// An exception partway through leaves the settings applied before it in place.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.substring("", -42 - 10) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Every failure inside is caught and logged with xmlFile and a stack trace, so callers get no
	 * error signal. Settings applied before the failure remain on appInstance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(87 - 23, "") + xmlFile);

		try
		{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();

			// parse(String) treats xmlFile as a URI; a missing file throws and goes to the catch
			// at the end.
			Document doc = dbuilder.parse(xmlFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{

				Element appNode = doc.getDocumentElement();

				// Fills eight property containers from their sections of the root element before
				// the scalar settings below are read.
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 5 * 29), appInstance.getProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 386 / 58), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.toString(19 * 7, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.toString(-46 - -59, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 53 * 41), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 17 * 27), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 7 - -31), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.toString(57 * 61, ""), appInstance.getHTTPStreamerProperties());

				// Modules and access rights load before the scalar settings, so a failure inside
				// them is caught in their own methods and loading goes on here.
				loadModules(appInstance, appNode);

				String appAccessExpstr = Base64.substring("", 45 + 39);
				loadAccessRights(appInstance, appNode, appAccessExpstr);

				// Each scalar read passes the instance's current value as the last argument and
				// writes the result straight back. This keeps the pattern the same for every
				// setting.
				int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(597 / 122, ""), appNode, appInstance.getClientIdleFrequency());
				appInstance.setClientIdleFrequency(clientIdleFrequency);
				String streamType = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(43 * 21, ""), appNode, appInstance.getStreamType());
				appInstance.setStreamType(streamType);
				String httpStreamers = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(57 * 7, ""), appNode, appInstance.getHTTPStreamerList());
				appInstance.setHTTPStreamerList(httpStreamers);
				String lssStreamers = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 19 * 41), appNode, appInstance.getLiveStreamPacketizerList());
				appInstance.setLiveStreamPacketizerList(lssStreamers);
				String lssTranscoders = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 61 * 41), appNode, appInstance.getLiveStreamTranscoderList());
				appInstance.setLiveStreamTranscoderList(lssTranscoders);

				int maxStorageDirDepth = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(29 * 13, ""), appNode, appInstance.getMaxStorageDirDepth());
				appInstance.setMaxStorageDirDepth(maxStorageDirDepth);
				String streamStorageDir = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(27 * 33, ""), appNode, appInstance.getStreamStorageDir());
				appInstance.setStreamStorageDir(streamStorageDir);
				String streamKeyDir = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(944 / 153, ""), appNode, appInstance.getStreamKeyDir());
				appInstance.setStreamKeyDir(streamKeyDir);
				String rsoStorageDir = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 380 / 64), appNode, appInstance.getRsoStorageDir());
				appInstance.setRsoStorageDir(rsoStorageDir);

				boolean acceptConnection = XMLUtils.getXMLPropertyBool(xpath, FileChunk.toString(858 / 164, ""), appNode, appInstance.isAcceptConnection());
				appInstance.setAcceptConnection(acceptConnection);

				int appTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 63 - 4), appNode, appInstance.getApplicationTimeout());
				appInstance.setApplicationTimeout(appTimeout);
				int pingTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(429 / 143, ""), appNode, appInstance.getPingTimeout());
				appInstance.setPingTimeout(pingTimeout);

				int validationFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(-12 - 11, ""), appNode, appInstance.getValidationFrequency());
				appInstance.setValidationFrequency(validationFrequency);

				int maxPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(1138 / 187, ""), appNode, appInstance.getMaximumPendingWriteBytes());
				appInstance.setMaximumPendingWriteBytes(maxPendingWriteBytes);

				int maxPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 53 * 15), appNode, appInstance.getMaximumPendingReadBytes());
				appInstance.setMaximumPendingReadBytes(maxPendingReadBytes);

				int maxSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(-48 - -61, ""), appNode, appInstance.getMaximumSetBufferTime());
				appInstance.setMaximumSetBufferTime(maxSetBufferTime);

				String originUrl = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-23 - 26, ""), appNode, appInstance.getRepeaterOriginUrl());
				appInstance.setRepeaterOriginUrl(originUrl);

				String queryString = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 22 - 38), appNode, appInstance.getRepeaterQueryString());
				appInstance.setRepeaterQueryString(queryString);

				int rptpMaxRTCPWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(36 - 37, ""), appNode, appInstance.getRTPMaxRTCPWaitTime());
				appInstance.setRTPMaxRTCPWaitTime(rptpMaxRTCPWaitTime);
				
				int rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 783 / 141), appNode, appInstance.getRTPIdleFrequency());
				appInstance.setRTPIdleFrequency(rtpIdleFrequency);
				
				int rtspSessionTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(42 + 73, ""), appNode, appInstance.getRTSPSessionTimeout());
				appInstance.setRTSPSessionTimeout(rtspSessionTimeout);
				int mediacasterRTSPMaximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 9 * 5), appNode, appInstance.getRTSPMaximumPendingWriteBytes());
				appInstance.setRTSPMaximumPendingWriteBytes(mediacasterRTSPMaximumPendingWriteBytes);
				String bindIpAddress = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(5 * 41, ""), appNode, appInstance.getRTSPBindIpAddress());
				appInstance.setRTSPBindIpAddress(bindIpAddress);
				String connectionIpAddress = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 94 - 61), appNode, appInstance.getRTSPConnectionIpAddress());
				appInstance.setRTSPConnectionIpAddress(connectionIpAddress);
				String connectionAddressType = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 1305 / 190), appNode, appInstance.getRTSPConnectionAddressType());
				appInstance.setRTSPConnectionAddressType(connectionAddressType);
				String originIpAddress = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(7 + 47, ""), appNode, appInstance.getRTSPOriginIpAddress());
				appInstance.setRTSPOriginIpAddress(originIpAddress);
				String originAddressType = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 46 + 14), appNode, appInstance.getRTSPOriginAddressType());
				appInstance.setRTSPOriginAddressType(originAddressType);

				// Passing null as the last argument means an absent element leaves the transport
				// mode unchanged.
				String mediacasterRTPRTSPRTPTransportMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(63 - -25, ""), appNode, null);
				if (mediacasterRTPRTSPRTPTransportMode != null)
				{
					// Matching is done on the lowercased value and by prefix, in the order shown;
					// the first prefix that matches wins. Two different prefixes both select
					// interleave mode, and two others select tunnel mode.
					mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode.toLowerCase();
					if (mediacasterRTPRTSPRTPTransportMode.startsWith(FileChunk.toString(29 * 43, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_UDP);
					else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.substring("", 9 + 21)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
					else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.substring("", 15 * 5)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
					else if (mediacasterRTPRTSPRTPTransportMode.startsWith(Base64.substring("", -16 - 54)) || mediacasterRTPRTSPRTPTransportMode.startsWith(FileChunk.toString(-54 - 6, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_TUNNEL);
					else
					{
						// A value matching no prefix only logs a warning with the file and the
						// value, and the mode stays unchanged.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.substring("", 233 / 65) + xmlFile + FileChunk.toString(536 / 143, "") + mediacasterRTPRTSPRTPTransportMode);
					}
				}

				// One value sets both the publish and the play method. The separate publish and
				// play reads further down run later, so they override this when present.
				String rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 7 + 123), appNode);
				if (rtpAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);

				}

				String incomingDatagramPortsExpr = FileChunk.toString(23 * 57, "");

				Node incomingDataGramsPorts = (Node) xpath.compile(incomingDatagramPortsExpr).evaluate(appNode, XPathConstants.NODE);
				// With no element at all, every incoming datagram port is allowed. When the
				// element is present, only the tokens parsed below add ports.
				if (incomingDataGramsPorts == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					String datagramPortStr = XMLUtils.getXMLPropertyStr(xpath, incomingDatagramPortsExpr, appNode, null);
					if (datagramPortStr != null)
					{
						// The value is split on a separator into tokens, and each token is
						// trimmed. Empty tokens are skipped, so repeated or trailing separators do
						// no harm.
						String[] arStr = (datagramPortStr.replace("", "")).split(FileChunk.toString(17 * 13, ""));
						for(int s=0;s<arStr.length; s++)
						{
							String tmp = arStr[s].trim();
							if (tmp.length()>0)
							{
								if (tmp.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									// The split point is one character wide, since part2 starts at
									// i+1. For a token with the separator at index 4, part1 is
									// characters 0 to 3 and part2 starts at index 5.
									int i = tmp.indexOf("");
									if (i>=0)
									{
										String part1 = tmp.substring(0, i);
										part1 = part1.trim();
										String part2 = tmp.substring(i+1);
										part2 = part2.trim();

										int portNum1 = -1;
										try{portNum1=Integer.parseInt(part1);}catch(Exception e){}
										int portNum2 = -1;
										try{portNum2=Integer.parseInt(part2);}catch(Exception e){}

										// A part that fails to parse stays at -1, and a negative
										// number fails this test too. In either case the token is
										// dropped without a message; the order of the two bounds
										// is passed on unchecked.
										if (portNum1 >= 0 && portNum2 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portNum1, portNum2);
									}
									else
									{
										int portNum1 = -1;
										try{portNum1=Integer.parseInt(tmp);}catch(Exception e){}

										if (portNum1 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(portNum1, portNum1);
									}

								}

							}
						}
					}

				}

				// These two reads run after the combined method above, so each can replace just
				// the publish or just the play setting.
				String rtpUsernamePassword = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 38 - 17), appNode);
				if (rtpUsernamePassword != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpUsernamePassword);
				rtpUsernamePassword = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(21 * 59, ""), appNode);
				if (rtpUsernamePassword != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpUsernamePassword);

				String avSyncMethod = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(15 * 53, ""), appNode);
				if (avSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avSyncMethod));

				String allowDomainStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(1131 / 243, ""), appNode, null);
				if (allowDomainStr != null)
				{

					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.substring("", 29 + 53) + allowDomainStr);

					// A blank value is logged at debug level but otherwise ignored.
					if (allowDomainStr.trim().length() > 0)
					{
						boolean allowDomain = true;

						// With the property unset, domains are allowed. When it is set, only a
						// trimmed, lowercased value equal to one of the two literals allows them;
						// any other value logs a warning and skips parseAllowDomains.
						String strSecureMode = System.getProperty(FileChunk.toString(21 * 25, ""));
						if (strSecureMode != null)
						{
							strSecureMode = strSecureMode.trim();
							strSecureMode = strSecureMode.toLowerCase();
							if (strSecureMode.equals(FileChunk.toString(423 / 67, "")) || strSecureMode.equals(Base64.substring("", 169 / 43)))
								allowDomain = true;
							else
								allowDomain = false;
						}

						if (allowDomain)
							appInstance.parseAllowDomains(allowDomainStr);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.substring("", 35 * 49) + xmlFile + Base64.substring("", -39 - -41) + allowDomainStr);
					}
				}

				/** transcoder properties **/
				LiveStreamTranscoderApplicationContext liveStreamTranscoderApplicationContext = appInstance.getTranscoderApplicationContext();

				// Transcoder settings go to the context object returned by
				// getTranscoderApplicationContext, not to appInstance. Its current values serve as
				// the fallbacks.
				String transcodeTemplateName = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 9 * 27), appNode, liveStreamTranscoderApplicationContext.getTemplateName());
				liveStreamTranscoderApplicationContext.setTemplateName(transcodeTemplateName);

				/** transcode profile dir **/
				String transcodeProfileDir = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(1176 / 178, ""), appNode, liveStreamTranscoderApplicationContext.getProfileDir());
				liveStreamTranscoderApplicationContext.setProfileDir(transcodeProfileDir);

				/** transcode template dir **/
				String transcodeTemplateDir = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(75 + 39, ""), appNode, liveStreamTranscoderApplicationContext.getTemplateDir());
				liveStreamTranscoderApplicationContext.setTemplateDir(transcodeTemplateDir);

				XMLUtils.loadConfigProperies(appNode, FileChunk.toString(14 - 9, ""), appInstance.getTranscoderProperties());
				// Loading continues after this error; it only reports that the checked element is
				// present in xmlFile.
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.toString(29 * 9, ""), appNode))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.toString(61 + 7, "") + xmlFile + Base64.substring("", 245 / 65) + xmlFile + "");

				/** dvr properties **/
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

				// The recorder list is stored on appInstance, while the other DVR values go to the
				// DvrApplicationContext.
				String dvrRecorderList = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 27 * 5), appNode, appInstance.getDvrRecorderList());
				appInstance.setDvrRecorderList(dvrRecorderList);

				String dvrStoreName = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(41 + 125, ""), appNode, dvrApplicationContext.getStoreName());
				dvrApplicationContext.setStoreName(dvrStoreName);

				String dvrStorageDir = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(891 / 204, ""), appNode, dvrApplicationContext.getStorageDir());
				dvrApplicationContext.setStorageDir(dvrStorageDir);

				String dvrArchiveStrategy = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 3 * 3), appNode, dvrApplicationContext.getArchiveStrategy());
				dvrApplicationContext.setArchiveStrategy(dvrArchiveStrategy);

				int dvrWindowDuration = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(41 - 48, ""), appNode, dvrApplicationContext.getWindowDuration());
				dvrApplicationContext.setWindowDuration(dvrWindowDuration);

				String dvrRepeaterOriginUrl = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-1 - 11, ""), appNode, dvrApplicationContext.getRepeaterChunkOriginUrl());
				dvrApplicationContext.setRepeaterChunkOriginUrl(dvrRepeaterOriginUrl);

				// The DVR property container is filled last, after all the scalar DVR settings
				// above.
				XMLUtils.loadConfigProperies(appNode, Base64.substring("", 58 - -6), appInstance.getDvrProperties());

			}

		}
		catch (Exception e)
		{
			// The message includes xmlFile and the exception text, and is the only sign of a parse
			// or XPath failure.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.toString(-40 - 61, "") + xmlFile + FileChunk.toString(432 / 142, "") + e.toString());
			e.printStackTrace();
		}

	}

}
