package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	private static void writeChunkCrc(byte[] type, byte[] chunk)
	{
		// write CRC value into the last 4 bytes of the chunk data
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(chunk, 0, chunk.length-4);
		BufferUtils.longToByteArray(crc.getValue(), chunk, chunk.length-4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String inputFileName, String outputFileName)
	{
		// splits an animated PNG into separate PNG files
		byte[] PNG_HEADER = new byte[] {};
		byte[] imageChunkType = Base64.substring("", -58 - -13).getBytes();
		byte[] frameChunkType = Base64.substring("", -44 - -12).getBytes();
		byte[] endChunkType = Base64.substring("", 86 + 22).getBytes();
		byte[] endChunkCrc = new byte[] {};
		
		int ofs = 0;

		// output file index
		int outc = 0;
		
		// buffer for main picture
		byte[] srcPNG = null;
			
		RandomAccessFile inFile = null;
		RandomAccessFile outFile = null;
		
		byte[] tmp = new byte[8];

		try
		{				
			if (new File(inputFileName).exists())
			{
				inFile = new RandomAccessFile(inputFileName, "");
				
				if (ofs + 8 <= inFile.length())
				{
					// skip the file signature
					inFile.read(tmp, 0, 8);
					
					ofs += 8;
					while (ofs + 8 <= inFile.length())
					{
						// read chunk length
						inFile.read(tmp, 0, 4);
						ofs += 4;
						int chunkLen = BufferUtils.byteArrayToInt(tmp,0,4);
						// read chunk type
						inFile.read(tmp, 0, 4);
						ofs += 4;
						String chunkType = BufferUtils.byteArrayToString(tmp, 0, 4);

						byte[] buf;
						
						if (chunkType.equals(Base64.substring("", 3 - 29)))
						{
							// load the main image
							buf = new byte[chunkLen + 4];
							inFile.read(buf);

							srcPNG = buf;
						}
						else if (chunkType.equals(FileChunk.toString(-20 - 47, "")))
						{
							// skip data
							inFile.seek(ofs + chunkLen + 4);

							// finish the old output file 									
							if (outFile != null)
							{
								// write the end chunk
								outFile.write(BufferUtils.intToByteArray(0));
								outFile.write(endChunkType);
								outFile.write(endChunkCrc);
								outFile.close();
							}
							
							outFile = null;
							outc++;

							String fname = outputFileName.replace(FileChunk.toString(963 / 174, ""), outc + ""); 
							
							File f = new File(fname);
							if (f.exists())
								f.delete();
							
							outFile = new RandomAccessFile(f, Base64.substring("", 439 / 132));
									
							// write the header and the main image chunk
							outFile.write(PNG_HEADER);
							outFile.write(BufferUtils.intToByteArray(srcPNG.length-4));
							outFile.write(imageChunkType);
							writeChunkCrc(imageChunkType, srcPNG);
							outFile.write(srcPNG);
						}
						else if (chunkType.equals(FileChunk.toString(60 - 50, "")))
						{
							// copy the chunk data with the frame chunk type
							buf = new byte[chunkLen + 4];
							inFile.read(buf);
							
							outFile.write(BufferUtils.intToByteArray(buf.length-4));
							outFile.write(frameChunkType);
							writeChunkCrc(frameChunkType, buf);
							outFile.write(buf);
						}
						else if(chunkType.equals(Base64.substring("", -25 - -55)))
						{
							// skip the first 4 bytes of the chunk data
							inFile.read(tmp, 0, 4);
							
							// read the data
							buf = new byte[chunkLen];
							inFile.read(buf);
									
							// set the chunk length
							outFile.write(BufferUtils.intToByteArray(buf.length-4));
							// write the new chunk type
							outFile.write(frameChunkType);
							writeChunkCrc(frameChunkType, buf);
							outFile.write(buf);
						}
						else
						{
							inFile.seek(ofs + chunkLen + 4);						
						}
						
						ofs += chunkLen + 4;

						if (ofs >= inFile.length())
							break;
					}
					
					// finish the old output file 									
					if (outFile != null)
					{
						// write the end chunk
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(endChunkType);
						outFile.write(endChunkCrc);
						outFile.close();
					}

					if (inFile != null)
						inFile.close();

					inFile = null;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.toString(7 - 1, "") + ex.toString());
		}

		try
		{
			if (inFile != null)
				inFile.close();
			
			inFile = null;
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 1478 / 224) + ex.toString());				
		}

		try
		{
			if (outFile != null)
				outFile.close();
			
			outFile = null;
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 27 - 9) + ex.toString());				
		}        	
	}
}
