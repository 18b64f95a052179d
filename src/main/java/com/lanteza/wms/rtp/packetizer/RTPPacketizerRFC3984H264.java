/*
 * Turns FLV-style H.264 video packets into RTP payloads as RFC 3984 defines them, and builds the
 * SDP media description for the track. handleAMFPacket picks one of two packetizing paths, once,
 * from a stream property. Both paths keep the codec config from AVC sequence headers (avCType 0)
 * in shared fields. Both walk the length-prefixed NAL units of each frame and queue single NAL
 * unit, STAP-A or FU-A payloads as pending blocks, leaving room for the 12-byte RTP header;
 * writePendingBlocks then sends them. getDescribeInfo takes the fmtp parameters, frame size, track
 * name and frame rate from the first codec config packet, or else from the stream's video track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    /**
     * Payload limit in bytes: longer NAL units are split into FU-A fragments, and STAP-A packets
     * are only built while they stay within it.
     */
    protected int maxPacketSize = 1360;

    /**
     * NAL units that the multi path has collected for the next aggregation packet;
     * flushPendingFragments empties it.
     */
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

    /**
     * Chooses equal-size FU-A fragments over full-size ones, in the multi path only.
     */
    protected boolean isBalanced = true;
    /**
     * Count and total payload bytes of the units in pendingFragments; reset to zero after every
     * flush.
     */
    protected int pendingCount = 0;
    protected int pendingSize = 0;

    /**
     * RTP timestamp of the last frame packetized, or -1 before any frame.
     */
    protected long lastTimecode = -1;
    
	/**
	 * True selects handleAMFPacketSingleOptimization; a stream property may override it on the
	 * first packet.
	 */
	protected boolean singleOptimization = true;

    /**
     * Makes the property lookup run only on the first call; a null stream or null properties then
     * leaves the default in place for good.
     */
    protected boolean inited = false;
    
	/**
	 * Replaced on each sequence header; h264CodecConfigInfo.nalUnitLen sets the size of the NAL
	 * length prefixes read from later frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

    public RTPPacketizerRFC3984H264()
    {
        // Dynamic payload type used in the rtpmap and fmtp lines and passed to writePendingBlocks.
        sdpTypeId = 97;
    }

    @Override
    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
    	if (!inited)
    	{
    		if (stream!=null)
    		{
    			WMSProperties props = stream.getProperties();
    			if (props!=null)
    				singleOptimization = props.getPropertyBoolean(Base64.substring("", 49-10), singleOptimization);
    		}
    		
    		inited = true;
    	}
    	
    	if (singleOptimization)
    		return handleAMFPacketSingleOptimization(outStream, stream, rtpTrack, amfPacket, timecode);
    	
    	return handleAMFPacketMultiOptimization(outStream, stream, rtpTrack, amfPacket, timecode);
    }
        
    
    /**
     * Multi path: packs consecutive small NAL units into STAP-A packets for as long as they fit,
     * and flushes before a unit would overflow or before a unit is fragmented, so NAL order is
     * kept across packets.
     */
    public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
    	int bytes = 0;
    	
    	// send rtcp
    	bytes += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);

    	try
    	{
	        // Nine bytes is the 5-byte video tag header plus one 4-byte length prefix; shorter
	        // packets are dropped.
	        if(amfPacket.getSize()>=9)
	        {
		    	//Adobe Video Tag
		        byte[] packetData = amfPacket.getData();
		        int packetSize = amfPacket.getSize();
		        
		    	int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
		    	int avCType = amfPacket.getSecondByte();
		    	
		    	// H.264 packet that is not a NAL unit packet: keep the codec config
		    	if(videoCodec == 7 && avCType != 1)
		    	{	
		    		if (avCType == 0)
		    		{
			    		h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetSize-5);
			    		h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, 5); //update codec config
		    		}
		    	}
		    	else if(!FLVUtils.isVideoCodecConfig(amfPacket) ) // else process video data
		    	{
	    			int timecodeRTPOffset = rtpTrack.getTimescale();
	    			
	    			// Converts milliseconds plus the tag's timecode offset to timescale units,
	    			// e.g. (1000 + 40) * 90000 / 1000 = 93600.
	    			timecode = ((timecode+FLVUtils.getVideoTimecodeOffset(packetData)) * timecodeRTPOffset)/1000;
	    		
	    			lastTimecode = timecode;
	    			
    				// Four-byte length prefixes are assumed until a sequence header gives the real
    				// size.
    				int nalsize = 4;
    				if (h264CodecConfigInfo!=null)
    					nalsize = h264CodecConfigInfo.nalUnitLen;
    				
    				int dataPos = 5;
    				
    				while(dataPos + nalsize <= packetSize)
    				{
    					int nalUnitLen = BufferUtils.byteArrayToInt(packetData, dataPos, nalsize);
    					int nalStart = dataPos + nalsize;
    					
    					// A zero or negative length, or a unit running past the packet end, ends
    					// the frame; units already queued are still sent.
    					if (nalUnitLen <= 0 || nalStart + nalUnitLen > packetSize)
    						break;
    					
	    				if(nalUnitLen > maxPacketSize)
	    				{
	    					// send what has been aggregated so far before fragmenting
	    					if (pendingCount > 0)
	    					{
	    						// Queued units must go out before the fragments so that NAL order
	    						// is kept.
	    						flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
	    						pendingCount = 0;
	    						pendingSize = 0;
	    					}
	    					
	    					if(isBalanced)
	    					{
	    						// split the NAL unit payload into fragments of even size
    							int spl = nalUnitLen - 1;
		    					int vcnt = spl/(maxPacketSize - 2)    +  (spl%(maxPacketSize - 2) > 0 ? 1 : 0);
		    					
		    					int maxBal = spl/vcnt + (spl % vcnt > 0 ? 1 : 0);
		    					
    							// Starts at 1 because the original NAL header byte is not copied;
    							// its bits travel in the FU indicator and FU header.
    							int vstart = 1;
		    					// NAL Header NAL Unit byte
		    					byte nal0 = packetData[nalStart];
		    					int fragmentIndex = 0;
    							
    							do
    							{
    								int len = maxBal;
    								if (vstart + len > nalUnitLen)
    									len = nalUnitLen - vstart;
    								
    								// 14 bytes is the 12-byte RTP header plus the FU indicator and
    								// FU header.
    								int blockLen = 14 + len;
    								byte[] fuaData = new byte[blockLen];
    								addPendingBlock( new PendingBlock(fuaData, blockLen, timecode) );
    								
    								// FU-A indicator and header
    								fuaData[12] = (byte)((nal0 & 0xE0)+28);
    								fuaData[13] = (byte)(((fragmentIndex==0) ? 0x80 : 0x00) + ((vstart+len==nalUnitLen) ? 0x40 : 0x00) + (nal0 & 0x1F));
    								
    								System.arraycopy(packetData, nalStart + vstart, fuaData, 14, len);
    								
    								fragmentIndex++;
    								vstart += len;
    							}
    							while (vstart < nalUnitLen);
	    					}
	    					else    					
	    					{
	    						int vstart = 1;
		    					// NAL Header NAL Unit byte
		    					byte nal0 = packetData[nalStart];
		    					int fragmentIndex = 0;
		    					
		    					do
		    					{
		    						// Full-size fragments with a short last one; e.g. nalUnitLen
		    						// 3000 gives 1358, 1358 and 283 bytes.
		    						int len = maxPacketSize - 2;
		    						if (vstart + len > nalUnitLen)
		    							len = nalUnitLen - vstart;
	
		    						int blockLen = 14 + len;
		    						byte[] fuaData = new byte[blockLen];
		    						addPendingBlock( new PendingBlock(fuaData, blockLen, timecode) );
		    						
		    						// FU-A indicator and header
		    						fuaData[12] = (byte)((nal0 & 0xE0)+28);
		    						fuaData[13] = (byte)(((fragmentIndex==0) ? 0x80 : 0x00) + ((vstart+len==nalUnitLen) ? 0x40 : 0x00) + (nal0 & 0x1F));
			    					
				    				System.arraycopy(packetData, nalStart + vstart, fuaData, 14, len);
				    				
				    				fragmentIndex++;
				    				vstart += len;
		    					}
		    					while (vstart < nalUnitLen);
	    					}
	    				}
	    				else
	    				{
	    					// send the aggregated NAL units if this one no longer fits
	    					if (1 + 2 * (pendingCount + 1) + (pendingSize + nalUnitLen) > maxPacketSize)
	    					{
	    						flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
	    						pendingCount = 0;
	    						pendingSize = 0;
	    					}
	    					
	    					// A unit left alone in the queue is later sent by
	    					// flushPendingFragments as a single NAL unit packet, not as a STAP-A.
	    					pendingFragments.add(new PacketFragment(packetData, nalStart, nalUnitLen));
	    					pendingCount++;
	    					pendingSize += nalUnitLen;
	    				}
	    				
	    				dataPos = nalStart + nalUnitLen;
	    				if (dataPos >= packetSize)
	    					break;
    				}
    				
    				// Flushes at the end of each frame, so one aggregation packet never mixes
    				// timestamps.
    				if (pendingCount > 0)
    				{
    					flushPendingFragments(outStream, pendingCount, pendingSize, timecode);
    					pendingCount = 0;
    					pendingSize = 0;
    				}
    			
    				bytes += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
		    	}
	        }
    	}
		catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(new StringBuilder(Base64.substring("",13*29)).append(e.toString()).toString());
            e.printStackTrace();
        }
        return bytes;
    }
    
    
    /**
     * The pendingCount and pendingSize arguments must match the list, since they size the STAP-A
     * buffer; callers reset the fields afterwards, as this method only empties the list.
     */
    private final void flushPendingFragments(OutputStream outStream, int pendingCount, int pendingSize, long timecode)
    {
    	int fragmentCount = pendingFragments.size();
		if (fragmentCount > 0)
		{
			if (fragmentCount == 1)
			{
				// single NAL unit packet
	            PacketFragment fragmentData = pendingFragments.remove(0);

	            int packetLen = 12+fragmentData.getLen();
	            byte[] data = new byte[packetLen];
	
	            PendingBlock block = new PendingBlock(data, data.length, timecode);
	            addPendingBlock(block);
	            
	            System.arraycopy(fragmentData.getBuffer(), fragmentData.getOffset(), data, 12, fragmentData.getLen());
			}
            else
            {
            	// STAP-A aggregation packet
	            int packetLen = 12 + 1 + (2 * pendingCount) + pendingSize;
	            byte[] data = new byte[packetLen];
	            
	            PendingBlock block = new PendingBlock(data, data.length, timecode);
	            addPendingBlock(block);
	            
	        	// STAP-A header byte: NAL type 24, with F and NRI left zero.
	        	data[12] = 24;
	        	
	            int pos = 1;
	            while (fragmentCount > 0)
	            {
	            	PacketFragment fragmentData = pendingFragments.remove(0);
	            	
	    			// Each unit is preceded by its length in 2 bytes, written with BufferUtils.
	    			BufferUtils.intToByteArray(fragmentData.getLen(), data, 12+pos, 2);
	    			pos += 2;
	    			
	    			System.arraycopy(fragmentData.getBuffer(), fragmentData.getOffset(), data, 12+pos, fragmentData.getLen());
	    		
	    			pos += fragmentData.getLen();
	    			fragmentCount--;
	            }
            }
		}
    }

    @Override
    public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
    {
    	// Queues nothing; both handlers write their pending blocks before they return.
    	return 0;
    }

    @Override
    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstVideoPacket, AMFPacket firstVideoPacketConfig, int mode, int timescale)
    {
        StringBuffer sdp = new StringBuffer();
        // A timescale that is not positive falls back to the 90 kHz video clock.
        if (timescale <= 0)
        	timescale = 90000;
        
        try
        {
            // Fixed fmtp prefix; the profile-level-id and parameter-set strings from the codec
            // config are appended below when they are not empty.
            String fmtpStr = Base64.substring("",1221/220);
        	String trackName = null;
        	String frameSizeStr = null;
        	double frameRate = 0;
        	boolean useDisplaySize = false;
        	
        	if (rtpTrack!=null)
        	{
        		RTPStream rtpStream = rtpTrack.getRTPStream();
        		if (rtpStream!=null)
        		{
        			IApplicationInstance appInstance = rtpStream.getAppInstance();
        			if (appInstance!=null)
        				useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.substring("", 244/56), useDisplaySize);
        		}
        	}

    		long videoTimecode = 0;
    		if (firstVideoPacket!=null)
    			videoTimecode = firstVideoPacket.getAbsTimecode();
        	
            H264CodecConfigParts h264CodecConfigParts = null;

    		// The codec config is parsed from offset 5, past the video tag header, and only when
    		// the packet holds at least 7 bytes.
    		if (firstVideoPacketConfig!=null && firstVideoPacketConfig.getSize() >= 7)
    		{	
				h264CodecConfigParts = H264Utils.breakApartAVCC(firstVideoPacketConfig.getData(), 5, firstVideoPacketConfig.getSize()-5);
				if (h264CodecConfigParts!=null)
				{
					// A decode failure is ignored, leaving frame rate at 0 and name and size null
					// so that the track fallback below applies.
					try
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(firstVideoPacketConfig.getData(), 5);
						if (codecConfigInfo!=null)
						{
							frameRate = codecConfigInfo.frameRate;
							
							if (useDisplaySize) {
								frameSizeStr = codecConfigInfo.displayWidth + "" + codecConfigInfo.displayHeight;  
								trackName = FileChunk.toString(17*57,"") + codecConfigInfo.displayHeight + "" + codecConfigInfo.displayWidth;
							}
							else {
								frameSizeStr = codecConfigInfo.width + "" + codecConfigInfo.height;  
								trackName = FileChunk.toString(24 - -60,"") + codecConfigInfo.height + "" + codecConfigInfo.width;
							}

						}
					}
					catch(Exception e)
					{}
					
					String profileLevelIdStr = h264CodecConfigParts.getProfileLevelIdStr();
					if (profileLevelIdStr.length()>0)
						fmtpStr += Base64.substring("",59-4)+profileLevelIdStr.toUpperCase();
					
					String spropParameterStr = h264CodecConfigParts.getSpropParameterSetsStr();
					if (spropParameterStr.length()>0)
						fmtpStr += Base64.substring("",50+73)+spropParameterStr;

				}
				
    		}

        	// we might not have video codec config
        	if ((trackName==null || frameSizeStr==null) && stream!=null)
        	{
        		RTPStream rtpStream = stream.getRTPStream();
        		if (rtpStream!=null)
        		{
        			RTPTrack videoTrack = rtpStream.getVideoTrack();
        			if (videoTrack!=null)
        			{

        				if (trackName==null)
        				{
		        			String trackInfo = videoTrack.getTrackInfo(Base64.substring("",5-37));
		        			if (trackInfo!=null)
		        				trackName = trackInfo;	
        				}
        				
            			if (frameSizeStr==null)
            			{
            				int width = videoTrack.getFrameWidth();
            				int height = videoTrack.getFrameHeight();
            				
        					if (useDisplaySize)
        					{
        						width = videoTrack.getDisplayWidth();
        						height = videoTrack.getDisplayHeight();
        					}
            				
            				if (width>0 && height>0)
            					frameSizeStr = width +""+ height;
            			}
        			}
        		}
        	}
    		

			int sdpTypeId = this.sdpTypeId;

    		// Appends the rtpmap line with payload type and timescale, then the fmtp line, then
    		// optional track name, frame size and frame rate lines.
    		sdp.append(Base64.substring("",43*63)
	        		+ sdpTypeId
	        		+ FileChunk.toString(1+18,"")
	        		+ timescale
	        		+ FileChunk.toString(1212/181,""));

    		sdp.append(Base64.substring("",-16 - -43)
            		+ sdpTypeId + " "
            		+ fmtpStr
            		+ Base64.substring("",6-26));
            
            if (trackName!=null)
            	sdp.append(FileChunk.toString(46-33,"")+ trackName + Base64.substring("",9+6));

            if (frameSizeStr!=null)
        		sdp.append(Base64.substring("",9*43)
                		+ sdpTypeId
                		+ " "
                		+ frameSizeStr + FileChunk.toString(837/126,""));
            
    		// The frame rate line is left out when the rate is unknown (0).
    		if (frameRate > 0)
    		{
        		sdp.append(FileChunk.toString(1118/230, "")
                		+ frameRate
                		+ Base64.substring("",306/68));
    		}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(new StringBuilder(FileChunk.toString(119-118,"")).append(e.toString()).toString());
        }
        
        // Always returns a result, even after an error, holding whatever SDP was appended before
        // the failure.
        RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
        rtpDescribeInfo.setSDPStr(sdp.toString());
        rtpDescribeInfo.setTimescale(timescale);
        rtpDescribeInfo.setSDPTypeId(this.sdpTypeId);
        return rtpDescribeInfo;
    }
    
    /**
     * Single path: reads each frame twice. The first pass counts the units and sizes one STAP-A
     * holding all of them. If there is more than one unit, none is larger than maxPacketSize and
     * the whole STAP-A fits, every unit goes into that one packet. Otherwise each unit is sent
     * alone or as FU-A fragments, and no partial groups are aggregated.
     */
    public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
    	int bytes = 0;
    	
    	// send rtcp
    	bytes += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, timecode);

    	try
    	{
	        if(amfPacket.getSize()>=9)
	        {
		    	//Adobe Video Tag
		        byte[] packetData = amfPacket.getData();
		        int packetSize = amfPacket.getSize();
		        
		    	int videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
		    	int avCType = amfPacket.getSecondByte();
		    	
		    	// H.264 packet that is not a NAL unit packet: keep the codec config
		    	if(videoCodec == 7 && avCType != 1)
		    	{	
		    		if (avCType == 0)
		    		{
			    		h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetSize-5);
			    		h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, 5); //update codec config
		    		}
		    	}
		    	else if(!FLVUtils.isVideoCodecConfig(amfPacket) ) // else process video data
		    	{
	    			int timecodeRTPOffset = rtpTrack.getTimescale();
	    			
	    			timecode = ((timecode+FLVUtils.getVideoTimecodeOffset(packetData)) * timecodeRTPOffset)/1000;
	    		
	    			lastTimecode = timecode;
	    			
    				int nalsize = 4;
    				if (h264CodecConfigInfo!=null)
    					nalsize = h264CodecConfigInfo.nalUnitLen;
    				
    				// True selects the one-STAP-A branch below.
    				boolean useSingleNALUModePacket = false;

    				int dataPos = 5;
    				int nalCount = 0;
    				
    				int bufferSize = 0;
    				boolean isLargePacket = false;
    				
    				// count the NAL units and the size of an aggregation packet holding them all
    				while(dataPos + nalsize <= packetSize)
    				{
    					int nalUnitLen = BufferUtils.byteArrayToInt(packetData, dataPos, nalsize);
    					dataPos += nalsize;
    					
    					if (nalUnitLen <= 0 || dataPos + nalUnitLen > packetSize)
    						break;
    					
    					nalCount++;
    					// Each unit adds its payload plus a 2-byte length field.
    					bufferSize += 2 + nalUnitLen;
    					if (nalUnitLen > maxPacketSize)
    						isLargePacket = true;
    					
    					dataPos += nalUnitLen;
    					if (dataPos >= packetSize)
    						break;
    				}

    				// E.g. units of 500 and 600 bytes give bufferSize 1104, and 1105 <= 1360, so
    				// one packet of 12 + 1 + 1104 bytes; a lone unit is never aggregated.
    				if (!isLargePacket && nalCount>1 && bufferSize + 1 <= maxPacketSize)
    					useSingleNALUModePacket = true;
    				
    				if (useSingleNALUModePacket)
    				{
        				byte[] data = new byte[12 + 1 + bufferSize];

        				addPendingBlock( new PendingBlock(data, data.length, timecode) );
        				
        				int pos = 0;
        				dataPos = 5;

        				data[12+pos] = 24; // STAP-A aggregation packet
        				pos += 1;
        				
        				// Re-reads the same prefixes with the same stop rules as the first pass,
        				// so the buffer is filled exactly to bufferSize.
        				while(dataPos + nalsize <= packetSize)
        				{
        					int nalUnitLen = BufferUtils.byteArrayToInt(packetData, dataPos, nalsize);
        					dataPos += nalsize;
        					
        					if (nalUnitLen <= 0 || dataPos + nalUnitLen > packetSize)
        						break;
        					
        	    			BufferUtils.intToByteArray(nalUnitLen, data, 12+pos,2);
        	    			pos += 2;
        	    			
	    					System.arraycopy(packetData, dataPos, data, 12+pos, nalUnitLen);
        	                
	    					pos += nalUnitLen;
        					dataPos += nalUnitLen;
        					if (dataPos >= packetSize)
        						break;
        				}
    				}
    				else
    				{
	    				dataPos = 5;
	    				
	    				while(dataPos + nalsize <= packetSize)
	    				{					
	    					int nalUnitLen = BufferUtils.byteArrayToInt(packetData, dataPos, nalsize);
	    					dataPos += nalsize;
					
		    				if (nalUnitLen <= 0 || dataPos + nalUnitLen > packetSize)
		    					break;
		    				
		    				// Units that fit go out whole, with the original NAL header as the
		    				// payload's first byte.
		    				if (nalUnitLen <= maxPacketSize)
		    				{
				    			// single NAL unit packet
		    					int rtpheader = 12;
		    					byte[] data = new byte[rtpheader+nalUnitLen];
		    					
				    			PendingBlock block = new PendingBlock(data, data.length, timecode);
					            addPendingBlock(block);
					            
			    				System.arraycopy(packetData, dataPos , data, rtpheader, nalUnitLen);
		    				}
		    				else
		    				{
				    			// FU-A fragmentation
				    			int vstart = 1;
				    			// NAL Header NAL Unit byte
				    			byte nal0 = packetData[dataPos];
				    			int fragmentIndex = 0;
				    			
				    			do
				    			{
				    				// Every fragment but the last carries maxPacketSize - 2 bytes.
				    				int len = maxPacketSize - 2;
				    				if (vstart + len > nalUnitLen)
				    					len = nalUnitLen - vstart;
				    				
				    				int blockLen = 14 + len;
				    				byte[] fuaData = new byte[blockLen];
				    				
					    			PendingBlock block = new PendingBlock(fuaData, blockLen, timecode);
						            addPendingBlock(block);
						            
						            // FU-A indicator and header
						            fuaData[12] = (byte)(nal0 & 0xE0 | 0x1C);
						            fuaData[13] = (byte)((fragmentIndex==0 ? 0x80 : 0x00) | (vstart+len>=nalUnitLen ? 0x40 : 0x00) | nal0 & 0x1F);
						            
				    				System.arraycopy(packetData, dataPos + vstart, fuaData, 14, len);
				    				
				    				fragmentIndex++;
				    				vstart += len;
				    			}
				    			while (vstart < nalUnitLen);
			    			}
			    			
		    				dataPos += nalUnitLen;
		    				if (dataPos >= packetSize)
		    					break;
	    				}
    				}
        			bytes += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
		    	}
	        }
    	}
		catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(new StringBuilder(FileChunk.toString(19 - -14,"")).append(e.toString()).toString());
            e.printStackTrace();
        }
    	return bytes;
    }
    
    
}
