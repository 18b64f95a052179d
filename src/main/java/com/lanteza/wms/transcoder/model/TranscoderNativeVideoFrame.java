package com.lanteza.wms.transcoder.model;

/**
 * A picture passed to or from the native session: its pixels (bytes, in the fourcc layout, rows stride bytes
 * apart from frameStartOffset) and where it is placed in the destination frame.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	/**
	 * The source layout fields have setters only, while the destination placement fields can also
	 * be read back.
	 */
	private int fourcc = 0;
	private int width = 0;
	private int height = 0;
	private int stride = 0;
	private int frameStartOffset = 0;
	private int dstX = 0;
	private int dstY = 0;
	private int dstWidth = 0;
	private int dstHeight = 0;
	private int dstAlign = 0;

	public boolean isLoaded()
	{
		// A frame counts as loaded only with pixels and a positive width and height. Stride and
		// fourcc are not checked.
		return bytes != null && width > 0 && height > 0;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
