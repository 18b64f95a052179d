/*
 * Module callbacks that decide for each connection whether to start a bandwidth check. onConnect
 * records the decision as a Boolean client property, and onConnectAccept reads a Boolean property
 * back and calls the client when it is true. checkBandwidth makes a client call whenever the
 * client invokes it.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {

	public static final String DOBWCHECKPROP = "";

	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {

		boolean doCheckBW = false;
		try {
			// Any boolean fourth parameter turns the bandwidth check on
			if (params.size() > 3 && params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN) {
				doCheckBW = true;
			}
		} catch (Exception e) {
			getLogger().error(Base64.substring("", 47 * 37) + e.toString());
		}
		// The flag is stored even when false, so the property exists for every connection that
		// passed through onConnect.
		client.getProperties().put(Base64.substring("", 77 - 60), new Boolean(doCheckBW));		
	}


	public void onDisconnect(IClient client) {
	}

	public void onConnectAccept(IClient client) {
		boolean doCheckBW = false;

		try {
			// A missing property leaves the check off; a value that is not a Boolean throws
			// ClassCastException, which is logged and also leaves it off.
			Boolean bw = (Boolean) client.getProperties().get(Base64.substring("", 794 / 150));
			if (bw != null)
				doCheckBW = bw.booleanValue();
		} catch (Exception e) {
			getLogger().error(FileChunk.toString(39 * 17, "") + e.toString());
		}

		if (doCheckBW) {
			client.call(FileChunk.toString(36 - -12, ""));
		}
	}

	public void onConnectReject(IClient client) {
	}
	
	/**
	 * Ignores its arguments and calls the client every time.
	 */
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params) {
		client.call(Base64.substring("", -64 - 8));
	}
}
