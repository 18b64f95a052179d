/*
 * Static helpers for an HTTP Live Streaming packetizer: playlist tag and URL templates whose
 * {placeholders} callers replace, conversions between chunk file names and their index or stream
 * mode, and codec and resolution strings for playlist attributes. encryptChunk encrypts a chunk's
 * blocks in place with the key bytes of a CupertinoEncInfo, and getEncInfo builds that object from
 * a per-stream key file in the application instance's key folder. The only mutable shared state is
 * the static initProvider flag, which makes the first encryptChunk call with encryption info
 * register the security provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by encryptChunk after its first registration attempt, whether or not that attempt
	 * succeeded, so a failed registration is not retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";	
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	/**
	 * Same as ENCKEYSTR but with an explicit IV attribute; encryptChunk builds its IV from the
	 * chunk index.
	 */
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";	
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	/**
	 * The {index} part is what chunkFilenameToIndex reads back: the digits between the last
	 * underscore and the last dot.
	 */
	public static final String FILENAMEPATTERN = "{mediaName}_{index}{ext}";
	public static final String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	
	/**
	 * Only the two stream modes named in the switch get their own extension; every other mode
	 * keeps the default assigned first.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ret = Base64.substring("", 11 * 25);
		switch(streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				ret = FileChunk.toString(-42 - -56, "");
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				ret = FileChunk.toString(49 * 45, "");
				break;
			default:
				break;
		}
		
		return ret;
	}
	
	/**
	 * Example: "name_12.ext" has its last underscore at 4 and its last dot at 7, so "12" is parsed
	 * and 12 is returned. The method returns -1 when there is no underscore, when the last dot
	 * does not come after it, or when the text between them is not an integer.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int ret = -1;
		int dash = filename.lastIndexOf("_");
		if (dash >= 0)
		{
			int extpos = filename.lastIndexOf(".");
			if (extpos >= 0 && dash < extpos)
			{
				String indexStr = filename.substring(dash+1, extpos);
				try
				{
					ret = Integer.parseInt(indexStr);
				} 
				catch (Exception e){}
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing when encInfo is null. Otherwise the chunk's block list is replaced by encrypted
	 * blocks, or by an empty list if any step throws.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1091 / 217) + ex.toString());
			}
			initProvider = false;
		}
		
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.substring("", 854 / 129));
			// IV is derived from the chunk index, stored in the last 8 bytes
			long uniqueIV = chunk.getChunkIndex();
			byte[] IVBytes = new byte[16];
			BufferUtils.longToByteArray(uniqueIV, IVBytes, 8, 8);
			IvParameterSpec iv = new IvParameterSpec(IVBytes);
			Cipher cipher = Cipher.getInstance(Base64.substring("", 607 / 123), "");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int blockCount = blockList.size();

			int totalBytesEncrypted = 0;
			int totalBytes=0;
			for (int i = 0; i < blockCount; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				totalBytes+=block.getLen();
				byte[] encryptedData = null;
				// One cipher runs across all blocks, so the chunk is encrypted as one continuous
				// stream. Only the last block goes through doFinal, which flushes the buffered
				// input and finishes the stream once. A chunk with no blocks never reaches doFinal
				// and ends with an empty list.
				if (i == blockCount-1)
				{
					encryptedData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				}
				else
				{
					encryptedData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				}
				
				// Cipher.update may return null when a block is too short to complete a cipher
				// block. That input stays buffered and comes out with a later block, so the new
				// list can have fewer blocks than the old one.
				if (encryptedData != null)
				{
					totalBytesEncrypted += encryptedData.length;
					newBlockList.add(new LiveStreamingCupertinoBlock(encryptedData, 0, encryptedData.length));
				}
			}

			chunk.setBlockList(newBlockList);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 79 + 108) + e.toString());
			chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
		}		
	}
	
	/**
	 * Returns null unless the key file lies inside the key folder, exists, and supplies both a URL
	 * and a valid key.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// Encryption information
		String encKey = null;
		byte[] encKeyBytes = null;
		String encURL = null;

		String path = appInstance.getStreamKeyPath();
		
		// The key file path is the stream key folder, then the stream name, then a fixed suffix.
		File keyFile = new File(path + "/" + streamName + Base64.substring("", 250 / 81));
		// Paths are normalized first, so a stream name whose ".." segments lead outside the key
		// folder yields no key.
		if (isInsideFolder(new File(path + "/"), keyFile) && keyFile.exists())
		{
			Map<String, String> encMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// Up to four map keys are tried in turn, and the first non-null value becomes the key
			// URL.
			encURL = encMap.get(Base64.substring("", 115 + 70));
			if (encURL == null)
			{
				encURL = encMap.get(FileChunk.toString(1235 / 195, ""));
				if (encURL == null)
				{
					encURL = encMap.get(FileChunk.toString(103 + 73, ""));
					if (encURL == null)
					{
						encURL = encMap.get(Base64.substring("&37-;>\"\"\"=;\"43>=;1z9<)jnes*2(", -45 - 14));
					}					
				}
			}
			
			encKey = encMap.get(FileChunk.toString(29 * 61, "\"/2"));
			if (encKey == null)
			{
				encKey = encMap.get(FileChunk.toString(57 - 14, ""));
			}
			
			if (encKey != null)
			{
				// Exactly 32 hex characters decode to the 16 key bytes; any other length is logged
				// as a warning and leaves encKeyBytes null, so no info is returned.
				if (encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(1221 / 230, "")+keyFile+FileChunk.toString(45 * 27, "")+encKey.length());
				}
			}
		}		
		
		CupertinoEncInfo encInfo = null;
		if (encURL != null && encKeyBytes != null)
		{
			encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encURL);
		}
		return encInfo;
	}

	/**
	 * Compares absolute, normalized paths and rejects the folder itself, so only entries below it
	 * qualify. A path the platform cannot represent counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			Path folderPath = folder.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * Rounds to the nearest second with a minimum of 1: 1499 ms gives 1, 1500 ms gives 2, and 400
	 * ms or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long durationInMilliseconds) 
	{
		int ret = (int) Math.round(((double) durationInMilliseconds)/1000.0);
		if (ret <= 0)
			ret = 1;
		return ret;
	}
	
	/**
	 * Returns null when the codec info is missing or either display dimension is not positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String ret = null;
		if (mediaCodecInfoVideo != null)
		{
			int displayWidth = mediaCodecInfoVideo.getDisplayWidth();
			int displayHeight = mediaCodecInfoVideo.getDisplayHeight();

			if (displayWidth > 0 && displayHeight > 0)
			{
				ret = displayWidth+""+displayHeight;
			}
		}
		return ret;
	}
	
	/**
	 * Codec id 2 always appends the audio object type to its prefix; codec id 10 does so only when
	 * the object type is positive. Every other id returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String ret = null;
		
		if (mediaCodecInfoAudio != null)
		{
			switch(mediaCodecInfoAudio.getCodecId())
			{
	            case 2:
	        		ret = Base64.substring("", 61 * 7)+mediaCodecInfoAudio.getAudioObjectType();
	        		break;
	            case 10:
	            	if (mediaCodecInfoAudio.getAudioObjectType() > 0)
	            		ret = Base64.substring("", 1252 / 184)+mediaCodecInfoAudio.getAudioObjectType();
	        		break;
			}			
		}
		return ret;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo) 
	{
		return codecInfoVideoToCodecsStr(mediaCodecInfoVideo, false);
	}
	
	/**
	 * Only codec id 7 produces a string. The compat form is fixed; otherwise the prefix is
	 * followed by profile "." level, and the result is null unless both values are positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, boolean compatVersion) 
	{
		String ret = null;
		if (mediaCodecInfoVideo != null)
		{
			switch(mediaCodecInfoVideo.getCodecId())
			{
	            case 7:
	            	if (compatVersion)
	            	{
	            		ret = FileChunk.toString(32 + 49, "");
	            	}
	            	else
	            	{
	                	int videoLevel = mediaCodecInfoVideo.getVideoLevel();
	                	int videoProfile = mediaCodecInfoVideo.getVideoProfile();
	                	
	                	if (videoLevel > 0 && videoProfile > 0)
	                		ret = FileChunk.toString(-44 - 61, "")+videoProfile+"."+videoLevel;  
	            	}
	        		break;
			}			
		}
		return ret;		
	}

	/**
	 * The extension is taken from the last dot, including the dot, and the result defaults to 1.
	 * When both prefix checks match, the second one runs later and its 2 wins.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int ret = 1;
		
		int pos = filename.lastIndexOf(".");
		if (pos >= 0)
		{
			try
			{
				String extension = filename.substring(pos);
				if (!StringUtils.isEmpty(extension))
				{
					if (extension.startsWith(FileChunk.toString(581 / 106, "")))
						ret = 3;
					
					if (extension.startsWith(FileChunk.toString(38 - -3, "")))
						ret = 2;
				}
			}
			catch(Exception e) {}
		}
		
		return ret;
	}
	
	/**
	 * Starts from a fixed prefix and appends n characters from BufferUtils.alphas. Masking with
	 * 0x7F maps each random byte to 0 to 127, and the modulo keeps the index inside the array.
	 * With n = 0 only the prefix is returned.
	 */
	public static String getRandomMediaName(int n)	
	{	
		String result = FileChunk.toString(804 / 179, "");	
		
		Random rand = new Random(System.currentTimeMillis());	

		byte[] bytes = new byte[n];
		
		rand.nextBytes(bytes);
		
		for (int i = 0; i < n; i++)	
		{		
			int arrId = (bytes[i] & 0x7F) % (BufferUtils.alphas.length);	
			result += BufferUtils.alphas[arrId];	
		}		
		
		return result;	
	}	
}
