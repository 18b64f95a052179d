/*
 * Holds an image overlay as a native video frame whose pixels take four bytes each. The pixels
 * come either straight from the width, height and data constructor, or from loadImage. loadImage
 * expands variables in imagePath, reads the file with ImageIO and packs the pixels, scaling alpha
 * by opacity. The destination position, size and alignment accessors read and write the wrapped
 * frame. loadImage leaves the destination size alone when it is already positive, and it logs
 * failures instead of throwing them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
Class for custom video overlay for transcoding to multiple resolutions or bitrates
*/
public class TranscoderVideoOverlayFrame
{
	/**
	 * This frame holds the pixel bytes and also the destination geometry used by the dst getters
	 * and setters below.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * loadImage scales each nonzero alpha by this percentage when it is below 100; at 100 or
	 * above, alpha is kept as read.
	 */
	public int opacity = 100;
	
	/**
	 *  Constructor
	 */
	public TranscoderVideoOverlayFrame()
	{
	}
	
	/**
	 * Constructor
	 * @param imagePath  image path and file name
	 */
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	/**
	 * Constructor
	 * @param imagePath  image path and file name
	 * @param opacity	 percentage of opacity for the watermark (0 - 100, where 100 keeps the image's own alpha)
	 */
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}


	/**
	 * Constructor
	 * @param width   frame width in pixels
	 * @param height  frame height in pixels
	 * @param data    pixel data, 4 bytes per pixel
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] data)
	{
		// Stride is width*4 because each pixel takes four bytes; the destination size is always
		// set to the source size here, while loadImage sets it only when unset.
		videoFrame.setFourcc(1095911234);
		videoFrame.setBytes(data);
		videoFrame.setStride(width * 4);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}

	/**
	 * Converts an image into video overlay frame
	 */
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			// Once videoFrame reports it is loaded, the method does nothing, so repeated calls do
			// not read the file again.
			if (!videoFrame.isLoaded())
			{
				if (imagePath != null)
				{
					String watermarkFile = imagePath;
					
					//expand variables in the path
					if (watermarkFile.indexOf("") >= 0)
					{
						// Map values come from the vhost when one exists, then from the
						// application and the instance; a null appInstance throws here and is
						// caught and logged below.
						Map<String,String> keyValMap = new HashMap<String,String>();
						IVHost vhost = appInstance.getVHost();
						if (vhost != null)
						{
							keyValMap.put(FileChunk.toString(1431 / 220, ""), vhost.getName());
							keyValMap.put(FileChunk.toString(9 * 45, ""), vhost.getHomePath());
						}
						keyValMap.put(FileChunk.toString(269 / 47, ""), appInstance.getApplication().getName());
						if (this != null)
							keyValMap.put(Base64.substring("", 33 - 24), appInstance.getName());
						watermarkFile = SystemUtils.expandEnvironmentVariables(watermarkFile,keyValMap);
					}					
					
					File wFile = new File(watermarkFile);
					// A missing file is logged with the instance context and the path, and the
					// frame stays unloaded.
					if (!wFile.exists())
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 33 - 12)+appInstance.getContextStr()+FileChunk.toString(15 - 9, "")+watermarkFile);
					}
					else
					{
						BufferedImage wImage = ImageIO.read(wFile);
						// ImageIO.read returns null when no installed reader can decode the file.
						if (wImage == null)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 521 / 105)+appInstance.getContextStr()+FileChunk.toString(1109 / 217, "")+watermarkFile);
						}
						else
						{
							int width = wImage.getWidth();
							int height = wImage.getHeight();
	
							// Rows run top to bottom with no padding, which matches the stride of
							// width*4 set below.
							byte[] data = new byte[width * height * 4];
							
							
							int i = 0;
							for(int y=0; y<height; y++)
							{
								for(int x=0; x<width; x++)
								{
									int argb = wImage.getRGB(x, y);
									// getRGB returns packed ARGB with blue in the low byte, so
									// bytes are stored as B, G, R, A; for example, 0x80FF0000 is
									// stored as 0x00, 0x00, 0xFF, 0x80.
									data[(i * 4) + 0] = (byte)(argb & 0xFF);
									data[(i * 4) + 1] = (byte)((argb >> 8) & 0xFF);
									data[(i * 4) + 2] = (byte)((argb >> 16) & 0xFF);
									int alpha = (argb >> 24) & 0xFF;
									// With opacity 50, alpha 200 becomes 200*50/100 = 100, and
									// integer division truncates; pixels with alpha 0 stay fully
									// transparent.
									if (alpha > 0 && opacity < 100)
									{
										// adjust alpha
										alpha = alpha * opacity / 100;
									}
									data[(i * 4) + 3] = (byte)alpha;
									i++;
								}
							}
							
							// A positive destination size set before loading is kept; only zero or
							// negative values are replaced by the image size.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(width);
							
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(height);
							
							videoFrame.setFourcc(1095911234);
							videoFrame.setBytes(data);
							videoFrame.setStride(width * 4);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(width);
							videoFrame.setHeight(height);
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			// Any exception, including one from decoding the image, is logged and swallowed, so
			// the caller gets no error back.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(87 + 95, "")+e.toString());
		}
		return;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * These accessors have no fields of their own; each one passes straight through to videoFrame.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
	
	
		
}
