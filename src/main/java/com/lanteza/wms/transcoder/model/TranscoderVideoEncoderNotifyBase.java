package com.lanteza.wms.transcoder.model;

public class TranscoderVideoEncoderNotifyBase implements ITranscoderVideoEncoderNotify
{
    
    /**
     * Called before a video frame is encoded.
     */
    public void onBeforeEncodeFrame(TranscoderSessionVideoEncode encodeSession, TranscoderStreamDestinationVideo videoDestination, long frameIndex)
    {
        
    }
    
    /**
     * Called after a video frame has been encoded.
     */
    public void onAfterEncodeFrame(TranscoderSessionVideoEncode encodeSession, TranscoderStreamDestinationVideo videoDestination, long frameIndex)
    {
        
    }

}
