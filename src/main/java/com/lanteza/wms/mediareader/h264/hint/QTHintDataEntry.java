/*
 * Holds one 16-byte data entry of an RTP hint sample and turns it into packet payload bytes.
 * QTHintEntries.parseEntry sets the public fields according to dataSource. QTHintEntry adds up
 * getPacketSize over its entries to size a packet, then calls fillPacket on each entry in order
 * and moves its write position by the returned count. Immediate entries copy bytes held in the
 * entry itself. Sample entries copy from the caller's trackData array or from the file at the
 * sample the media cursor locates, and sample-description entries throw instead of copying.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{

	public byte dataSource = QTHintEntry.DATAMODE_NOOP; // 1 byte (1: immediate txt, 2: sample, 3: sample description)
	public int dataSize = 0;		//data mode 1, 1 byte
	/**
	 * Sized to the 14 inline bytes an immediate entry carries in its 16-byte slot; only the first
	 * dataSize of them go into the packet.
	 */
	public byte[] data = new byte[14];
	/**
	 * Signed byte, so a stored 0xFF reads as -1, which fillPacket takes to mean the bytes come
	 * from trackData rather than the file.
	 */
	public byte trackRefIndex = 0; // 1 byte (data modes 2, 3)
	public int length = 0; // 2 bytes (data modes 2, 3)
	// data mode2
	public int sampleNumber = 0; // 4 bytes
	public int offset = 0; // 4 bytes
	public int bytesPerCompressionBlock = 0; // 2 bytes
	public int samplesPerCompressionBlock = 0; // 2 bytes
	// data mode 3
	public int sampleDescriptionIndex = 0; // 4 bytes
	public int reserved = 0; // 4 bytes

    public QTHintDataEntry()
    {
    }
    
    /**
     * Bytes this entry adds to the packet: the inline count for immediate data, the referenced
     * length for sample and sample-description modes, and 0 for no-op or unknown modes.
     */
    public int getPacketSize()
    {
    	switch(dataSource)
    	{
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			return dataSize;
    		case QTHintEntry.DATAMODE_SAMPLE:
    			return length;
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			return length;
    	}
    	return 0;
    }

    /**
     * Unlike getPacketSize, immediate entries report 0 here, so only bytes referenced outside the
     * entry are counted.
     */
    public int getDataSize()
    {
    	switch(dataSource)
    	{
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			return 0;
    		case QTHintEntry.DATAMODE_SAMPLE:
    			return length;
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			return length;
    	}
    	return 0;
    }

    /**
     * QTHintEntry uses this to find the first positive offset, so immediate entries, which return
     * 0, are passed over.
     */
    public int getPacketOffset()
    {
    	switch(dataSource)
    	{
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			return 0;
    		case QTHintEntry.DATAMODE_SAMPLE:
    			return offset;
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			return offset;
    	}
    	return 0;
    }
    
    /**
     * Writes this entry's bytes into packet starting at pos and returns how far the caller should
     * move its position.
     */
    public int fillPacket(byte[] packet,byte[] trackData,int pos,RandomAccessFile raf,QTMediaCursor tc) throws Exception
    {
    	int bytesCopied = 0;
    	
    	switch(dataSource)
    	{
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    			System.arraycopy(data, 0, packet, pos, dataSize);
    			bytesCopied += dataSize;
    			break;
    		case QTHintEntry.DATAMODE_SAMPLE:
    		    try
    		    {
					// A negative index copies length bytes from trackData at offset, with no file
					// access or cursor move.
					if (trackRefIndex < 0)
					{
						System.arraycopy(trackData, offset, packet, pos, length);
					}
					else
					{
						boolean result = tc.moveToSample(sampleNumber);
						long fileLoc = tc.getFileLoc();
						// The file is positioned offset bytes into the located sample before the
						// result and size checks run, and reading happens only if both checks
						// pass.
						raf.seek(fileLoc+offset);
						int sampleSize = (int)tc.getSize();
	
						if (!result)
							throw new Exception(FileChunk.toString(744 / 154, ""));
						else if (length > sampleSize)
							throw new Exception(Base64.substring("", 13 - 5)+length+""+sampleSize);
						raf.read(packet, pos, length);
					}
    		    }
    		    catch(Exception e)
    		    {
    		    	System.out.println(Base64.substring("", -27 - 42)+e.toString());
    		    }
    			// Added even when the copy above failed and was logged, so the next entry still
    			// starts length bytes later and the packet keeps the size that getPacketSize gave.
    			bytesCopied += length;
    			break;
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    			throw new Exception(FileChunk.toString(5 - -40, ""));
    	}
    	return bytesCopied;
    }

    /**
     * Prints dataSource, then only the fields that this mode parsed; no-op entries print the mode
     * alone.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(Base64.substring("", 6 - 39)+dataSource+"\n");
        
    	switch(dataSource)
    	{
    		case QTHintEntry.DATAMODE_IMMEDIATE:
    	        buffer.append(Base64.substring("", 47 * 57)+dataSize+"\n");
    	        buffer.append(Base64.substring("", 547 / 87)+DebugUtils.formatBytesShort(data)+"\n");
    			break;
    		case QTHintEntry.DATAMODE_SAMPLE:
    	        buffer.append(FileChunk.toString(10 - -63, "")+trackRefIndex+"\n");
    	        buffer.append(Base64.substring("", 779 / 241)+length+"\n");
    	        buffer.append(Base64.substring("", 593 / 136)+sampleNumber+"\n");
    	        buffer.append(FileChunk.toString(6 - -23, "")+offset+"\n");
    	        buffer.append(Base64.substring("", 113 + 64)+bytesPerCompressionBlock+"\n");
    	        buffer.append(FileChunk.toString(-36 + 49, "")+samplesPerCompressionBlock+"\n");
    			break;
    		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
    	        buffer.append(Base64.substring("", -12 - 25)+trackRefIndex+"\n");
    	        buffer.append(Base64.substring("", 59 - 58)+length+"\n");
    	        buffer.append(FileChunk.toString(492 / 95, "")+sampleDescriptionIndex+"\n");
    	        buffer.append(FileChunk.toString(236 / 50, "")+offset+"\n");
    	        buffer.append(Base64.substring("", 51 * 35)+reserved+"\n");
    			break;
    	}

        return buffer.toString();
    }
}
