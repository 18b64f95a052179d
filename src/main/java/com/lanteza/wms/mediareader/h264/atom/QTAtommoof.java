/*
 * Movie fragment box: keeps its file offset and per-track fragment state, created on first request
 * by track id. Once the mdat position is known, setMdatFileOffset adds it as a chunk offset for
 * each track whose state asks for one. It then clears that request, so a repeated call adds no
 * second offset.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new HashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Never returns null: a first request for a track id creates and stores fresh state that
	 * carries that id.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData();
			data.trakId = trakId;
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/**
	 * Runs whose data offset was not known point at the start of the mdat payload.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (data.doFileoffset)
			{
				mediaContainer.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
				data.doFileoffset = false;
			}
		}
	}
}
