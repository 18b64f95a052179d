/*
 * Holds one indexed, typed DvrChunk and converts it to and from bytes. The record is a byte 1, an
 * int index, an int type, then an int length followed by that many bytes of
 * chunk.serialize(false), with length 0 meaning no chunk bytes. serialize writes only a warning
 * when index or type is negative or chunk is null; deserialize reads the same layout and rethrows
 * any failure.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock 
{
	private static final Class<DvrRawChunkBlock> ownClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset value, and serialize writes nothing while either field is negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk; 
	
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
		
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			if (index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(1);
				dos.writeInt(index);
				dos.writeInt(type);
				
				byte[] destb = chunk.serialize(false);
				// Null or empty chunk bytes are written as length 0, which deserialize reads back
				// by leaving chunk null.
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
			else
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.substring("",83+36)+index+FileChunk.toString(591/110,"")+type+Base64.substring("",40-26)+chunk);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",57*21)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty array when the fields were invalid, because nothing reached the stream.
	 */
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
			index = dataBuff.getInt();
			type = dataBuff.getInt();
			
			int numBytes = dataBuff.getInt();
			if (numBytes > 0)
			{
				// A length beyond the remaining bytes throws before allocating; e.g. 500 declared
				// with 120 left fails here.
				if (numBytes > dataBuff.remaining())
					throw new BufferUnderflowException();
				byte[] byteChunk = new byte[numBytes];
				dataBuff.get(byteChunk, 0, numBytes);
				chunk = new DvrChunk();
				chunk.deserialize(byteChunk);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",28+101)+dataBuff.capacity()+""+dataBuff.position()+FileChunk.toString(-40-52,"")+e.toString());
			e.printStackTrace();
			// Rethrown after logging so that DvrRawChunksHolder.deserialize sees the failure and
			// stops reading.
			throw e;
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(21*45,""), index, type, chunk);
	}
}
