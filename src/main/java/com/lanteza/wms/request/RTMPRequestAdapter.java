/*
 * Handles each RTMP request message for one client and fills in its response, and also holds a few
 * string helpers that split, pick out and reorder key text. `service` sends type 5 requests to
 * `FCSRequestAdapter`, creates a client on first contact, and then works under that client's
 * request lock. Under the lock it puts RTMPT requests back into sequence order, moves the client
 * through a numbered handshake, passes established data on to `ClientWorker`, and closes or
 * validates the connection. Finally it writes pending function and stream output with a leading
 * byte. `readPayload` and the client's leftover data carry partial input from one request to the
 * next, so calls for one client depend on arriving in order under that lock.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	
	static final byte[] EMPTY = new byte[] {};
	static long lastRequestTime = -1;

	public static String fN(String text)
	{
		final byte[] key = new byte[]{};

		BigInteger k1 = new BigInteger(text, 36);
		byte[] resultBytes = k1.toByteArray();

		int keyStart = resultBytes.length + 5;
		int kpos1 = (int)key[resultBytes.length % key.length] & 0xff;
        for (int i=0; i<resultBytes.length; i++)
        {
        	resultBytes[i] ^= key[(keyStart+i) % key.length]; 
                               
        	resultBytes[i] ^= key[(kpos1+i) % key.length];   
        }	
        String newSystemTime1 = new String(resultBytes);
		
		return newSystemTime1;
	}
	
	public static String fS(byte[] byteKey, String stringMessage)
	{
		return Server.fS(byteKey, stringMessage);
	}

	// the hidden licence strings stay hidden: both return what they are given
	public static String unscrambleWithKey(byte[] byteKey, String text)
	{
		return text;
	}

	public static String decodeBase36(String text)
	{
		return text;
	}
	
	public static String sDescramble2(String ks, int extraDataValue)
	{
		// The character at index 11, run through `ServerHandler.dDecode` with `extraDataValue`,
		// picks the position table `s2`.
		int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(ks.substring(11, 12), extraDataValue));
		// Drops the characters at index 11 and 21 and keeps indexes 0 to 24, giving 23 characters;
		// `ks` needs at least 25 characters or `substring` throws.
		String concatString2 = ks.substring(0,11)+ks.substring(12,21)+ks.substring(22,25);
		String systemTime2 = concatString2;
		int concatString2Length = concatString2.length();
		for(int i=0;i<concatString2Length;i++)
		{
			// Writes the i-th character into position `s2[i]` of the working copy. Any position
			// that no entry of `s2` targets keeps the character already there. `s2` must have at
			// least 23 entries, each from 0 to 22.
			systemTime2 = systemTime2.substring(0, s2[i])+ concatString2.substring(i, i+1)+systemTime2.substring(s2[i]+1, concatString2Length);
		}
		return systemTime2;
	}

	public static String sUnpretty(String pretty)
	{
		final int entlVersionIndex = 5;
		String splitexpr = FileChunk.toString(59 * 19, "");
		String ent = "";
		// `String.split` treats the separator as a regular expression. If it is absent, the whole
		// input comes back as a single piece.
		String[] ents = pretty.split(splitexpr);
		// Joins only the first five pieces and drops the rest; for pieces p0 to p6 the result is
		// p0p1p2p3p4.
		for(int i=0;i<ents.length && i<entlVersionIndex;i++)
		{
			ent += ents[i];
		}
		return ent;
	}
	
	public static String sBaggage(String ent)
	{
		int BAGGAGEIDX = 5;
		// now get bag
		String splitexpr = FileChunk.toString(708 / 173, "");
		// `split` removes trailing empty strings, so an empty sixth field at the end of `ent`
		// counts as missing and yields null.
		String[] entl = ent.split(splitexpr);
		if(entl.length > BAGGAGEIDX)
		{
			return entl[BAGGAGEIDX];
		}
		else 
			return null;
	}
	
    public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
    {

		long startTime = System.currentTimeMillis();
		int clientId = -1;

		try
		{
			int requestType = request.getType();
			// Type 5 requests go to `FCSRequestAdapter` before any client lookup or locking.
			if (requestType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			clientId = request.getClientId();

			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());

			// trying to connect to a server
			if (clientId == -1)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (logger.isDebugEnabled())
					logger.debug(Base64.substring("", -5 - -27));

				Client client = (Client) vhost.getClient(-1, true);
				clientId = client.getClientId();
				response.setClientId(clientId);

				int protocol = request.getProtocol();
				if (protocol == 3)
				{
					// For protocol 3 the new id is sent as a text line, and the expected next
					// sequence is set so later requests can be ordered.
					String response_content = clientId + "\n";

					client.incrementTotalOutBytes(response_content.length());

					OutputStream output = response.getOutputStream();
					output.write(response_content.getBytes());

					// the next message will be sequence + 1
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				return;
			}
			final Client client = (Client) vhost.getClient(clientId);

			// A request for an unknown client id is dropped and its response is left empty.
			if (client == null)
			{
				return;
			}

			// The per-client lock makes requests for the same client run one at a time, so the
			// pending map, handshake state and leftover data are only touched by one thread.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// With debug off the logger is set to null; the later `logger != null` checks then
				// skip handshake logging.
				if (!logger.isDebugEnabled())
					logger = null;

				// The response index feeds the start byte written near the end, and it restarts
				// whenever the request type changes.
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex();

				client.setLastRequestType(requestType);

				int contentLength = request.getContentLength();
				int contentStart = request.getHeaderLength();
				ByteBuffer content = request.getBody();

				// RTMPT data uses a sequence number for ordering and tracking
				if (request.getProtocol() == 3)
				{
					long requestSequence = request.getSequence();
					Long l_cSequence = new Long(requestSequence);
					long cSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> hmap = client.getRequestPending();
					// Fast path: nothing is queued and this is the expected sequence, so the
					// request is processed directly and the expected sequence advances.
					if (hmap.size() <= 0 && requestSequence == cSequence)
					{
						client.setRequestRTMPTSequence(requestSequence + 1);
					}
					else if (hmap.size() > 200)
					{							
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.substring("", 51 - 29) + client.getClientId() + Base64.substring("", -64 + 70) + hmap.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.toString(11 * 63, "") + client.getClientId() + Base64.substring("", 45 * 11) + hmap.size() + Base64.substring("", 612 / 149) + requestSequence + "" + client.getRequestRTMPTSequence());

						// Any other request is queued. Its type 2 body is copied out and released,
						// and the live request becomes a type 3 poll unless a complete run is
						// merged below.
						RequestRTMPTHolder rrh = new RequestRTMPTHolder();
						rrh.sequence = requestSequence;
						rrh.reqType = requestType;
						if (requestType == 2)
						{
							rrh.buffer = new byte[contentLength];
							content.position(contentStart);
							content.get(rrh.buffer, 0, contentLength);
							content.release();
						}
						content = null;
						contentLength = 0;
						contentStart = 0;
						requestType = 3;
						hmap.put(l_cSequence, rrh);

						// The expected request has arrived, so the contiguous run starting at it
						// can be delivered.
						if (requestSequence == cSequence)
						{
							// get as many as we can
							long messageSequence = requestSequence;
							int totalContentLength = 0;
							boolean hasClose = false;

							// First pass: walks upward from `requestSequence` until a gap, adding
							// up buffer lengths and noting any type 4 request in the run.
							while (true)
							{
								Long l_sequence = new Long(messageSequence);
								messageSequence++;

								RequestRTMPTHolder tempRequestHolder = hmap.get(l_sequence);
								if (tempRequestHolder == null)
								{
									ByteBuffer mergedContent = null;
									if (totalContentLength > 0)
									{
										mergedContent = ByteBuffer.allocate(totalContentLength, false);
									}
									long mr_sequence = requestSequence;
									// Second pass: removes the same run in order, advances the
									// expected sequence past each entry and appends each buffer.
									// For example, with 7 expected carrying 5 bytes and 8 and 9
									// queued with 10 and 20 bytes, this makes a 35-byte buffer in
									// order 7, 8, 9 and sets the next expected sequence to 10.
									while (true)
									{
										Long l_rsequence = new Long(mr_sequence);
										mr_sequence++;

										tempRequestHolder = hmap.remove(l_rsequence);
										if (tempRequestHolder == null)
											break;
										client.setRequestRTMPTSequence(tempRequestHolder.sequence + 1);

										if (tempRequestHolder.buffer != null)
											mergedContent.put(tempRequestHolder.buffer);
									}
									// The run becomes one type 2 request. A close inside it only
									// marks the client for shutdown, and only when merged data
									// exists.
									if (mergedContent != null)
									{
										mergedContent.position(0);
										contentLength = totalContentLength;
										content = mergedContent;
										requestType = 2;
										if (hasClose)
											client.setShutdownClient(true);
									}
									break;
								}
								else
								{
									if (tempRequestHolder.buffer != null)
										totalContentLength += tempRequestHolder.buffer.length;
									if (tempRequestHolder.reqType == 4)
										hasClose = true;
								}
							}

						}
						else
						{
							// Out-of-order data stays queued. If the queued bytes exceed the
							// client's maximum pending read bytes, or more than 200 requests are
							// queued, the client is marked for shutdown.
							Iterator<RequestRTMPTHolder> it = hmap.values().iterator();
							int totalContentLength = 0;
							while (it.hasNext())
							{
								RequestRTMPTHolder requestHolder = it.next();
								if (requestHolder.buffer != null)
									totalContentLength += requestHolder.buffer.length;
							}
							if (totalContentLength > client.getMaximumPendingReadBytes() || hmap.size() > 200)
							{
								client.setShutdownClient(true);
							}

						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.substring("", 825 / 196) + client.getClientId() + FileChunk.toString(602 / 111, "") + hmap.size() + Base64.substring("", 61 + 91) + requestSequence + "" + client.getRequestRTMPTSequence());
					}
				}

				// Stays true except when a poll closes the client, which skips building the
				// response.
				boolean requestUpdate = true;

				switch (requestType)
				{
					case 2:
						{
							client.touch();
							client.incrementTotalInBytes(contentLength);

							// Handshake states as the code uses them: 0 waits for at least 1537
							// bytes, 1 waits for more than `HANDSHAKE_SIZE` bytes, 2 waits for a
							// complete first message, and 3 passes data straight to the client
							// worker.
							int handshakeState = client.getHandshake();
							if (handshakeState == 0)
							{
								// `readPayload` puts any bytes saved from earlier requests in
								// front of this body.
								byte[] bytes = readPayload(client, content, contentStart, contentLength);

								if (logger != null)
								{
									logger.info(FileChunk.toString(55 * 33, "") + bytes.length);
								}

								if (bytes.length >= 1537)
								{
									client.setHandshake(1);
									client.setLastHandshakeByte(bytes[RequestConnectHandshake.HANDSHAKE_SIZE]);
									// A leading byte of 6 marks the connection as encrypted, and
									// the same byte picks the handshake type sent back.
									boolean isEncrypted = (bytes[0] == 6);
									client.setEncrypted(isEncrypted);

									final int discardCount = 0;

									OutputStream output = response.getOutputStream();

									byte[] pubKeyVerifyRandom = null;
									int clientOffset = 1;
									
									byte[] handshakeBytes;
									// When byte 5 is zero, the client's block starting at index 1
									// is sent back as the server block; otherwise a server block
									// is built from the client's, at the offset
									// `getClientHandshakeLocation` finds.
									if(bytes[5]==0)
									{
										handshakeBytes = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
										System.arraycopy(bytes,1, handshakeBytes, 0, RequestConnectHandshake.HANDSHAKE_SIZE);
									}
									else
									{
										clientOffset = RequestConnectHandshake.getClientHandshakeLocation(bytes, discardCount + 1);
										handshakeBytes = RequestConnectHandshake.generateServerHandshake(bytes, discardCount + 1, clientOffset, isEncrypted);
									}
									
									int nhs1 = 0;

									byte[] buffer = new byte[4];

									int otherkey = 0;
	
									// Protocol 1 sends only the handshake type byte. Other
									// protocols put 0x1 before it, the same prefix used for data
									// responses. `nhs1` counts these prefix bytes for the byte
									// total.
									if (request.getProtocol() == 1)
									{
										otherkey = RequestConnectHandshake.getServerHandshakeType(bytes[discardCount]);
										buffer[0] = (byte) otherkey;
										output.write(buffer, 0, 1);
										nhs1++;
									}
									else
									{
										buffer[0] = 0x1;
										otherkey = RequestConnectHandshake.getServerHandshakeType(bytes[discardCount]);
										buffer[1] = (byte) otherkey;
										output.write(buffer, 0, 2);
										nhs1 += 2;
									}
									byte[] handshakePubKeyWT = null;
									// An encrypted connection gets a block generated for this
									// client; otherwise the fixed `clientHandshakeRTMPFMS3` block
									// is sent.
									if (isEncrypted)
									{

										pubKeyVerifyRandom = RequestConnectHandshake.generateServerHandshake(client, bytes, discardCount + 1, clientOffset, isEncrypted);
										output.write(pubKeyVerifyRandom);
									}
									else
									{
										handshakePubKeyWT = RequestConnectHandshake.clientHandshakeRTMPFMS3;
										output.write(handshakePubKeyWT);									
									}
									output.write(handshakeBytes);

									// The out-byte count uses the length of
									// `clientHandshakeRTMPFMS3` in both branches.
									client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + handshakeBytes.length + nhs1);

									// Bytes past 1537 are saved for the next request. Returning
									// here skips response building, so no queued output goes out
									// with the handshake reply.
									if (bytes.length > 1537)
										client.setLeftOverData(bytes, 1537, bytes.length - 1537);
									return;
								}
								else
								{
									// Too few bytes: all of them are kept and joined with the next
									// body.
									client.setLeftOverData(bytes, 0, bytes.length);
									return;
								}
							}
							else
							{
								boolean autoProcessClientRequests = true;
								byte[] pendingBytes = null;

								if (handshakeState == 1)
								{
									byte[] bytes = readPayload(client, content, contentStart, contentLength);

									if (logger != null)
										logger.debug(FileChunk.toString(10 + 100, "") + bytes.length);

									// Until more than `HANDSHAKE_SIZE` bytes are present,
									// everything is saved and nothing is answered.
									if (bytes.length <= RequestConnectHandshake.HANDSHAKE_SIZE)
									{
										client.setLeftOverData(bytes, 0, bytes.length);
										return;
									}
									else
									{
										// The first four bytes become the timebase. Whatever
										// follows the block is handled as state 2 data within this
										// same request.
										client.setTimebase(BufferUtils.byteArrayToInt(bytes, 0) & 0xffffffff);
										handshakeState = 2;
										client.setHandshake(handshakeState);
										pendingBytes = new byte[bytes.length - RequestConnectHandshake.HANDSHAKE_SIZE];
										System.arraycopy(bytes, RequestConnectHandshake.HANDSHAKE_SIZE, pendingBytes, 0, pendingBytes.length);
									}

								}
								if (handshakeState == 2)
								{
									boolean bcontinue = false;

									if (pendingBytes == null)
										pendingBytes = readPayload(client, content, contentStart, contentLength);

									if (logger != null)
										logger.debug(Base64.substring("", -45 - 18) + pendingBytes.length);

									// RTMPT input is processed whatever its length. Other
									// protocols must first hold a whole first message.
									if (request.getProtocol() == 3)
										bcontinue = true;
									else
									{
										if (pendingBytes.length > 12)
										{
											// The body size is a 3-byte value at offset 4 after a
											// 12-byte header, plus one extra byte per chunk
											// boundary. For example, 300 bytes at chunk size 128
											// gives 2 boundaries, so 314 bytes are needed; 256
											// bytes gives 2 minus 1, so 269 bytes are needed.
											int req_size = BufferUtils.byteArrayToInt(pendingBytes, 4, 3, false);
											int cchunks = req_size / client.getReceiveChunkSize();
											if ((req_size % client.getReceiveChunkSize()) == 0)
												cchunks--;

											if (pendingBytes.length < 12 + req_size + cchunks)
											{
												// message is not complete yet, keep it for the next request
												client.setLeftOverData(pendingBytes, 0, pendingBytes.length);
											}
											else
												bcontinue = true;
										}
										else
										{
											client.setLeftOverData(pendingBytes, 0, pendingBytes.length);
										}
									}

									if (!bcontinue)
										return;
									contentLength = pendingBytes.length;
									content = ByteBuffer.wrap(pendingBytes);

									// State 3 is set before the first message is parsed, so later
									// data takes the `autoProcessClientRequests` path.
									client.setHandshake(3);

									String coreIP = request.getSessionInfo().getIpAddress();
									if (coreIP != null)
										client.setIp(coreIP);
									ArrayList funcs = new ArrayList();
									// The first message is parsed into `funcs` and those functions
									// are run at once, without going through `ClientWorker`.
									RequestProcessData.processNextRequest(vhost, client, content, 0, contentLength, funcs);

									// reset timeout timer
									client.touch();
									RequestProcessFunctions.processFunctions(vhost, client, funcs);

									// reset timeout timer
									client.touch();

									autoProcessClientRequests = false;

								}

								if (autoProcessClientRequests)
								{
									// Established data goes through the inbound handler in place
									// and is then handed to `ClientWorker`.
									IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerIn();
									if(encHandler!=null)
										encHandler.encrypt(content.array(), contentStart, contentLength);
									ClientWorker.processNextReq(vhost, client, content, contentStart, contentLength);
								}
							}
							// reset timeout timer
							client.touch();
							break;
						}
					case 4:
						{
							closeClient(client, request, response);
							break;
						}
					// A type 3 request is a poll. It refreshes liveness checks and closes the
					// client if an earlier step marked it for shutdown.
					case 3:
						{
							client.touch();

							if (request.getProtocol() == 1)
								validateConnection(request, client);

							client.checkPingTimeout();
							if (client.isShutdownClient())
							{
								closeClient(client, request, response);
								requestUpdate = false;
							}
							break;
						}
				}

				if (requestUpdate)
				{
					response.addResponseListener(client.getWriteListener());

					// reset timeout timer
					client.touch();

					// Play, shared object and direct stream output are gathered only while
					// `canSendData` is true, and `doneSendData` is called afterwards.
					boolean canSendData = client.canSendData();

					// if any packets need to be sent we prepare them here
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();			
						client.getStreamSendDirectMessages();
					}

					// reset timeout timer
					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					IFasterByteArrayOutputStream responseOutput;

					responseOutput = (IFasterByteArrayOutputStream) response.getOutputStream();

					boolean doEncrypt = false;
					byte[] pref;
					int totalBytes = 0;
					// Protocols other than 1 need a leading byte in every response.
					boolean addStartByte = request.getProtocol() != 1;

					// When output is pending, a 0x1 prefix (not on protocol 1) comes before
					// function output and then stream output, and no index byte is added.
					if (canSendData && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();

						if (request.getProtocol() != 1)
						{
							pref = new byte[1];
							pref[0] = 0x1;
							responseOutput.write(pref);
							totalBytes += pref.length;
							doEncrypt = true;
						}

						int chunkSize = client.getSendChunkSize();
						totalBytes += respFunctions.output(responseOutput, chunkSize);
						// reset timeout timer
						client.touch();
						totalBytes += respStreams.output(responseOutput, client);
						// reset timeout timer
						client.touch();

						addStartByte = false;
					}

					// With nothing to send, a single byte taken from the response index is written
					// instead. `totalBytes` was still 0 on this path.
					if (addStartByte)
					{
						pref = null;

						totalBytes = 1;

						pref = new byte[1];
						int b1 = client.incResponseIndex();
						// Once the index runs past the `EMPTY` table, the byte written is 0x21.
						if (b1 >= EMPTY.length)
						{
							pref[0] = 0x21;
						}
						else
						{
							byte b = EMPTY[b1];
							pref[0] = b;
						}
						// reset timeout timer
						client.touch();

						responseOutput.write(pref);
						doEncrypt = true;
					}
					if (totalBytes > 0)
						client.incrementTotalOutBytes(totalBytes);

					if (canSendData)
						client.doneSendData();

					// Immediate idle is passed to the response only for protocols other than 3.
					if (client.clearImmediateIdle() && request.getProtocol() != 3)
						response.setImmediateIdle(true);
					// The outbound handler runs over the whole response buffer. `doEncrypt` is
					// true only when a leading byte was written.
					IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerOut();
					if (encHandler != null)
					{
						responseOutput.encrypt(encHandler, doEncrypt);
					}
				}

				// Data on protocol 1 resets the validation timer, so a ping is only due after a
				// quiet spell.
				if (request.getProtocol() == 1 && requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());

			}
		}
		catch (Exception ex)
		{
			// Any exception is printed and dropped, and the response keeps whatever had been
			// written by then.
			ex.printStackTrace();
		}
		finally
		{
			long endTime = System.currentTimeMillis() - startTime;
		}
		
	}
    
    /**
     * Returns saved leftover bytes followed by this request's body. The inbound handler runs only
     * on the new bytes, since the saved bytes already went through it when first read. The
     * leftover is cleared first so a later `setLeftOverData` replaces it, and `content` is
     * released, so it must not be used after this call.
     */
    private static byte[] readPayload(Client client, ByteBuffer content, int contentStart, int contentLength)
    {
        byte[] bytes = null;
        byte[] b = client.getLeftOverData();
        client.clearLeftOverData();
        IRTMPEncrypt encHandler = client.getRTMPEncryptHandlerIn();
        if (b != null)
        {
            bytes = new byte[b.length + contentLength];
            System.arraycopy(b, 0, bytes, 0, b.length);
            content.position(contentStart);
            content.get(bytes, b.length, contentLength);          
            if(encHandler!=null)
            	encHandler.encrypt(bytes, b.length, contentLength);
        }
        else
        {
            bytes = new byte[contentLength];
            content.position(contentStart);
            content.get(bytes);
            if(encHandler!=null)
            	encHandler.encrypt(bytes, 0, contentLength);
        }
        content.release();
        return bytes;
    }

	/**
	 * Removes the client from its vhost and marks the response closed; if the vhost is not found,
	 * nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 70 + 126) + request.getVHostName() + Base64.substring("", 101 - 86) + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * Pings a protocol 1 client to check that it is still alive. The first call only records the
	 * time. Later calls ping when no check is in progress, the frequency is positive, and either
	 * the frequency has passed or the session's scheduled write bytes exceed the maximum.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		final long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		final long validationFrequency = client.getValidationFrequency();
		
		boolean doping=false;
		long maxPendingBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			long swb_bytes = ioSession==null?0:ioSession.getScheduledWriteBytes();
			if (swb_bytes > maxPendingBytes)
			{
				doping = true;
			}
		}

		if (lastValidateTime == 0)
			client.setLastValidateTime(currentTime);
		else
		{
			if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
			{
				if (!client.isValidatingConnection() && validationFrequency > 0)
				{
					if ((currentTime - lastValidateTime) > validationFrequency || doping)
					{
						client.setValidatingConnection(true);
						final long validate_time = System.currentTimeMillis();
						client.setLastValidateTime(validate_time);
						

						// Takes a snapshot of the session's write counters at ping time, for
						// comparison when the result arrives.
						class ValidateResult implements IModulePingResult
						{
							private long validateTime = 0;
							private long writtenBytes = 0;
							private long firstWriteRequestId = -1;
							private long scheduledWriteBytes = 0;
							public ValidateResult(Client client, long validate_time)
							{
								this.validateTime = validate_time;
								IoSession ioSession = client.getIoSession();
								if(ioSession != null)
								{
									writtenBytes = ioSession.getWrittenBytes();
									firstWriteRequestId = ioSession.getFirstWriteRequestId();
									scheduledWriteBytes  = ioSession.getScheduledWriteBytes();
								}

							}
							/**
							 * A missing pong still counts as alive if bytes were written since the
							 * ping or a newer validation started. A write backlog above the
							 * maximum always counts as failure. Failure logs and marks the client
							 * for shutdown, which the next poll acts on; success clears the check
							 * and restarts the timer.
							 */
							public void onResult(IClient client, long requestid, int latency, boolean ispong)
							{
								Client c = (Client)client;
								IoSession ioSession = c.getIoSession();
								long wb = 0;
								int swb=0;
								long wrid=-1;
								long lwrid=c.getLastPingWriteId();
								if(ioSession!=null)
								{
									wb = ioSession.getWrittenBytes();
									swb = ioSession.getScheduledWriteBytes();
									wrid = ioSession.getFirstWriteRequestId();
								}

								// extra ping logging, switched off
								boolean debugLog = false;
								if(debugLog)
									WMSLoggerFactory.getLogger(null).info(FileChunk.toString(52 - 30, "")+c.getClientId()+Base64.substring("", 75 - 53)+ispong+Base64.substring("", 133 / 38)+validateTime+FileChunk.toString(-2 - -6, "")+c.getLastValidateTime()+FileChunk.toString(678 / 203, "")+scheduledWriteBytes+FileChunk.toString(620 / 130, "")+writtenBytes+FileChunk.toString(11 - -19, "")+wb);
								
								// The rescue rules apply only when no write id was recorded or the
								// first pending write id has changed since the last ping.
								if(!ispong && (lwrid==-1 || lwrid!=wrid))
								{
									if( writtenBytes>0 && wb>0 && scheduledWriteBytes>0 && writtenBytes!=wb)
									{
										if(debugLog)
											WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(75 + 64, "")+c.getClientId()+Base64.substring("", -20 - 31)+scheduledWriteBytes+FileChunk.toString(27 * 19, "")+writtenBytes+""+wb);
										ispong=true;
									}
									if(validateTime!=c.getLastValidateTime())
									{
										if(debugLog)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.substring("", 35 * 11)+c.getClientId()+FileChunk.toString(38 - 3, "")+validateTime+""+c.getLastValidateTime());
										ispong=true;
									}
								}
								c.setLastPingWriteId(wrid);
								String swbmsg="";
								long mpwb=c.getMaximumPendingWriteBytes();
								if(mpwb>0)
								{
									if(swb > mpwb)
									{
										ispong=false;
										swbmsg=FileChunk.toString(-28 - 5, "")+swb+FileChunk.toString(61 - 12, "")+mpwb+"";
									}
								}
								// An unchanged first write id means writes are stuck, and that
								// detail is added to the failure message.
								if(lwrid!=-1 && lwrid==wrid)
									swbmsg +=Base64.substring("", 357 / 79)+lwrid+Base64.substring("", -34 - -15)+wrid+FileChunk.toString(59 * 9, "")+firstWriteRequestId+"";					
								if(!ispong)
								{
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(88 - 39, "")+c.getClientId()+FileChunk.toString(9 * 57, "")+swbmsg, Base64.substring("", 82 + 4), "", 401, c.getClientId()+"");
									c.setShutdownClient(true);
								}
								else
								{
									c.setValidatingConnection(false);
									c.setLastValidateTime(System.currentTimeMillis());
								}
							}					
						}
						ValidateResult vr = new ValidateResult(client, validate_time);
						client.ping(vr);
					}
				}
			}
		}
		
		if (client.isValidatingConnection())
		{
		}
	}
    
}
