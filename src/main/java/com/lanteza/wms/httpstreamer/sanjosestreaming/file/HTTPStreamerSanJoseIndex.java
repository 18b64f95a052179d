/*
 * Indexes one on-demand stream for a single HTTP streaming session and turns that index into
 * manifest text, bootstrap boxes and media chunks. init registers a disconnected media stream with
 * the session, then creates either one item per video rendition of a parsed media list or one item
 * for the whole stream. Items live in an ordered list and, in the rendition case, also in a map
 * keyed by bitrate text. indexFile, open and close pass each call to every item in list order.
 * getPlaylistStr builds one manifest entry per item and embeds each item's bootstrap box from
 * getABSTData; getChunk uses the same bitrate lookup to fetch a fragment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Extends the base index with multi-item support, so that callers see one index whether the source
 * is a single file or a set of renditions.
 */
public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/** items
	 * 
	 * associative list of HTTPStreamerSanJoseIndexItem's, keyed by bitrate
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	
	/**
	 * Holds every item in creation order, including the lone item made for a non-playlist stream,
	 * which is never put in the items map; manifest entries and index, open and close calls follow
	 * this order.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	/** init
	 * 
	 * initialize this index, a playlist gets one item per rendition, otherwise a single item is created
	 * 
	 * @param appName this applications name
	 * @param streamName this streams name
	 * @param streamExt this streams extension 
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpSession, String appName, String streamName, String streamExt, long fileDuration, long targetTimecode)
	{
		// The base init must run first because appInstance, streamName, streamExt, playStart and
		// playDuration, used below, come from it.
		super.init(httpStreamerAppContext, httpSession, appName, streamName, streamExt, fileDuration, targetTimecode);
    	MediaStreamMap streams = appInstance.getStreams();			
    	stream = new MediaStreamDisconnected();
    	stream.init(streams, 0, new WMSProperties());
    	stream.setName(streamExt, null, streamName, null, 0d, -1.0, 1);
    	stream.setHTTPStreamerSession(httpSession);

		// Content type 2 selects the playlist path; any other value indexes the stream as a single
		// item named by joining streamName and streamExt.
		int mediaReaderContentType = appInstance.getMediaReaderContentType(streamName);
		if(mediaReaderContentType == 2)
		{
        	// create a separate item for each rendition (variant stream)
        	indexPlaylist();
		}
		else
        {
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(streamName+""+streamExt);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			// Only the list is filled here, so bitrate lookups on this index rely on the
			// single-item shortcut in getABSTData and getChunk, not on the map.
			synchronized(items)
			{
				order.add(item); 
			}
        }
	}
	
	/**
	 * Returns item names exactly as stored, one per item in list order, with no adjustment and no
	 * nulls dropped.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			result.add(item.getStreamName());
		}
		return result;
	}
	
	/**
	 * Each stored name is passed through adjustStreamName; any name it maps to null is left out,
	 * so the result can be shorter than the item list.
	 */
	public List<String> getStreamNames()
	{
		List<String> result = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamName = adjustStreamName(item.getStreamName());
			if(streamName != null)
				result.add(streamName);
		}
		return result;
	}

	/**
	 * One value per item in list order; the single-item path never sets a bitrate in this class,
	 * so that item reports whatever the item holds by default.
	 */
	public List<Long> getBitrates()
	{
		List<Long> result = new ArrayList<Long>();
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			result.add(new Long(item.getBitrate()));
		}
		return result;
	}
	
	/**
	 * Works only for playlist items, because only those are put in the map; the key is the
	 * rendition's total bitrate as decimal text, for example 800000 becomes "800000". Returns null
	 * when nothing matches.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String result = null;
		HTTPStreamerSanJoseIndexItem item = items.get(bitrateStr);
		if(item != null)
		{
			result = adjustStreamName(item.getStreamName());
		}
		return result;
	}
	
	public void indexPlaylist()
	{
		// This joined name appears only in the log messages below.
		String streamNameEx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
	    try
	    {
			// Only the first segment's renditions are read; any later segments are not used to
			// build items.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
		
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.toString(121 - 14, "")+streamNameEx+FileChunk.toString(438 / 105, ""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if(firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.substring("", 528 / 82)+streamNameEx+Base64.substring("", -26 - 37));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if(renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.substring("", 52 - 48)+streamNameEx+FileChunk.toString(59 * 57, ""));
					}
					else
					{
						Iterator<MediaListRendition> iter = renditions.iterator();
						while(iter.hasNext())
						{
							MediaListRendition rendition = iter.next();
							
							// Renditions of any type other than 9, and those the audio-only check
							// flags, get no item, so an audio-only variant never gets its own
							// manifest entry.
							if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String renditionName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();
								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(renditionName);
								item.setBitrate(bitrate);
								// Unlike the single-item path, rendition items are told to resolve
								// play aliases; both paths copy the index's play start and
								// duration into each item.
								item.setResolvePlayAlias(true);
								item.setPlayStart(this.getPlayStart());
								item.setPlayDuration(this.getPlayDuration());
								synchronized(items)
								{
									// Two renditions with the same total bitrate both stay in the
									// list, but the map keeps only the later one under that key.
									items.put(bitrate+"", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
	    }
	    catch(Exception e)
	    {
	    	// A failure part way through leaves the items added before it in place, so the index
	    	// can end up with fewer renditions than the media list.
	    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", 1058 / 213)+streamNameEx+Base64.substring("", 123 + 50)+e.toString());
	    }
	}

	/**
	 * Each item is indexed on its own; an exception is logged with the item name and the loop goes
	 * on, so one bad rendition does not stop the rest from being indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
    	{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamNameEx = appInstance.getContextStr()+"" + item.getStreamName();
	    	try
	    	{
	    		item.indexFile(httpSession);
	    	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", 17 * 9)+streamNameEx+Base64.substring("", 53 * 59)+e.toString());
        	}
    	}
	}
	
    /**
     * Closes items one by one in list order, logging and skipping past any item that throws.
     */
    public void close()
    {
    	Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
    	{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamNameEx = appInstance.getContextStr()+"" + item.getStreamName();
	    	try
	    	{
	    		item.close();
	    	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", -56 - -3)+streamNameEx+FileChunk.toString(49 * 47, "")+e.toString());
        	}
    	}
    }
    
    /**
     * Opens items in list order with the same per-item error handling as close.
     */
    public void open()
    {
    	Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
		while(iter.hasNext())
    	{
			HTTPStreamerSanJoseIndexItem item = iter.next();
			String streamNameEx = appInstance.getContextStr()+"" + item.getStreamName();
	    	try
	    	{
				item.open();
	    	}
	    	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.toString(63 * 3, "")+streamNameEx+FileChunk.toString(125 / 40, "")+e.toString());
        	}
    	}
    }
    
    /**
     * With exactly one item the bitrate text is ignored and that item is used; with several, the
     * text must match a map key; with none, or with a null or unknown key, the result is null.
     */
    public byte[] getABSTData(String bitrateStr)
    {
    	init();
    	byte[] result = null;
    	
		HTTPStreamerSanJoseIndexItem tmpItem = null;
		if(order.size() == 1)
		{
			tmpItem = order.get(0);	
		}
		else if(bitrateStr != null && order.size() > 1)
		{
			tmpItem = items.get(bitrateStr);
		}
    	if(tmpItem != null)
    		result = getABSTData(tmpItem);
    	
    	return result;
    }

    public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
    {
    	// Calls the no-argument init before reading items, as getPlaylistStr also does. Returns
    	// null for a null item, for an item with no index entries, and when building fails.
    	init();
    	byte[] result = null;
    	if(item != null)
    	{
	        byte[] sanJoseABST = null;
	        
	        try
	        {
	        	int mdatSize = 0;
	        	
	        	int indexCount = item.getIndexCount();
	           	if (indexCount > 0) 
	           	{
	        		int nTracks = 1;
	           		String mediaId = "";
	        		String title = "";
	        		String author = "";
	        		String copyright = "";
	        		String qualityModifier = "";
	        		
	        		boolean fullProfile = false;
	        		boolean updatable = false;
	        		long timeScale = 1000;
	        		// The box reports the last entry's stop timecode as the current media time,
	        		// for example 12000 for an index ending at 12 seconds in the millisecond
	        		// timescale set above.
	        		long currentMediaTime = item.getIndexItem(indexCount-1).getStopTimecode();
	        		long smpteTimeCodeOffset = 0;

	        		// size of the box including the segment and fragment run tables
	        		mdatSize += (8 + 4 + 4 + 1 + 4 + 8 + 8); // header,version+flags,bootstrapVersion,flags,timescale,currentMediaTime,smpteTimeCodeOffset
	        		// Fixed parts mirror the writes below; with three index entries they add up to
	        		// 37+3+14+12+18+52 = 136 bytes, plus the six string lengths.
	        		mdatSize += SanJoseUtilities.getABSTStringLength(mediaId);
	        		mdatSize += (1 + 1 + 1);
	        		mdatSize += SanJoseUtilities.getABSTStringLength(title);
	        		mdatSize += SanJoseUtilities.getABSTStringLength(author);
	        		mdatSize += SanJoseUtilities.getABSTStringLength(copyright);
	        		mdatSize += (1 + 8 + 4 + 1); // segmentRunTableCount,header,version+flags,qualityEntryCount
	        		mdatSize += SanJoseUtilities.getABSTStringLength(qualityModifier);
	        		mdatSize += (4 + (nTracks * 8)); // segmentRunEntryCount,entries
	        		mdatSize += (1 + 8 + 4 + 4 + 1); // fragmentRunTableCount,header,version+flags,timescale,qualityEntryCount
	        		mdatSize += SanJoseUtilities.getABSTStringLength(qualityModifier);
	        		mdatSize += (4 + (indexCount * 16)); // fragmentRunEntryCount,entries
	        		
		            // now build the ABST bytes
		            SanJoseRandomAccessBuffer abst = new SanJoseRandomAccessBuffer(mdatSize);
		            
		            // The four-byte buffer is reused for most fields, and the eight-byte one
		            // carries the 64-bit media time and offset.
		            byte[] readBuffer = new byte[4];	
		            byte[] readBufferLong = new byte[8]; 
		                    	
		            long boxStart = abst.getFilePointer();
		            // Reserves the four-byte size slot of the outer box; writeAtomSize(boxStart)
		            // at the end fills it in once all nested content is written.
		            abst.write(readBuffer);
		            abst.write(Base64.substring("", 33 + 89).getBytes());
		            BufferUtils.longToByteArray((long) 0x01, readBuffer, 0, 1);
		            abst.write(readBuffer, 0, 1); // version==1
		            BufferUtils.longToByteArray((long) 0, readBuffer, 0, 3);
		            abst.write(readBuffer, 0, 3); // flags
		            BufferUtils.intToByteArray(1, readBuffer, 0, 4);
		            abst.write(readBuffer); // Bootstrap Version
		            // Both flags are false, so this byte is 0; if updatable were true, it would be
		            // 1.
		            BufferUtils.intToByteArray(((0 << 6) + (fullProfile ? 32 : 0) + (updatable ? 1 : 0)), readBuffer, 0, 1);
		            abst.write(readBuffer, 0, 1); // Profile+Live+Update Flags
		            BufferUtils.longToByteArray(timeScale, readBufferLong, 0, 4);
		            abst.write(readBufferLong, 0, 4); // Timescale
		            BufferUtils.longToByteArray(currentMediaTime, readBufferLong, 0, 8);
		            abst.write(readBufferLong); // CurrentMediaTime
		            BufferUtils.longToByteArray(smpteTimeCodeOffset, readBufferLong, 0, 8);
		            abst.write(readBufferLong); // SmpteTimeCodeOffset
		            
		        	abst.write(mediaId.getBytes());
		            abst.write(0); // null terminator 
		            abst.write(1); // number of server entries 
		            abst.write(0); // empty entry
		            abst.write(1); // number of quality entries 
		            abst.write(title.getBytes());
		            abst.write(0); // title
		            abst.write(author.getBytes());
		            abst.write(0); // author
		            abst.write(copyright.getBytes());
		            abst.write(0); // copyright
		            abst.write(1); // number of segment run tables 

		            // segment run table box
		            long segmentTableStart = abst.getFilePointer();
		            // Size slot for the segment run table; the buffer may still hold bytes from
		            // earlier writes, which the later writeAtomSize(segmentTableStart) replaces.
		            abst.write(readBuffer);
		            abst.write(Base64.substring("", -63 - -26).getBytes());
		            BufferUtils.longToByteArray((long) 1, readBuffer, 0, 1);
		            abst.write(readBuffer, 0, 1);         // version = 1
		            BufferUtils.longToByteArray((long) 0, readBuffer, 0, 3);
		            abst.write(readBuffer, 0, 3);         // flags = 0
		            abst.write(1);                        // qualitySegmantCount = 1
		            abst.write(qualityModifier.getBytes());
		            abst.write(0);            	
		            BufferUtils.longToByteArray(nTracks, readBuffer, 0, 4);
		            abst.write(readBuffer);               // segmentCount = nTracks

		            int firstSequenceNumber = 1;
					// With nTracks fixed at 1 this writes one entry, first sequence 1, whose
					// fragment count is the item's full index count.
					for (int i=0; i < nTracks; i++)
					{
						BufferUtils.longToByteArray(firstSequenceNumber, readBuffer, 0, 4);
						abst.write(readBuffer);           // segment[i].firstSequenceNumber
						BufferUtils.longToByteArray(indexCount, readBuffer, 0, 4);
						abst.write(readBuffer);           // segment[i].fragmentCount = nFragments
						firstSequenceNumber++;
					}

					// go back and write the segment run table size
		            abst.writeAtomSize(segmentTableStart);

		            abst.write(1); // number of fragment run tables
		            
		            // fragment run table box
		            long fragmentTableStart = abst.getFilePointer();
		            // Size slot for the fragment run table, back-filled by
		            // writeAtomSize(fragmentTableStart) after the entries.
		            abst.write(readBuffer);
		            abst.write(Base64.substring("", 126 + 48).getBytes());
		            BufferUtils.longToByteArray((long) 1, readBuffer, 0, 1);
		            abst.write(readBuffer, 0, 1); // version == 1
		            BufferUtils.longToByteArray((long) 0, readBuffer, 0, 3);
		            abst.write(readBuffer, 0, 3); // flags
		            BufferUtils.longToByteArray(timeScale, readBuffer, 0, 4);
		            abst.write(readBuffer); // Timescale
		            abst.write(1); // Qualities
		            abst.write(qualityModifier.getBytes()); // write qualitySegmentModifier
		            abst.write(0); 
		            BufferUtils.longToByteArray(indexCount, readBuffer, 0, 4);
		            abst.write(readBuffer); // indexCount

		            int firstSampleCount = 1;
		            
		            // Each entry is 16 bytes, matching indexCount*16 above: fragment number i+1,
		            // start timecode, then duration. For example, an entry from 4000 to 8000
		            // writes 4000 as its duration.
		            for (int i = 0; i < indexCount; i++)
		            {
		            	IHTTPStreamerSanJoseIndexItem entry = item.getIndexItem(i);
		            	
			            long timecode = entry.getStartTimecode();
			            long duration = entry.getStopTimecode() - entry.getStartTimecode();
	
		                BufferUtils.longToByteArray(firstSampleCount, readBuffer, 0, 4);
		                abst.write(readBuffer);
		                BufferUtils.longToByteArray(timecode, readBufferLong, 0, 8);
		                abst.write(readBufferLong);
		                BufferUtils.longToByteArray(duration, readBuffer, 0, 4);
		                abst.write(readBuffer);
		                firstSampleCount++;
		            }

		            abst.writeAtomSize(fragmentTableStart);

		            // Write ABST length
		            abst.writeAtomSize(boxStart);
		            abst.close();
		            sanJoseABST = abst.toArray();
	        	}
	        }
			catch (Exception e) 
			{
				// The error is logged under the packetizer's logger class, and the method then
				// returns null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(31 * 27, "")+e.toString());
				e.printStackTrace();
			}
	        
	        result = sanJoseABST;
    	}
    	
        return result;
    }

	public String getPlaylistStr()
	{
		init();
		StringBuffer sb = new StringBuffer();
		
		// The first pass over all items finds the header values shared by the whole manifest
		// before any entry is written.
		int videoWidthMax = -1;
		int videoHeightMax = -1;
		long videoDuration = -1;
		String mimeType = null;
		Iterator<HTTPStreamerSanJoseIndexItem> iterFirst = order.iterator();
		while(iterFirst.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = iterFirst.next();
			int videoWidth = item.getWidth();
			int videoHeight = item.getHeight();
			if(videoHeight > 0 && videoWidth > 0)
			{
				// Both dimensions must exceed the current maximum. After 1280x720, an item of
				// 1920x700 is not taken, because 700 is not above 720.
				if(videoWidth > videoWidthMax && videoHeight > videoHeightMax)
				{
					videoWidthMax = videoWidth;
					videoHeightMax = videoHeight;
				}
			}

			// Duration and mime type come from the first item that supplies them: the first
			// duration of zero or more and the first non-null type.
			if(videoDuration < 0)
				videoDuration = item.getTrimmedDuration();
			if(mimeType == null)
				mimeType = item.getMimeType();
		}
		
		try
		{
			sb.append(Base64.substring("", 42 - 5));
			sb.append(Base64.substring("", -32 + 78));
			if(streamName != null)
				sb.append(FileChunk.toString(35 * 5, "")+xmlCleanStr(streamName)+Base64.substring("", 23 * 3)+"\n");
			
			if(videoWidthMax > 0 && videoHeightMax > 0)
			{
				sb.append(FileChunk.toString(1581 / 227, "")+videoWidthMax+FileChunk.toString(35 + 26, "")+"\n");
				sb.append(FileChunk.toString(1230 / 202, "")+videoHeightMax+FileChunk.toString(19 * 53, "")+"\n");
			}
			
			// The header holds seconds, so 12500 ms is written as 12.5; durations of zero or less
			// are left out.
			if(videoDuration > 0)
				sb.append(FileChunk.toString(39 * 47, "")+((double)videoDuration/1000.0)+FileChunk.toString(202 / 44, "")+"\n");
			
			if(mimeType != null)
				sb.append(FileChunk.toString(-16 - 29, "")+mimeType+FileChunk.toString(-44 - 37, "")+"\n");
			
			sb.append(FileChunk.toString(8 - 4, ""));
			sb.append(Base64.substring("", 11 * 21));
			
			Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
			int itemCounter = 1;
			
			// Maps a label-plus-CRC key to the id and encoded content of a box already written, so
			// repeated boxes are not emitted twice.
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstIdMap = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			int abstIdCounter = 1;

			while(iter.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = iter.next();

		        // get the active bitrate
	            long currentBitrate = 125000;
	            if(item.getBitrate() > 0)
	            	currentBitrate = item.getBitrate();
	            else if(item.getCalculatedBitrate() > 0)
	            	currentBitrate = item.getCalculatedBitrate();
	            
		        long currentKBitRate = currentBitrate / 1024;
		        if(currentKBitRate <= 0d)
	                currentKBitRate = 1;
		        
		        String bitrateStr = currentBitrate+"";
		        String kbitrateStr = currentKBitRate+"";
		        
		        // get and bind ABST data to the manifest
				String abstLabel = Base64.substring("", 28 + 31);
				byte[] abstData = getABSTData(item);
	    		int abstId = 0;
				// If no box could be built, abstId stays 0 and no box text is written for this
				// item.
				if(abstData != null)
		        {
					// With several items, boxes are matched by CRC32. If three renditions produce
					// the same bytes, only the first writes a box, with id 1, and all three
					// entries refer to id 1. Ids start at 1 and rise by one per new box.
					if(order.size() > 1)
					{
						// identical boxes are written once and shared by id
					    Checksum abstChecksum = new CRC32();
					    abstChecksum.update(abstData, 0, abstData.length);
					    long abstCRC = abstChecksum.getValue();
					    HTTPStreamerSanJoseIndexBase.ABSTCacheItem item2 = abstIdMap.get(abstLabel+""+abstCRC);
					    if(item2 == null)
					    {
					    	item2 = new ABSTCacheItem(abstIdCounter++, Base64.encodeBytes(abstData, 8));
							abstIdMap.put(abstLabel+""+abstCRC, item2);
				    		sb.append(Base64.substring("", 100 + 87)+abstLabel+Base64.substring("", 3 - 24)+item2.sequence+FileChunk.toString(49 * 35, "")+item2.content+FileChunk.toString(9 * 51, "")+"\n");
				    	}
				    	abstId = item2.sequence;
					}
					else
					{
						// A lone item always gets box id 1 with no checksum, since nothing can be
						// shared.
						abstId = 1;
			    		sb.append(FileChunk.toString(51 * 31, "")+abstLabel+Base64.substring("", 29 * 33)+abstId+Base64.substring("", -14 - 50)+Base64.encodeBytes(abstData, 8)+FileChunk.toString(17 * 61, "")+"\n");
					}
		        }
		        
		        String visibleRes = "";
		        int videoWidth = item.getWidth();
		        int videoHeight = item.getHeight();
				if(videoWidth > 0 && videoHeight > 0)
				{
			        // The resolution fragment is added only when both dimensions are positive;
			        // otherwise the entry has none.
			        visibleRes = FileChunk.toString(164 / 54, "")+videoWidth+FileChunk.toString(75 - 29, "")+videoHeight+FileChunk.toString(1437 / 210, "");
				}
		        
		        String streamTemplate = FileChunk.toString(366 / 118, "");
		        
		        // The start and duration tokens are replaced by their values when positive and
		        // removed otherwise. The bitrate token gets the full bitrate in bits, not the
		        // kilobit figure.
		        if(playStart > 0)
		        	streamTemplate = streamTemplate.replace(Base64.substring("", 5 * 63), Base64.substring("", 35 - 19)+playStart);
		        else
		        	streamTemplate = streamTemplate.replace(FileChunk.toString(59 - 33, ""),"");
		        if(playDuration > 0)
		        	streamTemplate = streamTemplate.replace(Base64.substring("", 19 * 23),FileChunk.toString(19 * 33, "")+playDuration);
		        else
		        	streamTemplate = streamTemplate.replace(Base64.substring("", 51 * 61),"");
		        streamTemplate = streamTemplate.replace(Base64.substring("", 101 - 25), bitrateStr);
		        			        
		        // Entry numbers come from itemCounter, starting at 1 in list order, and are tied
		        // to the box id chosen above.
		        sb.append(FileChunk.toString(51 * 7, "")+itemCounter+Base64.substring("", 11 - 34)+abstId+Base64.substring("", 25 * 21)+visibleRes+Base64.substring("", -63 - -52)+kbitrateStr+FileChunk.toString(624 / 149, "")+streamTemplate+FileChunk.toString(52 - -44, "")+"\n");
		        
		        // Item metadata, when present, is written inside this item's entry before the
		        // closing text.
		        String indexExtra = item.getMetaData();
		        if(indexExtra != null)
		        {
		        	// binds the meta data (any extra information) to the manifest
		        	sb.append(FileChunk.toString(31 * 17, "")+indexExtra+FileChunk.toString(118 + 86, "")+"\n");
		        }
		        sb.append(FileChunk.toString(29 * 7, ""));
		        itemCounter++;
			}
	        sb.append(FileChunk.toString(481 / 103, ""));
		}
    	catch(Exception e)
    	{
    		// On an exception the log records it and the text built so far is still returned, so a
    		// caller can get a partial manifest.
    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", 110 + 83)+e.toString());
		}
		return sb.toString();
	}
	
	/**
	 * A bitrate of zero or less gives a null key, which finds an item only when the index has
	 * exactly one; the fragment number goes unchanged to that item's getChunk. Unlike getABSTData,
	 * this does not call init() first.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragnum)
	{
		LiveStreamPacketizerSanJoseChunk result = null;
		
    	String bitrateStr = null;
    	if(bitrate > 0)
    		bitrateStr = bitrate+"";

		HTTPStreamerSanJoseIndexItem tmpItem = null;
		
		if(order.size() == 1)
		{
			tmpItem = order.get(0);	
		}
		else if(bitrateStr != null && order.size() > 1)
		{
			tmpItem = items.get(bitrateStr);
		}
    	if(tmpItem != null)
    		result = tmpItem.getChunk(fragnum);

		return result;
	}
	
}
