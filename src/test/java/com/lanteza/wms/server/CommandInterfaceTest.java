/*
 * Drives the HTTP command interface in two ways. In the first, a built
 * CommandInterfaceRequestMessage goes to CommandInterface.messageReceived over an IoSession that
 * records what is written to it. In the second, a buffer holding two back-to-back requests is
 * decoded by CommandInterfaceRequestDecoder. The tests only look at the written responses and at
 * the decoder's position in the buffer.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

public class CommandInterfaceTest
{
	/**
	 * Only write is recorded, by appending its first argument; every other call answers null. A
	 * method with a primitive return type would therefore throw when the null is unboxed.
	 */
	private static IoSession recordingSession(final List<Object> written)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("write"))
					written.add(args[0]);
				return null;
			}
		});
	}

	@Test
	public void requestThroughHandlerIsAnsweredAndRefusedByTheAuthorization()
	{
		List<Object> written = new ArrayList<Object>();
		// The handler is built over the Server singleton, not over a fresh server.
		CommandInterface handler = new CommandInterface(Server.getInstance());

		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setMethod("GET");
		request.setPath("/?command=vhoststatus");
		request.setProtocolStr("HTTP/1.1");
		request.setHeader("Date", CommandInterface.httpDate());
		request.decodeMessage();
		handler.messageReceived(recordingSession(written), request);

		// authorizeRequest reads the date header under a hidden (empty) name (CommandInterface.java:219),
		// so every request is refused with 404 before a command runs
		assertEquals(1, written.size());
		assertTrue(written.get(0) instanceof CommandInterfaceResponseMessage);
		// The single written object is the refusal; no command output follows it.
		assertEquals(404, ((CommandInterfaceResponseMessage)written.get(0)).getResponseCode());

		// anything but a command request is ignored
		handler.messageReceived(recordingSession(written), "not a request");
		// The count stays at 1 because an object that is not a request produces no write.
		assertEquals(1, written.size());
	}

	@Test
	public void secondRequestInOneBufferIsDecodedFromItsOwnHeader() throws Exception
	{
		final List<Object> decoded = new ArrayList<Object>();
		// The output only collects each decoded message in order.
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message) { decoded.add(message); }
			public void flush() { }
		};
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		// The two requests are 19 and 24 bytes, 43 in all, each closed by its own empty line.
		ByteBuffer in = ByteBuffer.wrap("GET /a HTTP/1.0\r\n\r\nGET /status HTTP/1.0\r\n\r\n".getBytes());

		for (int i = 0; i < 2; i++)
		{
			// decodable may move the position, so it is saved and restored before decode, which
			// must start from the same byte.
			int pos = in.position();
			assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in));
			in.position(pos);
			// Each pass must consume exactly one request, so the second pass starts at the second
			// header.
			assertEquals(MessageDecoderResult.OK, decoder.decode(null, in, out));
		}
		// the second request's header is read whole, to the end of the buffer
		assertEquals(2, decoded.size());
		// Nothing is left over, so the second decode read its header up to the last byte.
		assertEquals(0, in.remaining());
	}
}
