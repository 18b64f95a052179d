/*
 * Declares the Java side of a native transcoding library. A static initializer reads a list file
 * from the bootstrap native library directory and loads each listed library with System.load. It
 * then creates one instance and calls nativeInitialize. Most other members are long constants that
 * callers pass in or compare results against, or native methods whose first argument is a session
 * handle. Callers get a handle from createInstance and pass it to the decoder, encoder and log
 * methods, and destroyInstance takes it back. Several calls return values through
 * TranscoderLongByReference holders or through caller-supplied lists and arrays.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Has no instance fields, so the instance created in the static block and any caller's instance
 * are interchangeable for these calls.
 */
public class TranscoderSessionNative
{
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	/**
	 * A zero value named for the impl argument of the four-argument videoDecoderCreate overload.
	 */
	public static final long CODEC_IMPL_DEFAULT = 0x0000;

	/**
	 * Each result flag is a distinct bit, so one result can carry several at once and is tested
	 * with a bitwise AND. For example, 0x0005 is FRAMEDONE plus FRAMEVALID, and (result &
	 * DECODERESULT_FRAMEVALID) != 0 picks out the second.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x0001;
	public static final long DECODERESULT_FRAMEREADY = 0x0002;
	public static final long DECODERESULT_FRAMEVALID = 0x0004;
	public static final long DECODERESULT_FRAMESKIP = 0x0008;
	public static final long DECODERESULT_FRAMEERROR = 0x0010;
	public static final long DECODERESULT_SEQHEADER = 0x0020;
	public static final long DECODERESULT_ERROR = 0x0040;

	/**
	 * Profile values run densely from 0 to 26, and H264_LAST_H264_TYPE equals their count, so
	 * value < 27 covers exactly the profiles above it.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;

	/**
	 * Lies outside the dense 0..27 range, so a bound check against H264_LAST_H264_TYPE excludes
	 * it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;
	
	/**
	 * Cleared before any loading starts, so the body runs at most once even if loading fails
	 * partway; there is no retry.
	 */
	private static boolean needsLoad = true;
	/**
	 * Monitor held while needsLoad is tested and cleared, so the test and the clear act as one
	 * step.
	 */
	private static Object loadLock = new Object();
	static
	{
		synchronized(loadLock)
		{
			if (needsLoad)
			{
				needsLoad = false;
			
				// Used as a plain string prefix, both for the list file path and for entries that
				// are not used as given.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				// Declared outside the try so the separate close step below can reach it; it stays
				// null when the list file is absent or opening it fails.
				BufferedReader br = null;
				try
				{
					// read the list file and load each library it names
					File depsList = new File(nativeLibPath + FileChunk.toString(470 / 102, ""));
					// A missing list file is only logged as a warning; no library is loaded, but
					// the block still goes on to nativeInitialize.
					if (!depsList.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.toString(434 / 91, "")+nativeLibPath);
					}
					else
					{
                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.substring("", 53 * 27)+nativeLibPath+FileChunk.toString(62 + 41, ""));
                    	// FileReader decodes the list with the platform default charset.
                    	br = new BufferedReader(new FileReader(depsList));
						
						String depLine = null;
						// Reads entries in file order until readLine returns null at end of file.
						while((depLine = br.readLine()) != null)
						{
							// Trimming first means a line of only whitespace reaches the length
							// check as empty and is skipped.
							depLine = depLine.trim();
							if (depLine.startsWith(""))
								continue;
							if (depLine.length() == 0)
								continue;
							
							String depPath;
							// An entry that matches this test is used as given; any other entry is
							// joined onto the native library directory.
							if (depLine.startsWith(""))
							    depPath = depLine;
							else
							    depPath = nativeLibPath + "" + depLine;
							
	                        // Logged before each load attempt, so the last such debug line names
	                        // the library being loaded when a load goes wrong.
	                        WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.substring("", -30 - -39)+depPath);
							try
							{
								// Failures are caught per entry, including UnsatisfiedLinkError,
								// which is an Error rather than an Exception. A bad library is
								// logged and the remaining entries are still tried.
								System.load(depPath);
							}
							catch (Exception | UnsatisfiedLinkError e)
							{
								// The warning shows the directory and the raw entry, not the
								// resolved path.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.substring("", 80 + 57)+nativeLibPath+""+depLine);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Handles failures outside the per-entry catch, such as opening or reading the
					// list. Libraries already loaded stay loaded, and the lines after the failure
					// are not read.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.substring("", 19 - 6)+nativeLibPath);
				}
				// Closing sits outside the main try, so the reader is released whether reading
				// finished or threw; a failure to close is only logged.
				try
				{
					if (br!= null)
					{
						br.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.toString(63 * 37, "") + e.toString());
				}

				// nativeInitialize is an instance method, so an instance is created just for this
				// one-time call, and its return value is discarded.
				TranscoderSessionNative nativeInstance = new TranscoderSessionNative();
				// Runs even if no library was loaded. If nothing supplied this method, the call
				// throws UnsatisfiedLinkError, which escapes the static block and fails class
				// initialization.
				nativeInstance.nativeInitialize();
				
			}// if (needsLoad)
		}
	}
	
	/**
	 * Called once from the static initializer after the listed libraries have been tried.
	 */
	public native long nativeInitialize();
	
	// Session Functions
	public native long createInstance();
	/**
	 * Takes a handle returned by createInstance.
	 */
	public native long destroyInstance(long sessionId);
	/**
	 * The challenge length comes back through the holder argument rather than the return value.
	 */
	public native long getLicenseChallenge(long sessionId, TranscoderLongByReference challengeBufferLength);
	public native long setLicenseResponse(long sessionId, long responseLength);
	
	// VideoDecoder Functions
	public native long videoDecoderCreate(long sessionId, long sessionMode, long program, long impl);
	/**
	 * Overload that omits the impl argument of the four-argument form.
	 */
	public native long videoDecoderCreate(long sessionId, long sessionMode, long program);
	public native long videoDecoderBuffersCreate(long sessionId, long numBuffers);
	public native long videoDecoderBufferGetVideoFrame(long sessionId, long index, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long sessionId, long index, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long sessionId, long gpuId);
	public native long videoDecoderSetParameterValues(long sessionId, TranscoderNativeParameterValue[] tmodeParamValueList);
	public native long videoDecoderGetParameterValues(long sessionId, TranscoderNativeParameterValue[] tmodeParamValueList);
	public native long videoDecoderInitialize(long sessionId);
	public native long videoDecoderDecodeCodecConfig(long sessionId, byte[] codecConfig, long codecConfigLength, long decoderConfigLength);
	public native long videoDecoderAddFrame(long sessionId, byte[] frameBuffer, long frameBufferLength, long frameType, long tpp_minTS, long frameIndex);
	/**
	 * Reports a ticks-per-second value through the holder argument in addition to the returned
	 * long.
	 */
	public native long videoDecoderDecode(long sessionId, long retFlags, TranscoderLongByReference ret_tmodeTsTicksPerSecond);
	public native long videoDecoderTransferFrame(long sessionId, long index, long frameIndex);
	
	// VideoEncoder Functions
	public native long videoEncoderBufferSetsCreate(long sessionId, long num_bufferSets);
	/**
	 * The two videoEncoderBufferAdd overloads differ in arity: this one takes four longs before
	 * its holder, the next takes five, and each returns an id through the holder.
	 */
	public native long videoEncoderBufferAdd(long sessionId, long num_vCodecIds, long num_buffers, long video_codec, TranscoderLongByReference buffer_set);
	public native long videoEncoderBufferAdd(long sessionId, long frame_width, long frame_height, long fit_mode, long fourcc, TranscoderLongByReference buffer_id);
	public native long videoEncoderBufferGetVideoFrame(long sessionId, long video_codec, long buffer_id, TranscoderNativeVideoFrame dest_video_frame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long sessionId, long encoder_id, long buffer_id, TranscoderNativeVideoFrame dest_video_frame);
	public native long videoEncoderBufferSetCrop(long sessionId, long video_codec, long crop[]);
	public native long videoEncoderBufferSetSourceRect(long sessionId, long video_codec, long rect[]);
	public native long videoEncoderAdd(long sessionId, long profile, long video_codec, TranscoderLongByReference encoder_id);
	public native long videoEncoderSetDefaults(long sessionId, long encoder_id, long mode, long level);
	public native long videoEncoderSetBitrate(long sessionId, long encoder_id, long bitrate);
	public native long videoEncoderSetFrameSize(long sessionId, long encoder_id, long frame_width, long frame_height);
	public native long videoEncoderSetKeyFrameFollow(long sessionId, long encoder_id, long follow);
	public native long videoEncoderSetFrameRate(long sessionId, long encoder_id, double frame_rate_double);
	public native long videoEncoderSetGPUID(long sessionId, long encoder_id, long gpu_id);
	public native long videoEncoderGetParameterValues(long sessionId, long encoder_id, TranscoderNativeParameterValue[] parameter_values);
	public native long videoEncoderSetParameterValues(long sessionId, long encoder_id, TranscoderNativeParameterValue[] parameter_values);
	public native long videoEncoderInitialize(long sessionId, long encoder_id);
	public native long videoEncoderAddFrame(long sessionId, long encoder_id, long buffer_id, long key_frame_hint, long pts);
	/**
	 * Encoded output comes back in the supplied packet list rather than the returned long.
	 */
	public native long videoEncoderGetEncodedFrames(long sessionId, long encoder_id, List<TranscoderPacket> packets);
	
	// AudioDecoder Functions
	public native long audioDecoderCreate(long sessionId, long program, long sessionMode, long bufferSize);
	/**
	 * Overload that omits the bufferSize argument of the four-argument form.
	 */
	public native long audioDecoderCreate(long sessionId, long program, long sessionMode);
	public native long audioDecoderSetParameterValues(long sessionId, TranscoderNativeParameterValue[] tmodeParamValueList);
	public native long audioDecoderGetParameterValues(long sessionId, TranscoderNativeParameterValue[] tmodeParamValueList);
	public native long audioDecoderInitialize(long sessionId);
	public native long audioDecoderDecodeCodecConfig(long sessionId, byte[] headerBuffer, long codecConfigLength, long decoderConfigLength);
	public native long audioDecoderIsFirstFrameDecoded(long sessionId);
	public native long audioDecoderDecodeFirstFrame(long sessionId, byte[] sampleBuffer, long sampleBufferLength, long dataOffset);
	public native long audioDecoderDecodeFrame(long sessionId, byte[] sampleBuffer, long inputBytes, long outputBytes, long pts, long sequence);
	public native long audioDecoderResetDecodedFrameState(long sessionId);
	/**
	 * The sample rate, like the channel count below, comes back through a holder.
	 */
	public native long audioDecoderGetSampleRate(long sessionId, TranscoderLongByReference audio_sampleRate);
	public native long audioDecoderGetChannels(long sessionId, TranscoderLongByReference audio_channels);
	public native long audioDecoderBuffersCreate(long sessionId, long buffer_size_multipier);
	public native long audioDecoderBuffersAllocate(long sessionId, long streamIndex, long size, long outputType);
	
	// AudioEncoder Functions
	public native long audioEncoderAdd(long sessionId, long codecId, long num_aCodecIds, TranscoderLongByReference enc_id);
	public native long audioEncoderSetSampleRate(long sessionId, long encID, long Hz);
	public native long audioEncoderSetChannels(long sessionID, long encID, long channels);
	public native long audioEncoderSetQuality(long sessionID, long encID, double quality);
	public native long audioEncoderSetBitrate(long sessionID, long encID, long audio_bitrate);
	public native long audioEncoderSetParameterValues(long sessionId, long encoder_id, TranscoderNativeParameterValue[] parameter_values);
	public native long audioEncoderGetParameterValues(long sessionId, long encoder_id, TranscoderNativeParameterValue[] parameter_values);
	public native long audioEncoderInitialize(long sessionID, long encID);
	/**
	 * Header packets come back in the supplied list.
	 */
	public native long audioEncoderGetHeaders(long sessionID, long encID, List<TranscoderPacket> headersList);
	public native long audioEncoderAddSampleBuffer(long sessionID, long encID, long sampleTime, List<TranscoderPacket> audioEncAddOutPacketList);
	
	/**
	 * Collects log statements for the given session into the supplied list.
	 */
	public native long getLogStatements(long sessionId, List<TranscoderLogStatement> logStatementList);

}
