/*
 * Describes a requested output frame: target width and height, how to fit the source into them,
 * pixel format, and an optional crop or source rectangle. TranscoderVideoFrameSizeHolder reads
 * these fields to work out the actual output size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
    protected int width = 0;
    protected int height = 0;
    /**
     * The field defaults are always overwritten, since the only constructor sets every field.
     */
    protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
    protected int fourcc = TranscoderStream.FOURCC_YV12;
    // crop = left, right, top, bottom
    protected int[] crop = null;
    // rect=x,y,w,h
    protected int[] srcRect = null;


    public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
    {
        this.width = width;
        this.height = height;
        this.fitMode = fitMode;
        this.fourcc = fourcc;
        // The crop and srcRect arrays are stored by reference, so later changes to the caller's
        // arrays show through here. Either one may be null to mean not used.
        this.crop = crop;
        this.srcRect = srcRect;
    }
    
    /**
     * Appends the crop and source-rectangle values only when they are set, and expects each array
     * to have at least four elements.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(FileChunk.toString(-7 - 35, ""));
        buff.append(Base64.substring("", 2 + 40)+width+""+height+"");
        buff.append(FileChunk.toString(1356 / 245, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+FileChunk.toString(30 + 11, ""));
        buff.append(Base64.substring("", -32 - 8)+TranscoderStreamUtils.fourccToString(fourcc)+"");
        
        if (crop != null)
            buff.append(Base64.substring("", 3 * 35)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
        if (srcRect != null)
            buff.append(FileChunk.toString(41 * 33, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
        
        buff.append("");
        return buff.toString();
    }
    
    public int getWidth()
    {
        return width;
    }
    
    public void setWidth(int width)
    {
        this.width = width;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public void setHeight(int height)
    {
        this.height = height;
    }
    
    public int getFitMode()
    {
        return fitMode;
    }
    
    public void setFitMode(int fitMode)
    {
        this.fitMode = fitMode;
    }
    
    public int getFourcc()
    {
        return fourcc;
    }

    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }

    public int[] getCrop()
    {
        return crop;
    }

    public void setCrop(int[] crop)
    {
        this.crop = crop;
    }

    public int[] getSrcRect()
    {
        return srcRect;
    }

    public void setSrcRect(int[] srcRect)
    {
        this.srcRect = srcRect;
    }
}
