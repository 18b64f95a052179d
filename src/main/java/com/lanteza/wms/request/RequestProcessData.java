package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

@SuppressWarnings("unchecked")
public class RequestProcessData {

	// if the timecode is close to 0 then this is probably a roll over
	// we can detect if the timer rolls over
	public static final long TIMEROLLOVERSLOP = 250L;

	private static void disconnectClient(IVHost vhost, Client client) {
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(1033 / 215, "@drf(oeyalz/y\u007fq|fgstl5:puqrvnf\"`hlci|)idbckldx}}:"));
		if (vhost != null && client != null) {
			IoSession ioSession = client.getIoSession();
			if (ioSession != null) {
				try {
					ioSession.close();
				} catch (Exception e2) {
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int offset, int chunkEnd, List functions) {
		boolean error = false;
		try {
			byte[] startData = client.getLeftOverData();
			int startDataLen = client.getLeftOverMissing();
			client.clearLeftOverData();
			buffer.position(0);
			int bufferSize = offset;
			byte[] myData = buffer.array();

			ContentChunk processChunks[] = null;
			if (startData != null) {
				if (startDataLen > 0 && startDataLen <= chunkEnd) {
					processChunks = new ContentChunk[startDataLen < chunkEnd ? 2 : 1];
					processChunks[0] = new ContentChunk();
					processChunks[0].myDataLen = startDataLen + startData.length;
					processChunks[0].myData = new byte[processChunks[0].myDataLen];
					System.arraycopy(startData, 0, processChunks[0].myData, 0, startData.length);
					System.arraycopy(myData, bufferSize, processChunks[0].myData, startData.length, startDataLen);

					if (processChunks.length > 1) {
						processChunks[1] = new ContentChunk();
						processChunks[1].myDataLen = bufferSize + chunkEnd;
						processChunks[1].myData = myData;
						processChunks[1].index = bufferSize + startDataLen;
					}
				} else {
					processChunks = new ContentChunk[1];
					processChunks[0] = new ContentChunk();
					processChunks[0].myDataLen = startData.length + chunkEnd;
					processChunks[0].myData = new byte[processChunks[0].myDataLen];
					System.arraycopy(startData, 0, processChunks[0].myData, 0, startData.length);
					System.arraycopy(myData, bufferSize, processChunks[0].myData, startData.length, chunkEnd);
				}
			} else {
				processChunks = new ContentChunk[1];
				processChunks[0] = new ContentChunk();
				processChunks[0].myDataLen = bufferSize + chunkEnd;
				processChunks[0].myData = myData;
				processChunks[0].index = bufferSize;
			}

			Map partialFunctions = new HashMap();
			Map tmpPartialFunctions = client.getPartialFunctions();
			Iterator it = tmpPartialFunctions.keySet().iterator();
			while (it.hasNext()) {
				Integer id = (Integer) it.next();
				partialFunctions.put(id, tmpPartialFunctions.get(id));
				functions.add(tmpPartialFunctions.get(id));
			}
			client.clearPartialFunctions();

			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreamMap = null;
			if (appInstance != null)
				mediaStreamMap = appInstance.getStreams();

			int receiveChunkSize = client.getReceiveChunkSize();

			IMediaStream stream = null;
			int prevStreamId = -1;
			int prevWMSObjectNumber = -1;
			AMFObj amfObj = null;

			for (int pc = 0; pc < processChunks.length; pc++) {

				int index = processChunks[pc].index;
				byte[] rawData = processChunks[pc].myData;
				int rawDataLen = processChunks[pc].myDataLen;

				// number of bytes still missing from an incomplete chunk
				int missingBytes = 0;

				int headerIndex = index;

				// while there is still data left to process in this
				// buffer
				do {
					missingBytes = 0;

					int headerSize = 1;
					if (headerIndex != index)
						headerIndex = index;

					// the first 2 bits (ordinal) 0-3 identify the
					// header mode
					int headerType = (rawData[index] & 0xC0);
					switch (headerType) {
					case 0x00:// 00 - 12 byte header
						headerSize = 12;
						break;
					case 0x40:// 01 - 8 byte header
						headerSize = 8;
						break;
					case 0x80:// 10 - 4 byte header
						headerSize = 4;
						break;
					case 0xC0:// 11 - 1 byte header
						headerSize = 1;
						break;
					default:// this should never happen
						String flashVer = client.getFlashVer();
						if (flashVer == null) {
							flashVer = Base64.substring(" 8<66-5", 53 * 33);
						}
						String errorMsg = "";

						if (headerIndex >= 0) {
							int endIndex = 128;
							if (endIndex > rawDataLen - headerIndex) {
								endIndex = rawDataLen - headerIndex;
							}
							if (endIndex > 0) {
								errorMsg = BufferUtils.encodeHexString(rawData, headerIndex, endIndex);
							}
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.substring("Prp5~ry}\u007fi<5}s)$,7~", 11 - -39) + client.getClientId() + ":" + flashVer + FileChunk.toString(248 / 42, ",<' ") + (rawData[index] & 0xC0) + FileChunk.toString(85 + 49, "/'") + errorMsg);
						if (!error) {
							error = true;
						}
						disconnectClient(vhost, client);

						break;
					}

					int dataHeaderLen = 0;

					// get the wms object number, or if 0 or 1 the
					// length of the actual object number
					int wmsObjectNumber = (rawData[index] & 0x3F);
					// if the object number is 0 or 1 then the actual
					// object number follows in the next 1 or 2 bytes
					if (wmsObjectNumber <= 1) {
						index++;
						dataHeaderLen += wmsObjectNumber + 1;
						// make sure there is enough data before this
						// call
						if ((index + dataHeaderLen) > (rawDataLen)) {
							index = headerIndex;
							break;
						}
						wmsObjectNumber = 64 + BufferUtils.byteArrayToInt(rawData, index, dataHeaderLen, true);
						index += dataHeaderLen - 1;
					}

					if (prevWMSObjectNumber != wmsObjectNumber) {
						amfObj = (wmsObjectNumber < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(wmsObjectNumber) : null);
						if (amfObj == null) {
							amfObj = new AMFObj(wmsObjectNumber, client.getObjectEncoding());
							while (reqAMFObjs.size() <= wmsObjectNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsObjectNumber, amfObj);
						}
						prevWMSObjectNumber = wmsObjectNumber;
					}

					if ((dataHeaderLen + headerSize + index) > rawDataLen) {
						index = headerIndex;
						break;
					}

					index++;

					long timecode = -1;

					// if the header is 4 bytes or more then get the
					// timecode
					if (headerSize >= 4) {
						timecode = BufferUtils.byteArrayToInt(rawData, index, 3, false);
						amfObj.setLongTimecode(timecode == 16777215);
						index += 3;
					}

					// if the header is 8 bytes or more then get the
					// data size and message type
					if (headerSize >= 8) {
						int size = BufferUtils.byteArrayToInt(rawData, index, 3, false);
						index += 3;
						amfObj.setSize(size);
						amfObj.setType(rawData[index] & 0xFF);
						index++;
					}

					// get the source id which is in little
					// endian format
					if (headerSize == 12) {
						amfObj.setSrc(BufferUtils.byteArrayToInt(rawData, index, 4, true));
						index += 4;
					}

					if (amfObj.isLongTimecode()) {
						// if we don't have enough bytes to get the
						// extended timecode then just return
						if ((index + 4) > rawDataLen) {
							index = headerIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(rawData, index, 4, false);
						index += 4;
					}

					int src = amfObj.getSrc();
					int type = amfObj.getType();

					if (headerSize >= 4) {
						amfObj.clearByteContainer();
					}

					// get the current size of the buffer
					int byteContainerLevel = amfObj.getByteContainerLevel();
					// get the total buffer size allowed
					int totalSize = amfObj.getSize();
					// get the number of bytes to fill the buffer up
					int copyAmount = totalSize - byteContainerLevel;
					// check for an internal data error
					if (copyAmount < 0) {
						String flashVer = client.getFlashVer();
						if (flashVer == null) {
							flashVer = FileChunk.toString(25 - 17, "}gaecz`");
						}
						String errorMsg = "";
						if (headerIndex >= 0) {
							int endIndex = 128;
							if (endIndex > rawDataLen - headerIndex) {
								endIndex = rawDataLen - headerIndex;
							}
							if (endIndex > 0) {
								errorMsg = BufferUtils.encodeHexString(rawData, headerIndex, endIndex);
							}
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.substring("\u000f/+p3><7>v$1#?{t>26%/6y", 6 - 57) + client.getClientId() + ":" + flashVer + Base64.substring("as", 122 - 50) + headerSize + ":" + byteContainerLevel + ":" + errorMsg);
						if (!error) {
							error = true;
						}
						disconnectClient(vhost, client);
						copyAmount = 0;
					}
					// if there is more data than the receive chunk
					// size then make the copy amount equal to the
					// chunk size
					if (receiveChunkSize <= copyAmount)
						copyAmount = receiveChunkSize;

					// check and make sure we have enough data to fill
					// the byte buffer
					if ((index + copyAmount) > rawDataLen) {
						// if we don't then make a note of the missing
						// bytes
						missingBytes = copyAmount - (rawDataLen - index);
						// if we don't have enough data reset the start
						// of this data to the beginning
						index = headerIndex;
						// and signal that we have no more data to
						// process for now
						break;
					}

					if (timecode == -1) {
						timecode = amfObj.getTimecode();
					} else if (headerSize < 12 && !amfObj.isLongTimecode()) {
						amfObj.setTimecode(timecode);
					}

					if (amfObj.isByteContainerEmpty()) {
						long aAbsTimecode = amfObj.getAbsTimecode();
						String tag = "";
						if (amfObj.isLongTimecode()) {
							amfObj.setAbsTimecodeLong(timecode);
							tag = FileChunk.toString(284 / 83, "okka");
						} else if (headerSize == 12) {
							long absTimecode = amfObj.getAbsTimecode();
							long absTimecodeHi = (absTimecode & 0xFFFFFFFFFF000000L);
							long absTimecodeLow = (absTimecode & 0x0000000000FFFFFFL);
							if (absTimecodeHi > 0 && absTimecodeLow <= TIMEROLLOVERSLOP && timecode > (0xFFFFFF - TIMEROLLOVERSLOP)) {
								long newTimecode = absTimecodeHi - 0x1000000L + timecode;
								amfObj.setAbsTimecodeLong(newTimecode);

								tag = Base64.substring("rcnzm", -12 - -49);

								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.substring("\u00011$#2+-\n)3>;,sEcwe?&sadohcik/rpqx`gwts#:tj{r%", 55 * 37) + absTimecodeHi + Base64.substring("m='?#&i", 44 - -33) + absTimecodeLow + FileChunk.toString(118 + 77, "c* 1}") + timecode + Base64.substring("9{\u007fv'", 80 - 55) + newTimecode);

							} else {
								amfObj.setAbsTimecodeShort(timecode);
								if (aAbsTimecode == 0) {
									amfObj.setTimecode(timecode);
								}
								tag = FileChunk.toString(28 + 93, "*24.)");
							}
						} else {
							amfObj.incAbsTimecode(timecode);
							tag = FileChunk.toString(8 + 49, "ptx");
						}
					}

					List chunks = null;
					AMFObjChunk chunk = null;
					long chunkCounter = client.incAndGetLastReqChunkCounter();

					amfObj.addChunk(rawData, index, copyAmount);
					amfObj.incByteContainerLevel(copyAmount);
					amfObj.setChunkCounter(chunkCounter);
					boolean byteContainerFull = amfObj.isByteContainerFull();
					if (byteContainerFull) {
						chunks = amfObj.getChunks();
						if (chunks.size() > 0)
							chunk = (AMFObjChunk) chunks.get(0);
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// periodically check the bytes pending in partially
					// received objects
					if (chunkCounter % 100 == 0) {
						long bytecounter = 0;
						long pendingBytes = 0;
						long maxSkippedInterval = 0;
						Iterator objIter = reqAMFObjs.iterator();
						while (objIter.hasNext()) {
							AMFObj obj = (AMFObj) objIter.next();
							if (obj == null)
								continue;
							long byteContainerBytes = obj.getByteContainerLevel();
							// if there is something in the byte
							// container
							if (byteContainerBytes <= 0)
								continue;
							bytecounter += byteContainerBytes;
							if (obj.getChunkCounter() == chunkCounter)
								continue;
							if (obj.getId() <= 63)
								continue;
							long currSkippedInterval = chunkCounter - obj.getChunkCounter();
							if (currSkippedInterval > maxSkippedInterval)
								maxSkippedInterval = currSkippedInterval;
							pendingBytes += byteContainerBytes;
						}

						long maxPendingBytes = client.getMaximumPendingReadBytes();
						if (maxPendingBytes > 0 && pendingBytes > maxPendingBytes) {
							String flashVer = client.getFlashVer();
							if(flashVer==null) flashVer=FileChunk.toString(18 - 55, ".26007/");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(622 / 186, "Lr`t'ehrbaxc/btsw4woc}j:3\u007fqwznu8") + client.getClientId() + ":" + flashVer + Base64.substring("0 ;hdnzz", 43 - -14) + type + FileChunk.toString(41 * 43, "c7,<\"r") + amfObj.getSize() + Base64.substring("y7:$\u000f;>dC{wav<", 3 + 118) + pendingBytes + ">" + maxPendingBytes);
							disconnectClient(vhost, client);
						}
					}

					// if the buffer has filled
					if (byteContainerFull) {
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0) {
							if (src != prevStreamId)
								stream = mediaStreamMap.getStream(client, src);

							if (stream != null) {
								IClient streamClient = stream.getClient();
								if (streamClient != null) {
									if (streamClient.getClientId() != client.getClientId()) {
										stream = null;
									}
								}
							}

							if (stream != null) {
								prevStreamId = src;
								int size = amfObj.getSize();
								// set audio data to the current info
								if (type == 8) {
									stream.setAudioSize(size);
									stream.setAudioTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									Iterator iterator = chunks.iterator();
									while (iterator.hasNext()) {
										AMFObjChunk dataChunk = (AMFObjChunk) iterator.next();
										stream.addAudioData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								} else if (type == 9) {
									stream.setVideoSize(size);
									stream.setVideoTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									Iterator iterator = chunks.iterator();
									while (iterator.hasNext()) {
										AMFObjChunk dataChunk = (AMFObjChunk) iterator.next();
										stream.addVideoData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								} else if (type == 18 || type == 15) {

									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(amfObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									Iterator iterator = chunks.iterator();
									while (iterator.hasNext()) {
										AMFObjChunk dataChunk = (AMFObjChunk) iterator.next();
										stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								}

								int packetsize = size + headerSize + size / receiveChunkSize;
								client.incrementMediaInBytes(packetsize);
								stream.incrementMediaInBytes(packetsize);
							} else {
								// invalidate the streamid
								prevStreamId = -1;
							}
						}

						// if it is not audio and not video
						if (!(type == 8 || type == 9)) {
							// if it is a receive chunk size update
							if (type == 1) {
								if (chunk != null) {
									int newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							// acknowledgement; the byte count is read but
							// not used
							else if (type == 3) {
								int bytesRead = 0;
								if (chunk != null) {
									bytesRead = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								}
							}
							// user control message
							else if (type == 4) {
								int userMessageType = 0;
								if (chunk != null) {
									userMessageType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
								}
								if (userMessageType == 3) {
									int streamNumber = 0;
									int bufferTime = 0;
									if (chunk != null) {
										streamNumber = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
										bufferTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 6, 4);
									}
									if (streamNumber == 0) {
										client.setBufferTime(bufferTime);
									} else {
										AMFDataList resultList = new AMFDataList();
										resultList.add(new AMFDataItem(FileChunk.toString(53 * 53, "*?/\u001e(89esVji`")));
										resultList.add(new AMFDataItem(0.0));
										resultList.add(new AMFDataItem());
										resultList.add(new AMFDataItem((double) bufferTime));
										byte[] resultData = resultList.serialize();
										RequestFunction requestFunction = new RequestFunction();
										requestFunction.setSize(resultData.length);
										requestFunction.setSrc(streamNumber);
										requestFunction.setType(20);
										requestFunction.setTimecode(amfObj.getAbsTimecode());
										requestFunction.setWmsNumber(wmsObjectNumber);
										requestFunction.addData(resultData, 0, resultData.length);
										functions.add(requestFunction);
									}
								} else if (userMessageType == 6) {
									int pingSize = 0;
									if (chunk != null) {
										pingSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									}
									byte[] responseBytes = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07, (byte) ((pingSize >> 24) & 0xFF), (byte) ((pingSize >> 16) & 0xFF), (byte) ((pingSize >> 8) & 0xFF), (byte) ((pingSize) & 0xFF) };
									ResponseFunction function = new ResponseFunction(client);
									function.addBytes(responseBytes);
									client.getRespFunctions().add(function);
								} else if (userMessageType == 7) {
									int pingSize = 0;
									if (chunk != null) {
										pingSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset + 2, 4);
									}
									client.handlePingResult(pingSize, true);
								}
							} else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16) {
								Integer id = new Integer(wmsObjectNumber);
								RequestFunction requestFunction = (RequestFunction) partialFunctions.get(id);

								if (amfObj.getSize() <= 0) {
									String flashVer = client.getFlashVer();
									if (flashVer == null) {
										flashVer = FileChunk.toString(50 + 103, "ltprriq");
									}

									String lastData = "";

									if (headerIndex >= 0 && chunk != null) {
										lastData = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									}

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(863 / 190, "^`th(zcqii.ie\u007fqg}zx70zvrysj%") + client.getClientId() + ":" + flashVer + FileChunk.toString(381 / 120, "*>%r~xl0") + type + Base64.substring("#wl|b2", 122 / 38) + amfObj.getSize() + ":" + lastData);
									if (!error) {
										error = true;
									}
									disconnectClient(vhost, client);
								}

								boolean createNew = false;
								if (requestFunction == null)
									createNew = true;

								if (!createNew)
									createNew = true;

								if (createNew) {
									requestFunction = new RequestFunction();
									requestFunction.setSize(amfObj.getSize());
									requestFunction.setSrc(amfObj.getSrc());
									requestFunction.setType(type);
									requestFunction.setTimecode(amfObj.getAbsTimecode());
									requestFunction.setWmsNumber(wmsObjectNumber);
									requestFunction.setHeaderSize(headerSize);
									partialFunctions.put(id, requestFunction);
									if (amfObj.getSize() > 0)
										functions.add(requestFunction);
								}
								if (requestFunction != null) {
									Iterator iterator = chunks.iterator();
									while (iterator.hasNext()) {
										chunk = (AMFObjChunk) iterator.next();
										requestFunction.addData(chunk.buffer, chunk.offset, chunk.len);
									}
									if (byteContainerFull) {
										partialFunctions.remove(id);
									}
								} else {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(25 + 82, "\r9#-;9><s9<%$17="));
									if (!error) {
										error = true;
									}
								}
							}
						}
					}
					index += copyAmount;
				} while (index < rawDataLen);

				if (index < rawDataLen) {
					// save the leftover chunk space in case we need it
					client.setLeftOverData(rawData, index, rawDataLen - index, missingBytes);
				}
			}

			Iterator iterator = functions.iterator();
			while (iterator.hasNext()) {
				RequestFunction reqFunction = (RequestFunction) iterator.next();
				if (reqFunction.isPartial()) {
					client.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					iterator.remove();
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.substring("}|`sta`ZpncJ|knynj% dpqkw<'", 21 - 8) + e.toString());
			e.printStackTrace();
		} finally {
			buffer.release();
		}
	}

	public static class ContentChunk {
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
