/*
 * Splits bytes read from an RTMP socket into chunks and reassembles them into whole messages,
 * keeping one AMFObj per chunk stream id in the connection's list. Bytes left from the previous
 * call are joined in front of the new ones, and an incomplete chunk at the end is saved back as
 * leftover. Each complete message is routed by type: media goes to a stream, control messages
 * change connection state, and command-like messages become RequestFunction objects.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	
	/**
	 * Parses the last inBufferMINALen bytes before the buffer's limit; partialFunctions collects
	 * pending functions, and those still partial at the end go back onto the connection.
	 */
	@SuppressWarnings("unchecked")
	public static void processNextRequest(INetConnection connection, ByteBuffer inBufferMINA, int bufferMINAPosition, int inBufferMINALen, List<RequestFunction> partialFunctions)
	{
		try
		{
			int dataOffset = 0;
			byte[] dataBuffer = null;
			int dataLen = 0;

			byte[] leftOverData = connection.getLeftOverData();
			connection.clearLeftOverData();
			
			check_leftover_data:
			{
				if (leftOverData != null)
				{
					dataLen = leftOverData.length + inBufferMINALen;
					dataBuffer = new byte[dataLen];
					System.arraycopy(leftOverData, 0, dataBuffer, 0, leftOverData.length);
					inBufferMINA.position(inBufferMINA.limit() - inBufferMINALen);
					inBufferMINA.get(dataBuffer, leftOverData.length, inBufferMINALen);
					break check_leftover_data;
				}
				
				dataLen = inBufferMINALen;
	
				// try and get direct access to the internal buffer
				try
				{
					// Without a copy, the parse runs over the backing array itself: with limit
					// 1000 and 200 new bytes it goes from offset 800 to 1000, so dataLen is an end
					// position. If array() throws, the copy path below is used.
					dataBuffer = inBufferMINA.array();
					dataOffset = inBufferMINA.limit() - inBufferMINALen;
					dataLen += dataOffset;
				}
				catch (Exception e)
				{
					
				}
				
				if (dataBuffer == null)
				{
					// fall back to copying data from the internal buffer
					dataBuffer = new byte[inBufferMINALen];
					inBufferMINA.position(inBufferMINA.limit() - inBufferMINALen);
					inBufferMINA.get(dataBuffer);	
				}
				
			}
			
			// Pending functions from earlier calls are keyed by chunk stream id so a continuation
			// can find them.
			Map<Integer, RequestFunction> partialMap = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> partialFunctionMap = connection.getPartialFunctions();
			for(Integer partialFunctionKey : partialFunctionMap.keySet())
			{
				partialMap.put(partialFunctionKey, partialFunctionMap.get(partialFunctionKey));
				partialFunctions.add(partialFunctionMap.get(partialFunctionKey));
			}
			connection.clearPartialFunctions();

			List<AMFObj> reqAMFObjs = connection.getReqAMFObjs();
			MediaStreamMap mediaStreamMap = connection.getStreams();
	
			int receiveChunkSize = connection.getReceiveChunkSize();
			
			int objectIndex;
			int objectIndexSize;
			int objtsi;
			long tsi = -1L;
			int objsi;
			int objti;
			
			int src;
			int lastsrc = -1;
			IMediaStream stream = null;
			
			AMFObj obj = null;
			int lastobjnumber = -1;
			int objnumber = -1;
			
			boolean error = false;

			int dataOffsetMarker = dataOffset;
			
			// Each pass handles one chunk. Whenever the bytes end before the chunk does,
			// dataOffset is reset to the chunk's first byte and the loop exits, leaving those
			// bytes as leftover.
			do
			{
				objectIndex = dataOffset;
				objectIndexSize = 1;
				// The top two bits set the header size, including the basic byte: 00 gives 12, 01
				// gives 8, 10 gives 4 and 11 gives 1, which reuses the stream's previous header.
				switch (dataBuffer[dataOffset] & 0xC0)
				{
					case 192:
						objectIndexSize = 1;
						break;
					case 128:
						objectIndexSize = 4;
						break;
					case 64:
						objectIndexSize = 8;
						break;
					case 0:
						objectIndexSize = 12;
						break;				
					default:
						String dataBufferHex = Integer.toHexString(dataBuffer[dataOffset] & 0xFF);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.toString(42 - -48, "")+dataBufferHex+Base64.substring("", 63 * 33)+dataOffset);
						if (!error)
						{
							connection.close();
							error = true;
						}
						break;
				}
				
				objti = 0;
				objsi = 0;
				objtsi = 0;
				
				int offset = 0;
				// The low six bits are the chunk stream id; 0 and 1 mean one or two extra id bytes
				// follow, added to 64, so id 0 followed by byte 5 gives stream 69.
				int id = dataBuffer[dataOffset] & 0x3F;
				// extended object id
				if (id <= 1)
				{
					dataOffset++;
					offset = id + 1;
					if (dataOffset + offset > dataLen)
					{
						dataOffset = objectIndex;
						break;
					}
					
					objtsi = 64 + BufferUtils.byteArrayToInt(dataBuffer, dataOffset, offset, true);
					dataOffset += offset - 1;
				}
				else
				{
					objtsi = id;
				}
				
				// reqAMFObjs keeps per-stream message state across calls and is padded with nulls
				// up to the index, so set cannot fail.
				if (lastobjnumber != objtsi)
				{
					obj = objtsi < reqAMFObjs.size() ? reqAMFObjs.get(objtsi) : null;
					if (obj == null)
					{
						obj = new AMFObj(objtsi, connection.getObjectEncoding());
						while(reqAMFObjs.size() <= objtsi)
							reqAMFObjs.add(null);
						reqAMFObjs.set(objtsi, obj);
					}
					lastobjnumber = objtsi;
				}
				
				if (dataOffset + objectIndexSize + offset > dataLen)
				{
					dataOffset = objectIndex;
					break;
				}
				
				dataOffset++;

				if (objectIndexSize >= 4)
				{
					objti = BufferUtils.byteArrayToInt(dataBuffer, dataOffset, 3, false);
					// A 3-byte timecode of 0xFFFFFF marks that the real value follows as 4 extra
					// bytes.
					obj.setLongTimecode(objti == 0x00FFFFFF);
					dataOffset += 3;
					tsi = objti;
				}
				else
				{
					tsi = -1L;
				}
				
				// Only 8- and 12-byte headers carry length and type, and only 12-byte headers
				// carry the message stream id used as src; shorter headers keep the stored values.
				if (objectIndexSize >= 8)
				{
					objsi = BufferUtils.byteArrayToInt(dataBuffer, dataOffset, 3, false);
					dataOffset += 3;
					
					obj.setSize(objsi);
					obj.setType(dataBuffer[dataOffset] & 0xFF);
					dataOffset++;
				}
				
				if (objectIndexSize == 12)
				{
					obj.setSrc(BufferUtils.byteArrayToInt(dataBuffer, dataOffset, 4, true));
					dataOffset += 4;
				}
	
				// extended timecode in the header
				if (obj.isLongTimecode())
				{
					// isLongTimecode persists on obj until the message completes, so continuation
					// chunks of such a message also read the 4 extra bytes.
					if (dataOffset + 4 > dataLen)
					{
						dataOffset = objectIndex;
						break;
					}
					tsi = BufferUtils.byteArrayToLong(dataBuffer, dataOffset, 4, false);
					obj.setTimecode(tsi);
					dataOffset += 4;
				}

				src = obj.getSrc();
				int objt = obj.getType();
				
				int cSize = receiveChunkSize;
				
				if (objectIndexSize >= 4)
				{
					// A header with a timecode starts a new message, dropping any unfinished bytes
					// on this stream.
					obj.clearByteContainer();
				}

				// A negative remainder means more was stored than the length allows, which closes
				// the connection.
				int nowlen = obj.getSize() - obj.getByteContainerLevel();
				if (nowlen < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(200 / 40, "")+nowlen);	
					nowlen = 0;	
					if (!error)
					{
						connection.close();
						error = true;
						break;
					}
				}
				
				// A 300-byte message with chunk size 128 arrives as 128, 128 and 44.
				if (cSize > nowlen)
					cSize = nowlen;

				if (dataOffset + cSize > dataLen)
				{
					dataOffset = objectIndex;
					break;
				}
				
				if (tsi == -1L)
				{
					tsi = obj.getTimecode();
				}
				else if (objectIndexSize < 12 && !obj.isLongTimecode())
				{
					obj.setTimecode(tsi);
				}

				// first chunk of an object: update its absolute timecode
				if (obj.isByteContainerEmpty())
				{
					// The absolute timecode moves only on a message's first chunk: extended and
					// 12-byte headers set it outright, while smaller headers apply theirs through
					// incAbsTimecode.
					long timecode = obj.getAbsTimecode();
					String objTcType = "";
					if (obj.isLongTimecode())
					{
						obj.setAbsTimecodeLong(tsi);
						objTcType = FileChunk.toString(59 * 61, "");
					}
					else if (objectIndexSize == 12)
					{
						long atc = obj.getAbsTimecode();
						long ahi = atc & ~0x00FFFFFFL;
						long alo = atc & 0x00FFFFFFL;
						// This branch treats a new value near the 24-bit top, seen while the
						// absolute value has just passed 2^24, as from before the wrap. With atc
						// 16777316 (ahi 16777216, alo 100) and tsi 16776976, it gets 16777216 +
						// 16776976 - 16777216 = 16776976.
						if (ahi > 0 && alo <= 250 && tsi >= 0x00FFFF06)
						{
							long att = tsi;
							atc = ahi + att;
							atc -= 16777216L;
							obj.setAbsTimecodeLong(atc);
							objTcType = Base64.substring("", 593 / 140);
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.substring("", -63 - 53)+ahi+FileChunk.toString(13 + 73, "")+alo+Base64.substring("", 51 * 5)+att+FileChunk.toString(767 / 135, "")+atc);
						}
						else
						{
							obj.setAbsTimecodeShort(tsi);
							if (timecode == 0)
							{
								obj.setTimecode(tsi);
							}
							objTcType = FileChunk.toString(403 / 68, "");
						}
					}
					else
					{
						obj.incAbsTimecode(tsi);
						objTcType = FileChunk.toString(55 - 17, "");
					}									
				}

				AMFObjChunk objChunk = null;
				List<AMFObjChunk> objChunks = null;
				obj.addChunk(dataBuffer, dataOffset, cSize);
				obj.incByteContainerLevel(cSize);
				
				// When the stored bytes reach the declared length the message is whole; its first
				// chunk is kept for control parsing, and the state is reset for the next message.
				boolean byteContainerFull = obj.isByteContainerFull();
				if (byteContainerFull)
				{
					objChunks = obj.getChunks();
					
					if (objChunks.size() > 0)
						objChunk = objChunks.get(0);

					obj.clearByteContainer();
					obj.setLongTimecode(false);					
				}
				
				if (byteContainerFull)
				{
					// A connection-wide target stream wins over lookup by src. The stream is
					// reused while src stays the same, and a failed lookup resets lastsrc so the
					// next message looks again.
					if ( ((objt == 8) || (objt == 9) || (objt == 18) || (objt == 15))
							&& (src > 0))
					{
						if (src != lastsrc)
						{
							IMediaStream targetStream = ((NetConnection)connection).getTargetStream();
							if (targetStream != null)
								stream = targetStream;
							else
								stream = mediaStreamMap.getStream(connection, src);
						}

						if (stream != null)
						{
							lastsrc = src;
							
							int objSize = obj.getSize();
							
							if (objt == 8)
							{
								stream.setAudioSize(objSize);
								stream.setAudioTC(obj.getAbsTimecode());
								stream.startAudioPacket();
								for(AMFObjChunk currentObjChunk : objChunks)
								{
									stream.addAudioData(currentObjChunk.buffer, currentObjChunk.offset, currentObjChunk.len);
									((NetConnection)connection).incrementMediaInBytes(currentObjChunk.len);
								}
							}
							else if (objt == 9)
							{
								stream.setVideoSize(objSize);
								stream.setVideoTC(obj.getAbsTimecode());
								stream.startVideoPacket();
								for(AMFObjChunk currentObjChunk : objChunks)
								{
									stream.addVideoData(currentObjChunk.buffer, currentObjChunk.offset, currentObjChunk.len);
									((NetConnection)connection).incrementMediaInBytes(currentObjChunk.len);
								}
							}
							else if (objt == 18 || objt == 15)
							{
								stream.setDataType(objt);
								stream.setDataSize(objSize);
								stream.setDataTC(obj.getAbsTimecode());
								stream.startDataPacket();
								for(AMFObjChunk currentObjChunk : objChunks)
								{
									stream.addDataData(currentObjChunk.buffer, currentObjChunk.offset, currentObjChunk.len);
									((NetConnection)connection).incrementMediaInBytes(currentObjChunk.len);
								}
							}
						}
						else
						{
							lastsrc = -1;
						}						
					}
					
					if (objt != 8 && objt != 9)
					{
						// Type 1 takes the new chunk size from the first four payload bytes; it
						// applies at once to the rest of this buffer and is stored on the
						// connection. A value of zero or less closes the connection.
						if (objt == 1)
						{
							if (objChunk != null)
							{
								int newReceiveChunkSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
								if (newReceiveChunkSize > 0)
									receiveChunkSize = newReceiveChunkSize;
								else if (!error)
								{
									connection.close();
									error = true;
									break;
								}
							}
							connection.setReceiveChunkSize(receiveChunkSize);
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.toString(871 / 211, "")+receiveChunkSize);
						}
						else if (objt == 3)
						{
							int acknowledgeBytesReceived = 0;
							if (objChunk != null)
								acknowledgeBytesReceived = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
	
						}
						else if (objt == 4)
						{
							// User-control messages start with a 2-byte event type: event 3
							// carries ids at offsets 2 and 6, event 6 queues an empty response,
							// and event 7 passes the value at offset 2 to handlePingResult.
							int controlEventType = 0;
							if (objChunk != null)
								controlEventType = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset, 2);
							
							// The buffer-length event becomes a synthetic type-20 function, so it
							// runs through the same function path as a received command.
							if (controlEventType == 0x0003)
							{
								int controlStreamId = 0;
								int controlBufferLen = 0;
								
								if (objChunk != null)
								{
									controlStreamId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
									controlBufferLen = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+6, 4);
								}
								AMFDataList dataList = new AMFDataList();
								dataList.add(new AMFDataItem(Base64.substring("", 35 * 21)));
								dataList.add(new AMFDataItem(0.0));
								dataList.add(new AMFDataItem());
								dataList.add(new AMFDataItem((double)controlBufferLen));
								
								byte[] funcData = dataList.serialize();

								RequestFunction reqFunction = new RequestFunction();
								reqFunction.setSize(funcData.length);
								reqFunction.setSrc(controlStreamId);
								reqFunction.setType(20);
								reqFunction.setTimecode(obj.getAbsTimecode());	
								reqFunction.setWmsNumber(objtsi);
								reqFunction.addData(funcData, 0, funcData.length);
								
								List<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
								reqFunctions.add(reqFunction);
								
								NetConnectionProcessFunctions.processFunctions(connection, reqFunctions);					
							}
							else if (controlEventType == 0x0006)
							{
								int controlStreamId = 0;
								
								if (objChunk != null)
								{
									controlStreamId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
								}
								
								byte[] funcData = {};		
								ResponseFunction respFunction = new ResponseFunction(connection);
								respFunction.addBytes(funcData);
								connection.getRespFunctions().add(respFunction);
							}
							else if (controlEventType == 0x0007)
							{
								int controlStreamId = 0;
								
								if (objChunk != null)
									controlStreamId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
									
								connection.handlePingResult(controlStreamId, true);
							}
							
						}
						else if (objt == 20 || objt == 17 || objt == 18 || objt == 15 || objt == 19 || objt == 16)
						{
							// Data types 18 and 15 reach here too, so they can go to both a media
							// stream and this path. A declared size of 0 or less closes the
							// connection.
							RequestFunction function = partialMap.get(new Integer(objtsi));
							
							if (obj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.toString(29 * 7, "")+objt+Base64.substring("", 51 * 57)+obj.getSize());
								if (!error)
								{
									connection.close();
									error = true;
									break;
								}
							}
							
							boolean isFunctionCreate = function == null;
							if (!isFunctionCreate)
								isFunctionCreate = true;
							
							if (isFunctionCreate)
							{
								function = new RequestFunction();
								function.setSize(obj.getSize());
								function.setSrc(obj.getSrc());
								function.setType(objt);
								function.setTimecode(obj.getAbsTimecode());	
								function.setWmsNumber(objtsi);									
								partialMap.put(new Integer(objtsi), function);
								
								if (obj.getSize() > 0)
									partialFunctions.add(function);
							}
							if (function != null)
							{
								for(AMFObjChunk currentObjChunk : objChunks)
								{
									function.addData(currentObjChunk.buffer, currentObjChunk.offset, currentObjChunk.len);
								}
								// Once dispatched, the function is dropped from both the local map
								// and partialFunctions.
								if (byteContainerFull)
								{
									List<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
									reqFunctions.add(function);
									NetConnectionProcessFunctions.processFunctions(connection, reqFunctions);
									partialFunctions.remove(function);
									partialMap.remove(new Integer(objtsi));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.substring("", 45 + 120));	
							}
						}
					}	
				}
				
				dataOffset += cSize;
				
			} while(dataOffset < dataLen);

			// Only an early exit leaves dataOffset short of dataLen, so those trailing bytes are
			// kept for the next call.
			if (dataOffset < dataLen)
				connection.setLeftOverData(dataBuffer, dataOffset, dataLen-dataOffset);

			// Functions still reporting partial move back to the connection, keyed by chunk stream
			// id, ready for the next call's copy step.
			Iterator<RequestFunction> partial_functions_iter = partialFunctions.iterator();
			while(partial_functions_iter.hasNext())
			{
				RequestFunction currentPartialFunction = partial_functions_iter.next();
				if (currentPartialFunction.isPartial())
				{
					connection.addPartialFunction(new Integer(currentPartialFunction.getWmsNumber()), currentPartialFunction);
					partial_functions_iter.remove();
				}
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.substring("", 37 - 23)+e.toString());	
			e.printStackTrace();
		}
		finally
		{
			// The buffer is released on every path, so the caller must not read it after this
			// call.
			inBufferMINA.release();
		}

	}
		
	
}
