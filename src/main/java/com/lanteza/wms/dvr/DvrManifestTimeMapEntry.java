/*
 * Represents a manifest entry that links a chunk index to a TimeMapRecord, and outputs it as a
 * binary record through serialize or as a text line through getManifestRepresentation. The text
 * line is the base class's common prefix, then the chunk index with the record's dvrTime, an
 * optional name part and a closing string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTimecode, long utcTimecode, TimeMapRecord timeMapRecord)
	{
		super(998, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.chunkIndex=chunkIndex;                                                                                                                      
		this.timeMapRecord=timeMapRecord;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String strInitial = getCommonInitialTextRepString();
		String strChunklIndex = String.format(Base64.substring("", 35 - 26), FileChunk.toString(482 / 122, ""), chunkIndex,  FileChunk.toString(-63 - 16, ""), timeMapRecord.dvrTime);
		String lstrRawNameComponent = "";
		// The name part is added only when the record's name is non-empty; otherwise it stays the
		// empty string.
		if  (!StringUtils.isEmpty(timeMapRecord.name))
		{
			lstrRawNameComponent =  String.format(FileChunk.toString(-13 - -62, ""), Base64.substring("", 37 + 52), timeMapRecord.name);
		}
		String strClose = Base64.substring("", 41 - -26);
		return strInitial + strChunklIndex +lstrRawNameComponent + strClose;
	}
	
	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(SERIALIZE_CURRENT_VERSION);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(dvrStart);
			// chunkIndex is written between dvrStart and packetTime, so this record's field order
			// differs from the on-metadata entry and a reader must follow this exact order.
			os.writeInt(chunkIndex);
			os.writeLong(packetTime);
			os.writeLong(utcTime);
			if (timeMapRecord == null)
			{
				os.writeInt(0);
			}
			else
			{
				// The record is serialized into a buffer of exactly getSerializeSize bytes and
				// written after that length, so a reader can take it as one block; a null record
				// is written as a zero length alone.
				int serializedSize = timeMapRecord.getSerializeSize();
				byte[] buf = new byte[serializedSize];
				timeMapRecord.serialize(buf, 0);
				os.writeInt(serializedSize);
				os.write(buf);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, which can leave a partial record in the
			// stream.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(57 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 8 + 79), Base64.substring("", 15 * 29), type, index,dvrStart,chunkIndex, timeMapRecord);
	}

}
