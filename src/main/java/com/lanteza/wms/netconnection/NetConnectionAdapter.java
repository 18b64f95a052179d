/*
 * Runs one step of a NetConnection for each incoming message, using the handshake stage stored on
 * the connection to carry state between calls. In stage 0 it writes the opening client handshake.
 * In stage 1 it gathers server handshake bytes until at least 3073 are available and then answers.
 * After that it parses requests, runs the ping, idle and acknowledgement checks, flushes queued
 * responses and lets a publisher write media.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{

	/**
	 * Every exception is logged and swallowed here, so a bad message never propagates to the
	 * caller.
	 */
	public static void service(INetConnection netConnection, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			int handshake = netConnection.getHandshake();;

			if (handshake == 0)
			{
				OutputStream outputStream = responseMessage.getOutputStream();

				// 1537 bytes are the version byte 3 plus a 1536-byte block, so the copied
				// handshake array must be at most 1536 long or arraycopy throws.
				byte cBuf[] = new byte[1537];
				cBuf[0] = 3;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, cBuf, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				outputStream.write(cBuf);
				netConnection.setHandshake(1);
				return;
			}

			int length = requestMessage.getContentLength();
			int index = requestMessage.getHeaderLength();
			ByteBuffer byteBuffer = requestMessage.getBody();

			((NetConnection)netConnection).incrementTotalInBytes(length);
			// Bytes are counted before the stage checks, so handshake bytes also count toward the
			// acknowledgement threshold.
			byte handshakeResultsBuffer[] = null;

			if (handshake == 1)
			{
				if (length == 0)
				{
					return;
				}

				byte buf[] = readBodyBytes(netConnection, byteBuffer, index, length);

				// 3073 = 1 + 2 * 1536, the server's version byte plus two blocks. Shorter input is
				// kept and prepended next time: 2000 bytes followed by 1200 gives 3200 combined.
				// Length is then zeroed, so none of this buffer is parsed as requests.
				if (buf.length < 3073)
				{
					netConnection.setLeftOverData(buf, 0, buf.length);
					return;
				}
				else
				{
					handshakeResultsBuffer = RequestConnectHandshake.generateClientHandshake(buf, 1);
					responseMessage.getOutputStream().write(handshakeResultsBuffer);
					netConnection.setHandshake(2);
					length = 0;

					INetConnectionCallResult connectHandler = netConnection.getHandshakeResult();
					if (connectHandler != null)
						connectHandler.onResult(netConnection, null, null);
				}
			}

			// Only reached with data from stage 2 onward, since stage 1 either returns or zeroes
			// length.
			if (length > 0)
			{

				netConnection.setLastValidateTime(System.currentTimeMillis());

				List requests = new ArrayList();
				NetConnectionProcessData.processNextRequest(netConnection, byteBuffer, index, length, requests);

				if (requests.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.substring("", -16 - 9) + requests.size());
				}

				netConnection.packetComplete();
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();

				long totalInBytes = netConnection.getTotalInBytes();
				// Advances one step per message. For example, 700000 received against a threshold
				// of 625500 moves it to 1251000 and queues a response.
				if (totalInBytes > netConnection.getNextConfirmBytesReceived())
				{
					netConnection.incrementNextConfirmBytesReceived();

					byte[] bufferBytes = new byte[] {};
					ResponseFunction responseFunction = new ResponseFunction(netConnection);
					responseFunction.addBytes(bufferBytes);
					
					netConnection.getRespFunctions().add(responseFunction);
				}

				netConnection.setLastValidateTime(System.currentTimeMillis());
			}

			int numBytesPending = 0;

			OutputStream outputStream = responseMessage.getOutputStream();
			ResponseFunctions respFunctions = netConnection.getRespFunctions();

			if (respFunctions.isPending())
			{
				// Writes the queued responses in send-chunk-size pieces; the returned count is
				// added to the outgoing total.
				numBytesPending = respFunctions.output(outputStream, netConnection.getSendChunkSize());
			}

			INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
			if (publishHandler != null)
			{
				publishHandler.play(netConnection, outputStream, new long[8]);
			}


			((NetConnection)netConnection).incrementTotalOutBytes(numBytesPending);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.substring("", 31 * 61) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes and clears any leftover bytes, joins them in front of this body, and releases the
	 * buffer, so the caller must not read byteBuffer afterwards.
	 */
	private static byte[] readBodyBytes(INetConnection netConnection, ByteBuffer byteBuffer, int index, int length)
	{
		byte buf[] = null;
		byte leftOverData[] = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();

		if (leftOverData != null)
		{
			// add the left over data from the previous request to the beginning of this request
			buf = new byte[leftOverData.length + length];
			System.arraycopy(leftOverData, 0, buf, 0, leftOverData.length);
			byteBuffer.position(index);
			byteBuffer.get(buf, leftOverData.length, length);
		}
		else
		{
			buf = new byte[length];
			byteBuffer.position(index);
			byteBuffer.get(buf);
		}
		byteBuffer.release();
		return buf;
	}
}
