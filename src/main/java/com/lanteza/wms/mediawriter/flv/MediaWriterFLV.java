/*
 * Writes batches of audio, video and data packets from a media stream into an FLV file, where the
 * first and last flags mark the start and end of one recording. On the first batch it decides
 * whether to append to, version or delete an existing file, seeds the per-track timecodes, and
 * writes a header plus a metadata tag. Each batch then goes either straight to
 * FLVUtils.writePackets or, when waiting for a video key frame, through a loop that drops packets
 * until that frame and rebases timecodes. On the last batch it stores the duration in the file and
 * notifies the application instance.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes, one slot per track, in milliseconds; all are set to the starting point on
	 * the first batch and advanced by FLVUtils, and in normal mode the largest becomes the
	 * duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timestamp written in key-frame mode; it replaces the currentTCs maximum as the
	 * duration in that mode.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in key-frame mode, so appended output continues after
	 * the last timecode already in the file.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * Set by the first packet written in key-frame mode; that packet's timecode is kept in
	 * firstFrameTC and subtracted from every later one.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec config packets held back while packets are dropped, then written just before the next
	 * written packet of the same type, at that packet's timestamp.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	protected boolean notifyWriteComplete = true;
	
	private long firstFrameTC = 0;

	public void setMediaWriterItem(MediaWriterItem item)
	{
		mediaWriterItem = item;
	}

	public void setParent(IMediaStream stream)
	{
		this.parent = stream;
	}

	/**
	 * The lists are parallel, one entry per packet at the same index; the first batch of a
	 * recording must be passed with first set, because that is where the file is prepared and the
	 * timecodes are reset.
	 */
	public void writePackets(List data, List offsets, List keyframes, List timecodes, List types, List sizes, List flags, boolean first, boolean last)
	{
		File streamFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		if (first)
		{
			long startingTS = 0;

			if (streamFile.exists())
			{
				// Appending resumes the timecodes from the last one in the file so new tags follow
				// the existing ones.
				if (append)
					startingTS = FLVUtils.getLastTC(streamFile);
				else if (versionFile)
					FileUtils.versionFile(streamFile);
				else
				{
					try
					{
						streamFile.delete();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// There is no file to append to, so the header and metadata must be written.
				append = false;
			}
			currentTCs[0] = startingTS;
			currentTCs[1] = startingTS;
			currentTCs[2] = startingTS;
			waitForKeyStartTC = startingTS;
			notifyWriteComplete = true;
		}
		else
		{
			// Later batches always append to the file the first batch created.
			append = true;
		}

		if (first && waitForVideoKeyFrame)
		{
			// Audio is also dropped until the key frame only when the offsets list has more than
			// two entries.
			audioWaitForVideoKeyFrame = offsets.size() > 2;
			waitForKeyFrameMode = true;
		}

		try
		{
			// These checks only log; opening the stream below is still attempted, and a failure
			// lands in the catch at the end.
			if (streamFile.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.substring("", 496 / 140) + streamFile.getPath());
			}
			else if (!streamFile.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.substring("", 51 * 61) + streamFile.getParentFile().getPath());
			}
			else if (streamFile.exists() && !streamFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.toString(24 - -13, "") + streamFile.getPath());
			}

			FileOutputStream out = new FileOutputStream(streamFile, append);
			if (first)
			{

				double duration = 0;
				String creationDate = null;
				int width = -1;
				int height = -1;

				// Header, metadata and the initial empty tag are written only for a new file;
				// appended output just continues the existing tag stream.
				if (!append)
				{
					boolean writeOnMetadata = true;
					// If the first keyframes entry parses as an AMF list with a matching name, it
					// is completed and written as the metadata tag instead of a generated header,
					// then removed from keyframes, sizes and flags so it is not written again.
					if (keyframes.size() > 0)
					{
						try
						{
							ByteBuffer buf = (ByteBuffer) keyframes.get(0);
							if (buf != null)
							{
								AMFDataList amfList = new AMFDataList(buf);
								if (amfList != null && amfList.size() >= 2)
								{
									String onMetadata = amfList.getString(0);
									if (onMetadata != null)
									{
										// A leading string matching this name is removed so that
										// the next string is tested as the metadata name.
										if (onMetadata.equalsIgnoreCase(FileChunk.toString(47 + 96, "")))
										{
											amfList.remove(0);
											onMetadata = amfList.getString(0);
										}

										if (onMetadata.equalsIgnoreCase(FileChunk.toString(195 / 33, "")))
										{
											AMFDataMixedArray mda = (AMFDataMixedArray) amfList.get(1);
											if (mda != null)
											{
												// Each entry is added only when missing, so values
												// already in the source metadata are kept.
												if (!mda.containsKey(FileChunk.toString(35 + 97, "")))
													mda.put(Base64.substring("", 3 * 15), new AMFDataItem(duration));

												if (!mda.containsKey(FileChunk.toString(-20 - -54, "")))
												{
													Date d = new Date();
													FastDateFormat df = FastDateFormat.getInstance(Base64.substring("", -25 - -20), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
													String dateValue = df.format(d);
													mda.put(FileChunk.toString(813 / 203, ""), new AMFDataItem(dateValue));
												}

												if (!mda.containsKey(FileChunk.toString(32 - -40, "")) && width >= 0)
													mda.put(FileChunk.toString(985 / 145, ""), new AMFDataItem(width));

												if (!mda.containsKey(Base64.substring("", 26 - -28)) && height >= 0)
													mda.put(Base64.substring("", 124 + 65), new AMFDataItem(height));

												if (!mda.containsKey(Base64.substring("", 110 + 54)) && creationDate != null)
													mda.put(FileChunk.toString(28 + 88, ""), new AMFDataItem(creationDate));

												// Application listeners may add entries to
												// extraMetadata here, before the merge below.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

												if (extraMetadata != null)
												{
													Object v;
													Object[] vals = new Object[1];
													// Each extra value is converted to AMF on its own;
													// values that give no result are skipped, and the
													// rest overwrite any existing key of the same name.
													for (String key : extraMetadata.keySet())
													{
														v = extraMetadata.get(key);
														vals[0] = v;
														AMFData[] amfDatas = AMFUtils.convertParams(vals);
														if (amfDatas != null)
														{
															mda.put(key, amfDatas[0]);
														}
													}
												}

												// Tag type 18 is FLV script data; it is written at
												// timestamp 0 right after the short header.
												int dataType = 18;
												byte[] outData = amfList.serialize();
												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(outData), outData.length, 0, (byte) dataType);
												writeOnMetadata = false;
												keyframes.remove(0);
												sizes.remove(0);
												if (flags != null)
													flags.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}
					}

					if (writeOnMetadata)
					{
						FLVUtils.writeHeader(out, duration, height, width, creationDate, extraMetadata);
					}

					// An empty audio tag (type 8) at the start timecode is written unless the
					// first packet is already empty at timecode 0.
					boolean doInitialZeroPacket = true;
					if (data.size() != 0)
					{
						ByteBuffer buf = (ByteBuffer) data.get(0);
						long tc = (Long) timecodes.get(0);
						if (tc == 0 && buf.limit() == 0)
						{
							doInitialZeroPacket = false;
						}
					}

					if (doInitialZeroPacket)
					{
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte) 8);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				AMFPacket pkt = null;
				// The parallel lists are merged into one packet list, then cleared so the caller's
				// lists come back empty.
				List<AMFPacket> packets = FLVUtils.interleavePackets(data, offsets, keyframes, timecodes, types, sizes, flags, currentTCs);

				data.clear();
				offsets.clear();
				keyframes.clear();
				timecodes.clear();
				types.clear();
				sizes.clear();
				if (flags != null)
					flags.clear();

				Iterator pktIter = packets.iterator();
				while (pktIter.hasNext())
				{
					pkt = (AMFPacket) pktIter.next();

					// For example, if the first written packet has absolute timecode 5000 and
					// waitForKeyStartTC is 0, it is written at 0, a later packet at 5040 at 40,
					// and one stamped 4990 is clamped to 0.
					long tc = pkt.getAbsTimecode() - firstFrameTC;
					if (tc < 0)
						tc = 0;

					int packetLen = pkt.getSize();
					int packetType = pkt.getType();
					int firstByte = packetLen > 0 ? pkt.getFirstByte() : 0;

					if (packetType == 8)
					{
						if (audioWaitForVideoKeyFrame)
						{
							if (packetLen > 1)
							{
								int audioFormat = FLVUtils.getAudioCodec(firstByte);
								int secondByte = pkt.getSecondByte();
								// In FLV, audio format 10 is AAC and a second byte of 0 marks its
								// sequence header; only the latest one is kept while audio waits.
								if (audioFormat == 10 && secondByte == 0)
								{
									audioCodecConfig = pkt;
								}
							}

							// Every audio packet is dropped while audio waits for the video key
							// frame.
							continue;
						}

						if (hitFirstRealFrame == false)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						if (audioCodecConfig != null)
						{
							writeStreamPacket(out, audioCodecConfig, tc + waitForKeyStartTC);
							audioCodecConfig = null;
						}

						writeStreamPacket(out, pkt, tc + waitForKeyStartTC);

						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 9)
					{

						// skip two-byte video packets that carry no payload
						if (packetLen >= 2)
						{
							int secondByte = pkt.getSecondByte();
							if (packetLen == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(pkt);

						// Until the first key frame, non-key video is dropped, keeping only the
						// latest AVC sequence header (codec 7, second byte 0); the first key frame
						// also stops audio from being dropped.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (packetLen > 1)
								{
									int vidFormat = FLVUtils.getVideoCodec(firstByte);
									int secondByte = pkt.getSecondByte();
									if (vidFormat == 7 && secondByte == 0)
									{
										videoCodecConfig = pkt;
									}
								}
								continue;
							}

							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}

						if (hitFirstRealFrame == false)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							writeStreamPacket(out, videoCodecConfig, tc + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writeStreamPacket(out, pkt, tc + waitForKeyStartTC);

						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 18 || packetType == 15)
					{
						if (hitFirstRealFrame == false)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						// When a rewritten copy is returned, the data packet's embedded timecode
						// matches the new timestamp; otherwise the packet is written unchanged.
						AMFPacket ts_pkt = FLVUtils.updateOnCuePointTimecode(pkt, tc + waitForKeyStartTC);
						if (ts_pkt != null)
							pkt = ts_pkt;

						writeStreamPacket(out, pkt, tc + waitForKeyStartTC);

						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
				}

			}
			else
			{
				// FLVUtils.writePackets calls this to rewrite the timecode inside data packets, as
				// key-frame mode does with updateOnCuePointTimecode.
				class TimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int type, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, type, timecode);
					}
				}

				FLVUtils.writePackets(out, data, offsets, keyframes, timecodes, types, sizes, flags, currentTCs, new TimecodeFixer());
			}

			out.flush();
			out.close();
		}
		catch (Exception ex)
		{
			// Failures while opening or writing are logged and not rethrown, so the last-batch
			// step below still runs.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(FileChunk.toString(115 - 36, "") + streamFile.getPath() + Base64.substring("", 332 / 81) + ex.toString());
			ex.printStackTrace();
		}

		if (last)
		{
			// Durations are in milliseconds and are written as seconds; for example, track
			// timecodes 12000, 11980 and 0 give 12.0.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);

			FLVUtils.writeDuration(streamFile, duration / 1000.0);

			// notifyWriteComplete is set again on each first batch, so this notification fires
			// once per recording.
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * The data buffer up to its limit is written as one tag of the packet's own type at the given
	 * timestamp.
	 */
	private final void writeStreamPacket(OutputStream out, AMFPacket pkt, long ts)
	{
		ByteBuffer dataBuffer = pkt.getDataBuffer();
		FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), ts, (byte) pkt.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map that putMetaData fills and that the first batch merges into the metadata
	 * tag.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void putMetaData(String key, AMFData val)
	{
		extraMetadata.put(key, val);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * In milliseconds, and set only when a last batch is written.
	 */
	public long getDuration()
	{
		return duration;
	}
}
