/*
 * Models one RTP packet from a hint sample and builds its bytes. QTHintEntries sets the header
 * fields and calls setDataCount before writing into dataEntries. getPacketSize then gives the
 * buffer size, which is the 12-byte header plus each data entry's share. fillPacket writes the
 * header followed by every data entry in order. A data entry that throws is logged and leaves the
 * write position unchanged, and the remaining entries are still written.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
    /**
     * Starts with 8 reusable objects, of which only the first dataCount are in use.
     */
    public QTHintDataEntry[] dataEntries =  null;
    public int dataCount = 0;
    public int relativeTransmissionTime = 0;
    public int timecodeOffset = 0;
    public byte[] headerInfo = new byte[2]; // (rtph1, rtph2)
    public int seqNum = 0; // (rtpSeqNum)
    public byte[] flags = new byte[2];
    public boolean hasTLV = false;
    public boolean isBFrame = false;
    public boolean isRFrame = false;

    public QTHintEntry()
    {
    	dataEntries = new QTHintDataEntry[8];
    	for(int i=0;i<dataEntries.length;i++)
    		dataEntries[i] = new QTHintDataEntry();
    }
    
    /**
     * Grows the array to exactly dataCount when needed, keeping existing objects; it never
     * shrinks.
     */
    private final void growDataEntries()
    {
    	if (dataCount > dataEntries.length)
    	{
    		QTHintDataEntry[] tempDataEntries = new QTHintDataEntry[dataCount];
    		for(int i=0;i<tempDataEntries.length;i++)
    		{
    			if (i < dataEntries.length)
    				tempDataEntries[i] = dataEntries[i];
    			else
    				tempDataEntries[i] = new QTHintDataEntry();
    		}
    		dataEntries = tempDataEntries;
    	}
    }
    
    public void setDataCount(int cnt)
    {
    	dataCount = cnt;
    	growDataEntries();
    }
    
    public static final byte DATAMODE_NOOP = 0;
    public static final byte DATAMODE_IMMEDIATE = 1;
    public static final byte DATAMODE_SAMPLE = 2;
    public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
    
    /**
     * Example: an immediate entry of 14 bytes and a sample entry of 1000 bytes give 12 + 14 + 1000
     * = 1026.
     */
    public int getPacketSize()
    {
    	// RTP header is 12 bytes
    	int size = 12;
    	for(int i=0;i<dataCount;i++)
    	{
    		QTHintDataEntry dataEntry = dataEntries[i];
    		size += dataEntry.getPacketSize();
    	}
    	return size;
    }

    /**
     * Returns the offset of the first data entry that has a positive offset, or 0 if none has one.
     */
    public int getPacketOffset()
    {
 		int offset = 0;
    	for(int i=0;i<dataCount;i++)
    	{
    		QTHintDataEntry dataEntry = dataEntries[i];
    		int temp = dataEntry.getPacketOffset();
    		if (temp > 0)
    		{
    			offset = temp;
    			break;
    		}
    	}
    	return offset;
    }
    
    /**
     * packet must have room for getPacketSize() bytes from pos on.
     */
    public void fillPacket(byte[] packet,byte[] trackData,int pos,long timestamp,int nalTimestamp,RandomAccessFile raf,QTMediaCursor tc)
    {
        int curr = pos;
        System.arraycopy(headerInfo,0,packet,curr,headerInfo.length);
        curr += headerInfo.length;
        // Sequence number, high byte first: 0x1234 becomes 0x12, 0x34.
        packet[curr+0] = (byte) ((seqNum>>8) & 0xff);
        packet[curr+1] = (byte) (seqNum & 0xff);
        curr += 2;
        // Only the low 32 bits of the long timestamp are written, most significant byte first.
        packet[curr+0] = (byte) ((timestamp>>24) & 0xff);
        packet[curr+1] = (byte) ((timestamp>>16) & 0xff);
        packet[curr+2] = (byte) ((timestamp>>8) & 0xff);
        packet[curr+3] = (byte) (timestamp & 0xff);
        curr += 4;
        // The last four of the twelve header bytes are taken from nalTimestamp.
        packet[curr+0] = (byte) ((nalTimestamp>>24) & 0xff);
        packet[curr+1] = (byte) ((nalTimestamp>>16) & 0xff);
        packet[curr+2] = (byte) ((nalTimestamp>>8) & 0xff);
        packet[curr+3] = (byte) (nalTimestamp & 0xff);
        curr += 4;
        for(int i=0;i<dataCount;i++)
        {
        	try
        	{
        		QTHintDataEntry dataEntry = dataEntries[i];
        		// Each entry returns its byte count, which becomes the next entry's start; a
        		// thrown exception skips the increment.
        		curr += dataEntry.fillPacket(packet,trackData,curr,raf,tc);
        	}
        	catch(Exception e)
        	{
        		System.out.println(FileChunk.toString(66 - 16, "")+e.toString());
        	}
        }
    }
    
    /**
     * Dumps the header fields and flags, then each of the first dataCount data entries with its
     * index.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

    	buffer.append(FileChunk.toString(14 - -44, "")+relativeTransmissionTime+"\n");
    	buffer.append(FileChunk.toString(98 + 41, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
    	buffer.append(Base64.substring("", 37 * 55)+seqNum+"\n");
    	buffer.append(Base64.substring("", 33 * 45)+DebugUtils.formatBytesShort(flags)+"\n");
    	buffer.append(Base64.substring("", 116 + 16)+hasTLV+"\n");
    	buffer.append(Base64.substring("", 91 - 73)+isBFrame+"\n");
    	buffer.append(Base64.substring("", -39 - -45)+isRFrame+"\n");
    	buffer.append(Base64.substring("", 21 * 19)+timecodeOffset+"\n");
    	buffer.append(FileChunk.toString(-28 - -11, "")+dataCount+"\n");

        for(int i=0;i<dataCount;i++)
        {
            buffer.append(FileChunk.toString(58 + 32, "")+i+"\n");
            buffer.append(dataEntries[i].toString());
        }

        return buffer.toString();
    }
}
