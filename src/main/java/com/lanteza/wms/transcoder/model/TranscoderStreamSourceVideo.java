/*
 * Decode-side video settings for a stream: pixel format, GPU id, deinterlace flag and a map of
 * decoder parameters that init fills in from the flag and the source properties. It also queues
 * overlay frames and frame-grab requests from other threads. The decoding side drains these queues
 * with the getAndClear methods, and the availability checks let it skip work when nothing is
 * pending. Both queues share one lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
    public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";
    
    // default pixel format is YV12
	private int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * -1 is the starting value; the shown code never uses it except through the getter and setter.
	 */
	private int gpuId = -1;
	/**
	 * Returned as the live map by getEncodingParameters, so changes callers make to it affect the
	 * decoder parameters directly.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
    private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    private Object overlayLock = new Object();
    private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
    
	public TranscoderStreamSourceVideo()
	{
	}

	/**
	 * The deinterlace flag is copied into the parameter map here, so setDeinterlace must be called
	 * before init for it to take effect.
	 */
	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		WMSProperties props = transcoderStream.getSource().getProperties();
		
		// A parameter is added only when this key is missing, so a value already set through
		// addEncodingParameter is kept.
		if (!encodingParameters.containsKey(FileChunk.toString(838 / 222, "")))
			encodingParameters.put(Base64.substring("", 18 + 55), deinterlace?"1":"0");
		
		// Reads the flag from the source properties, falling back to the current field value when
		// the property is absent.
		logDecodingParameters = props.getPropertyBoolean(Base64.substring("", 815 / 118), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
	    encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}
	
	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() 
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters) 
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	/**
	 * A later overlay with the same id replaces the pending one.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
	    synchronized(overlayLock)
	    {
	        Integer icid = new Integer(id);
	        overlays.put(icid, overlayFrame);
	    }
	}
	
    /**
     * Stores a null frame instead of removing the entry, so the clear itself stays pending:
     * isOverlayAvailable returns true and the drained map delivers id to null.
     */
    public void clearOverlay(int id)
    {
        synchronized(overlayLock)
        {
            Integer icid = new Integer(id);
            overlays.put(icid, null);
        }
    }

    public boolean isOverlayAvailable()
	{
	    boolean overlayAvailable = false;
        synchronized(overlayLock)
        {
            overlayAvailable = overlays.size() > 0; 
        }
        return overlayAvailable;
	}
	
    /**
     * Hands over a snapshot and empties the queue in one locked step, so each pending overlay is
     * delivered exactly once.
     */
    public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
    {
        Map<Integer, TranscoderVideoOverlayFrame> tempOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
        synchronized(overlayLock)
        {
        	tempOverlays.putAll(overlays);
            overlays.clear();
        }
        return tempOverlays;
    }
    
    @Override
    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
    {
        synchronized(overlayLock)
        {
            frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
        }
    }
    
    @Override
    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
    {
        synchronized(overlayLock)
        {
            // Uses the same lock as the overlays, so grab requests and overlay updates are
            // serialized against each other.
            frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
        }
    }
    
    public boolean isFrameGrabAvailable()
    {
        boolean frameGrabAvailable = false;
        synchronized(overlayLock)
        {
            frameGrabAvailable = frameGrabs.size() > 0; 
        }
        return frameGrabAvailable;
    }
    
    /**
     * Drains the frame-grab queue atomically; requests added after this call wait for the next
     * drain.
     */
    public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
    {
        List<TranscoderFrameGrabHolder> tempFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
        synchronized(overlayLock)
        {
        	tempFrameGrabs.addAll(frameGrabs);
        	frameGrabs.clear();
        }
        return tempFrameGrabs;
    }
    
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

}
