/*
 * Parses the body of one RTP hint sample into reusable QTHintEntry objects, each describing one
 * packet and its data entries. parseEntry reads a packet count. For every packet it then reads the
 * transmission time, two RTP header bytes, the sequence number, flags, a data-entry count, an
 * optional TLV table and one fixed 16-byte record per data entry. The entry arrays grow on demand
 * and never shrink, so objects left from earlier samples are overwritten in place. entryCount, and
 * each entry's dataCount, say how many slots hold valid data.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{

    /**
     * Number of valid slots at the front of hintEntries; slots past it may still hold data from an
     * earlier parse.
     */
    public int entryCount = 0;
    public QTHintEntry[] hintEntries = null;

    public QTHintEntries()
    {
    	hintEntries = new QTHintEntry[8];
    	for(int i=0;i<hintEntries.length;i++)
    		hintEntries[i] = new QTHintEntry();
    }
    
    /**
     * When the count outgrows the array, replaces it with one exactly entryCount long, keeping
     * existing objects and creating new ones only for the added slots; a smaller count leaves the
     * array as it is.
     */
    private final void growEntries()
    {
    	if (entryCount > hintEntries.length)
    	{
    		QTHintEntry[] tempHintEntries = new QTHintEntry[entryCount];
    		for(int i=0;i<tempHintEntries.length;i++)
    		{
    			if (i < hintEntries.length)
    				tempHintEntries[i] = hintEntries[i];
    			else
    				tempHintEntries[i] = new QTHintEntry();
    		}
    		hintEntries = tempHintEntries;
    	}
    }
    
    /**
     * Must run before hintEntries is indexed up to cnt, since the array starts with 8 slots.
     */
    public void setEntryCount(int cnt)
    {
    	entryCount = cnt;
    	growEntries();
    }
    
    public void parseEntry(byte[] buffer,int offset, int length)
    {

		int curr = offset;
		int end = offset + length;
		QTHintEntry hintEntry = null;
		
		// The packet count comes from the first two bytes, and the two bytes after it are skipped
		// as padding.
		entryCount = BufferUtils.byteArrayToInt(buffer, curr, 2);
		curr += 2; // 2 bytes is padding
		curr += 2;
		
		setEntryCount(entryCount);
		
        for(int i=0;i<entryCount;i++)
        {
        	hintEntry = hintEntries[i];
        	// Every field is assigned again because this entry object may be reused from a
        	// previous sample.
        	hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buffer, curr, 4);
		
        	curr += 4;
		
        	System.arraycopy(buffer, curr, hintEntry.headerInfo, 0, 2);
        	curr += 2;
        	// Sets the high bit of the first RTP header byte, so 0x00 becomes 0x80 and the version
        	// field is not read as 0.
        	hintEntry.headerInfo[0] |= 0x80;
		
        	hintEntry.seqNum = BufferUtils.byteArrayToInt(buffer, curr, 2);
        	curr += 2;
		
        	System.arraycopy(buffer, curr, hintEntry.flags, 0, 2);
        	curr += 2;
		
        	int dataCount = BufferUtils.byteArrayToInt(buffer, curr, 2);
        	curr += 2;
        	// Must size dataEntries before the data-entry loop below indexes it up to dataCount.
        	hintEntry.setDataCount(dataCount);
		
        	// Flag bits come from the second flags byte; for example 0x05 sets hasTLV and isRFrame
        	// but not isBFrame.
        	hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
        	hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
        	hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
        	// Reset because a reused entry may still hold a value from an earlier sample whose TLV
        	// table had a matching tag.
        	hintEntry.timecodeOffset = 0;
		
        	if (hintEntry.hasTLV)
        	{
        		// Total size of the TLV table, including these four bytes, which is why pos starts
        		// at 4.
        		int bytesLeft = BufferUtils.byteArrayToInt(buffer, curr, 4);
        		curr += 4;
			
        		byte[] temp = new byte[4];
        		int pos = 4;
        		do
        		{
        			int tlvLen = BufferUtils.byteArrayToInt(buffer, curr, 4);
        			// Each TLV length counts its own 8-byte length and tag, so the loop stops on a
        			// length too small for that or on one whose payload would pass end.
        			if (tlvLen < 8 || tlvLen - 8 > end - (curr + 8))
        				break;
        			curr += 4;
        			pos += 4;
				
        			System.arraycopy(buffer, curr, temp, 0, 4);
        			curr += 4;
        			pos += 4;
				
        			// Only a TLV whose four-byte tag matches this fixed string sets
        			// timecodeOffset, from the first four bytes of its payload.
        			if (new String(temp).equals(Base64.substring("", -59 - -8)))
        			{
        				hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(buffer, curr, 4);
        			}
        			// Example: bytesLeft 16 with one TLV of length 12 takes pos from 4 to 8, 12,
        			// then 16, which ends the loop with curr 16 bytes past the table start.
        			pos += tlvLen-8;
        			curr += tlvLen-8;
        		}
        		while(pos < bytesLeft);	
        	}

        	for(int j=0;j<dataCount;j++)
        	{
				
        		// Each data entry fills a 16-byte slot: the mode byte plus 15 bytes whose layout
        		// depends on the mode.
        		QTHintDataEntry dataEntry = hintEntry.dataEntries[j];
        		dataEntry.dataSource = buffer[curr]; // 1 byte
        		++curr;

        		switch(dataEntry.dataSource)
        		{
        			case QTHintEntry.DATAMODE_NOOP:
        				curr += 15;
        				break;
        			case QTHintEntry.DATAMODE_IMMEDIATE:
        				dataEntry.dataSize = BufferUtils.byteArrayToShort(buffer, curr, 1);
        				++curr;
        				System.arraycopy(buffer, curr, dataEntry.data, 0, 14);
        				curr += 14;
        				break;
        			case QTHintEntry.DATAMODE_SAMPLE:
        				dataEntry.trackRefIndex = buffer[curr];
        				++curr;
        				dataEntry.length = BufferUtils.byteArrayToInt(buffer, curr, 2);
        				curr += 2;
        				dataEntry.sampleNumber = BufferUtils.byteArrayToInt(buffer, curr, 4);
        				curr += 4;
        				// Lowered by one before QTMediaCursor.moveToSample gets it, so stored
        				// sample 5 is looked up as 4, while 0 stays 0.
        				if (dataEntry.sampleNumber > 0)
        					dataEntry.sampleNumber--;
        				dataEntry.offset = BufferUtils.byteArrayToInt(buffer, curr, 4);
        				curr += 4;
        				dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buffer, curr, 2);
        				curr += 2;
        				dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buffer, curr, 2);
        				curr += 2;
        				break;
        			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
        				dataEntry.trackRefIndex = buffer[curr];
        				++curr;
        				dataEntry.length = BufferUtils.byteArrayToInt(buffer, curr, 2);
        				curr += 2;
        				dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buffer, curr, 4);
        				curr += 4;
        				dataEntry.offset = BufferUtils.byteArrayToInt(buffer, curr, 4);
        				curr += 4;
        				// The four reserved bytes bring this mode's record to 16 bytes, like the
        				// other modes.
        				dataEntry.reserved = BufferUtils.byteArrayToInt(buffer, curr, 4);
        				curr += 4;
        				break;
        		}
        	}
			
        }
    }
    
    public static final int FLAG_ISRFRAME = 1;
    public static final int FLAG_ISBFRAME = 2;
    public static final int FLAG_HASTLV = 4;
    
    /**
     * Lists the entry count, then each valid entry's index followed by its own dump.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(Base64.substring("", 3 * 47)+entryCount+"\n");
        for(int i=0;i<entryCount;i++)
        {
            buffer.append(Base64.substring("", 102 + 61)+i+"\n");
            buffer.append(hintEntries[i].toString());
        }

        return buffer.toString();
    }
}
