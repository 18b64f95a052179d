/*
 * Routes each request message collected from the client's chunk stream to a handler chosen by its
 * message type. Types 18 and 15 go to the client's media stream named by the message's source id,
 * 19 and 16 go to the shared object handler, and 20 and 17 are decoded into an AMF list whose
 * first item, when a string, names the command to run. Any other type is logged as an error with
 * its data bytes, and the loop moves on to the next message.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class RequestProcessFunctions {

	public static void processFunctions(IVHost vhost, IClient client, List functions) {

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap mediaStreamMap = null;
		if (appInstance != null)
			mediaStreamMap = appInstance.getStreams();

		// process all the found functions
		Iterator iterator = functions.iterator();
		while (iterator.hasNext()) {
			RequestFunction reqFunction = (RequestFunction) iterator.next();

			// A partial message still waits for bytes from later chunks, so it is not dispatched
			// yet.
			if (reqFunction.isPartial())
				continue;

			// is this a data message for a stream?
			if (reqFunction.getType() == 18 || reqFunction.getType() == 15) {
				int src = reqFunction.getSrc();
				// Only positive source ids name a stream; if no stream is found for this client
				// and id, the message is dropped without a log.
				if (src > 0) {
					IMediaStream stream = mediaStreamMap.getStream(client, src);
					if (stream != null) {
						stream.handleCallback(reqFunction);
					}
				}
			}
			// is this a shared object message?
			else if (reqFunction.getType() == 19 || reqFunction.getType() == 16) {
				RequestProcessSO.execute(vhost, client, reqFunction);
			}
			// is this is an call?
			else if (reqFunction.getType() == 20 || reqFunction.getType() == 17) {
				AMFDataList list = reqFunction.getMessage();

				if (list != null) {
					// The first item is taken as the command name; the whole list, arguments
					// included, is handed on to the chosen handler.
					AMFData data = list.get(0);

					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.toString(15 * 7, "*'/vm") + data);

					if (data.getType() == AMFData.DATA_TYPE_STRING) {
						String cmd = (String) data.getValue();

						// Three fixed command strings are checked first: one runs the connect
						// handler, and the other two pass the client's replies to its pending call
						// results.
						if (cmd.equals(Base64.substring("'*()-*>", 6 - 34))) {
							// create a connect result to this connect command
							ModuleConnect.connect(vhost, client, reqFunction, list);
						} else if (cmd.equals(FileChunk.toString(-26 - 24, "\u0011=5\"'? "))) {
							// handle responses from the client
							((Client) client).getCallResults().handleResult(client, reqFunction, list);
						} else if (cmd.equals(FileChunk.toString(1168 / 200, "Zcuzfx"))) {
							// handle responses from the client
							((Client) client).getCallResults().handleResult(client, reqFunction, list);
						}
						// class.method1.method2.method3...method(param1,
						// param2, ..., param3)
						else {
							// make sure we have an appinstance
							// and client connected
							if (appInstance != null && client.isConnected()) {
								appInstance.getApplication();

								// call JavaFunctions events here
								ModuleFunctions modFunctions = appInstance.getModFunctions();

								boolean callbackProcessed = false;
								if (!callbackProcessed) {
									// A dotted command is tried first as a component call, then as
									// a plain module method, then through onCall if the
									// application defines it; otherwise a warning is logged with
									// the command name.
									if (cmd.indexOf(".") >= 0) {
										callbackProcessed = modFunctions.invokeComponent(cmd, client, reqFunction, list);
									}
								}

								if (!callbackProcessed) {
									callbackProcessed = modFunctions.invoke(cmd, client, reqFunction, list);
								}
								if (!callbackProcessed) {
									// check for onCall
									if (modFunctions.isOnCall()) {
										modFunctions.onCall(cmd, client, reqFunction, list);

									} else {
										WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.substring("\u0013632+-#e 2&*>\"##to", 112 - 18) + cmd);
									}
								}
							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(37 * 57, "Njm!/%&d!'3)s@") + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
			}
		}
	}
}
