package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed MP4/QuickTime file: its moov box and, for a fragmented file, the samples of its
 * fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates the entry on first use, so every traf of a track adds to one accumulator across all
	 * fragments.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(Integer.valueOf(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(Integer.valueOf(trakId), data);
		}
		return data;
	}

	/**
	 * Hands the samples gathered from the fragments to the sample tables of their tracks.
	 */
	public void flush()
	{
		// Does nothing for an unfragmented file or without a moov. Tracks not found in moov, or
		// lacking mdia, minf or stbl, are skipped.
		if (!fragmented || moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey().intValue());
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null && trak.getMdiaAtom().getMinfAtom().getStblAtom() != null)
				entry.getValue().flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
