package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

/**
 * RTMP request bytes, each read through RtmpRequestDecoder and on to RTMPRequestAdapter as
 * ServerHandler hands them on: the handshake, then connect, createStream, play and a ping request in one read.
 * ServerHandler itself is not run: its licence check on a session's first message,
 * "String r8 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get(\"\")).toByteArray(), key);",
 * has no licence data, so the test begins behind it.
 *
 * Where it stops: RequestProcessFunctions compares the command name with a hidden string,
 * "if (cmd.equals(Base64.substring(\"'*()-*>\", 6 - 34)))", so connect is never answered and the client never
 * gets connected; createStream and play then find no application ("if (appInstance != null &&
 * client.isConnected())"), and ModuleUtils.addModuleToApp registers no module method either, its return type
 * test being hidden ("returnType.getName().compareTo(Base64.substring(\"\", -4 - 61)) == 0").
 * The responses are made for a vhost name that is not registered, so RtmpResponseMessage writes into its own
 * FasterByteArrayOutputStream: a registered vhost's output stream class name is hidden
 * ("setByteArrayOutputStreamBaseClassPath(Base64.substring(\"\", 657 / 94))" in VHost).
 */
public class RTMPRequestTest
{
	private static final String VHOST = "rtmp-test-vhost";
	private static final String RESPONSE_VHOST = "rtmp-test-unregistered";

	private static final RtmpSessionInfo SESSION_INFO = new RtmpSessionInfo(false, VHOST);

	// the bytes of one read through RtmpRequestDecoder, on a session that holds its RtmpSessionInfo under the
	// attribute key ServerHandler.sessionCreated uses (hidden, so empty), then set up as ServerHandler.handleMessage
	// does behind its licence check
	private static RtmpRequestMessage request(int clientId, byte[] bytes) throws Exception
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		attributes.put("", SESSION_INFO);
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? attributes.get(args[0]) : null);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap(bytes);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		final List<Object> messages = new ArrayList<Object>();
		decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add(message);
			}

			public void flush()
			{
			}
		});
		RtmpRequestMessage request = (RtmpRequestMessage)messages.get(0);
		assertEquals(1, request.getProtocol());
		request.setVHostName(VHOST);
		request.setClientId(clientId);
		return request;
	}

	private static byte[] bytes(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] bytes = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(bytes);
		return bytes;
	}

	// one message in chunks of 128 bytes: a type 0 header, then type 3 headers
	private static void chunks(ByteArrayOutputStream out, int chunkStreamId, int type, int streamId, byte[] payload)
	{
		out.write(chunkStreamId);
		out.write(new byte[] {0, 0, 0, (byte)(payload.length >> 16), (byte)(payload.length >> 8), (byte)payload.length, (byte)type,
			(byte)streamId, (byte)(streamId >> 8), (byte)(streamId >> 16), (byte)(streamId >> 24)}, 0, 11);
		for (int pos = 0; pos < payload.length; pos += 128)
		{
			if (pos > 0)
				out.write(0xC0 | chunkStreamId);
			out.write(payload, pos, Math.min(128, payload.length - pos));
		}
	}

	private static final String STREAM_NAME = "mp4:" + new String(new char[140]).replace('\0', 'a') + ".mp4";

	// connect, createStream, play (two chunks long) and a ping request with value 0x01020304
	private static byte[] calls()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		AMFDataObj connectObj = new AMFDataObj();
		connectObj.put("app", "live");
		connectObj.put("tcUrl", "rtmp://localhost/live");
		AMFDataList connect = new AMFDataList();
		connect.add(new AMFDataItem("connect"));
		connect.add(new AMFDataItem(1.0));
		connect.add(connectObj);
		chunks(out, 3, 20, 0, connect.serialize());

		AMFDataList createStream = new AMFDataList();
		createStream.add(new AMFDataItem("createStream"));
		createStream.add(new AMFDataItem(2.0));
		createStream.add(new AMFDataItem());
		chunks(out, 3, 20, 0, createStream.serialize());

		AMFDataList play = new AMFDataList();
		play.add(new AMFDataItem("play"));
		play.add(new AMFDataItem(0.0));
		play.add(new AMFDataItem());
		play.add(new AMFDataItem(STREAM_NAME));
		chunks(out, 8, 20, 1, play.serialize());

		chunks(out, 2, 4, 0, new byte[] {0, 6, 1, 2, 3, 4});
		return out.toByteArray();
	}

	// the functions that RequestProcessData reads from the bytes, as RTMPRequestAdapter hands them on
	private static List<RequestFunction> read(IVHost vhost, Client client, byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	private static final byte[] PING_RESPONSE = {0x02, 0, 0, 0, 0, 0, 0x06, 0x04, 0, 0, 0, 0, 0, 0x07, 1, 2, 3, 4};

	// the first read of a connection: the adapter creates the client
	private static int openClient() throws Exception
	{
		// as Server.startServer does before any connection
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHostSingleton.getInstance(VHOST, true);
		RtmpResponseMessage open = new RtmpResponseMessage(RESPONSE_VHOST);
		RtmpRequestMessage request = new RtmpRequestMessage(SESSION_INFO, VHOST, 1, false);
		request.setType(1);
		request.setClientId(-1);
		RTMPRequestAdapter.service(request, open);
		assertTrue(open.getClientId() >= 0);
		return open.getClientId();
	}

	private static byte[] c0c1(int version)
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = (byte)version;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)i;
		return c0c1;
	}

	@Test
	public void handshakeThenCallsThroughTheAdapter() throws Exception
	{
		int clientId = openClient();

		// C0 C1 -> S0 S1 S2, S2 echoes C1
		byte[] c0c1 = c0c1(3);
		RtmpResponseMessage handshake = new RtmpResponseMessage(RESPONSE_VHOST);
		RTMPRequestAdapter.service(request(clientId, c0c1), handshake);
		byte[] s0s1s2 = bytes(handshake);
		assertEquals(1 + 1536 + 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(s0s1s2, 1, 1537));
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));

		// C2 and the calls in one read: the only answer is the ping response
		byte[] calls = calls();
		byte[] c2calls = new byte[1536 + calls.length];
		System.arraycopy(s0s1s2, 1, c2calls, 0, 1536);
		System.arraycopy(calls, 0, c2calls, 1536, calls.length);
		RtmpResponseMessage answer = new RtmpResponseMessage(RESPONSE_VHOST);
		RTMPRequestAdapter.service(request(clientId, c2calls), answer);
		assertArrayEquals(PING_RESPONSE, bytes(answer));

		Client client = (Client)VHostSingleton.getInstance(VHOST).getClient(clientId);
		assertFalse(client.isConnected());
	}

	/**
	 * The handler RequestProcessFunctions calls for connect: with no licence data, ModuleConnect.connect refuses
	 * at "if (!ApplicationUtils.isGood())", before any application is looked up. The client is rejected and
	 * shut down (an empty response queued), joins no application instance and is answered no _result.
	 */
	@Test
	public void connectIsRefusedWithoutALicence()
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		Client client = new Client(vhost, 1000003);
		List<RequestFunction> functions = read(vhost, client, calls());
		client.getRespFunctions().clear();

		ModuleConnect.connect(vhost, client, functions.get(0), functions.get(0).getMessage());

		assertFalse(client.isAcceptConnection());
		assertFalse(client.isConnected());
		assertNull(client.getAppInstance());
		assertTrue(client.getRespFunctions().isPending());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 128);
		assertEquals(0, out.size());
	}

	/**
	 * An encrypted handshake (C0 = 6) goes to RTMPTransportSecureHandshakeProvider, which
	 * stops at its hidden key algorithm name, "dhKeyPairGen = KeyPairGenerator.getInstance(Base64.substring(\"\",57 - 58));":
	 * S1 stays the plain block and no RC4 ciphers are set on the client.
	 */
	@Test
	public void encryptedHandshakeGoesToTheSecureProvider() throws Exception
	{
		int clientId = openClient();
		byte[] c0c1 = c0c1(6);
		RtmpResponseMessage handshake = new RtmpResponseMessage(RESPONSE_VHOST);
		RTMPRequestAdapter.service(request(clientId, c0c1), handshake);
		byte[] s0s1s2 = bytes(handshake);
		assertEquals(6, s0s1s2[0]);
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(s0s1s2, 1, 1537));
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, 3073));
		assertNull(((Client)VHostSingleton.getInstance(VHOST).getClient(clientId)).getRTMPEncryptHandlerIn());
	}

	// the cipher that the secure handshake sets on both directions
	@Test
	public void rc4GivesTheKnownKeystreamAndUndoesItself()
	{
		byte[] text = "Plaintext".getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		rc4.encrypt(text, 0, text.length);
		assertEquals("bbf316e8d940af0ad3", BufferUtils.encodeHexString(text));
		rc4.setKey("Key".getBytes(), 0, 3);
		rc4.encrypt(text, 0, text.length);
		assertEquals("Plaintext", new String(text));
	}

	@Test
	public void chunksAreJoinedIntoFunctions()
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		Client client = new Client(vhost, 1000001);
		byte[] calls = calls();
		List<RequestFunction> functions = read(vhost, client, calls);

		assertEquals(3, functions.size());
		AMFDataList connect = functions.get(0).getMessage();
		assertEquals("connect", connect.getString(0));
		assertEquals(1.0, connect.getDouble(1), 0);
		assertEquals("live", connect.getObject(2).getString("app"));
		assertEquals("createStream", functions.get(1).getMessage().getString(0));
		RequestFunction play = functions.get(2);
		assertEquals(20, play.getType());
		assertEquals(1, play.getSrc());
		assertEquals("play", play.getMessage().getString(0));
		assertEquals(STREAM_NAME, play.getMessage().getString(3));

		// the ping request is answered while the chunks are read
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 128);
		assertArrayEquals(PING_RESPONSE, out.toByteArray());

		// a read that ends inside the last chunk of play: play comes out with the next read
		int cut = calls.length - 18 - 10;
		Client client2 = new Client(vhost, 1000002);
		List<RequestFunction> first = read(vhost, client2, Arrays.copyOf(calls, cut));
		assertEquals(2, first.size());
		List<RequestFunction> second = read(vhost, client2, Arrays.copyOfRange(calls, cut, calls.length));
		assertEquals(1, second.size());
		assertEquals(STREAM_NAME, second.get(0).getMessage().getString(3));
	}

	// the client side of a connection, as a live media caster opens it to another server
	@Test
	public void netConnectionResetKeepsThePublishStreamSlots()
	{
		NetConnection connection = new NetConnection(new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"), 1);
		IMediaStream stream = new MediaStreamDisconnected();
		connection.addPublishStreams(stream);
		connection.resetConnection();
		assertNotNull(connection.getRespAMFDataObj(stream));
		assertNotNull(connection.getRespAMFVideoObj(stream));
	}
}
