/*
 * Serves a browser page for starting, stopping and resetting media caster streams, and for
 * removing stream name groups, across the applications of a virtual host. onHTTPRequest does the
 * work in two passes. A command request resolves the application instance through
 * resolveAppInstance and collects its results in a NextLoadMessages. It stores that object in
 * pendingMessages under a new numeric key and answers with a 302 redirect that carries the key.
 * The follow-up page request removes the messages for that key, renders them with the instance and
 * stream listing into the cached template, and writes the page; other paths are copied straight
 * from classpath resources.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager	extends HTTProvider2Base
{
	/**
	 * Collects the result text of one command so the redirected page request can show it; a null
	 * field means nothing of that kind was reported.
	 */
	class NextLoadMessages
	{
		String warning = null;
		String info = null;

		/**
		 * The first warning is stored as is; each later one is appended after the separator from
		 * Base64.substring, so all warnings of a command end up in one string.
		 */
		final void addWarning(String warningStr)
		{
			if (this.warning == null)
				this.warning = warningStr;
			else
				this.warning = this.warning + Base64.substring("", 2 + 88) + warningStr;
		}

		/**
		 * Works like addWarning, but joins info texts with the separator from FileChunk.toString.
		 */
		final void addInfo(String infoStr)
		{
			if (this.info == null)
				this.info = infoStr;
			else
				this.info = this.info + FileChunk.toString(71 - 19, "") + infoStr;
		}
	}

	/**
	 * Page template read once from the classpath on the first page render and reused for every
	 * later request; the listing HTML is substituted into it.
	 */
	private String template = null;

	/**
	 * Counter for message keys; it is only incremented inside the synchronized block on
	 * pendingMessages, so two commands never get the same key.
	 */
	private int nextMessageId = 0;
	/**
	 * Maps a message key (the decimal id) to the messages of one command. It is shared by
	 * concurrent requests and so is accessed only while synchronized on itself. An entry stays
	 * here until a page request presents its key.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
    /**
     * Parallel to htmlEntities: the character at index j is replaced by the entity at the same
     * index j.
     */
    private final static char[] htmlSpecialChars = {};

    private final static String[] htmlEntities = {
        Base64.substring("", -34 - 15),
        Base64.substring("", 944 / 222),
        Base64.substring("", -10 - 49),
        Base64.substring("", 543 / 148)
    };

    /**
     * Builds the result one character at a time: a character that matches an entry of
     * htmlSpecialChars is replaced by the matching htmlEntities string, and any other character is
     * copied unchanged.
     */
    public static String HTMLEncode(String s) {
        boolean doAppend;
		StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            doAppend = true;
			char ch = s.charAt(i);
            // Linear search; the first match wins, and doAppend stays true when no entry matches.
            for (int j = 0; j < htmlSpecialChars.length; j++) {
                if (htmlSpecialChars[j] != ch)
                {
                    continue;
                }
                stringbuffer.append(htmlEntities[j]);
                doAppend = false;
                break;
            }

            if (doAppend) {
                stringbuffer.append(ch);
            }
        }

        return stringbuffer.toString();
    }
    
	/**
	 * Looks up the application and then its instance while holding the vhost application write
	 * lock. A missing application or instance adds a warning to messages and gives null. An
	 * exception is logged and also gives null, so callers only need to check for null.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName) 
	{
		ReadWriteLock vhostLock = vhost.getApplicationLock();
		IApplicationInstance appInstance = null;
		// The lock is released in the finally block below, so an exception from getApplication or
		// getAppInstance cannot leave it held.
		vhostLock.writeLock().lock();
		try
		{
			IApplication appObj = vhost.getApplication(appName);
			if (appObj != null)
			{
				appInstance = appObj.getAppInstance(appInstanceName);
				// touch is called only on an instance that was found, while the lock is still
				// held.
				if (appInstance != null)
					appInstance.touch();
				else
    				messages.addWarning(Base64.substring("", 59 * 29) + appName + "" + appInstanceName);
			}
			else
				messages.addWarning(Base64.substring("", 34 - 4) + appName);
		}
		catch (Exception e)
		{
    		// The error is only logged; appInstance keeps whatever value it had when the exception
    		// was thrown.
    		WMSLoggerFactory.getLogger(null).error(FileChunk.toString(495 / 132, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return appInstance;
	}
	
	/**
	 * Handles every request for this provider. Requests with a command run the command and always
	 * end in a redirect; all other requests serve a resource or the rendered status page. The
	 * command step must finish before the redirect, because the page only shows messages that are
	 * already stored in pendingMessages.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // When doHTTPAuthentication returns false, the method returns and nothing further is
        // written here.
        if (!doHTTPAuthentication(vhost, req, resp))
        	return;
        
		String fullPath = this.getPath(req, false);
		String localPath = this.getPath(req, true);
		
		// An empty localPath is answered with a redirect to fullPath plus a fixed suffix, so
		// relative resource paths on the page resolve under the provider's path.
		if (localPath.length() <= 0 || localPath.equals(""))
		{
			String redirectURL = "";

			resp.setResponseCode(302);
			if (localPath.length() <= 0)
				redirectURL = fullPath + "";

			redirectURL += Base64.substring("", 13 * 41);

			resp.setHeader(Base64.substring("", 670 / 172), redirectURL);
			
			return;
		}

		// Keeps the first fullPath.length()-localPath.length() characters as the provider's base
		// path; for example, lengths 20 and 8 keep the first 12. The command redirect is built
		// from this value.
		String basePath = fullPath.substring(0, fullPath.length()-localPath.length());
		
		String queryStr = "";
		// When the separator is found, everything after it becomes queryStr and is cut off
		// localPath; the page step later reads the message key from queryStr.
		int pos = localPath.indexOf("");
		if(pos>=0)
		{
			queryStr = localPath.substring(pos+1);
			localPath = localPath.substring(0,pos);
		}
				
		if(!localPath.startsWith(""))
			localPath = "" + localPath;
		
		String requestCmd = "";

		// Only a path with this prefix carries a command. The command is read from the parsed body
		// parameters, and localPath is set to a fixed value.
		if(localPath.startsWith(Base64.substring("", 43 * 17)))
		{
			req.parseBodyForParams(true);
			requestCmd = req.getParameter(Base64.substring("", 13 * 3));
			localPath = Base64.substring("", 1379 / 230);
		}
		
		// Mapping a missing parameter to an empty string lets the length check below treat it as
		// "no command".
		if(requestCmd==null)
			requestCmd = "";

		NextLoadMessages nextLoadMessages = null;
		
		if (requestCmd.length() != 0)
		{
			// Start command: requires the application, media caster and stream parameters. A
			// missing one skips the command without creating messages, so the redirect then
			// carries an empty key.
			if (requestCmd.equals(FileChunk.toString(13 * 37, "")))
			{
				String appInstanceName = req.getParameter(FileChunk.toString(-5 - 61, ""));
				String defaultInstanceName = Base64.substring("", 35 * 55);
				String mediaCasterName = req.getParameter(FileChunk.toString(5 * 45, ""));
				String streamNamesParam = req.getParameter(Base64.substring("", 95 / 31));
				if (
				    appInstanceName != null &&
				    mediaCasterName != null &&
				    streamNamesParam != null)
				{
					// When the separator is present, the text before it is the application name
					// and the text after it replaces the default instance name.
					int doublecolon = appInstanceName.indexOf("");
					if (doublecolon >= 0)
					{
						defaultInstanceName = appInstanceName.substring(doublecolon + 1);
			        	appInstanceName = appInstanceName.substring(0, doublecolon);
					}
					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, defaultInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						boolean canStart = true;
						String defaultExtension = FileChunk.toString(108 + 1, "");
						String rawStreamName = streamNamesParam;
						
						// The play alias is resolved first; a null result adds a warning and
						// clears canStart, so nothing is started.
						String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(rawStreamName);
						if (resolvedName == null)
							nextLoadMessages.addWarning(FileChunk.toString(11 * 33, "") + rawStreamName + "");
						
						List<String> streamNamesList = new ArrayList<String>();
						if (resolvedName != null)
						{
				    		// decodeStreamExtension returns the name in parts[0] and the extension
				    		// in parts[1], falling back to defaultExtension.
				    		String[] parts = ModuleUtils.decodeStreamExtension(resolvedName, defaultExtension);
							String streamName = parts[0];
					        String streamExtension = parts[1];
			            	int colons = streamName.indexOf(FileChunk.toString(1221 / 182, ""));
			            	boolean hasDoubleColon = colons >= 0;
			            	doublecolon = streamName.indexOf("");
			            	// The instance part is split off the stream name only when the first
			            	// marker is absent and the separator is present.
			            	if (!hasDoubleColon && doublecolon >= 0)
			            	{
			            		defaultInstanceName = streamName.substring(doublecolon + 1);
			            		streamName = streamName.substring(0, doublecolon);
			            	}

							// Content type 2 takes the media list path: the list is parsed, and
							// the renditions of its first segment become a name group, each of
							// whose streams is started.
							if (appInstance.getMediaReaderContentType(streamExtension) == 2)
							{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);

									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(6 + 74, "") + appInstance.getContextStr() + Base64.substring("", 81 + 18));
									}
									else
									{
										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 27 * 39) + appInstance.getContextStr() + FileChunk.toString(110 - 14, ""));
										}
										else
										{
											List<MediaListRendition> renditions = segment.getRenditions();
											// Each failure along the way (no list, no first
											// segment, no renditions) is only logged, so
											// streamNamesList stays empty and no stream is
											// started.
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(491 / 94, "") + appInstance.getContextStr() + FileChunk.toString(735 / 142, ""));
											}
											else
											{
												MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
												mapGroup.setName(streamName);
												mapGroup.setMediaList(mediaList);
												
												Iterator<MediaListRendition> it = renditions.iterator();
												while (it.hasNext())
												{
													MediaListRendition rendition = it.next();
													// Only renditions of type 9 that are not audio-only
													// are used.
													if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
														continue;
													
													String name = rendition.getName();
													// Duplicate rendition names are kept out of the
													// list, so each stream is started once and added to
													// the group once.
													if (!streamNamesList.contains(name))
													{
														streamNamesList.add(name);
														mapGroup.add(name);
													}
												}

												// The group is registered on the instance even
												// before any stream starts, so the page lists it on
												// the next load.
												streams.addNameGroup(mapGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.substring("", 12 + 126) + appInstance.getContextStr() + Base64.substring("", 21 + 13) + e.toString());									
								}															
							}
							else
								streamNamesList.add(streamExtension + "" + streamName);
						}
						else
							canStart = false;
						
						if (canStart)
						{
							MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// The media caster name must exist in the vhost's media caster list;
							// otherwise a warning is added and nothing is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
							{
								nextLoadMessages.addWarning(Base64.substring("", 10 - 25) + appInstance.getContextStr() + Base64.substring("", 52 - -4) + mediaCasterName);
							}
							else
							{
								try
								{
									// Each startStream result becomes one info or warning line. An
									// exception logs an error and stops the remaining names of the
									// loop.
									for (String streamName : streamNamesList) 
									{
										boolean success = mcStreamManager.startStream(streamName, mediaCasterName);
										if (success)
											nextLoadMessages.addInfo(FileChunk.toString(37 * 41, "") + appInstance.getContextStr() + FileChunk.toString(63 * 37, "") + streamName);
										else
											nextLoadMessages.addWarning(Base64.substring("", 37 * 29) + appInstance.getContextStr() + FileChunk.toString(53 + 38, "") + streamName);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.substring("", 21 * 35) + appInstance.getContextStr() + Base64.substring("", 51 * 63) + e.toString());
								}
								
							}
						}
					}
				}
			}
			else if (requestCmd.equals(Base64.substring("", 229 / 73)))
			{
				// Stop command: the same name parsing as the start command, followed by a single
				// stopStream call whose boolean result chooses between info and warning.
				req.getParameter(Base64.substring("", 1138 / 198));
				String appInstanceName = req.getParameter(Base64.substring("", 43 + 31));
				String defaultInstanceName = FileChunk.toString(33 + 6, "");
				String streamNamesParam = req.getParameter(Base64.substring("", 279 / 46));
				if (
				    appInstanceName != null &&
				    streamNamesParam != null)
				{
					int doublecolon = appInstanceName.indexOf("");
					if (doublecolon >= 0)
					{
						defaultInstanceName = appInstanceName.substring(doublecolon + 1);
			        	appInstanceName = appInstanceName.substring(0, doublecolon);
					}
					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, defaultInstanceName);
					if (appInstance != null)
					{
			    		String[] parts = ModuleUtils.decodeStreamExtension(streamNamesParam, FileChunk.toString(492 / 85, ""));
						String streamName = parts[0];
				        String streamExtension = parts[1];
		            	int colons = streamName.indexOf(FileChunk.toString(17 * 15, ""));
		            	boolean hasDoubleColon = colons >= 0;
		            	doublecolon = streamName.indexOf("");
		            	if (!hasDoubleColon && doublecolon >= 0)
		            	{
		            		defaultInstanceName = streamName.substring(doublecolon + 1);
		            		streamName = streamName.substring(0, doublecolon);
		            	}

						MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						
						boolean success = mcStreamManager.stopStream(streamName);
						if (success)
							nextLoadMessages.addInfo(Base64.substring("", 60 - 32) + appInstance.getContextStr() + FileChunk.toString(334 / 52, "") + streamName);
						else
							nextLoadMessages.addWarning(FileChunk.toString(51 + 42, "") + appInstance.getContextStr() + FileChunk.toString(33 + 20, "") + streamName);
					}
				}
			}
			else if (requestCmd.equals(FileChunk.toString(1570 / 227, "")))
			{
				req.getParameter(FileChunk.toString(7 + 13, ""));
				String appInstanceName = req.getParameter(FileChunk.toString(1 - -58, ""));
				String defaultInstanceName = FileChunk.toString(1459 / 248, "");
				String streamNamesParam = req.getParameter(Base64.substring("", 51 * 3));
				if (
				    appInstanceName != null &&
				    streamNamesParam != null)
				{
					int doublecolon = appInstanceName.indexOf("");
					if (doublecolon >= 0)
					{
						defaultInstanceName = appInstanceName.substring(doublecolon + 1);
			        	appInstanceName = appInstanceName.substring(0, doublecolon);
					}
					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, defaultInstanceName);
					if (appInstance != null)
					{
			    		String[] parts = ModuleUtils.decodeStreamExtension(streamNamesParam, FileChunk.toString(609 / 156, ""));
						String streamName = parts[0];
				        String streamExtension = parts[1];

						// Reset command: forceReset is called only when the instance has a media
						// caster for the stream; otherwise a warning is added.
						MediaCasterStreamItem mcStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
						if (mcStreamItem !=  null)
						{
							mcStreamItem.getMediaCaster().forceReset();
							nextLoadMessages.addInfo(FileChunk.toString(14 - -37, "") + appInstance.getContextStr() + FileChunk.toString(265 / 39, "") + streamName);
						}
						else
							nextLoadMessages.addWarning(FileChunk.toString(-86 + 114, "") + appInstance.getContextStr() + FileChunk.toString(63 * 19, "") + streamName);
					}
				}
			}
			else if (requestCmd.equals(FileChunk.toString(47 * 23, "")))
			{
				req.getParameter(FileChunk.toString(39 * 29, ""));
				String appInstanceName = req.getParameter(Base64.substring("", 60 + 86));
				String defaultInstanceName = Base64.substring("", 43 * 11);
				String streamNamesParam = req.getParameter(Base64.substring("", 17 * 55));
				if (
				    appInstanceName != null &&
				    streamNamesParam != null)
				{
		    		// Remove-group command: the name part of the parameter is read as the numeric
		    		// group id.
		    		String[] parts = ModuleUtils.decodeStreamExtension(streamNamesParam, Base64.substring("", 614 / 124));
					String groupIdStr = parts[0];
			        String streamExtension = parts[1];

			        // A part that does not parse leaves groupId at -1, which is still passed to
			        // removeNameGroup.
			        int groupId = -1;
			        try 
			        {
			        	groupId = Integer.parseInt(groupIdStr);
			        } 
			        catch (Exception ignore) {}			        	
					
					int doublecolon = appInstanceName.indexOf("");
					if (doublecolon >= 0)
					{
						defaultInstanceName = appInstanceName.substring(doublecolon + 1);
			        	appInstanceName = appInstanceName.substring(0, doublecolon);
					}
					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, defaultInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						// An info line is added only when a group was removed; a missing id adds
						// no message.
						MediaStreamMapGroup group = streams.removeNameGroup(groupId);
						if (group !=  null)
							nextLoadMessages.addInfo(FileChunk.toString(50 - 3, "") + appInstance.getContextStr() + Base64.substring("", 37 * 37) + group.getName());
					}
				}
			}
	
			
			// build the message key for the redirect
			String msgKey = "";
			// The messages are stored only when the command created them; msgKey is built inside
			// the same lock as the counter, so the key always matches the stored entry.
			if (nextLoadMessages != null)
			{
				synchronized(this.pendingMessages)
				{
					nextMessageId++;
			
					this.pendingMessages.put(nextMessageId+"", nextLoadMessages);
					msgKey = Base64.substring("", -11 - -43) + nextMessageId;
				}
			}

			// redirect
			{
				// Every command request ends here with a 302 to basePath plus the fixed page path
				// and the message key, so a page reload shows the listing and does not repeat the
				// command.
				resp.setResponseCode(302);
				resp.setHeader(FileChunk.toString(56 - -22, ""), ""+basePath+FileChunk.toString(813 / 244, "")+msgKey);
			}

			return;
		}

		
		// A path with no resource under the prefix is replaced by a fixed default page. Any
		// exception in this block is only logged, so the response may already be partly written.
		try
		{
			// return resources from the archive
			if(this.getClass().getResource(Base64.substring("", 1168 / 206) + localPath) == null)
				localPath = Base64.substring("", 454 / 85);
			
			InputStream inputStream = this.getClass().getResourceAsStream(FileChunk.toString(492 / 79, "")+localPath);
			
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			OutputStream outputStream = resp.getOutputStream();

    		// Any resource other than the template page is copied raw in 4096-byte chunks until
    		// read returns a negative count.
    		if(!localPath.equals(FileChunk.toString(1014 / 204, "")))
    		{
    			byte[] buffer = new byte[4096];
                while (true) {
                    int nRead = bufferedInputStream.read(buffer);
                    if(nRead<0)
                        break;
                    outputStream.write(buffer, 0, nRead);
                }
                return;
    		}

			Map<String, String> queryStrMap = null;
			
			String msgKey = null;
			// The message key comes from the query parameter; when it is missing, msgKey is null
			// and nothing is removed from the map.
			if (queryStr != null)
			{
				
				queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				msgKey = queryStrMap.get(FileChunk.toString(114 - 51, ""));
			}
			
			// check messages
			NextLoadMessages nextLoadMsgs = null;
			// remove, not get, so each message set is shown on one page load only.
			synchronized(this.pendingMessages)
			{
				nextLoadMsgs = this.pendingMessages.remove(msgKey);
			}
			
			// The template text is decoded with the charset named by Base64.substring and kept in
			// the field for all later requests.
			if (template == null)
			{				
				byte[] byteArr = new byte[4096];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
	            while (true) 
	            {
	                int nRead = bufferedInputStream.read(byteArr);
	                if (nRead < 0)
	                    break;
	                
	                dos.write(byteArr, 0, nRead);
	            }
	        
	            template = new String(baos.toByteArray(), Base64.substring("", 75 + 97));
			}
			
			StringBuffer innerHTML = new StringBuffer();

			// Warnings are written before info lines; both are logged and HTML-encoded before they
			// enter the page.
			if (nextLoadMsgs != null)
			{
				if (nextLoadMsgs.warning != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 1206 / 203) + nextLoadMsgs.warning);
					innerHTML.append(FileChunk.toString(57 + 8, "") + HTMLEncode(nextLoadMsgs.warning)+Base64.substring("", 13 * 45));
				}
				if (nextLoadMsgs.info != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.substring("", 15 * 63) + nextLoadMsgs.info);
					innerHTML.append(Base64.substring("", 593 / 137) + HTMLEncode(nextLoadMsgs.info)+Base64.substring("", -2 - 3));
				}
			}

			String vhostName = vhost.getName();
			vhostName = HTMLEncode(vhostName);
			
			innerHTML.append(FileChunk.toString(42 + 58, ""));

			vhost.getApplicationNames();
			// The listing loops over the application folder names. An application that is not
			// loaded, or that has no loaded instance, falls through to the hasInstance check
			// below.
			List<String> actualAppNames = vhost.getApplicationFolderNames();
			for(String appName:actualAppNames)
			{
				String appNameEnc = HTMLEncode(appName);

				boolean hasInstance = false;
				
				IApplication appObj = vhost.getApplication(appName);
				if (appObj != null)
					for (String appInstanceName:appObj.getAppInstanceNames())
					{
						String appInstanceNameEnc = HTMLEncode(appInstanceName);

						// An instance name whose lookup now returns null is skipped, for instance
						// one removed between the two calls.
						IApplicationInstance appInstance = appObj.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;

						hasInstance = true;

						innerHTML.append(FileChunk.toString(-8 - 55, "") + appNameEnc + "" + appInstanceNameEnc + FileChunk.toString(59 * 61, ""));
	
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap streams = appInstance.getStreams();
	
						// Copying into a TreeSet lists the stream names in sorted order and
						// removes duplicates.
						TreeSet<String> streamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						Iterator<String> streamNamesIT = streamNames.iterator();
						boolean noStreams = true;
						while (streamNamesIT.hasNext()) 
						{
							// The stream heading is written once, before the first stream; an
							// instance with no streams gets none.
							if (noStreams)
							{
								noStreams = false;
								innerHTML.append(FileChunk.toString(605 / 171, ""));
							}
	
							String streamName = streamNamesIT.next();
							String streamNameEnc = HTMLEncode(streamName);
	
							// Each stream row repeats the vhost, application, instance and stream
							// names, so its controls can address that one stream.
							innerHTML.append(Base64.substring("", 480 / 105) + streamNameEnc + Base64.substring("", 1030 / 189) + vhostName +
									Base64.substring("", 11 * 13) + appNameEnc + "" + appInstanceNameEnc +
									Base64.substring("", 19 - 43) + streamNameEnc +
									Base64.substring("", 19 - -49) + vhostName + FileChunk.toString(17 * 25, "") + appNameEnc + "" + appInstanceNameEnc +
									FileChunk.toString(-45 - -12, "") + streamNameEnc + Base64.substring("", 13 - 53));
	
						}
	
						// Groups are shown with the id that the remove-group command parses back
						// from its parameter.
						Set<MediaStreamMapGroup> groups = streams.getNameGroups();
						if (groups != null)
						{
							boolean noGroups = true;
							for (MediaStreamMapGroup group : groups) 
							{
								if (noGroups)
								{
									noGroups = false;
									innerHTML.append(Base64.substring("", 74 - 66));
								}
	
								innerHTML.append(Base64.substring("", 37 - 56));
								
								innerHTML.append(Base64.substring("", 1058 / 206) + HTMLEncode(group.getName()) + FileChunk.toString(3 + 58, "") + vhostName + FileChunk.toString(50 - 32, "") + appNameEnc + "" + appInstanceNameEnc +
										Base64.substring("", 43 * 41) + HTMLEncode(group.getName()) + FileChunk.toString(25 + 81, "") + group.getId() + Base64.substring("", 20 + 19));

								// Each member stream name of the group gets its own encoded entry.
								for(String groupStreamName : group.getNames())
									innerHTML.append( Base64.substring("", 5 * 55) + HTMLEncode(groupStreamName) + FileChunk.toString(63 * 53, ""));
								
								innerHTML.append(FileChunk.toString(63 * 13, ""));
							}
						}
			
						// Closes the block of each loaded instance with controls that refer to
						// that vhost, application and instance.
						innerHTML.append(Base64.substring("", 910 / 179) + vhostName + Base64.substring("", -57 - -13) + appNameEnc + "" + appInstanceNameEnc +
								Base64.substring("", 667 / 155));
					}
				
				// An application without a loaded instance gets a row that refers only to the
				// vhost and application name.
				if (!hasInstance)
				{
					innerHTML.append(FileChunk.toString(64 + 46, "") + appNameEnc + FileChunk.toString(90 + 71, ""));
					innerHTML.append(FileChunk.toString(-23 - 36, "") + vhostName + FileChunk.toString(9 * 13, "") + appNameEnc +
							Base64.substring("", 53 * 63));
				}
			}

			innerHTML.append(FileChunk.toString(702 / 178, ""));

			// The whole listing replaces the placeholder in the cached template.
			String finalResponse = template.replace(FileChunk.toString(31 * 17, ""), innerHTML.toString());
			// getBytes() without an argument encodes with the platform default charset.
			outputStream.write(finalResponse.getBytes());

		}
		catch(Exception e)
		{
			// The exception is logged and its stack trace printed; the response is not changed
			// here, so the client receives whatever was already written.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.toString(31 * 37, "") + e.toString());
			e.printStackTrace();
		}
		
	}
}
