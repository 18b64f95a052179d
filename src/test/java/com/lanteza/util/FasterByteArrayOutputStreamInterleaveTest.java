/*
 * Checks that FasterByteArrayOutputStreamInterleave returns the RTMP messages written between its
 * response and stream-play start and stop calls, complete and in play order. A helper builds one
 * client that plays two proxied streams, plus a ResponseStreams holding both, and stores them in
 * fields the tests then read. One test runs a whole response twice on a single output. The other
 * writes a message two bytes longer than the client's send chunk size.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveRecordTestHost;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The interleaving output stream of the util package.
 */
public class FasterByteArrayOutputStreamInterleaveTest
{
	// an RTMP message with a full (type 0) header on chunk stream 4: audio, stream 1, two bytes
	static final byte[] MESSAGE_ONE = {4, 0, 0, 0, 0, 0, 2, 8, 1, 0, 0, 0, 0x11, 0x12};
	static final byte[] MESSAGE_TWO = {4, 0, 0, 0, 0, 0, 2, 8, 1, 0, 0, 0, 0x21, 0x22};

	private Client client;
	private IMediaStream one;
	private IMediaStream two;
	private ResponseStreams responseStreams;

	/**
	 * This must run first in each test, because it fills the client, stream and response fields
	 * that the calls below use.
	 */
	private FasterByteArrayOutputStreamInterleave interleaveOutput()
	{
		client = new Client(LiveRecordTestHost.proxy(IVHost.class), 1);
		one = LiveRecordTestHost.proxy(IMediaStream.class, "getClient", client);
		two = LiveRecordTestHost.proxy(IMediaStream.class, "getClient", client);
		client.addPlayStreams(one);
		client.addPlayStreams(two);
		responseStreams = new ResponseStreams();
		responseStreams.addStreamResponse(one);
		responseStreams.addStreamResponse(two);
		return new FasterByteArrayOutputStreamInterleave();
	}

	@Test
	public void secondInterleavedResponseOnTheSameOutputHoldsBothStreams() throws Exception
	{
		FasterByteArrayOutputStreamInterleave output = interleaveOutput();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected bytes are the two messages twice over, so the second response must neither
		// drop nor repeat anything from the first.
		for (int response = 0; response < 2; response++)
		{
			output.startResponseStreams(client, responseStreams);
			output.startStreamPlay(one);
			output.write(MESSAGE_ONE);
			output.stopStreamPlay(one);
			output.startStreamPlay(two);
			output.write(MESSAGE_TWO);
			output.stopStreamPlay(two);
			output.stopResponseStreams(client, responseStreams);
			expected.write(MESSAGE_ONE);
			expected.write(MESSAGE_TWO);
		}
		assertArrayEquals(expected.toByteArray(), output.toByteArray());
	}

	@Test
	public void interleavedMessageLongerThanAChunkKeepsItsBytes() throws Exception
	{
		FasterByteArrayOutputStreamInterleave output = interleaveOutput();
		int chunkSize = client.getSendChunkSize();
		// Same layout as MESSAGE_ONE, but the length bytes hold chunkSize + 2, high byte first. A
		// chunk size of 128 would give 130, written as 0x00 0x82.
		byte[] header = {4, 0, 0, 0, 0, (byte)((chunkSize + 2) >> 8), (byte)(chunkSize + 2), 8, 1, 0, 0, 0};
		byte[] body = new byte[chunkSize + 2];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)(i + 1);
		output.startResponseStreams(client, responseStreams);
		output.startStreamPlay(one);
		output.write(header);
		output.write(body, 0, body.length, 0, 0xC4, chunkSize);
		output.stopStreamPlay(one);
		// Stream two plays but writes nothing, so its start and stop must add no bytes.
		output.startStreamPlay(two);
		output.stopStreamPlay(two);
		output.stopResponseStreams(client, responseStreams);

		// The body comes out cut after chunkSize bytes, with the 0xC4 byte that was passed to
		// write placed before the last two bytes.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(header);
		expected.write(body, 0, chunkSize);
		expected.write(0xC4);
		expected.write(body, chunkSize, 2);
		assertArrayEquals(expected.toByteArray(), output.toByteArray());
	}
}
