/*
 * Builds one serialized AMF metadata message describing an RTP stream and its tracks. Each track
 * gets its own object in an array, while audio and video properties are copied straight into a
 * shared top-level mixed array. Stream info and stream attributes are copied into a nested object,
 * skipping null values. The message is a list of a fixed string item followed by that mixed array,
 * serialized to bytes; any exception is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
    public RTPMetadataProviderGeneric()
    {
    }
    
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if any step below throws, so callers must be ready for a null packet.
		byte[] data = null;
		
		try
		{
			AMFDataMixedArray payload = new AMFDataMixedArray();
			
			AMFDataArray tlist = new AMFDataArray();
			for(String trackName:rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				// Each track object holds the track timescale, a fixed string value and a
				// one-element array whose object carries the sample type.
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.toString(93 - 65, ""), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.substring("", 47 * 55), new AMFDataItem(Base64.substring("", 42 + 31)));
				
				AMFDataArray sdl = new AMFDataArray();
				AMFDataObj sdl1 = new AMFDataObj();
				sdl1.put(FileChunk.toString(-51 - 54, ""), new AMFDataItem(track.getSampleType()));
				sdl.add(sdl1);
				
				int trackBitrate = track.getBitrate();
				trackObj.put(Base64.substring("", -16 - -46), sdl);
				
				// Audio and video values are written to the shared payload, not the track object,
				// so a later track of the same kind replaces the values of an earlier one under
				// the same keys.
				if (track.isAudio())
				{
					payload.put(FileChunk.toString(501 / 101, ""), new AMFDataItem(track.getChannelCount()));
					payload.put(Base64.substring("", 753 / 120), new AMFDataItem(track.getTimescale()));
					payload.put(Base64.substring("", 631 / 116), new AMFDataItem(Base64.substring("", 971 / 159)));
					// Written only when positive, divided by 1024 with integer division: 128000
					// gives 125, and 1000 gives 0.
					if (trackBitrate > 0)
						payload.put(Base64.substring("", 51 + 89), new AMFDataItem(trackBitrate / 1024));

				}
				
				if (track.isVideo())
				{
					payload.put(FileChunk.toString(5 * 15, ""), new AMFDataItem(track.getDisplayWidth()));
					payload.put(Base64.substring("", 57 + 31), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are each written a second time under another key,
					// then frame size follows under its own keys.
					payload.put(FileChunk.toString(800 / 122, ""), new AMFDataItem(track.getDisplayWidth()));
					payload.put(FileChunk.toString(29 * 15, ""), new AMFDataItem(track.getDisplayHeight()));
					payload.put(Base64.substring("", 277 / 48), new AMFDataItem(track.getFrameWidth()));
					payload.put(FileChunk.toString(48 + 25, ""), new AMFDataItem(track.getFrameHeight()));
					payload.put(FileChunk.toString(15 * 3, ""), new AMFDataItem(Base64.substring("", 529 / 98)));
					if (trackBitrate > 0)
						payload.put(FileChunk.toString(-62 - 29, ""), new AMFDataItem(trackBitrate / 1024));
				}
				
				tlist.add(trackObj);
			}
			
			// Added after the loop, so the array holds one object per name returned by
			// getTrackNames, in that order.
			payload.put(FileChunk.toString(1400 / 216, ""), tlist);
			
			AMFDataObj streamObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for(String key : streamInfo.keySet())
			{
				String val = streamInfo.get(key);
				// Null values are skipped rather than serialized; the attribute loop below applies
				// the same rule.
				if (val == null)
					continue;

				streamObj.put(key, new AMFDataItem(val));
			}
			
			AMFDataObj extProperties = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			for(String key : streamAttributes.keySet())
			{
				String val = streamAttributes.get(key);
				if (val == null)
					continue;

				extProperties.put(key, new AMFDataItem(val));
			}

			// The attributes object is nested inside the stream object, which then goes into the
			// payload under its own key.
			streamObj.put(FileChunk.toString(1541 / 248, ""), extProperties);

			payload.put(FileChunk.toString(620 / 174, ""), streamObj);

			// The fixed string item must come first and the payload second; the result is that
			// two-element list.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.substring("", 125 - 47)));
			list.add(payload);
			
			data = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(533 / 175, "") + e.toString());
			e.printStackTrace();
		}
		
		return data;
	}	
}
