/*
 * Receives video packets on a live stream, reassembles them into blocks of bufferSize bytes, and
 * turns each full block into a repeater command that updates a DVR packetizer. init resolves the
 * stream name, the packetizer name and the debug flag. The first addVideoData call recreates the
 * packetizer as a repeater edge before any data is handled. Each full block is checked for
 * encryption, deserialized into a DvrRepeaterHolder and dispatched by its repeater type to
 * IDvrStreamManager methods; audio and data packets only advance counters. close removes the
 * packetizer registered under the same name pair.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver 
{							
	private static final Class<DvrLiveRepeaterReceiver> ownClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Stays false unless the application's DVR properties set the boolean read in init; every
	 * info-level trace in this class is gated by it.
	 */
	private boolean debugLogging = false;
	
	private IMediaStream stream = null;
	/**
	 * Holds the block being assembled; it is allocated lazily at the first packet's bufferSize and
	 * set to null after each full block, so the next block gets a fresh array.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * True until the first video packet has run resetPacketizer, so the reset happens once per
	 * receiver.
	 */
	private boolean initPending = true;
	/**
	 * Shared by both secret-related error logs: once either has logged, the flag stays false and
	 * neither is written again.
	 */
	private boolean showErrors = true;
	
    @Override
    public void init(IMediaStream stream)
    { 
    	super.init(stream);
    	
    	this.stream = stream;
    	// The application instance supplies the DVR properties read below and the names used in
    	// getContextStr.
    	this.appInstance = stream.getStreams().getAppInstance();
		this.debugLogging = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.toString(71+123,""), this.debugLogging);
    	
		this.streamName = this.stream.getName();
		
		// Only the name part of the mediacaster id is kept, and a fixed substring test decides
		// whether decodeURLToStreamName is tried; if that call returns null, streamName keeps the
		// full original name rather than the reduced one.
		String primaryStreamName = MediaCasterItem.parseIdString(this.streamName).getName();
		
		// Intercept and see if we can get the value stored in a mediacaster media stream name substitution.
		if (primaryStreamName.indexOf(Base64.substring("",29*63)) >= 0)
		{
	    	String tempStreamName = LiveMediaStreamURL.decodeURLToStreamName(primaryStreamName);
	    	if (tempStreamName != null)
	    		this.streamName = tempStreamName;
		}
	    else
	    	this.streamName = primaryStreamName;
	    
	    // streamName and packetizerName together are the key for every packetizer lookup, creation
	    // and removal in this class.
	    this.packetizerName = this.stream.getLiveStreamPacketizer();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.substring("",39*31), FileChunk.toString(58 - -50,""), getContextStr(), streamName, packetizerName));
        
    }
       
    @Override
    public void close()
    {
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.toString(7+43,""), Base64.substring("",35*51), getContextStr()));
		
        super.close();
        
		// Removes by the same name pair used to create the edge packetizer, after the parent
		// receiver is closed.
		stream.getStreams().removeLiveStreamPacketizer(streamName, this.packetizerName);
    }
    
	/**
	 * 	Recreate the packetizer as a repeater edge.   Called on the first video data.  
	 */    
    private final void resetPacketizer()
    {
		MediaStreamMap streams = stream.getStreams();
			
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.toString(80-53,""), FileChunk.toString(46-62,""), getContextStr(), streamName, packetizerName));
			
		// Removal and re-fetch both run while holding the map's packetizer lock, so code taking
		// the same lock sees either the old packetizer or the new edge one, never the gap between.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			// Set Packetizer as a edge repeater.
			packetizer.setRepeaterEdge(true);
		}

    }

    /**
     * Bytes still needed to reach keyFrameFrequency; e.g. 1000 with audioLevel 600 gives 400, and
     * the result is negative once the level passes it.
     */
    public int getAudioMissing(int keyFrameFrequency)									
    {
    	 return keyFrameFrequency - super.audioLevel;
    }

    public int getDataMissing(int keyFrameFrequency)									
    {
    	 return keyFrameFrequency -  super.dataLevel;
    }

    public int getVideoMissing(int keyFrameFrequency)								
    {
    	return keyFrameFrequency  - super.videoLevel;
    }

     /**
      * The payload is ignored and only audioLevel moves: with bufferSize 100, a level of 60 plus
      * 50 bytes gives 110, which is at least 100, so it wraps to 0 and the extra 10 are dropped.
      */
     public void addAudioData(byte[] pData, int offset, int length, int bufferSize, long timeCode)
     {
        super.audioLevel += length;	
        if (super.audioLevel >= bufferSize)
        {
           super.audioLevel = 0;
        }	
    }
	
	/**
	 * Same counter-only rule as audio, applied to dataLevel.
	 */
	public void addDataData(byte[] pData, int offset, int length, int bufferSize, long timeCode)
	{
	   dataLevel += length;
	   if (dataLevel >= bufferSize)
	   {
		  dataLevel = 0;
	   }
     }

     /**
      * Allocates only when no block is in progress and restarts videoLevel with it; bufferSize
      * values from later packets are ignored until the block is released.
      */
     private final void allocateVideoBuffer(int bufferSize)
     {
    	if (videoBuffer == null)
    	{
    		videoBuffer = new byte[bufferSize];
    		super.videoLevel = 0;
    	}
     }
     
     
     /**
      * Appends a packet and interprets the block once videoLevel reaches bufferSize; e.g. with
      * bufferSize 300 and 100-byte packets, the third packet triggers processing, after which
      * videoLevel returns to 0 and the buffer is released.
      */
     public void addVideoData(byte[] pData, int offset, int length, int bufferSize, long timeCode)
     {
    	 
    	 // The packetizer must be recreated as a repeater edge before the first block is
    	 // dispatched to it.
    	 if (initPending)
    	 {
    		 resetPacketizer();
    		 initPending = false;
    	 } 
    	 
    	 allocateVideoBuffer(bufferSize);
    	 
		 try
		 {
			 // Copies at the current fill position; a copy failure is logged rather than thrown.
			 System.arraycopy(pData, offset, videoBuffer, super.videoLevel, length);
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.toString(707/183,""), Base64.substring("",115+90), getContextStr(), e.toString()));
		 }
    	 
         super.videoLevel += length;
         
    	 try
    	 {
	         // Only a full block is interpreted, and the whole allocated array is handed to
	         // sniffing and deserialization.
	         if (super.videoLevel >= bufferSize && videoBuffer != null)
	         {
	
	    		 MediaStreamMap streams = stream.getStreams();
	    		 
	             // The packetizer is looked up again for each block, and only a
	             // DvrStreamManagerBase receives commands; any other type means the block is
	             // discarded.
	             ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	             
	             if (packetizer != null && packetizer instanceof DvrStreamManagerBase)
	             {
	            	 IDvrStreamManager dvrPacketizer = (DvrStreamManagerBase)packetizer;
	            	 
	            	 dvrPacketizer.touch(System.currentTimeMillis());
	    		 
	        		 // An empty secret means no decryption is possible, which drives both checks
	        		 // below.
	        		 String secret = dvrPacketizer.getEncryptionRepeaterSharedSecret();
	        		 
	    			 // Test to see if the data is encrypted. 
	    			 if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(secret))
	    			 {
	    				 if (showErrors)
	    				 {
	    					 WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.toString(85-56,""), FileChunk.toString(556/80,""), getContextStr(), Base64.substring("",107+121)));
	    					 showErrors = false;
	    				 }
	    			 }
					 else
					 {
	        		 
						 // Fetch packet from stream and turn into a DvrRepeaterHolder object.
	    				 DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, secret);
	    				 
	    				 // A null holder is dropped; the error is logged only when a secret was
	    				 // set, and only once.
	    				 if(repeaterHolder == null)
	    				 {
	    					 if (showErrors && !StringUtils.isEmpty(secret))
	    					 {
		    					 WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.substring("",30+79), Base64.substring("",-64-41), getContextStr(), Base64.substring("",563/108)));
		    					 showErrors = false;
	    					 }
	    				 }
	    				 else
	    				 {
	    					 String versionedStreamName = repeaterHolder.getVersionedStreamName();
	    					 	
	    					 if (debugLogging)
	    						 WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.substring("",49*21), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
	    					 
	    					 // Each repeater type maps to one IDvrStreamManager call carrying the
	    					 // holder's versioned stream name.
	    					 switch(repeaterHolder.getRepeaterType())
	    					 {
	    						case DvrRepeaterHolder.REPEATER_RESET:
	    							dvrPacketizer.resetStream();
	    							break;
	    						case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
	    							dvrPacketizer.initialManifest(versionedStreamName, repeaterHolder.getManifest());
	    							break;
	    						case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
	    							dvrPacketizer.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
	    							break;
	    						case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
	    						{
	    							DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
	    							
	    			    			if (debugLogging)
	    			    				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.substring("",1139/200), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRanges));
	    			     			
	    			    			dvrPacketizer.purgeManifestEntries(versionedStreamName, entryRanges);    			    			
	    			    			break;
	    						 }
	    						case DvrRepeaterHolder.REPEATER_STATE_INFO:
	    							dvrPacketizer.stateChange(versionedStreamName, repeaterHolder.getState());
	    							break;
	    						case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
	    							dvrPacketizer.initialManifestEnd(versionedStreamName);
	    							break;
	    						case DvrRepeaterHolder.REPEATER_MSG:
	
	    							// One fixed message text recreates the edge packetizer under
	    							// the lock, as resetPacketizer does; another adds a heartbeat
	    							// item; any other text is ignored.
	    							String msg = repeaterHolder.getRepeaterMessage();
	    							// Reset stream
	    							if (msg.equals(Base64.substring("",1452/252)))
	    							{	
	    								synchronized (streams.getLiveStreamPacketizerLock())
	    								{
	    									streams.removeLiveStreamPacketizer(streamName, packetizerName);
	    									packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	    									
											// Set a Packetizer as an edge repeater.
	    									packetizer.setRepeaterEdge(true);
	    									
											dvrPacketizer = (IDvrStreamManager)packetizer;
											
	    									break;
	    								}
	    							}
	    							else if (msg.equals(Base64.substring("",11 * 15)))
	    							{
	    								dvrPacketizer.addRepeaterHeartBeatItem();
	    							}
	    							break;
	    					 }
	    				 }
		    		 }
	             }
	        }
    	 }
    	 catch(Exception e)
		 {
			 // Any failure while interpreting a block is logged with its stack trace rather than
			 // propagated to the caller.
			 WMSLoggerFactory.getLogger(ownClass).error(FileChunk.toString(-35 - -42,"") + e.toString());
			 e.printStackTrace();
		 }
    		 
         // Runs after the try block even when it failed, so a bad block is released and the next
         // packet starts a new one.
         if (super.videoLevel >= bufferSize)
         {
            super.videoLevel = 0;
            videoBuffer = null;
         }
      }
	
 	/**
 	 * Builds the prefix for log messages from the application name, instance name and stream name
 	 * joined with empty strings; without an application instance, a fixed prefix comes before the
 	 * stream name.
 	 */
 	public String getContextStr()
 	{
 		String contextStr = "";
 		if (appInstance != null)
 			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
 		else
 			contextStr = FileChunk.toString(127+61,"")+streamName;
 		
 		return contextStr;
 	}

}
