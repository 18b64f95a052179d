/*
 * Represents one track atom: it holds the track's mdia, udta and tkhd atoms plus its edit list,
 * and derives the track type, id and language from them. It also keeps a sorted map from sample
 * number to PlayReady sample index, and getPlayReadySampleInfo uses it to read each sample's IV
 * and subsample layout from the file. That reader keeps a cursor (current sample, file position,
 * active index) between calls. Asking for samples in ascending order therefore reads each entry
 * directly, while any other number triggers a lookup and a forward walk from the nearest indexed
 * sample.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	// The Key is the sample number (0 based), the value is the PlayReadyIndex
	private TreeMap<Long,PlayReadySampleIndex>	 playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();
	
	private int trackId=0;
	private int trackIndex=0;
	
	/**
	 * Entries are kept in the order addEditListEntry receives them.
	 */
	private  List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}


	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry eLEntry)
	{
		editListEntries.add(eLEntry);
	}

	/**
	 * Delegates to the mdia atom when one is set; otherwise a fixed default string is returned,
	 * which isVideo and isAudio then compare against their QTAtommoov constants.
	 */
	public String getMinfType()
	{
		String type = Base64.substring("", 89 + 72);
		if (mdiaAtom != null)
			type = mdiaAtom.getMinfType();
		return type;
	}

	public QTAtomtrak(String name, long offset, long dataSize, long atomSize)
	{
		super(name, offset, dataSize, atomSize);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}


	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		if(getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO))
			return true;
		return false;
	}

	public boolean isAudio()
	{
		if(getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO))
			return true;
		return false;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}


	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Read from the tkhd atom rather than the trackId field; -1 means no tkhd atom has been set.
	 */
	public long getTrackId()
	{
		long trackId = -1;
		if(tkhdAtom != null)
			trackId = tkhdAtom.getTrackId();
		return trackId;
	}


	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	public int getTrackIndex()
	{
		return trackIndex;
	}


	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}


	/**
	 * Keyed by sample number, so adding a second index for the same number replaces the first; the
	 * map is recreated if it was null.
	 */
	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex sampleIndex)
	{
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(sampleNumber),sampleIndex);
	}
	
	/**
	 * Cursor shared between calls of getPlayReadySampleInfo: the active index, the file position
	 * of the next entry to read, and the sample number that entry belongs to; -1 and null mean
	 * there is no cursor.
	 */
	private PlayReadySampleIndex sampleIndex = null;
	private long filePos = -1;
	private long currentSample = -1;
	/**
	 * Drops the cursor so the next call looks its sample up again.
	 */
	private final void reset()
	{
		currentSample = -1;
		filePos = -1;
		sampleIndex = null;		
	}
	
	/**
	 * True once at least one index has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if(playReadyIndexes == null)
			return false;
		if(playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	// returns the PlayReady sample info for a given sample
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader file, long sampleNumber)
	{
		if(playReadyIndexes == null)
			return null;

		if(playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo sampleInfo = null;

		try
		{
			long keyfound = -1;
			PlayReadySampleIndex sIndex = null;
			
			byte swapBuf[] = new byte[4];
			// A request matching the cursor skips the lookup and reads straight at filePos.
			if(sampleNumber != currentSample)
			{
				// Find the PlayReady sample index for this sample number
				SortedMap<Long,PlayReadySampleIndex> foundtailMap = playReadyIndexes.tailMap(new Long(sampleNumber));
				// An index that starts exactly at the requested sample is used as is, with no walk
				// needed.
				if(foundtailMap.size() > 0 && foundtailMap.firstKey().longValue() == sampleNumber)
				{
					keyfound = foundtailMap.firstKey().longValue();
					sIndex = foundtailMap.get(foundtailMap.firstKey());
				}
				else
				{
					// Otherwise the nearest index that starts before the sample is used, and its
					// entries are walked forward below.
					SortedMap<Long,PlayReadySampleIndex> foundheadMap = playReadyIndexes.headMap(new Long(sampleNumber));
					if(foundheadMap.size() > 0)
					{
						keyfound = foundheadMap.lastKey().longValue();
						sIndex = foundheadMap.get(foundheadMap.lastKey());
					}
					else
					{
						// The sample precedes every key, so the first index is taken; its start is
						// already past the sample, so the walk never matches and the call ends in
						// the not-found branch.
						keyfound = playReadyIndexes.firstKey().longValue();
						sIndex = playReadyIndexes.get(playReadyIndexes.firstKey());					
					}
				}
				
				// If a sample index was found, then either iterate to correct sample or start at this sample
				if(sIndex != null)
				{
					currentSample = keyfound;				
					sampleIndex = sIndex;
					filePos = sampleIndex.getFilePos();
					int flags = sampleIndex.getFlags();
					int ivSize = sampleIndex.getIvSize();
					
					// move to the desiredsample
					file.seek(filePos);
					long sampleOffset = 0;
					// Each entry is ivSize bytes of IV, followed when flag 0x2 is set by a 2-byte
					// subsample count and 6 bytes per subsample (2 clear, 4 encrypted). Example:
					// ivSize 8 with 3 subsamples gives 8+2+18 = 28 bytes, so reaching the second
					// sample after the key moves 56 bytes. The walk stops at the end of the
					// index's region, leaving currentSample short of the target.
					while(true)
					{
						if(currentSample == sampleNumber)
							break;
						
						sampleOffset = sampleOffset + ivSize;
						file.seek(filePos+sampleOffset);	
	
						// subsamples
						if((flags & 0x2) == 0x2)
						{
							file.read(swapBuf, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(swapBuf, 0, 2);
							sampleOffset += (2 + 6*subSampleCount );
						}	
						file.seek(filePos+sampleOffset);
						if(file.getFilePointer() >= sampleIndex.getFilePos()+sampleIndex.getSize())
							break;
						currentSample++;
					}
					// filePos now points at the entry belonging to currentSample.
					filePos += sampleOffset;
				}
			}

			// if we found the sample we are looking for
			if(sampleNumber == currentSample)
			{
				sampleInfo = new PlayReadySampleInfo();	
				sampleInfo.algorithmID = sampleIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = sampleIndex.isLocalKeyId();
				sampleInfo.ivSize = sampleIndex.getIvSize();
				sampleInfo.keyID = sampleIndex.getKeyID();				
				// The IV is read from the start of the entry, and the subsample data follows it
				// directly.
				sampleInfo.iv = new byte[sampleInfo.ivSize];
				file.seek(filePos);
				file.read(sampleInfo.iv,0,sampleInfo.iv.length);
				int flags = sampleIndex.getFlags();
				if((flags & 0x2) == 0x2)
				{
					file.read(swapBuf, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(swapBuf, 0, 2);
					// A count of zero leaves subSample null.
					if(subSampleCount > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0; i<subSampleCount; i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							file.read(swapBuf, 0, 2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(swapBuf, 0, 2);		
							file.read(swapBuf, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(swapBuf, 0, 4);		
						}
					}		
				}			
				// Once the entry is read, either the index's region is used up and the cursor is
				// dropped, or the cursor moves on so that a call for sampleNumber+1 reads without
				// a lookup.
				if(file.getFilePointer() >= sampleIndex.getFilePos()+sampleIndex.getSize())
				{
					reset();
				}
				else
				{
					// for the next iteration, the position is already good
					filePos = file.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				// requested sample not found
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.substring("", 3 * 53)+sampleNumber+FileChunk.toString(29 * 55, ""));
				reset();
			}
		}
		catch(Exception e)
		{
			// On a read or parse failure the error is logged and whatever sampleInfo holds is
			// returned: null if the failure came before the object was created, otherwise a partly
			// filled object.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.substring("", 65 + 1)+e.toString());
			e.printStackTrace();
		}

		return sampleInfo;
	}
	// names indexed by the mdia language code
	static String[] languageNames = 
	{
			Base64.substring("", 35 * 21), Base64.substring("", -59 - -23),
			FileChunk.toString(647 / 204, ""), Base64.substring("", 139 / 38), Base64.substring("", 13 + 62),
			FileChunk.toString(3 * 13, ""), FileChunk.toString(123 + 61, ""), Base64.substring("", 53 * 19),
			Base64.substring("", 43 + 116), FileChunk.toString(49 - 38, ""),
			Base64.substring("", 29 - -51), Base64.substring("", 127 + 74), FileChunk.toString(-42 - 8, ""),
			Base64.substring("", 22 + 3), Base64.substring("", 116 - 107),
			FileChunk.toString(1629 / 249, ""), FileChunk.toString(55 * 9, ""),
			Base64.substring("", 812 / 120), Base64.substring("", 53 - -2),
			FileChunk.toString(506 / 77, ""), Base64.substring("", 80 + 16),
			FileChunk.toString(51 * 53, ""), Base64.substring("", 88 - 18),
			Base64.substring("", 113 + 114), FileChunk.toString(43 * 47, ""), FileChunk.toString(102 + 96, ""),
			Base64.substring("", 481 / 144), FileChunk.toString(-21 - -41, ""),
			Base64.substring("", 987 / 216), "", Base64.substring("", 17 + 65), "",
			Base64.substring("", 87 + 97), FileChunk.toString(59 + 3, ""), "", Base64.substring("", 525 / 150),
			FileChunk.toString(57 * 3, ""), FileChunk.toString(19 * 7, ""), FileChunk.toString(51 * 17, ""),
			Base64.substring("", 63 + 3), Base64.substring("", 53 * 33), Base64.substring("", 124 + 26),
			Base64.substring("", 15 - -41), FileChunk.toString(3 * 29, ""), FileChunk.toString(17 + 23, ""),
			FileChunk.toString(3 * 13, ""), FileChunk.toString(546 / 93, ""), FileChunk.toString(58 + 96, ""),
			FileChunk.toString(784 / 230, ""), FileChunk.toString(-66 - 36, ""),
			FileChunk.toString(31 * 43, ""), Base64.substring("", 3 * 39), Base64.substring("", 855 / 200),
			FileChunk.toString(11 * 61, ""), Base64.substring("", 1200 / 248), Base64.substring("", 52 + 55),
			FileChunk.toString(50 - 33, ""), FileChunk.toString(441 / 125, ""), "",
			Base64.substring("", 127 + 86), Base64.substring("", 43 + 94), Base64.substring("", 37 * 31),
			Base64.substring("", 48 - 13), Base64.substring("", -42 - -8), Base64.substring("", 712 / 135),
			Base64.substring("", 919 / 194), Base64.substring("", 57 - 12), FileChunk.toString(107 + 110, ""),
			Base64.substring("", 802 / 194), FileChunk.toString(61 * 31, ""), Base64.substring("", 9 * 35),
			Base64.substring("", 61 - -49), Base64.substring("", 122 + 28), FileChunk.toString(62 - -25, ""),
			Base64.substring("", 741 / 170), FileChunk.toString(-51 - -26, ""), "",
			Base64.substring("", 223 / 50), Base64.substring("", 650 / 135), FileChunk.toString(53 * 57, ""),
			FileChunk.toString(27 * 39, ""), Base64.substring("", 215 / 49), FileChunk.toString(7 + 2, ""),
			FileChunk.toString(9 * 29, ""), Base64.substring("", 59 * 13), Base64.substring("", -53 - -49),
			FileChunk.toString(19 * 33, ""), FileChunk.toString(-37 - -11, ""), Base64.substring("", -1 - -21),
			FileChunk.toString(783 / 200, ""), "", Base64.substring("", -17 - 20), "",
			FileChunk.toString(1030 / 254, ""), Base64.substring("", 50 + 67), "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			Base64.substring("", 1196 / 189), Base64.substring("", 203 / 58), Base64.substring("", 29 - 12),
			Base64.substring("", 789 / 176), Base64.substring("", 119 - 83), Base64.substring("", 259 / 57),
			FileChunk.toString(43 * 13, ""), Base64.substring("", -25 - -4), Base64.substring("", 436 / 83),
			Base64.substring("", 116 + 70), FileChunk.toString(-12 - -51, "")
	};
	
	/**
	 * Requires the mdia atom to be set. Values up to 138 are looked up in languageNames, and a
	 * value beyond the table yields an empty string; larger values are unpacked as letters.
	 */
	public String getLanguageStr()
	{
		String languageStr = "";
		int languageId = getMdiaAtom().getLanguage();

		// larger values are packed 3-char ISO-639-2 codes, 5 bits per char
		if(languageId > 138)
		{
	        byte chars[] = new byte[3];
	        for(int i = chars.length-1; i >=0; i--)
	        {
	            // Letters fill from the end. Example: 5575 has low 5 bits 7, giving 'g'; then 174
	            // & 31 = 14 gives 'n'; then 5 gives 'e'; the result is "eng".
	            chars[i] = (byte) (0x60 + (languageId & 0x1f));
	            languageId = languageId >> 5;
	        }
	        languageStr = new String(chars);
		}
		else if(languageId < languageNames.length)
		{
			languageStr = languageNames[languageId];
		}	
		return languageStr;
	}
}
