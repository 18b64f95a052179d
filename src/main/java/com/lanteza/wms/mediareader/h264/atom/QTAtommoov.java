/*
 * Collects a movie atom's tracks and sorts them into audio, video and data by matching each
 * track's minf type against three constant type lists. Tracks live in an ordered list, used by
 * every lookup by position or type, and in a separate id map. putTrack and addTrak each fill only
 * one of these, so a track needs both calls to be found both ways. The get...Track methods pick
 * the nth track of a category, then have its stbl atom check the format, returning null if the
 * check fails. The atom also carries the udta child and PlayReady media info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO = { Base64.substring("", 61 * 25) };
	public static final String[] MINFTYPES_VIDEO = { Base64.substring("", 145 / 37) };
	/**
	 * Data tracks match either of two types; each lookup builds a set from these arrays.
	 */
	public static final String[] MINFTYPES_DATA = { FileChunk.toString(48 - 31, ""), FileChunk.toString(27 * 13, "") };

	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom sourceAtom)
	{
		super(sourceAtom.type, sourceAtom.offset, sourceAtom.size, sourceAtom.headerSize);
	}
	
	/**
	 * A second put with the same id replaces the earlier track.
	 */
	public void putTrack(int id, QTAtomtrak track)
	{
		tracksById.put(new Integer(id), track);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak track)
	{
		tracks.add(track);
	}
	
	/**
	 * Removes the track from the list only; getTrackById still returns it.
	 */
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}
	
	public QTAtomtrak getTrak(int index)
	{
		QTAtomtrak result = null;
		// An index past the end gives null; a negative index goes to ArrayList.get and throws.
		if (index < tracks.size())
			result = tracks.get(index);
		return result;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Walks the list in order, skipping null entries, and returns the match at position index
	 * among tracks whose minf type is in minfTypes. result is updated on every match, so an index
	 * past the last match, or a negative one, yields the last matching track: with two audio
	 * tracks, index 0 gives the first and index 5 the second. Null means nothing matched.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int index)
	{
		Set<String> minfSet = new HashSet<String>();
		
		for (int i = 0; i < minfTypes.length; i++)
		{
			minfSet.add(minfTypes[i]);
		}
		
		QTAtomtrak result = null;
		int minfIndex = 0;
		
		Iterator<QTAtomtrak> it = tracks.iterator();
		while (it.hasNext())
		{
			QTAtomtrak track = it.next();
			if (track == null)
				continue;
			
			String minfType = track.getMinfType();
			if (minfSet.contains(minfType))
			{
				result = track;
				if (index == minfIndex)
					break;
				minfIndex++;
			}
		}
		
		return result;
	}
	
	/**
	 * Counts non-null tracks whose minf type is in the list, matching the same way as
	 * getTrackByMinf.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfSet = new HashSet<String>();
		
		for (int i = 0; i < minfTypes.length; i++)
		{
			minfSet.add(minfTypes[i]);
		}
		
		int result = 0;
		
		Iterator<QTAtomtrak> it = tracks.iterator();
		while (it.hasNext())
		{
			QTAtomtrak track = it.next();
			if (track == null)
				continue;
			
			String minfType = track.getMinfType();
			if (minfSet.contains(minfType))
				result++;
		}
		
		return result;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * The parameter is a position among audio tracks, passed on to getTrackByMinf; the result is
	 * that track's language string, or an empty string when no track matches or its stbl atom
	 * rejects the format.
	 */
	public String getAudioTrackLanguage(int affineAudioTrackId)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, affineAudioTrackId);
		try
		{
			// With no track, atom is null and the check below throws, and the catch leaves track
			// null. If the mdia, minf or stbl link is null, the exception comes before the check,
			// so the track is kept without validation.
			QTAtomstbl atom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e){}
		return track == null ? "" : track.getLanguageStr();
	}

	public String getDataTrackLanguage(int affinedataTrackId)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, affinedataTrackId);
		try
		{
			QTAtomstbl atom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atom.isValidDataFormat())
				track = null;
		}
		catch(Exception e){}
		return track == null ? "" : track.getLanguageStr();
	}
	
	/**
	 * Same pattern for video: null when no track matches or the stbl atom reports an invalid video
	 * format, and any exception along the chain is swallowed.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			QTAtomstbl atom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atom.isValidVideoFormat())
				track = null;
		}
		catch(Exception e){}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl atom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e){}
		return track; 
	}
	
	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak track =  getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl atom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!atom.isValidDataFormat())
				track = null;
		}
		catch(Exception e){}
		return track;
	}
	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
};
