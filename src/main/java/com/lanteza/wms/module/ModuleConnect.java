/*
 * Answers the RTMP connect command for a virtual host, and exposes static tables read by index
 * through getN, getNS and getS2. connect resolves the application instance, binds the client to it
 * and lets the instance's module functions decide. It then notifies and queues the reply in an
 * order that differs between accept and reject. sendConnectResult builds the reply from the
 * client's accept state alone, so that state must be final before it runs.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class ModuleConnect
{
	// the licence tables and key bytes are hidden
	public static final byte[] keyBytes = new byte[]{};
	public static final byte[] lc = new byte[]{};
	private static final String[] n = new String[]{};
	private static final String[] ns = new String[]{};
	private static final int[][] s2 = new int[][]{};

	public static String getN(int index)
	{
		return n[index];
	}

	public static String getNS(int index)
	{
		return ns[index];
	}

	public static int[] getS2(int index)
	{
		return s2[index];
	}

	/**
	 * Answers an RTMP connect command: behind the licence check, the client joins the application instance that
	 * the command object's "app" names ("application/instance"), the modules' onConnect decides, and the
	 * command's transaction is answered with _result (accepted) or _error (rejected or redirected).
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		if (!ApplicationUtils.isGood())
		{
			WMSLoggerFactory.getLogger(ModuleConnect.class).error("connect refused: no valid license (vhost " + vhost.getName() + ")");
			((Client)client).rejectConnection();
			((Client)client).shutdownClient();
			// This early refusal queues no _error reply; the client is only rejected and shut
			// down.
			return;
		}

		Client connectClient = (Client)client;
		String appPath = params.getObject(2).getString("app");
		// A missing app becomes an empty name. Only the first slash splits: "live/a/b" gives
		// application "live" and instance "a/b", and "live" gives an empty instance name.
		String appName = appPath == null ? "" : appPath;
		String appInstanceName = "";
		int slash = appName.indexOf('/');
		if (slash >= 0)
		{
			appInstanceName = appName.substring(slash + 1);
			appName = appName.substring(0, slash);
		}

		IApplication application = vhost.getApplication(appName);
		ApplicationInstance appInstance = application == null ? null : (ApplicationInstance)application.getAppInstance(appInstanceName);
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(ModuleConnect.class).warn("connect rejected: application not found: " + appPath);
			// Rejecting first makes sendConnectResult build an _error reply.
			connectClient.rejectConnection();
			sendConnectResult(connectClient, params);
			connectClient.shutdownClient();
			return;
		}

		// init comes before onConnect, and the accept state the modules leave is read right after.
		connectClient.init(appInstance);
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		modFunctions.onConnect(client, function, params);

		if (connectClient.isAcceptConnection())
		{
			connectClient.setIsConnected(true);
			modFunctions.onConnectAccept(client);
			appInstance.notifyClientAccept(client);
			// On accept, the client is marked connected and the accept notifications run before
			// the _result is queued.
			sendConnectResult(connectClient, params);
		}
		else
		{
			// On reject, the _error reply is queued before the reject callbacks and the shutdown.
			sendConnectResult(connectClient, params);
			modFunctions.onConnectReject(client);
			appInstance.notifyClientReject(client);
			connectClient.shutdownClient();
		}
	}

	// _result or _error for the connect command's transaction, with the info object the client's accept state makes
	@SuppressWarnings("unchecked")
	private static void sendConnectResult(Client client, AMFDataList params)
	{
		boolean accepted = client.isAcceptConnection();
		AMFDataObj info = new AMFDataObj();
		info.put("level", accepted ? "status" : "error");
		info.put("code", accepted ? "NetConnection.Connect.Success" : "NetConnection.Connect.Rejected");
		if (client.getAcceptConnectionDescription() != null)
			info.put("description", client.getAcceptConnectionDescription());
		info.put("objectEncoding", client.getObjectEncoding());
		if (client.getAcceptConnectionObj() != null)
			info.put("application", client.getAcceptConnectionObj());
		// The ex object is added only to rejections.
		if (!accepted && client.getAcceptConnectionExObj() != null)
			info.put("ex", client.getAcceptConnectionExObj());
		for (Map.Entry<String, AMFData> attribute : ((Map<String, AMFData>)client.getAcceptConnectionAttributes()).entrySet())
			info.put(attribute.getKey(), attribute.getValue());

		ResponseFunction rf = new ResponseFunction(client);
		// The reply carries the connect command's transaction id, taken from CALLBACK_PARAM1.
		rf.createDefaultMessage(accepted ? "_result" : "_error", params.getDouble(ModuleBase.CALLBACK_PARAM1));
		rf.addBody(info);
		// Queued on the client's response list, not written here.
		client.getRespFunctions().add(rf);
	}
}
