/*
 * Turns an RTCP SDES report into a timed data message on the track's media stream. When the
 * track's RTP stream has SDES events turned on, onSDES copies every received item into an AMF
 * mixed array. It serializes that array after a leading string item and writes the result as one
 * data packet on the stream, holding the RTP stream's lock. The timecode provider passed to
 * setTimecodeProvider is only stored here.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;
import java.util.Set;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider= null;
	
    public RTCPEventHandlerGeneric()
    {
    }

    
    public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
    {
    	this.timecodeProvider = timecodeProvider;
    }
	
	public void onSDES(RTPTrack track, long ssrc, Map<String,String> sdesItems)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				// create payload
				AMFDataMixedArray item1 = new AMFDataMixedArray();
				
				Set<String> keys = sdesItems.keySet();
				for(String key: keys)
					item1.put(key, new AMFDataItem(sdesItems.get(key)));
				

				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.substring("", 5 + 45)));
				dataList.add(item1);
				
				byte[] buff = dataList.serialize();

				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && buff != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						// The packet is stamped with the later of the last audio and video
						// timecodes, so it sits at the current end of the stream. If neither
						// timecode is positive yet, the event is not written at all.
						long ts = Math.max(stream.getAudioTC(),stream.getVideoTC());
						if (ts > 0)
						{
							// The type, timecode and size must be set before startDataPacket, and
							// the bytes are added only after it.
							stream.setDataType(18);
							stream.setDataTC(ts, true);
							stream.setDataSize(buff.length);
							stream.startDataPacket();
							stream.addDataData(buff, 0, buff.length);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged and swallowed, so RTCPHandler.notifyEventSDES still goes on
			// to any later listeners.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.toString(33 - -21, "")+e.toString());
			e.printStackTrace();
		}
	}
}
