package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Job 6: a shared object message (type 19) as RequestProcessFunctions hands it on, through RequestProcessSO
 * to SharedObjectActions and the application instance's shared objects, with the answer read back.
 * The licence check stands in Application.getAppInstance: with no licence data, new ConnectionNotifier(this)
 * throws at "byte[] ab1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(29 + 77, \"\"))).toByteArray();"
 * and getAppInstance logs it and hands back the instance it made, not initialised (no init(), no onAppStart);
 * the test works on that instance.
 */
public class RequestProcessSOTest
{
	@Test
	public void connectAndSetAttributeReachTheSharedObject() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmp-test-so", true);
		IApplicationInstance appInstance = new Application("sotest", vhost).getAppInstance("_definst_");
		Client client = new Client(vhost, 2000001);
		client.init(appInstance);

		byte[] value = new AMFDataItem("blue").serialize();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("colors");
		out.writeInt(0);	// version
		out.writeInt(0);	// not persistent
		out.writeInt(0);
		out.writeByte(1);	// connect
		out.writeInt(0);
		out.writeByte(3);	// set attribute
		out.writeInt(2 + "sky".length() + value.length);
		out.writeUTF("sky");
		out.write(value);
		byte[] message = bytes.toByteArray();

		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(message.length);
		function.addData(message, 0, message.length);
		RequestProcessSO.execute(vhost, client, function);

		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("colors");
		assertNotNull(so);
		assertEquals(1, so.getClients().size());
		assertEquals("blue", so.getProperty("sky").getValue());

		// RTMPRequestAdapter collects the shared object updates before it writes the answer
		client.getSharedObjectUpdates();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		client.getRespFunctions().output(answer, 128);
		// chunk stream 4, 30 bytes, type 19: "colors", version 1, not persistent, event 5 (success) for "sky"
		assertEquals("0400000000001e13000000000006636f6c6f727300000001000000000000000005000000050003736b79",
			BufferUtils.encodeHexString(answer.toByteArray()));
	}
}
