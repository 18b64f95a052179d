/*
 * Represents a manifest entry that carries raw metadata bytes and an optional chunk artifact, and
 * outputs it in two forms: a binary record through serialize and a text line through
 * getManifestRepresentation. The text line joins the base class's common prefix, a part built from
 * dvrStop, the artifact part and the data encoded by encodeBytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private final static Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}


	protected byte[] data = null;
	
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTimecode, long utcTimecode, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.artifact=artifact;                                                                                                                      
		this.data=data;
	}

	public byte[] getData() 
	{
		return data;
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
			os.writeLong(packetTime);
			os.writeLong(utcTime);

			// Container and artifact names are each preceded by their length(); writeBytes writes
			// one byte per char, so each prefix equals the number of bytes that follow. A missing
			// artifact is written as three zero ints, so the record keeps the same sequence of
			// fields.
			if (artifact!=null)
			{
				os.writeInt(artifact.container.length());
				os.writeBytes(artifact.container);
				
				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);
				
				os.writeInt(artifact.size);
			}
			else
			{
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}
			// Null data and empty data both serialize as a single zero length with no payload.
			if (data!=null && data.length > 0)
			{
				os.writeInt(data.length);
				os.write(data);
			}
			else
			{
				os.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and not rethrown, so the caller sees no exception and the
			// stream may hold a partial record.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(-23 - -40, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String strInitial = getCommonInitialTextRepString();
		String strKF = String.format(Base64.substring("", 39 * 37), Base64.substring("", 13 + 88), dvrStop);
		String strArtifacts = getArtifactsTextRepresentation();
		String strBase64Data =  String.format(Base64.substring("", 106 - 39), Base64.substring("", 619 / 200), encodeBytes(data));
		String strClose = Base64.substring("", -64 - -3);
		return strInitial + strKF + strArtifacts + strBase64Data + strClose;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String res = "";
		// Without an artifact this part is the empty string, so the text line leaves it out.
		if (artifact != null)
		{
			res =  String.format(Base64.substring("", -30 - 19), Base64.substring("", -42 - -57), artifact.size, FileChunk.toString(93 - 34, ""), artifact.artifact);
		} 
		return res;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(-39 - 47, ""), Base64.substring("", 22 + 3), type, index,dvrStart,artifact,(data != null ? data.length : 0));
	}

}
