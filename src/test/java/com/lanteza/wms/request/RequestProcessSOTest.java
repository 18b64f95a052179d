package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * A shared object message (type 19) as RequestProcessFunctions hands it on, through RequestProcessSO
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
		// Each test asks for a vhost name of its own.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmp-test-so", true);
		IApplicationInstance appInstance = new Application("sotest", vhost).getAppInstance("_definst_");
		Client client = new Client(vhost, 2000001);
		client.init(appInstance);

		byte[] value = new AMFDataItem("blue").serialize();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);	// set attribute
		// The event length counts the 2-byte prefix writeUTF puts before the key, the key and the
		// value. Here that is 2 + 3 + 7 = 12, as the AMF string "blue" takes 7 bytes: marker,
		// 2-byte length and 4 characters.
		out.writeInt(2 + "sky".length() + value.length);
		out.writeUTF("sky");
		out.write(value);
		execute(vhost, client, bytes.toByteArray());

		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("colors");
		assertNotNull(so);
		assertEquals(1, so.getClients().size());
		assertEquals("blue", so.getProperty("sky").getValue());

		// chunk stream 4, 40 bytes, type 19: "colors", version 1, flags 32 (a full update, not persistent),
		// then event 11 (use success), event 8 (clear) and event 5 (success) for "sky"
		assertEquals("0400000000002813000000000006636f6c6f7273000000010000002000000000"
			+ "0b00000000" + "0800000000" + "050000000500" + "03736b79", answer(client));

		// a second client gets the same full update, with the slot's value as a change (event 4)
		Client client2 = new Client(vhost, 2000002);
		client2.init(appInstance);
		// With an empty event list the message is only the connect, so this answer comes from the
		// slot the first client already set.
		execute(vhost, client2, new byte[0]);
		assertEquals(2, so.getClients().size());
		// The body grows from 40 to 47 bytes. The 10-byte success event gives way to a 10-byte
		// change event, which also carries the 7-byte value.
		assertEquals("0400000000002f13000000000006636f6c6f7273000000010000002000000000"
			+ "0b00000000" + "0800000000" + "040000000c0003736b79" + "020004626c7565", answer(client2));
	}

	@Test
	public void aKeyOutsideAsciiIsCountedInEncodedBytes() throws Exception
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance("rtmp-test-so-utf", true);
		IApplicationInstance appInstance = new Application("sotest", vhost).getAppInstance("_definst_");
		Client client = new Client(vhost, 2000003);
		client.init(appInstance);

		// "größe" is 5 characters and 7 bytes; the event after it must still be read whole
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String key : new String[] {"größe", "sky"})
		{
			byte[] value = new AMFDataItem(key + " value").serialize();
			out.writeByte(3);	// set attribute
			// The length is counted in encoded bytes (7 for "größe"), not characters (5). It has
			// to match what writeUTF writes, or the next event starts at the wrong byte.
			out.writeInt(2 + key.getBytes("UTF-8").length + value.length);
			out.writeUTF(key);
			out.write(value);
		}
		execute(vhost, client, bytes.toByteArray());

		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("colors");
		assertEquals("größe value", so.getProperty("größe").getValue());
		assertEquals("sky value", so.getProperty("sky").getValue());
		// the answer's success event (5) for "größe" is 9 bytes long: the 2-byte prefix and 7 bytes
		assertTrue(answer(client).contains("050000000900076772c3b6c39f65"));
	}

	// a use (connect) message for the shared object "colors", then the given events
	private static void execute(IVHost vhost, Client client, byte[] events) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("colors");
		out.writeInt(0);	// version
		out.writeInt(0);	// not persistent
		out.writeInt(0);
		out.writeByte(1);	// connect
		// The connect event carries no data, so its length is 0 and the given events follow
		// straight after it.
		out.writeInt(0);
		out.write(events);
		byte[] message = bytes.toByteArray();

		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(message.length);
		function.addData(message, 0, message.length);
		RequestProcessSO.execute(vhost, client, function);
	}

	// RTMPRequestAdapter collects the shared object updates before it writes the answer
	private static String answer(Client client)
	{
		// The returned value is not used. The call is what puts the pending updates into the
		// response functions that output writes next.
		client.getSharedObjectUpdates();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Both bodies (40 and 47 bytes) are shorter than 128, and each expected answer is one
		// 12-byte header followed by its body.
		client.getRespFunctions().output(answer, 128);
		return BufferUtils.encodeHexString(answer.toByteArray());
	}
}
