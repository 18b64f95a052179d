/*
 * Works out the actual output frame size from a requested TranscoderVideoFrameSize and the real
 * source dimensions, and records the frame index it applies to. The actual size starts as the
 * requested size and is rewritten by calculateActualSize according to the fit mode, then rounded
 * up to even values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
    private TranscoderVideoFrameSize frameSize = null;
    /**
     * -1 until setFrameIndex is called.
     */
    private long frameIndex = -1;
    private long actualWidth = -1;
    private long actualHeight = -1;
    
	/**
	 * frameSize must not be null, because its width and height are read at once as the starting
	 * actual size.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
    {
        this.frameSize = frameSize;
        this.actualWidth = frameSize.width;
        this.actualHeight = frameSize.height;
    }
    
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(Base64.substring("", 790 / 204));
        buff.append(Base64.substring("", 110 + 55)+frameIndex+Base64.substring("", 106 - 26));
        // toString tolerates a null frame size, which setVideoFrameSize allows, but
        // calculateActualSize does not.
        buff.append(FileChunk.toString(95 + 121, "")+(frameSize == null?Base64.substring("", 15 * 63):frameSize.width+""+frameSize.height)+Base64.substring("", 733 / 166));
        buff.append(Base64.substring("", 9 * 31)+actualWidth+""+actualHeight+FileChunk.toString(330 / 51, ""));
        buff.append(Base64.substring("", 33 * 11)+(frameSize == null?FileChunk.toString(42 + 1, ""):TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode))+FileChunk.toString(17 * 27, ""));
        buff.append(Base64.substring("", -39 - 15)+(frameSize == null?FileChunk.toString(42 + 1, ""):TranscoderStreamUtils.fourccToString(frameSize.getFourcc())));
        buff.append("");
        return buff.toString();
    }

    
    /**
     * Only the dimensions named by the fit mode are rewritten; others keep earlier values. For
     * example, with FITWIDTH, a requested width of 640 and a 1920x1080 source, the height becomes
     * 640*1080/1920 = 360 and the width stays 640.
     */
    public void calculateActualSize(long srcActualWidth, long srcActualHeight)
    {
        int[] crop = frameSize.getCrop();
        int[] srcRect = frameSize.getSrcRect();
        
        long sourceWidth = srcActualWidth;
        long sourceHeight = srcActualHeight;
        // Crop wins over srcRect when both are set. For example, a 1920x1080 source with crop
        // {0,0,60,60} gives an effective source of 1920x960.
        if (crop != null)
        {
            // left, right, top, bottom
            sourceWidth = sourceWidth - crop[0] - crop[1];
            sourceHeight = sourceHeight - crop[2] - crop[3];
            // Clamping to 1 keeps the aspect-ratio divisions below from dividing by zero when the
            // crop or rectangle is larger than the source.
            if (sourceWidth <= 0)
                sourceWidth = 1;
            if (sourceHeight <= 0)
                sourceHeight = 1;
        }
        else if (srcRect != null)
        {
            // Only the rectangle's width and height matter here; its x and y do not change the
            // size.
            sourceWidth = srcRect[2];
            sourceHeight = srcRect[3];
            if (sourceWidth <= 0)
                sourceWidth = 1;
            if (sourceHeight <= 0)
                sourceHeight = 1;
        }
        switch(frameSize.fitMode)
        {
            // Keeps the requested width and height unchanged.
            case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
                // 1 - exactly
                break;

            case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
                // 2 - calculate height from width (maintain aspect ratio)
                actualHeight = (frameSize.width * sourceHeight) / sourceWidth;
                break;

            case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
                // 3 - calculate width from height (maintain aspect ratio)
                actualWidth = (frameSize.height * sourceWidth) / sourceHeight;
                break;

            case TranscoderStream.FRAMESIZE_FITMODE_CROP:
                // NOT IMPLEMENTED
                break;
            case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
                // NOT IMPLEMENTED
                break;
            // Uses the effective source size after crop or rectangle, not the raw source size.
            case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
                // 6 - use source frame size as output size
                actualWidth = sourceWidth;
                actualHeight = sourceHeight;
                break;
        }
        
        // round width and height up to even values
        int scale = 2;
        // Odd positive values go up by one, for example 855 becomes 854 + 2 = 856. Even values are
        // left as they are.
        actualWidth = (actualWidth/scale)*scale + (actualWidth%scale > 0 ? scale : 0);
        actualHeight = (actualHeight/scale)*scale + (actualHeight%scale > 0 ? scale : 0);
        
        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
        if (logger.isDebugEnabled())
        {
            // Built only when debug logging is enabled, so the string concatenation is skipped
            // otherwise.
            logger.debug(FileChunk.toString(59 * 15, "")+frameIndex+Base64.substring("", 25 - -63)+sourceWidth+""+sourceHeight+Base64.substring("", 310 / 100)+actualWidth+""+actualHeight);
        }
    }
    
    
    public TranscoderVideoFrameSize getVideoFrameSize()
    {
        return frameSize;
    }

    /**
     * Replacing the frame size does not recompute the actual size; calculateActualSize must be
     * called again.
     */
    public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
    {
        this.frameSize = frameSize;
    }

    public long getFrameIndex()
    {
        return frameIndex;
    }

    public void setFrameIndex(long frameIndex)
    {
        this.frameIndex = frameIndex;
    }

    public long getActualWidth()
    {
        return actualWidth;
    }

    public void setActualWidth(long actualWidth)
    {
        this.actualWidth = actualWidth;
    }

    public long getActualHeight()
    {
        return actualHeight;
    }

    public void setActualHeight(long actualHeight)
    {
        this.actualHeight = actualHeight;
    }
    
}
