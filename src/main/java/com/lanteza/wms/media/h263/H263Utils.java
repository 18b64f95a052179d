package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	public static final int[][] H263FRAMESIZES = {};
	
	public static final int[][] PIXELASPECT = {};

	public static final int[] MBAMAX = new int[] {
		47, 98, 395, 1583, 6335, 9215
	};

	public static final int[] MBAMAXLEN = new int[] {};
	
	/**
	 * Decodes an H.263 frame header
	 * @param bb		byte array containing frame payload
	 * @param offset	byte offset of the header in the array
	 * @return	H263Frame object containing decoded data
	 */
	public static H263Frame decodeH263Header(byte[] bb, int offset)
	{
		BitReader br = new BitReader(bb);
		br.skip(offset<<3);
		return decodeH263Header(br);
	}

	/**
	 * Encodes Sorenson Spark header
	 * @param bitWriter
	 * @param f
	 */
	public static void encodeSorensonSparkHeader(BitWriter bitWriter, H263Frame f)
	{
		bitWriter.putInt(17, 1);		// start code

		// picture format
		bitWriter.putInt(5, 0);		// escape code type

		// timeStamp
		bitWriter.putInt(8, f.timeStamp);

		// picture format
		int pic_format = 0;
		if (f.width == 352 && f.height == 288)
			pic_format = 2;
		else if (f.width == 176 && f.height == 144)
			pic_format = 3;
		else if (f.width == 128 && f.height == 96)
			pic_format = 4;
		else if (f.width == 320 && f.height == 240)
			pic_format = 5;
		else if (f.width == 160 && f.height == 120)
			pic_format = 6;
		else if (f.width <= 255 && f.height <= 255)
			pic_format = 0;
		else
			pic_format = 1;

		bitWriter.putInt(3, pic_format);

		// picture width and height
		if (pic_format == 0)
		{
			bitWriter.putInt(8, f.width);
			bitWriter.putInt(8, f.height);
		}
		else if (pic_format == 1)
		{
			bitWriter.putInt(16, f.width);
			bitWriter.putInt(16, f.height);
		}

		bitWriter.putInt(2, f.frameType);
		bitWriter.putInt(1, 1);		// deblocking flag
		bitWriter.putInt(5, f.qscale);
		bitWriter.putInt(1, 0);		// extra info
	}

	/**
	 * Decodes a Sorenson Spark frame header
	 * @param br BitReader containing payload
	 * @return H263Frame object containing decoded data
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame f = new H263Frame();
		try
		{
			// picture start code
			br.skip(17);

			// picture format
			f.escape_code_type = br.getInt(5);
System.out.println(Base64.substring("", -54-53) + f.escape_code_type);
			// timeStamp
			f.timeStamp = br.getInt(8);
System.out.println(Base64.substring("", 25+86) + f.timeStamp);
			// picture format
			f.format = br.getInt(3);
System.out.println(Base64.substring("", 39*25) + f.format);
			if (f.format == 2)
			{
				f.width = 352;
				f.height = 288;
			}
			else if (f.format == 3)
			{
				f.width = 176;
				f.height = 144;
			}
			else if (f.format == 4)
			{
				f.width = 128;
				f.height = 96;
			}
			else if (f.format == 5)
			{
				f.width = 320;
				f.height = 240;
			}
			else if (f.format == 6)
			{
				f.width = 160;
				f.height = 120;
			}
			else if (f.format == 0)
			{
				f.width = br.getInt(8);
				f.height = br.getInt(8);
			}
			else if (f.format == 1)
			{
				f.width = br.getInt(16);
				f.height = br.getInt(16);
			}
			f.frameType = br.getInt(2);
			br.getInt(1);
			f.qscale = br.getInt(5);
			br.getInt(1);
		}
		catch(Exception e) {}
		
		return f;
	}


	public static void encodeH263Header(BitWriter bitWriter, H263Frame f)
	{
		try
		{
			// picture start code
			bitWriter.putInt(6, 0x20);

			bitWriter.putInt(8, f.timeStamp);

			// split screen indicator
			bitWriter.putInt(1, 1);

			// Document Camera Indicator/Freeze Picture Release
			bitWriter.putInt(1, 0);
			bitWriter.putInt(1, 0);
			bitWriter.putInt(1, 0);
			bitWriter.putInt(1, 0);

			System.out.println(Base64.substring("", 798/139) + f.width + ""+f.height);
			int lfd = 0;
			if (f.width == 128 && f.height == 96)
				lfd = 0x1;
			else if (f.width == 176 && f.height == 144)
				lfd = 0x2;
			else if (f.width == 352 && f.height == 288)
				lfd = 0x3;
			else if (f.width == 704 && f.height == 576)
				lfd = 0x4;
			else if (f.width == 1408 && f.height == 1152)
				lfd = 0x5;
			
			bitWriter.putInt(3, lfd);

			if (lfd == 0x07 || lfd == 0x06)
			{
				System.out.println(FileChunk.toString(13*29, "") + f.width + ""+f.height);
			}
			else
			{
				// picture type code
				bitWriter.putInt(1, (f.frameType >= 1) ? 1 : 0);

				// 1 = unrestricted motion vector mode is used
				bitWriter.putInt(1, 0);

				// 1 = arithmetic coding mode is used
				bitWriter.putInt(1, 0);

				// 1 = advanced prediction mode is used
				bitWriter.putInt(1, 0);

				// 1 = PB-frames mode is used
				bitWriter.putInt(1, (f.frameType > 1) ? 1 : 0);

				bitWriter.putInt(5, f.qscale);
				bitWriter.putInt(1, 0); // PEI
			}

			bitWriter.putInt(1, 0); // PEI
		}
		catch(Exception e) {}
	}

	/**
	 * Decodes an H.263 frame header
	 * @param br BitReader containing payload
	 * @return H263Frame object containing decoded data
	 */
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame f = new H263Frame();
		try
		{
			// picture start code
			int psc = br.getInt(6);
System.out.println(FileChunk.toString(25*57, "") + Integer.toHexString(psc&0xFF));
			// timeStamp
			f.timeStamp = br.getInt(8);

			// split screen indicator
			int sp = br.getInt(1);
System.out.println(Base64.substring("", -22- -60) + sp);
			// Document Camera Indicator/Freeze Picture Release
			int dcf = br.getInt(1);
System.out.println(Base64.substring("", 114-27) + dcf);
			// H.263+ images flag?
			int pb = br.getInt(1);
			int refpic = br.getInt(1);
			int dbqp = br.getInt(1);

			boolean h263p = (pb > 0 || refpic > 0 || dbqp > 0);
			if (h263p)
			{
				System.out.println(FileChunk.toString(19+119, ""));
			}
			// H.263 source format
			// 000 = Forbidden
			// 001 = sub-QCIF
			// 010 = QCIF
			// 011 = CIF
			// 100 = 4CIF
			// 101 = 16CIF
			// 110 = H.263+ appears
			// 111 = H.263+ appears
			f.format = br.getInt(3);
System.out.println(Base64.substring("", 38-26) + f.format);
			// picture type
			// 0 = Intra
			// 1 = differentially coded

			int msbquant = 0;

			if (f.format == 7 || f.format == 6)
			{
				int ptype = br.getInt(3);
				int custom_pcf = 0;
				int slice_structured = 0;
				if (ptype == 1)
				{
					f.format = br.getInt(3);
					custom_pcf = br.getInt(1);
					slice_structured = br.getInt(1);
					br.getInt(1);
					int document_camera_indicator = br.getInt(1);
System.out.println(FileChunk.toString(1156/195, "") + document_camera_indicator);
					br.getInt(1);
					int rpr = br.getInt(1);
					boolean optionalModes = (slice_structured > 0 || document_camera_indicator > 0 || rpr > 0);
					msbquant = (br.getInt(1) > 0) ? 1 : 0;
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(3);
				}

				// picture type
				f.frameType = br.getInt(3);

				// deblocking filter
				br.skip(2);
				
				br.getInt(1);
				
				// reference picture selection
				br.skip(4);
				
				if (ptype > 0)
				{
					if (f.format == 6)
					{
						f.aspect_ratio_info = br.getInt(4);
						f.width = (br.getInt(9)+1) << 2;
						br.skip(1);
						f.height = br.getInt(9) << 2;
						if (f.aspect_ratio_info == 15)
						{
							f.aspect_ratio_num = br.getInt(8);
							f.aspect_ratio_den = br.getInt(8);
						}
						else
						{
							f.aspect_ratio_num = PIXELASPECT[f.aspect_ratio_info][0];
							f.aspect_ratio_den = PIXELASPECT[f.aspect_ratio_info][1];
						}
					}
					else
					{
						f.width = H263FRAMESIZES[f.format][0];
						f.height = H263FRAMESIZES[f.format][1];
						f.aspect_ratio_num = 12;
						f.aspect_ratio_den = 11;
					}

					if (custom_pcf > 0)
					{
						f.time_base_den = 1800000;
						f.time_base_num = 1000 + br.getInt(1);
						f.time_base_num *= br.getInt(7);
					}
					else
					{
						f.time_base_den = 1001;
						f.time_base_num = 30000;
					}
				}
				if (custom_pcf > 0)
				{
					br.skip(2);
				}
				if (ptype > 0)
				{
					if (slice_structured > 0)
					{
						boolean custom_cpm = (br.getInt(1) > 0);
						if (custom_cpm)
						{
							br.skip(1);
						}
					}
					if (msbquant > 0)
						br.skip(2);
				}
				f.qscale = br.getInt(5);
			}
			else
			{
				f.width = H263FRAMESIZES[f.format][0];
				f.height = H263FRAMESIZES[f.format][1];

				f.frameType = br.getInt(1);
				// 1 = unrestricted motion vector mode is used
				f.unrestrictedMotionVector = br.getInt(1);
System.out.println(Base64.substring("", 43*5) + f.unrestrictedMotionVector);

				// 1 = arithmetic coding mode is used
				int an = br.getInt(1);
System.out.println(Base64.substring("", -20- -16) + an);
				// 1 = advanced prediction mode is used
				int ap = br.getInt(1);
System.out.println(Base64.substring("", 60-38) + ap);
				boolean pbframes = (f.unrestrictedMotionVector > 0 || ap > 0);
System.out.println(Base64.substring("", 27*17) + pbframes);
				int aic = br.getInt(1);
System.out.println(FileChunk.toString(82+123, "") + aic);
				// quantization
				f.qscale = br.getInt(5);
System.out.println(Base64.substring("", 15*5) + f.qscale);
				// PEI
				int pei = br.getInt(1);
System.out.println(FileChunk.toString(52-32, "") + pei);
			}
System.out.println(Base64.substring("", -8- -64) + f.frameType);
if (f.frameType == 0)
	System.out.println(FileChunk.toString(9*53, ""));
int mbaMax = (int)Math.ceil((double)f.width/16.0d)*(int)Math.ceil((double)f.height/16.0d);

			while (br.getInt(1) != 0)
			{
System.out.println(Base64.substring("", 104-75));
				br.skip(8);
			}
			
			if (msbquant > 0)
			{
				br.skip(1);
				int mbaIndex = 0;
				for(; mbaIndex < 6; mbaIndex++)
				{
					if (mbaMax-1 <= MBAMAX[mbaIndex])
						break;
				}
				br.getInt(MBAMAXLEN[mbaIndex]);
				br.skip(1);
			}
		}
		catch(Exception e) {}
		
		return f;
	}

}
