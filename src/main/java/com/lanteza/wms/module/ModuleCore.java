/*
 * Handles the stream commands a connected client sends: creating, initialising, releasing and
 * deleting stream ids, publishing, playing (with switch and stop variants), seeking, pausing,
 * buffering and audio/video reception, plus queries for ids, version, stream type, lengths and
 * bitrates. A public handler gets the client, the request function (whose getSrc names the stream
 * the command targets) and the AMF parameter list, and most then look the stream up in the
 * application instance's MediaStreamMap. State changes are made while holding the stream's own
 * lock. Replies go either through sendResult or as onStatus ResponseFunctions added to the
 * client's response queue. play and play2 turn their arguments into a reset code and pass it to
 * one of three private helpers, which check access before acting.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every public handler has the same (client, function, params) signature. All of them are static
 * except getStreamBitrate, which is an instance method. Handlers that cast to Client assume the
 * caller passes that concrete class.
 */
public class ModuleCore extends ModuleBase
{
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The new id comes from the stream map, which picks the next free index for this client.
		// The true flag is passed here and in initStream, unlike the two-argument lookups used
		// elsewhere.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int id = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, id, true);

		// The log entry is written only when a stream object came back and the client is still
		// connected. The reply further down is sent in every case.
		if (stream != null && client.isConnected())
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(5 + 19, ""), "", 200, Base64.substring("", 1050 / 206) + client.getStreamType() + Base64.substring("", 12 - 18) + id);
		}

		((Client) client).setLastStreamId(id);

		// The id is recorded as the last stream id and returned to the caller even when the stream
		// lookup gave null. This recorded value is what getLastStreamId later returns.
		sendResult(client, params, id);
	}

	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The id stays 0 unless the list has at least four entries and PARAM1 is an AMF number.
		// AMF numbers are Doubles, so 3.0 becomes id 3. Fractional values are cut down, so 2.9
		// becomes 2.
		int id = 0;
		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				id = ((Double) amfData.getValue()).intValue();// streamID
		}

		// Ids of zero or below are ignored and nothing is changed. No reply is sent by this
		// handler in any case.
		if (id > 0)
		{
			// Any stream already registered under this id is closed on the client and removed from
			// the map first. The lookup that follows then yields a fresh entry for the same id.
			IMediaStream stream = streams.getStream(client, id);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, id);
			}

			// The last stream id is updated only when this second lookup gives a stream. Unlike
			// createStream, it is left unchanged on failure.
			stream = streams.getStream(client, id, true);
			if (stream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 13 * 15), "", 200, FileChunk.toString(-27 - 42, "") + client.getStreamType() + FileChunk.toString(46 - 44, "") + id);
				}

				((Client) client).setLastStreamId(id);
			}
		}

	}

	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// This default name is replaced once the list holds PARAM1. With fewer than four entries
		// the handler does nothing at all.
		String streamName = Base64.substring("", 90 + 33);

		if (params.size() >= 4)
		{
			streamName = getParamString(params, PARAM1);// streamname
			MediaStreamMap streams = getAppInstance(client).getStreams();

			String streamExt = null;
			String defStreamExt = Base64.substring("", 40 + 80);
			String streamQuery = "";

			if (streamName != null)
			{
				// decodeStreamExtension returns a two-element array: the name without its
				// extension at index 0 and the extension at index 1. The default extension is used
				// at index 1 when the name carries none.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defStreamExt);
				streamName = streamNameAndExt[0];
				streamExt = streamNameAndExt[1];

				// When the name passes the first check and a position is found, the text after
				// that position becomes the query and the text before it stays as the name. The
				// same split is repeated in publish, play, play2, the length and bitrate queries
				// and the FC handlers.
				boolean isRTP = streamName.indexOf(Base64.substring("", 25 * 45)) >= 0;
				int queryPos = streamName.indexOf("");

				if (!isRTP && queryPos >= 0)
				{
					streamQuery = streamName.substring(queryPos + 1);
					streamName = streamName.substring(0, queryPos);
				}
			}

			// The name is cleared from the map only when no stream has it, or the stream has no
			// owning client. A stream that is owned is closed on its client instead, and its name
			// is kept.
			boolean isReleased = true;
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					try
					{
						((Client) streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						// A failure while closing is logged with the stream name and the exception
						// text. isReleased is still set to false afterwards, so the name is kept
						// even when the close threw.
						getLogger().error(Base64.substring("", 790 / 116) + streamName + FileChunk.toString(45 * 45, "") + e.toString());
					}
					isReleased = false;
				}
			}

			if (isReleased)
				streams.clearStreamName(streamName);
		}
	}

	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the id stored by the most recent createStream, or by an initStream that found a
		// stream, on this client.
		int id = ((Client) client).getLastStreamId();
		sendResult(client, params, id);
	}

	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int id = 0;

		// PARAM1 is parsed the same way as in initStream. A missing or non-number value leaves id
		// 0, which makes the handler a no-op.
		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				id = ((Double) amfData.getValue()).intValue();
		}

		if (id > 0)
		{
			// The stream is closed on the client before its entry is removed from the map. This
			// keeps the close able to reach the stream through the map.
			IMediaStream stream = streams.getStream(client, id);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, id);
		}

	}

	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions responseFuntions = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		// The client id is a double so it can be placed directly into the AMF status bodies as a
		// number.
		double clientId = client.getClientId();

		String streamName = null;
		String streamQuery = "";
		String streamExt = null;
		String defStreamExt = Base64.substring("", 109 + 91);
		// src is the stream id the publish command targets. It selects the client's stream below.
		int src = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) amfData.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// Two reserved values of the trimmed name, compared without case, are turned
					// into null. A null name takes the else branch at the bottom, which closes the
					// client's stream instead of publishing.
					if (streamName.equalsIgnoreCase(FileChunk.toString(54 - -42, "")) || streamName.equalsIgnoreCase(FileChunk.toString(293 / 96, "")))
					{
						streamName = null;
					}
				}
			}
		}

		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, defStreamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(FileChunk.toString(107 + 116, "")) >= 0;
			int queryPos = streamName.indexOf("");
			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			String publishType = null;
			boolean isRecording = false;
			boolean isAppending = false;
			// A stream that is already in append mode keeps that flag unless the publish type sets
			// it again. An absent publish type never clears it.
			IMediaStream stream = streams.getStream(client, src);

			if (stream != null)
				isAppending = stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData amfData = params.get(PARAM2);
				if (amfData.getType() == AMFData.DATA_TYPE_STRING)
				{
					publishType = (String) amfData.getValue();

					// Only the first token of the split publish type is examined. Two token values
					// mark the stream as recording, and a third marks it as appending. An unknown
					// token leaves both flags at the values they already had.
					String[] splitArray = publishType.split(Base64.substring("", 668 / 99));
					if (splitArray.length > 0)
					{
						if (splitArray[0].compareToIgnoreCase(FileChunk.toString(55 * 45, "")) == 0 || splitArray[0].compareToIgnoreCase(Base64.substring("", 45 * 41)) == 0)
						{
							isRecording = true;
						}
						if (splitArray[0].compareToIgnoreCase(Base64.substring("", 183 / 51)) == 0)
						{
							isAppending = true;
						}
					}
				}
			}

			if (stream != null)
			{
				// The lock on the stream keeps the access check, the state changes and the queued
				// replies of one publish together against other handlers that lock the same
				// stream.
				synchronized (stream)
				{
					// getAccess returns a boolean pair. publish acts on the second element; the
					// play, stop and switch helpers read the first.
					boolean[] grantedAndSendBack = stream.getAccess(client, streamName);
					AMFDataObj amfObj = null;

					boolean bSendBack = grantedAndSendBack[1];
					// The status is built against the stream's owning client and its response
					// object, but it is queued on the calling client's response list.
					ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respOnStatus.createDefaultMessage(FileChunk.toString(23 + 100, ""), 0.0);
					respOnStatus.setSrc(src);

					// When publishing is allowed, the body gets four fields: the two fixed values,
					// a message with the stream name in it, and the client id. The handler also
					// sets the stream to log a publish-stop event later.
					if (bSendBack)
					{
						amfObj = new AMFDataObj();
						amfObj.put(Base64.substring("", 886 / 185), new AMFDataItem(FileChunk.toString(63 * 3, "")));
						amfObj.put(FileChunk.toString(1100 / 190, ""), new AMFDataItem(FileChunk.toString(1292 / 185, "")));
						amfObj.put(FileChunk.toString(35 * 5, ""), new AMFDataItem(Base64.substring("", 462 / 112) + streamName + ""));
						amfObj.put(FileChunk.toString(521 / 81, ""), new AMFDataItem(clientId));

						respOnStatus.addBody(amfObj);

						// An empty byte buffer with doBreak set is queued ahead of the status.
						// This order matters: the break entry goes into responseFuntions before
						// respOnStatus is added below.
						byte[] respBuf = {};
						ResponseFunction rf = new ResponseFunction(client);
						rf.addBytes(respBuf);
						rf.doBreak = true;
						responseFuntions.add(rf);

						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// When publishing is denied, the same four-field shape is filled with a
						// different set of values. The stream state is left untouched in this
						// case.
						amfObj = new AMFDataObj();
						amfObj.put(FileChunk.toString(269 / 72, ""), new AMFDataItem(FileChunk.toString(36 + 117, "")));
						amfObj.put(FileChunk.toString(803 / 198, ""), new AMFDataItem(Base64.substring("", 106 - 44)));
						amfObj.put(FileChunk.toString(-9 - -61, ""), new AMFDataItem(FileChunk.toString(38 - 45, "") + streamName + ""));
						amfObj.put(FileChunk.toString(49 * 5, ""), new AMFDataItem(clientId));
						respOnStatus.addBody(amfObj);
					}

					// The status is queued whether access was granted or denied, so the client
					// always gets one onStatus reply from this branch.
					responseFuntions.add(respOnStatus);

					if (bSendBack)
					{
						// The flags parsed above are applied to the stream before the client lists
						// it as a publish stream. The order runs open, record, append, name,
						// extension, then query.
						stream.setOpen(true);
						stream.setRecord(isRecording);
						stream.setAppend(isAppending);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQuery);
						((Client) client).addPublishStreams(stream);

						if (bSendBack)
						{
							// A recording publish queues a second status and sets the stream to
							// log a record-stop event. A publish that does not record instead
							// tells the stream map, through notifyPlayPublish, that the name is
							// now live.
							if (isRecording)
							{
								ResponseFunction respOnStatus2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respOnStatus2.createDefaultMessage(FileChunk.toString(29 - -37, ""), 0.0);
								respOnStatus2.setSrc(src);

								amfObj = new AMFDataObj();
								amfObj.put(FileChunk.toString(-36 - -61, ""), new AMFDataItem(FileChunk.toString(8 - -10, "")));
								amfObj.put(Base64.substring("", 33 - -48), new AMFDataItem(Base64.substring("", 47 * 61)));
								amfObj.put(Base64.substring("", 42 + 43), new AMFDataItem(Base64.substring("", 58 - 44) + streamName + ""));
								amfObj.put(Base64.substring("", -38 - -56), new AMFDataItem(clientId));
								respOnStatus2.addBody(amfObj);
								responseFuntions.add(respOnStatus2);

								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}

						// Publishing starts only after all status replies are queued and the
						// stream is fully named. The publish log, and for recordings a second log,
						// use code 200. Listeners are then notified with the name and both flags.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 117 - 5), "", 200, streamName);
						if (isRecording)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 64 + 62), "", 200, streamName);
						}

						stream.notifyActionPublish(streamName, isRecording, isAppending);
					}
					else
					{
						// A denied publish is logged with code 401. No status beyond the one
						// already queued is sent.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 49 + 61), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// A publish with no usable name closes the client's stream for this src, if there is
			// one.
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{

				((Client) client).closeOpenStream(stream);
			}
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Runs a switch or swap request (reset 12 or 13) on a stream the client already has. The
	 * stream goes over to the new name, with its alternate media, extension, query, start and stop
	 * positions, when the first access flag is set. A null stream does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String alternateMedia, String streamExt, String streamQuery, double position, double stopPosition, int reset)
	{
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				AMFDataObj amfObj = null;
				// Only the first flag of getAccess is read here; it decides whether the name may
				// be switched to.
				boolean isExists = stream.getAccess(client, streamName)[0];

				if (isExists)
				{
					stream.switchName(streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
				}
				else
				{
					// When access fails, a status with the stream's src is queued on the calling
					// client. The access failure is logged with code 401, and the stream keeps its
					// current name.
					ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respOnStatus.createDefaultMessage(Base64.substring("", -56 - -22), 0.0);
					respOnStatus.setSrc(stream.getSrc());
					amfObj = null;
					amfObj = new AMFDataObj();
					amfObj.put(Base64.substring("", 119 + 105), new AMFDataItem(Base64.substring("", -8 - 30)));
					amfObj.put(Base64.substring("", 19 * 39), new AMFDataItem(Base64.substring("", 5 - -45)));
					amfObj.put(Base64.substring("", 39 - -43), new AMFDataItem(Base64.substring("", -64 - 22) + streamName + ""));
					amfObj.put(FileChunk.toString(60 - 2, ""), new AMFDataItem(clientId));

					respOnStatus.addBody(amfObj);
					responseFuntions.add(respOnStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(72 + 3, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles reset code 10 with the same access check and failure reply as switchStream. When
	 * access passes, it calls stopName on the stream instead of switching.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String alternateMedia, String streamExt, String streamQuery, double position, double stopPosition, int reset)
	{
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				AMFDataObj amfObj = null;
				boolean isExists = stream.getAccess(client, streamName)[0];

				if (isExists)
				{
					stream.stopName(streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
				}
				else
				{
					ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respOnStatus.createDefaultMessage(Base64.substring("", 33 * 51), 0.0);
					respOnStatus.setSrc(stream.getSrc());
					amfObj = null;
					amfObj = new AMFDataObj();
					amfObj.put(Base64.substring("", 35 + 4), new AMFDataItem(Base64.substring("", 80 - 17)));
					amfObj.put(FileChunk.toString(1 + 37, ""), new AMFDataItem(FileChunk.toString(9 * 27, "")));
					amfObj.put(Base64.substring("", 478 / 101), new AMFDataItem(Base64.substring("", 47 * 7) + streamName + ""));
					amfObj.put(FileChunk.toString(3 + 116, ""), new AMFDataItem(clientId));

					respOnStatus.addBody(amfObj);
					responseFuntions.add(respOnStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(31 - 32, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * The default path for play and play2, taken for every reset code except 10, 12 and 13. When
	 * access passes, it opens the stream for playback and sets the full name. The reset code then
	 * decides whether the player restarts or is only reset.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String alternateMedia, String streamExt, String streamQuery, double position, double stopPosition, int reset)
	{
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				AMFDataObj amfObj = null;
				boolean isExists = stream.getAccess(client, streamName)[0];

				if (isExists)
				{
					// The stream is marked open and playing before setName, so by the time the
					// name is resolved the stream is already in play mode. getName is then read
					// back because it can differ from the requested streamName.
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					String currentMediaName = stream.getName();

					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();

					// Codes 1 and 3 start a fresh play. The client's pending fast-play settings
					// are applied and cleared, the stream joins the client's play list, the player
					// is reset, interrupted and restarted, and the stream is registered under its
					// resolved name. With a null player only the restart step is skipped.
					if (reset == 1 || reset == 3)
					{
						// hand pending fast-play settings over to the stream
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);
						if (mediaStreamPlay != null)
						{
							mediaStreamPlay.reset(true);
							mediaStreamPlay.interruptPlay();
							mediaStreamPlay.startPlay();
						}

						appInstance.addPlayStreamByName(stream, currentMediaName);
					}
					else if (reset == 0 || reset == 2)// reset
					{
						if (mediaStreamPlay != null)
						{
							mediaStreamPlay.reset(false);
						}
					}

				}
				else
				{
					// When access fails, a status carrying the stream's src is queued and a 401
					// entry is logged. The stream's open and play flags stay unchanged.
					ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respOnStatus.createDefaultMessage(Base64.substring("", -44 - 51), 0.0);
					respOnStatus.setSrc(stream.getSrc());
					amfObj = null;
					amfObj = new AMFDataObj();
					amfObj.put(FileChunk.toString(57 * 41, ""), new AMFDataItem(Base64.substring("", 151 / 34)));
					amfObj.put(FileChunk.toString(43 * 7, ""), new AMFDataItem(Base64.substring("", 49 - -20)));
					amfObj.put(FileChunk.toString(21 + 4, ""), new AMFDataItem(Base64.substring("", -57 - 4) + streamName + ""));
					amfObj.put(Base64.substring("", 23 - -47), new AMFDataItem(clientId));

					respOnStatus.addBody(amfObj);
					responseFuntions.add(respOnStatus);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 31 * 39), "", 401, streamName);
				}
			}
		}
	}

	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// play2 takes a single AMF object of named options instead of positional arguments.
			// Any other type at PARAM1, or a list of three entries or fewer, is ignored.
			if (params.size() > 3 && params.get(PARAM1).getType() == AMFData.DATA_TYPE_OBJECT)
			{

				AMFDataObj parameters = params.getObject(PARAM1);

				String streamName = FileChunk.toString(1091 / 172, "");
				String alternateMedia = null;
				String streamExt = Base64.substring("", 51 * 57);
				String streamQuery = "";
				// Defaults used when an option is missing: start position -2, stop position -1,
				// and reset 1, a fresh play. status turns 0 only when alias resolution fails.
				double position = -2;
				double stopPosition = -1;
				int reset = 1;
				int status = 1;
				int src = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, src);
				ResponseFunctions responseFuntions = client.getRespFunctions();
				AMFDataObj amfObj = null;
				double clientId = client.getClientId();

				if (parameters.containsKey(FileChunk.toString(23 * 27, "")))
				{
					streamName = parameters.getString(FileChunk.toString(-19 - -60, ""));
					if (streamName != null)
					{
						String modStreamName = streamName;
						// internalResolvePlayAlias maps the requested name to the one to play. A
						// null result means the name is refused: a failure status is queued, a 401
						// entry is logged, and status 0 stops any dispatch below.
						modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);
						if (modStreamName == null)
						{
							ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respOnStatus.createDefaultMessage(Base64.substring("", 1 - -2), 0.0);
							respOnStatus.setSrc(stream.getSrc());
							amfObj = null;
							amfObj = new AMFDataObj();
							amfObj.put(Base64.substring("", 25 * 35), new AMFDataItem(Base64.substring("", 59 - 42)));
							amfObj.put(Base64.substring("", 29 * 17), new AMFDataItem(FileChunk.toString(-43 - 61, "")));
							amfObj.put(Base64.substring("", 33 * 21), new AMFDataItem(Base64.substring("", 53 * 53) + streamName + ""));
							amfObj.put(FileChunk.toString(38 - 23, ""), new AMFDataItem(clientId));
							respOnStatus.addBody(amfObj);
							responseFuntions.add(respOnStatus);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(39 * 49, ""), "", 401, modStreamName);
							status = 0;
						}
						// On a refused alias, streamName becomes null here. The extension and
						// query steps below are then skipped.
						streamName = modStreamName;
					}

					if (streamName != null)
					{
						String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamNameAndExt[0];
						streamExt = streamNameAndExt[1];
						boolean isRTP = streamName.indexOf(Base64.substring("", 1460 / 222)) >= 0;
						int queryPos = streamName.indexOf("");
						if (!isRTP && queryPos >= 0)
						{
							streamQuery = streamName.substring(queryPos + 1);
							streamName = streamName.substring(0, queryPos);
						}
					}
				}

				if (parameters.containsKey(FileChunk.toString(101 / 33, "")))
				{
					alternateMedia = parameters.getString(Base64.substring("", 285 / 84));
					if (alternateMedia != null)
					{
						// The alternate media name is split the same way as the main name, but
						// only the name part is kept. Its extension and query are dropped, and
						// streamExt stays the one taken from the main name.
						String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(alternateMedia, streamExt);
						alternateMedia = streamNameAndExt[0];
						boolean isRTP = alternateMedia.indexOf(FileChunk.toString(63 * 25, "")) >= 0;
						int queryPos = alternateMedia.indexOf("");
						if (!isRTP && queryPos >= 0)
							alternateMedia = alternateMedia.substring(0, queryPos);
					}
				}

				// The stop and start positions are read with getInt, then widened back into the
				// double fields passed to the helpers.
				if (parameters.containsKey(FileChunk.toString(1021 / 226, "")))
				{
					stopPosition = parameters.getInt(FileChunk.toString(43 * 51, ""));
				}

				if (parameters.containsKey(Base64.substring("", 27 * 37)))
				{
					position = parameters.getInt(FileChunk.toString(190 / 54, ""));
				}

				if (parameters.containsKey(Base64.substring("", 31 * 5)))
				{
					String transition = parameters.getString(Base64.substring("", 7 * 29));
					if (transition != null)
					{
						// Each accepted transition word is compared without case and maps to a
						// reset code: 0, 1, 10, 12 or 13. An unknown word leaves the default of 1,
						// so the request is handled as a fresh play.
						if (transition.equalsIgnoreCase(FileChunk.toString(70 + 69, "")))
						{
							reset = 0;
						}
						else if (transition.equalsIgnoreCase(Base64.substring("", 21 + 42)))
						{
							reset = 1;
						}
						else if (transition.equalsIgnoreCase(Base64.substring("", 118 - 102)))
						{
							reset = 10;
						}
						else if (transition.equalsIgnoreCase(Base64.substring("", 1276 / 206)))
						{
							reset = 12;
						}
						else if (transition.equalsIgnoreCase(FileChunk.toString(381 / 65, "")))
						{
							reset = 13;
						}
					}
				}

				// The reset code picks the helper: 12 and 13 switch, 10 stops, and every other
				// code plays. For example, a transition mapped to 10 calls stopStream and never
				// playStream.
				if (status == 1)
				{
					if (reset == 12 || reset == 13)
					{
						switchStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
					else if (reset == 10)
					{
						stopStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
					else
					{
						playStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
				}

			}
		}
		catch (Exception e)
		{
			// Any exception thrown while parsing or dispatching is logged and its stack trace
			// printed. It is not passed back to the caller and sends no reply.
			getLogger().error(FileChunk.toString(35 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.substring("", 27 * 33);
		String alternateMedia = null;
		String streamExt = Base64.substring("", 19 + 95);
		String streamQuery = "";
		double position = -2;
		double stopPosition = -1;
		int reset = 1;

		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// The target stream is looked up before parsing starts, so the alias-failure reply below
		// can use its client and src.
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions responseFuntions = client.getRespFunctions();
		AMFDataObj amfObj = null;
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData amfData = params.get(PARAM1);
				if (amfData.getType() == AMFData.DATA_TYPE_STRING)
				{
					// resolve the play alias; a failed lookup is reported to the client and ends the call
					boolean isValidStreamName = true;
					streamName = (String) amfData.getValue();
					if (streamName != null)
					{
						String modStreamName = streamName;
						modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);
						if (modStreamName == null)
						{
							ResponseFunction respOnStatus = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respOnStatus.createDefaultMessage(FileChunk.toString(-47 - -12, ""), 0.0);
							respOnStatus.setSrc(stream.getSrc());
							amfObj = null;
							amfObj = new AMFDataObj();
							amfObj.put(Base64.substring("", -34 - 20), new AMFDataItem(FileChunk.toString(858 / 155, "")));
							amfObj.put(FileChunk.toString(741 / 112, ""), new AMFDataItem(FileChunk.toString(979 / 229, "")));
							amfObj.put(Base64.substring("", 42 + 48), new AMFDataItem(FileChunk.toString(-12 - 53, "") + streamName + ""));
							amfObj.put(FileChunk.toString(-9 - -14, ""), new AMFDataItem(clientId));
							respOnStatus.addBody(amfObj);
							responseFuntions.add(respOnStatus);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(47 * 9, ""), "", 401, modStreamName);
							isValidStreamName = false;
						}
						streamName = modStreamName;
					}

					if (isValidStreamName)
					{
						// split off the extension of the resolved name
						if (streamName != null)
						{

							String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = streamNameAndExt[0];
							streamExt = streamNameAndExt[1];

						}

						boolean isRTP = streamName.indexOf(Base64.substring("", -14 - 5)) >= 0;
						int queryPos = streamName.indexOf("");
						if (!isRTP && queryPos >= 0)
						{
							streamQuery = streamName.substring(queryPos + 1);
							streamName = streamName.substring(0, queryPos);
						}
					}
					else
					{
						return;
					}

					// A name left null after resolution is replaced by a fixed fallback before the
					// optional arguments are read.
					if (streamName == null)
						streamName = FileChunk.toString(65 - 39, "");

					// The optional positional arguments follow the name: start position (more than
					// four entries), stop position (more than five) and reset (more than six).
					// Each is used only when it has the expected AMF type; otherwise its default
					// stays.
					if (params.size() > 4)
					{
						amfData = params.get(PARAM2);
						if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
						{
							position = (Double) amfData.getValue();
						}
					}

					if (params.size() > 5)
					{
						amfData = params.get(PARAM3);
						if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
						{
							stopPosition = (Double) amfData.getValue();
						}
					}

					if (params.size() > 6)
					{
						amfData = params.get(PARAM4);
						if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
						{
							// reset may come as a boolean (true gives 1, false gives 0) or as a
							// number cut down to an int. For example, 12.0 gives 12 and routes the
							// request to switchStream.
							reset = ((Boolean) amfData.getValue()) ? 1 : 0;
						}
						else					if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
						{
							reset = ((Double) amfData.getValue()).intValue();
						}
					}

					// Same dispatch as play2: 12 and 13 switch, 10 stops, and all other codes
					// play.
					if (reset == 12 || reset == 13)
					{
						switchStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
					else if (reset == 10)
					{
						stopStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
					else
					{
						playStream(client, stream, streamName, alternateMedia, streamExt, streamQuery, position, stopPosition, reset);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, as in play2. The client gets no status for them.
			getLogger().error(FileChunk.toString(669 / 124, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();

		IMediaStream stream = streams.getStream(client, src);
		if (stream != null)
		{
			// A playing stream is taken off the client's play list. Any other stream is taken off
			// its publish list. The stream is then closed in both cases.
			if (stream.isPlay())
			{
				((Client) client).removePlayStreams(stream);
			}
			else
			{
				((Client) client).removePublishStreams(stream);
			}

			((Client) client).closeOpenStream(stream);
		}
	}

	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		IMediaStream stream = streams.getStream(client, src);
		// Without a numeric PARAM1, both seek values stay 0, so the stream seeks to the start.
		int seekPos = 0;
		double seekTime = 0.0D;
		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// The same number is used two ways. The player gets it cut down to an int, while
				// listeners get the exact double. For example, 1500.7 seeks the player to 1500 but
				// notifies 1500.7.
				seekPos = ((Double) amfData.getValue()).intValue();
				seekTime = (Double) amfData.getValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// hand pending fast-play settings over to the stream
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
				if (mediaStreamPlay != null)
				{
					// The seek goes to the player only when one exists. Listeners are notified
					// even when there is no player.
					mediaStreamPlay.seek(seekPos);
				}
				stream.notifyActionSeek(seekTime);
			}
		}
	}

	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap streams = getAppInstance(client).getStreams();
			int src = function.getSrc();
			IMediaStream stream = streams.getStream(client, src);
			// The pause flag has three states, from a boolean PARAM1. A missing or non-boolean
			// argument leaves -1, which is passed to the player unchanged.
			int pause = -1;// -1 not given, 0 false, 1 true

			if (params.size() >= 4)
			{
				AMFData amfData = params.get(PARAM1);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pause = ((Boolean) amfData.getValue()) ? 1 : 0;
			}

			long pausePos = 0;
			if (params.size() >= 5)
			{
				AMFData amfData = params.get(PARAM2);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
					pausePos = ((Double) amfData.getValue()).longValue();
			}

			if (stream != null)
			{

				// The value reported to listeners: with no flag given it equals isPlaying, so a
				// stream that is playing is reported as paused. With a flag, true reports paused
				// and false reports resumed.
				boolean isPaused = pause == -1 ? stream.isPlaying() : pause == 1;

				synchronized (stream)
				{
					// hand pending fast-play settings over to the stream
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
					if (mediaStreamPlay != null)
						mediaStreamPlay.pause(pause, pausePos);

					// Listeners are notified after the player call, still inside the stream lock.
					stream.notifyActionPause(isPaused, pausePos);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.substring("", -8 - -32) + e.toString());
			e.printStackTrace();
		}
	}

	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		// The buffer time is cut down to an int and stays 0 when PARAM1 is missing or not a
		// number.
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = ((Double) amfData.getValue()).intValue();
		}

		// A src of 0 or below targets no stream, so the command is ignored. The same guard is used
		// by the packetizer, repeating and receive handlers.
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					// The debug entry joins the client id, the stream src and the new buffer time
					// into one text.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, FileChunk.toString(-32 - -56, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.substring("", 532 / 102) + bufferTime + "");
				}

			}

		}
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is cast to double so that it is sent back as an AMF number.
		sendResult(client, params, (double) client.getClientId());
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply text is the product name, a space, the release version, a separator and the
		// build number.
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.substring("", 860 / 168) + ReleaseInfo.getBuildNumber());
	}

	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The packetizer name is read before the src check, and may be null when PARAM1 is absent.
		// It is passed to the stream unchanged.
		String packetizerName = getParamString(params, PARAM1);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizerName);
				}
			}
		}
	}

	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both names come from PARAM1 and PARAM2 and are handed to the stream under its lock,
		// without any checks here.
		String streamFileName = getParamString(params, PARAM1);
		String packetizerName = getParamString(params, PARAM2);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(streamFileName, packetizerName);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the client's live stream packetizer list as it is.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, PARAM1);
		// The new stream type is logged with code 200 before it is stored on the client. It is not
		// validated here.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(39 * 3, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		// Index 3 is read as a boolean, defaulting to true, so a missing argument keeps audio on.
		boolean receiveAudio = getParamBoolean(params, 3, true);

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int src = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// A numeric argument sets both the video flag and the frame-rate value. A positive value,
		// such as 15, enables video at 15. The values -1, -2 and -3 enable video and pass that
		// code through. Any other value, such as 0 or -4, disables video with -1.
		if (params.size() > 3)
		{
			AMFData amfData = params.get(PARAM1);
			if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int intVal = ((Double) amfData.getValue()).intValue();
				if (intVal > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = intVal;
				}
				else if (intVal == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (intVal == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (intVal == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean argument sets only the on/off flag and resets the frame-rate value to
				// -1.
				receiveVideo = (Boolean) amfData.getValue();
				receiveVideoFPS = -1;
			}
		}

		if (src > 0)
		{
			IMediaStream stream = streams.getStream(client, src);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both values are set together under the stream lock, so other handlers never
					// see a new flag with an old frame-rate value.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;
		// The stream type defaults to a fixed value and is replaced by the client's own type when
		// one is set. It selects the stream definition whose property is read below.
		String streamType = FileChunk.toString(80 + 26, "");
		String streamTypeLocal = client.getStreamType();
		if (streamTypeLocal != null)
			streamType = streamTypeLocal;
		IApplicationInstance appInstance = client.getAppInstance();

		boolean allowMetaAccess = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			allowMetaAccess = streamDef.getProperties().getPropertyBoolean(FileChunk.toString(371 / 61, ""), allowMetaAccess);

		String streamName = getParamString(params, PARAM1);

		if (!allowMetaAccess && streamName != null)
		{
			String itemName = null;
			String streamExt = Base64.substring("", 48 - 43);
			String streamQuery = "";

			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(FileChunk.toString(43 * 3, "")) >= 0;
			int queryPos = streamName.indexOf("");

			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			// A reader is chosen by the stream's extension. When no reader exists for it, a
			// warning is logged and the bitrate stays 0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();

				// A disconnected stream is set up only to carry the name, extension and query into
				// mediaReader.init. It is given index 0 and fresh, empty properties.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, itemName, streamExt, streamQuery, 0, -1, 1);
				stream.setClient(client);

				String storagePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, streamExt, storagePath, streamName);

				// Duration is converted from milliseconds to seconds, and bitrate is bits over
				// seconds. For example, 1,250,000 bytes over 10,000 ms gives 10,000,000 / 10 =
				// 1,000,000 bits per second. A zero duration leaves the bitrate at 0 and avoids
				// the division.
				double duration = ((double) mediaReader.getDuration() / 1000.0d);
				long bytes = mediaReader.getLength();

				if (duration != 0)
				{
					bitrate = (double) bytes * 8 / duration;
				}

				// The reader is closed once the duration and length are read, before the result is
				// logged.
				mediaReader.close();

				getLogger().debug(FileChunk.toString(594 / 164, "") + duration + FileChunk.toString(848 / 231, "") + bytes + FileChunk.toString(57 - -57, "") + bitrate);
			}
			else
			{
				getLogger().warn(FileChunk.toString(-66 - 6, "") + streamName);
			}
		}

		getLogger().info(Base64.substring("", 49 + 74) + streamName + FileChunk.toString(-12 - 62, "") + bitrate);

		// The bitrate is always sent back, as 0 when nothing was probed.
		sendResult(client, params, bitrate);

	}

	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{

		// PARAM1 may be a single name (a string) or a mixed array of names. Other types get no
		// reply.
		AMFData amfData = params.get(PARAM1);
		if (amfData != null)
		{
			String streamType = Base64.substring("", 1 + 122);
			String streamTypeLocal = client.getStreamType();
			if (streamTypeLocal != null)
				streamType = streamTypeLocal;
			IApplicationInstance appInstance = client.getAppInstance();

			boolean allowMetaAccess = false;
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
				allowMetaAccess = streamDef.getProperties().getPropertyBoolean(Base64.substring("", 55 - -53), allowMetaAccess);

			if (amfData.getType() == AMFData.DATA_TYPE_STRING)
			{

				double streamLength = 0;
				String streamName = getParamString(params, PARAM1);

				String streamExt = FileChunk.toString(41 * 37, "");
				String streamQuery = "";
				if (streamName != null)
				{
					String modStreamName = streamName;
					// A refused alias is only logged as a warning here. The name turns null, so
					// the length stays 0 and 0 is still returned.
					modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);
					if (modStreamName == null)
					{
						getLogger().warn(Base64.substring("", 23 * 49) + streamName + FileChunk.toString(25 * 41, ""));

					}
					streamName = modStreamName;
				}

				if (!allowMetaAccess && streamName != null)
				{
					String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamNameAndExt[0];
					streamExt = streamNameAndExt[1];

					boolean isRTP = streamName.indexOf(FileChunk.toString(59 * 17, "")) >= 0;
					int queryPos = streamName.indexOf("");

					if (!isRTP && queryPos >= 0)
					{
						streamQuery = streamName.substring(queryPos + 1);
						streamName = streamName.substring(0, queryPos);
					}

					String itemName = null;

					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();

						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, itemName, streamExt, streamQuery, 0, -1, 1);
						stream.setClient(client);

						String storagePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, streamExt, storagePath, streamName);
						// The length in seconds is the reader's duration divided by 1000. For
						// example, 90,500 ms gives 90.5.
						streamLength = ((double) mediaReader.getDuration() / 1000.0d);
						mediaReader.close();
					}

					getLogger().debug(Base64.substring("", 59 - -35) + streamName + FileChunk.toString(250 / 63, "") + streamLength);

				}

				sendResult(client, params, streamLength);
			}
			else if (amfData.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{

				AMFDataArray resultArray = new AMFDataArray();
				AMFDataMixedArray streamName = (AMFDataMixedArray) params.get(PARAM1);

				// Entries are visited in the array's index order, through getKey(i). Each gives
				// one number in resultArray, so the reply lines up with the request.
				for (int i = 0; i < streamName.size(); i++)
				{
					String streamName1 = streamName.getString(streamName.getKey(i));
					String itemName1 = null;
					String streamExt1 = FileChunk.toString(102 / 33, "");
					String streamQuery1 = "";

					if (streamName1 != null)
					{
						String modStreamName = streamName1;
						modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);
						if (modStreamName == null)
						{
							getLogger().warn(Base64.substring("", 144 / 38) + streamName1 + Base64.substring("", 85 + 26));

						}
						streamName1 = modStreamName;
					}
					if (streamName1 != null)
					{
						String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName1, streamExt1);
						streamName1 = streamNameAndExt[0];
						streamExt1 = streamNameAndExt[1];
					}

					double streamLength = 0;

					if (!allowMetaAccess && streamName1 != null)
					{
						boolean isRTP = streamName1.indexOf(FileChunk.toString(80 + 82, "")) >= 0;
						int queryPos = streamName1.indexOf("");

						if (!isRTP && queryPos >= 0)
						{
							streamQuery1 = streamName1.substring(queryPos + 1);
							streamName1 = streamName1.substring(0, queryPos);
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt1);
						if (mediaReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();

							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName1, itemName1, streamExt1, streamQuery1, 0, -1, 1);
							stream.setClient(client);

							String storagePath = client.getAppInstance().getStreamStoragePath();
							// In the array case, the reader is initialised with a null stream,
							// even though a disconnected stream was built just above.
							mediaReader.init(client.getAppInstance(), null, streamExt1, storagePath, streamName1);
							streamLength = ((double) mediaReader.getDuration() / 1000.0d);
							mediaReader.close();

						}

					}

					getLogger().debug(FileChunk.toString(-27 - 58, "") + streamName1 + FileChunk.toString(15 * 13, "") + streamLength);
					// Names that were refused, had no reader, or were skipped by allowMetaAccess
					// still add a 0, which keeps the array's positions.
					resultArray.add(new AMFDataItem(streamLength));

				}

				sendResult(client, params, resultArray);

			}

		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the client's repeater origin URL as it is, without changes.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores PARAM1 as the origin URL, or null if it is absent. No reply is sent.
		client.setRepeaterOriginUrl(getParamString(params, PARAM1));
	}

	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		// PARAM1 is read only when the list has more than three entries. Otherwise the name stays
		// null and no reply is queued.
		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction respOnStatus = null;
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = FileChunk.toString(-11 + 69, "");
		String streamQuery = "";

		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(Base64.substring("", 59 * 23)) >= 0;
			int queryPos = streamName.indexOf("");
			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			// The status is built for the calling client itself, not for any stream. The body
			// repeats the four-field shape, with the stream name in its message text.
			respOnStatus = new ResponseFunction(client);
			respOnStatus.createDefaultMessage(Base64.substring("", 61 * 41), 0.0);
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.substring("", 1028 / 188), new AMFDataItem(FileChunk.toString(61 * 21, "")));
			amfObj.put(Base64.substring("", 57 * 35), new AMFDataItem(FileChunk.toString(57 * 47, "")));
			amfObj.put(Base64.substring("", 4 + 111), new AMFDataItem(Base64.substring("", 23 * 3) + streamName + ""));
			amfObj.put(Base64.substring("", 377 / 69), new AMFDataItem(clientId));
			respOnStatus.addBody(amfObj);
		}

		// The status is queued only when a name was given.
		if ((respOnStatus != null))
			responseFuntions.add(respOnStatus);

	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both capitalisations of the command go to FCUnpublish.
		FCUnpublish(client, function, params);
	}

	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction respOnStatus = null;
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = Base64.substring("", 38 + 23);
		String streamQuery = "";

		if (streamName != null)
		{
			// Name handling matches FCPublish. The status differs only in its fields, and again
			// nothing is queued without a name.
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(Base64.substring("", 66 + 121)) >= 0;
			int queryPos = streamName.indexOf("");
			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			respOnStatus = new ResponseFunction(client);
			respOnStatus.createDefaultMessage(FileChunk.toString(-20 - 19, ""), 0.0);
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.toString(-47 - 48, ""), new AMFDataItem(Base64.substring("", 115 + 88)));
			amfObj.put(FileChunk.toString(73 + 82, ""), new AMFDataItem(FileChunk.toString(63 * 31, "")));
			amfObj.put(Base64.substring("", 740 / 223), new AMFDataItem(FileChunk.toString(43 + 90, "") + streamName + ""));
			amfObj.put(FileChunk.toString(57 + 6, ""), new AMFDataItem(clientId));
			respOnStatus.addBody(amfObj);
		}

		if ((respOnStatus != null))
			responseFuntions.add(respOnStatus);
	}

	/**
	 * Works like pause, with the same tri-state flag and position parsing. It calls pauseRaw on
	 * the player and notifyActionPauseRaw on listeners, and does not hand over fast-play settings.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap streams = getAppInstance(client).getStreams();
			int src = function.getSrc();
			IMediaStream stream = streams.getStream(client, src);
			int pause = -1;// -1 not given, 0 false, 1 true

			if (params.size() >= 4)
			{
				AMFData amfData = params.get(PARAM1);
				if (amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pause = ((Boolean) amfData.getValue()) ? 1 : 0;
			}

			long pausePos = 0;
			if (params.size() >= 5)
			{
				AMFData amfData = params.get(PARAM2);
				if (amfData.getType() == AMFData.DATA_TYPE_NUMBER)
					pausePos = ((Double) amfData.getValue()).longValue();
			}

			if (stream != null)
			{

				// With no flag given, the reported state equals isPlaying, as in pause. With a
				// flag, true reports paused and false reports resumed.
				boolean isPaused = false;
				if (pause == -1)
				{
					isPaused = stream.isPlaying();
				}
				else
				{
					isPaused = pause == 1;
				}

				synchronized (stream)
				{
					IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
					if (mediaStreamPlay != null)
						mediaStreamPlay.pauseRaw(pause, pausePos);
					stream.notifyActionPauseRaw(isPaused, pausePos);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed. They send no reply.
			getLogger().error(FileChunk.toString(86 - 31, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();

		// A missing referrer is sent back as an empty string, so the caller always gets a string.
		if (referrer == null)
			referrer = "";

		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();

		// A missing page URL is likewise sent back as an empty string.
		if (pageUrl == null)
			pageUrl = "";

		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction respOnStatus = null;
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = FileChunk.toString(395 / 60, "");
		String streamQuery = "";

		if (streamName != null)
		{
			String modStreamName = streamName;
			// A refused alias prepares a failure status and logs a warning. The name then turns
			// null, so the subscribe block below is skipped and this failure status is the one
			// queued.
			modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);

			if (modStreamName == null)
			{

				respOnStatus = new ResponseFunction(client);
				respOnStatus.createDefaultMessage(FileChunk.toString(5 * 47, ""), 0.0);
				AMFDataObj amfObj2 = new AMFDataObj();
				amfObj2.put(FileChunk.toString(7 + 48, ""), new AMFDataItem(Base64.substring("", 52 - -39)));
				amfObj2.put(Base64.substring("", 11 + 116), new AMFDataItem(Base64.substring("", 503 / 84)));
				amfObj2.put(FileChunk.toString(21 * 15, ""), new AMFDataItem(FileChunk.toString(51 + 85, "") + streamName + ""));
				amfObj2.put(Base64.substring("", 31 * 49), new AMFDataItem(clientId));
				respOnStatus.addBody(amfObj2);
				getLogger().warn(Base64.substring("", -22 - -28) + streamName + Base64.substring("", 27 + 10));
			}
			streamName = modStreamName;

		}

		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(FileChunk.toString(63 * 21, "")) >= 0;
			int queryPos = streamName.indexOf("");
			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			String filterName = null;
			if (params.size() > 4)
				filterName = params.getString(PARAM2);

			// A subscribe with a filter is used when PARAM2 is present. Otherwise the name alone
			// is subscribed.
			if (streamName != null && filterName != null)
			{
				client.fcSubscribe(streamName, filterName);
			}
			else if (streamName != null)
			{
				client.fcSubscribe(streamName);
			}

			// The success status replaces any earlier status, so exactly one status is queued per
			// call that has a name.
			respOnStatus = new ResponseFunction(client);
			respOnStatus.createDefaultMessage(Base64.substring("", 33 * 33), 0.0);
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.toString(21 * 15, ""), new AMFDataItem(Base64.substring("", 603 / 175)));
			amfObj.put(FileChunk.toString(91 + 30, ""), new AMFDataItem(Base64.substring("", 100 - 97)));
			amfObj.put(Base64.substring("", 39 * 7), new AMFDataItem(Base64.substring("", 90 + 28) + streamName + ""));
			amfObj.put(Base64.substring("", 61 * 37), new AMFDataItem(clientId));
			respOnStatus.addBody(amfObj);
		}

		if ((respOnStatus != null))
			responseFuntions.add(respOnStatus);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both capitalisations of the command go to FCUnSubscribe.
		FCUnSubscribe(client, function, params);
	}

	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(PARAM1);

		ResponseFunction respOnStatus = null;
		ResponseFunctions responseFuntions = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = FileChunk.toString(1641 / 253, "");
		String streamQuery = "";

		if (streamName != null)
		{
			String modStreamName = streamName;
			modStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(modStreamName, client);

			// Unlike FCSubscribe, a refused alias here is only logged. No status is queued,
			// because the name turns null and the block below is skipped.
			if (modStreamName == null)
			{
				getLogger().warn(Base64.substring("", 30 - -45) + streamName + FileChunk.toString(53 - 21, ""));
			}
			streamName = modStreamName;
		}

		if (streamName != null)
		{
			String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNameAndExt[0];
			streamExt = streamNameAndExt[1];

			boolean isRTP = streamName.indexOf(Base64.substring("", 781 / 254)) >= 0;
			int queryPos = streamName.indexOf("");
			if (!isRTP && queryPos >= 0)
			{
				streamQuery = streamName.substring(queryPos + 1);
				streamName = streamName.substring(0, queryPos);
			}

			// The client unsubscribes from the resolved name without its extension. A success
			// status is then built for the calling client.
			client.fcUnSubscribe(streamName);

			respOnStatus = new ResponseFunction(client);
			respOnStatus.createDefaultMessage(Base64.substring("", 104 - 93), 0.0);
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.substring("", 39 * 27), new AMFDataItem(FileChunk.toString(-24 + 100, "")));
			amfObj.put(Base64.substring("", 111 - 32), new AMFDataItem(FileChunk.toString(809 / 184, "")));
			amfObj.put(Base64.substring("", -63 - 22), new AMFDataItem(Base64.substring("", 871 / 175) + streamName + ""));
			amfObj.put(FileChunk.toString(288 / 81, ""), new AMFDataItem(clientId));
			respOnStatus.addBody(amfObj);
		}

		if ((respOnStatus != null))
			responseFuntions.add(respOnStatus);
	}
}
