/*
 * Indexes one stored media file for segmented HTTP delivery and fills each segment with media
 * data, encrypting it when the segment has encryption info. init builds a disconnected stream tied
 * to the session and reads the encryption settings. open then gets a reader from the media reader
 * factory and keeps it only if it is an IMediaReaderCupertino. indexFile lets that reader index
 * the file, resolves the encryption info and gives one to every item. fillChunk has the reader
 * write an item's data with the matching ID3 frames and then encrypts it, and close releases the
 * reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino; while
	 * it is null, fillChunk and indexFile skip all reader work.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encryptionUrlBase = null;
	private String encryptionKeyFile = null;
	/**
	 * Two header/footer ID3 pairs: the first for normal chunks, the Audio pair for audio-only
	 * chunks; fillChunk and getID3Bitrate choose the pair by the audioOnly flag.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, encryption info comes from module callbacks per file and per chunk, instead of
	 * from the configured URL base or the stream's default.
	 */
	private boolean encryptionEnabled = false;
	
	/**
	 * Kept from init so indexFile can URL-encode it into the key URL.
	 */
	private String urlPath = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		// Assumes the context is the Cupertino streamer context; any other context type throws
		// ClassCastException here.
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		// The start and end notifications wrap all chunk work, encryption included, so end
		// listeners see the encrypted chunk.
		cupertinoAppContext.notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);
		
		ID3Frames id3Frames = id3FramesHeader;
        ID3Frames id3FramesFooter = this.id3FramesFooter;

        if (audioOnly)
        {
        	id3Frames = id3FramesHeaderAudio;
        	id3FramesFooter = id3FramesFooterAudio;
        }
        
		if (mediaReader != null)
			mediaReader.fillChunk(cupertinoAppContext, this, item, chunk, audioOnly, id3Frames, id3FramesFooter);

		// Set per item by indexFile; when it is null the chunk is sent without encryption.
		CupertinoEncInfo chunkEncInfo = item.getEncInfo();
		if (chunkEncInfo != null)
		{
			// With encryption enabled, the module callback can still adjust the chunk's info just
			// before use; it gets the chunk index and the constant 3, where indexFile passes 1 and
			// 2.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, chunkEncInfo, chunk.getChunkIndex(), 3);			
			// Runs after the reader has filled the chunk, so the ID3 frames it wrote are encrypted
			// too.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, chunkEncInfo);
		}
		
		cupertinoAppContext.notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String urlPath, String streamExt, String streamName, long unusedChunkDuration, long chunkStartIndex)
	{
		// super.init must run first, since the lines below read appInstance and the stream fields
		// it sets.
		super.init(appContext, httpSession, urlPath, streamExt, streamName, unusedChunkDuration, chunkStartIndex);
		
		MediaStreamMap streams = appInstance.getStreams();
		// The stream is never connected to a live source; open later reaches the application
		// instance and the host's media readers through its stream map.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		this.urlPath = urlPath;

		WMSProperties props = appContext.getProperties();
		WMSProperties propVHost = appInstance.getProperties();
		
		// Each setting is read twice: first from the application context, then from the instance
		// properties with the first result as default. So the instance value wins when present,
		// and the field keeps its initial value when neither source sets it.
		encryptionUrlBase = props.getPropertyStr(Base64.substring("", 521 / 75), encryptionUrlBase); 
		encryptionUrlBase = propVHost.getPropertyStr(FileChunk.toString(-35 - 33, ""), encryptionUrlBase); 	
		
		encryptionKeyFile = props.getPropertyStr(Base64.substring("", 7 * 9), encryptionKeyFile); 
		encryptionKeyFile = propVHost.getPropertyStr(FileChunk.toString(234 / 66, ""), encryptionKeyFile); 	
		
		encryptionEnabled = props.getPropertyBoolean(FileChunk.toString(18 - -43, ""), encryptionEnabled); 
		encryptionEnabled = propVHost.getPropertyBoolean(FileChunk.toString(24 - -62, ""), encryptionEnabled); 	
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader indexes first; encryption is resolved only afterwards and then applied to the
		// items.
		if (mediaReader != null)
			mediaReader.indexFile(this);
		
		String logHandle = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// Three sources, tried in order: with encryption enabled, a module callback fills fresh
		// info, which is kept only if isValid. Otherwise, if a URL base is configured, a
		// host-provided key plus a built URL are used. Failing both, the stream's default info
		// from the utilities is used.
		if (encryptionEnabled)
		{
			CupertinoEncInfo chunkEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, chunkEncInfo, -1L, 1);
			if (chunkEncInfo.isValid())
				encInfo = chunkEncInfo;
		}
		else if (encryptionUrlBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// No key from the host context leaves encInfo as it was.
			if (encKey != null)
			{
				// A null session only skips the key-created callback; encInfo is still built.
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
				
				String encUrlBase = encryptionUrlBase;
				if (!encUrlBase.endsWith(""))
					encUrlBase += "";
				// The key URL joins the base, the application and instance names, the URL-encoded
				// urlPath and a fixed suffix.
				String encUrl = encUrlBase + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(urlPath) + FileChunk.toString(9 * 63, "");			
		
				// The key is stored both as a hex string and as raw bytes and marked internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(28 - -5, "") + logHandle + FileChunk.toString(806 / 140, "") + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(210 / 61, "") + logHandle + Base64.substring("", -66 - 19) + encInfo.getEncUrl());
		}
			
		// Carries the last accepted info from item to item, starting from the file-level encInfo.
		// Example: callbacks returning valid A for item 1, invalid info for item 2 and valid B for
		// item 3 give the items A, A and B.
		CupertinoEncInfo encInfoLast = encInfo;
		long itemIndex = 0;
		for(IHTTPStreamerCupertinoIndexItem item : items)
		{
			
			if (encryptionEnabled)
			{
				// Each callback works on a clone of encInfo, or on fresh info when there is none,
				// never on encInfo itself.
				CupertinoEncInfo chunkEncInfo = null;
				if (encInfo == null)
					chunkEncInfo = new CupertinoEncInfo();
				else
					chunkEncInfo = encInfo.clone();
					
				// Incremented before the call, so the callback sees 1-based item indexes.
				itemIndex++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, chunkEncInfo, itemIndex, 2);
				
				if (chunkEncInfo.isValid() && !chunkEncInfo.equals(encInfoLast))
					encInfoLast = chunkEncInfo;
				
			}
			
			// With encryption disabled every item gets the same file-level info, which may be
			// null.
			item.setEncInfo(encInfoLast);
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		// Reader close failures are logged, not thrown; if close throws, mediaReader is not
		// cleared.
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.toString(364 / 58, "") + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		
		// Any previous reader is released through close before a new one is made.
		if (mediaReader != null)
			close();
		
		mediaReader = null;
		
		try
		{
			// The extension plus a fixed suffix names the reader to pick from the host's
			// registered media readers.
			String mediaReaderStreamName = streamExt + FileChunk.toString(74 + 22, "");
			IMediaReader newReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderStreamName);
			if (newReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				newReader.init(appInstance, stream, mediaReaderStreamName, streamStoragePath, streamName);
				newReader.open(streamStoragePath, streamName);
				
				// A reader of another type is closed and logged, leaving mediaReader null.
				if (newReader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)newReader;
				else
				{
					newReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.substring("", 35 * 3) + streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Failures from the factory, init or open are logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.toString(45 * 59, "") + e.toString());
		}
	
	}
	
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		int id3Bitrate = 0;
		
		ID3Frames id3Frames = id3FramesHeader;
        ID3Frames id3FramesFooter = this.id3FramesFooter;
        
        if (audioOnly)
        {
        	id3Frames = id3FramesHeaderAudio;
        	id3FramesFooter = id3FramesFooterAudio;
        }
        
		// Returns ID3 overhead in bits per second of chunk time: bytes × 8 × 1000 /
		// chunkDurationTarget. Example: a 100-byte header, an empty footer and a target of 10000
		// give 100 × 8000 / 10000 = 80. A non-positive target returns 0 and avoids division by
		// zero.
		if (chunkDurationTarget > 0)
		{
			id3Bitrate += (int)(id3Frames.getSize() * 8L * 1000L / chunkDurationTarget);
			id3Bitrate += (int)(id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget);
		}
		
		
		return id3Bitrate;
	}
	
	/**
	 * May return null when open found no suitable reader.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
