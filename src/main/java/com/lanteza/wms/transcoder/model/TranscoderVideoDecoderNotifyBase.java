package com.lanteza.wms.transcoder.model;

public class TranscoderVideoDecoderNotifyBase implements ITranscoderVideoDecoderNotify
{
    
    /**
     * Called before a video frame is decoded.
     */
    public void onBeforeDecodeFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex)
    {
        
    }
    
    /**
     * Called after a video frame has been decoded.
     */
    public void onAfterDecodeFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex)
    {
        
    }
    
    /**
     * Called before a video frame is scaled.
     */
    public void onBeforeScaleFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex)
    {
        
    }
    
    /**
     * Called after a video frame has been scaled.
     */
    public void onAfterScaleFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex)
    {
        
    }
    
}
