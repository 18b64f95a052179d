/*
 * Groups DvrRawChunkBlock records in a list and serializes them as one payload: a byte 1, an int
 * count, then each block's int length and bytes. A null or empty list still writes the marker and
 * a zero count, and logs a warning. deserialize appends decoded blocks to the existing list
 * instead of replacing it. Zero-length entries are skipped, and a failure is logged and ends
 * reading while keeping the blocks decoded so far.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> ownClass = DvrRawChunksHolder.class;
	
	/**
	 * setBlockList can replace this with null, which getNumberChunks counts as zero.
	 */
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	/**
	 * Stores the caller's list itself, so later changes made through either reference are shared.
	 */
	public void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		
		return blocks.size();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			if (blocks != null && !blocks.isEmpty())
			{
				dos.writeByte(1);
				int size = blocks.size();
				dos.writeInt(size);
				
				for(DvrRawChunkBlock block : blocks)
				{
					// A block with invalid fields yields no bytes and is written as length 0; e.g.
					// three blocks with one invalid write a count of 3 but read back as 2.
					byte[] destb = block.serialize();
					if (destb != null && destb.length > 0)
					{	
						dos.writeInt(destb.length);
						dos.write(destb);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
			else
			{
				dos.writeByte(1);
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.substring("",66+114)+blocks);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",22-49)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos);
		return bos.toByteArray();
	}
	
	public void deserialize(byte[] src)
	{
		ByteBuffer dataBuff = ByteBuffer.wrap(src);
		deserialize(dataBuff);
	}
	
	public void deserialize(ByteBuffer dataBuff)
	{
		try
		{
			// skip the leading marker byte
			dataBuff.get();
			
			int numChunks = dataBuff.getInt();
			if (numChunks > 0)
			{
				for(int i = 0; i < numChunks; i++)
				{
					int numBytes = dataBuff.getInt();
					if (numBytes > 0)
					{
						// Checking the declared length against the remaining bytes turns truncated
						// input into an exception instead of a partial block.
						if (numBytes > dataBuff.remaining())
							throw new BufferUnderflowException();
						byte[] byteChunks = new byte[numBytes];
						dataBuff.get(byteChunks, 0, numBytes);
						
						DvrRawChunkBlock rawChunk = new DvrRawChunkBlock();
						// A block that fails to decode throws; the catch below ends the loop, so
						// later blocks are not read.
						rawChunk.deserialize(byteChunks);
						addChunk(rawChunk);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.toString(45*17,"")+dataBuff.capacity()+""+dataBuff.position()+FileChunk.toString(9*13,"")+e.toString());
			e.printStackTrace();
		}
	}

}
