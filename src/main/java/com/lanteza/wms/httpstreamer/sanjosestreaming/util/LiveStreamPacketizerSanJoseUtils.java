/*
 * Helpers for the San Jose packetizer: playlist tag constants, file-name and URL templates with
 * {placeholder} tokens, chunk-index parsing, per-stream key lookup and in-place chunk encryption.
 * getEncInfo reads a stream's key file into a SanJoseEncInfo, and encryptChunk takes that object
 * (or null) and replaces a chunk's block list with encrypted blocks. The static initProvider flag
 * is shared by all callers, so provider registration happens only on the first encryption that has
 * key info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{

	/**
	 * Cleared after the first registration attempt whether or not it threw, so later encryptChunk
	 * calls never try again.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Expands at class load to "playlist_b{bitrate}_w{session-id}.abst{query}"; callers replace
	 * each token with real values.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	/**
	 * Yields "media_b{bitrate}_w{session-id}{query-hex}.abst/"; the VOD form below inserts
	 * {playStart}{playDuration} just before ".abst".
	 */
	public static final String MEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst" + "/";
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst" + "/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * Expands to #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}", so both the method and the
	 * quoted key URL must be substituted.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	
	/**
	 * Uses the literal "{ext}" token rather than EXTPLACEHOLDER; names built from it, such as
	 * "media_7" plus an extension, are the form chunkFilenameToIndex parses back.
	 */
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	/**
	 * Absolute form; URLPATTERN_RELATIVE below keeps only the file name and query.
	 */
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
    
    public static final String ENCMETHOD_DEFAULT = "AES-128";
    
	/**
	 * Only modes 2 and 3 pick their own extension; any other mode keeps the value assigned before
	 * the switch.
	 */
	public static String streamModeToFileExtension(int packetizerMode)
	{
		String ext = Base64.substring("", 46);
		switch (packetizerMode)
		{
			case 2:
				ext = FileChunk.toString(297, "");
				break;
			case 3:
				ext = Base64.substring("", 765);
				break;
			default:
				break;
		}

		return ext;
	}

	/**
	 * Takes the text between the last "_" and the last "." as the index, e.g. "media_b300_w5_17.x"
	 * gives 17. Returns -1 when either separator is missing, when the dot comes first, or when the
	 * text is not an integer, as with "media_.x".
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;

		int chunkIndexSpearator = filename.lastIndexOf("_");
		if (chunkIndexSpearator >= 0)
		{
			int extensionSeparator = filename.lastIndexOf(".");
			if (extensionSeparator >= 0)
			{
				if (chunkIndexSpearator < extensionSeparator)
				{
					String indexStr = filename.substring(chunkIndexSpearator + 1, extensionSeparator);
					try
					{
						index = Integer.parseInt(indexStr);
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return index;
	}

	/**
	 * A null encInfo leaves the chunk untouched; otherwise its block list is always replaced,
	 * either by encrypted blocks or, on failure, by an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 115) + e.toString());
				}
				initProvider = false;
			}

			try
			{
				// The key bytes come from getEncInfo, which accepts only a 32-character hex key,
				// so they are 16 bytes.
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.substring("", 1769));
				long streamChunkIndex = chunk.getChunkIndex();
				// the chunk index fills the last 8 bytes of the IV
				byte[] iv = new byte[16];
				// Bytes 0 to 7 of the IV stay zero, so the IV depends only on the chunk index and
				// a player can rebuild it from that index.
				BufferUtils.longToByteArray(streamChunkIndex, iv, 8, 8);

				IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance(Base64.substring("", 1221), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

				List<LiveStreamingSanJoseBlock> chunkBlockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
				int blockCount = chunkBlockList.size();
				int n = 0;
				int enclen = 0;
				// One cipher runs across all blocks so the output is a single continuous stream:
				// update for every block but the last, and doFinal on the last. An empty block
				// list never reaches doFinal and yields an empty encrypted list.
				for (int i = 0; i < blockCount; i++)
				{
					LiveStreamingSanJoseBlock chunkBlock = chunkBlockList.get(i);
					enclen += chunkBlock.getLen();
					byte[] encbuf = null;
					if (i == blockCount - 1)
						encbuf = cipher.doFinal(chunkBlock.getBuffer(), chunkBlock.getOffset(), chunkBlock.getLen());
					else
						encbuf = cipher.update(chunkBlock.getBuffer(), chunkBlock.getOffset(), chunkBlock.getLen());
					// update can buffer input and return null, so output blocks need not line up
					// one-to-one with input blocks.
					if (encbuf != null)
					{
						n += encbuf.length;
						encBlockList.add(new LiveStreamingSanJoseBlock(encbuf, 0, encbuf.length));
					}
				}

				// New blocks are built from fresh arrays; the original block buffers are not
				// written to.
				chunk.setBlockList(encBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 47) + e.toString());
				// An empty list is set so that no partly encrypted or unencrypted data stays on
				// the chunk after a failure.
				chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
			}
		}
	}
	
    /**
     * Looks for a key file named from the stream-key root, the stream name and a fixed suffix. It
     * tries four property names in turn for the URL and two for the key. A missing file, a missing
     * URL, or a key that is absent or not 32 characters long all lead to a null return.
     */
    public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
        String streamKeysRootPath = appInstance.getStreamKeyPath();
        String streamKeyFullPath = streamKeysRootPath + "/" + streamName + FileChunk.toString(-106, "");
        File streamKeyFile = new File(streamKeyFullPath);
        if (streamKeyFile.exists())
        {
        	Map<String, String> propSets = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
       		encUrl = propSets.get(Base64.substring("", 23));
    		if (encUrl == null)
    		{
        		encUrl = propSets.get(FileChunk.toString(-63, "40*"));
        		if (encUrl == null)
        		{
            		encUrl = propSets.get(FileChunk.toString(627, ""));
            		if (encUrl == null)
            		{
            			encUrl = propSets.get(Base64.substring("", 6));
            		}
        		}	       		
        	}
    		encKey = propSets.get(Base64.substring(">3.", -43));
    		if (encKey == null)
    		{
        		encKey = propSets.get(FileChunk.toString(98, ""));
    		}
    		if (encKey != null)
    		{
    			// 32 hex characters decode to 16 bytes, which is 128 bits and matches
    			// SanJoseEncInfo.ENCKEYBYTELENGTH.
    			if (encKey.length() == 32)
    			{
    				encKeyBytes =  BufferUtils.decodeHexString(encKey);
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.substring("", 6) + streamKeyFile + FileChunk.toString(4, "") + encKey.length());
    			}
    		}
        }
        
        SanJoseEncInfo streamInfo = null;
        // Both the URL and the decoded key are needed; a key with no URL, or a URL with no key,
        // both give null, and encryptChunk treats null as "do not encrypt".
        if (encUrl == null || encKeyBytes == null)
        	streamInfo = null;
        else
        	streamInfo = new SanJoseEncInfo(encKey, encKeyBytes, encUrl);
	
        return streamInfo;
    }

}
