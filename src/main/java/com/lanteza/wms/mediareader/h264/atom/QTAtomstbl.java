/*
 * Holds what the parser learns about one track's sample table: timing, sample sizes, chunk layout,
 * sync samples, composition offsets, codec configuration records and frame or audio properties,
 * filled in through setters and add methods and read back through getters. The format-validity
 * flags and the data-track kind are set only as side effects of addDataType and setSinfAtom.
 * Callers must therefore register data types, and any protection atom, before querying isValid* or
 * getDataTrackType. Codec records are kept per sample description, and the indexed lookups fall
 * back to the nearest earlier non-null entry. PlayReady protection is inferred only from whether
 * the attached sinf atom yields track info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Values reported by getDataTrackType; UNKNOWN remains until addDataType sees a data-track
	 * type that also passes the AMF or text test.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	/**
	 * Index names for the count and duration pair of a time-to-sample entry; this class only
	 * stores the buffer and never reads these itself.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	/**
	 * Index names for the three values of a sample-to-chunk entry.
	 */
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	/**
	 * Index names for the count and duration pair of a composition-offset entry.
	 */
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

    /**
     * Every type passed to addDataType, in order and with duplicates kept; setSinfAtom may replace
     * the whole list with one entry.
     */
    List<String> dataTypes = new ArrayList<String>();
    int frameWidth = 0;
    int frameHeight = 0;
    int displayWidth = 0;
    int displayHeight = 0;
    int horizontalResolution = 0;
    int verticalResolution = 0;
    int framesPerSample = 0;
    int audioChannels = 0;
    double frameRate = 0.0;
    
    List<AVCCData> avccDataList = new ArrayList<AVCCData>();
    List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
    QTAtomsinf sinfAtom = null;
    
    /**
     * Starts at 2 and changes only through setAacAOT.
     */
    int aacAOT = 2;
    boolean validVideoFormat = false;
    boolean validAudioFormat = false;
    boolean validDataFormat = false;
    IFastIntBuffer timeToSample = null;
    IFastLongBuffer syncSamples = null;
    IFastIntBuffer sampleSizes = null;
    IFastLongBuffer chunkOffsets = null;
    IFastIntBuffer sampleToChunk = null;
    IFastIntBuffer cttsValues = null;
    long sampleSize = 0;
    int dataTrackType = DATATRACKTYPE_UNKNOWN;
    QTTX3GData tX3GData = null;
     
    public QTAtomstbl(String type, long size, long offset, long dataOffset)
	{
		super(type, size, offset, dataOffset);
	}

    public QTAtomstbl(QTAtom atom)
    {
    	super(atom);
    }
    
    /**
     * Lowercases only the input, so the fixed patterns must already be lowercase; any occurrence
     * of either pattern anywhere in the type counts, and a null type throws NullPointerException.
     */
    private final boolean isAudioDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.toString((4),"")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.toString((945),"")) >= 0;    	
    }

    private final boolean isVideoDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(Base64.substring("", (25)))     	 >= 0; 
    }

    /**
     * True when any one of three fixed patterns occurs in the lowercased type.
     */
    private final boolean isDataTrackType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.toString((2301),""))  >= 0 || dataType.toLowerCase().indexOf(Base64.substring("", (477))  )  >= 0 || dataType.toLowerCase().indexOf(Base64.substring("",( ( 58 )+( 67 ) ))  )  >= 0 ;
    }

    /**
     * Shares its first pattern with isAudioDataType, so one type can pass both tests.
     */
    private final boolean isAmfDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(FileChunk.toString((4),"")) >= 0 || dataType.toLowerCase().indexOf(FileChunk.toString((37),"")) >= 0;
    }

    private final boolean isTextDataType(String dataType)
    {
    	return dataType.toLowerCase().indexOf(Base64.substring("", (5))) >= 0 ;
    }

    /**
     * Flags are only ever set to true, never reset, so once any added type matches audio the track
     * stays valid audio; one type can set several flags at once. AMF is tested before text, so a
     * type matching both becomes AMF, and a later data-track type overwrites an earlier kind. The
     * type is appended whether or not it matched anything.
     */
    public void addDataType(String dataType)
    {
    	if (isAudioDataType(dataType))
    		validAudioFormat = true;

    	if (isVideoDataType(dataType))
    		validVideoFormat = true;

    	if (isDataTrackType(dataType))
    	{
    		validDataFormat = true;
    		if (isAmfDataType(dataType))
	    		dataTrackType = DATATRACKTYPE_AMF;
    		else if (isTextDataType(dataType))
	    		dataTrackType = DATATRACKTYPE_TEXT;
    	}
    	
    	dataTypes.add(dataType);
    }
    
    public List<String> getDataTypes()
    {
        return dataTypes;
    }
    
    /**
     * Uses exact, case-sensitive equality, unlike the substring tests used for the flags.
     */
    public boolean containsDataType(String dataType)
    {
        return dataTypes.contains(dataType);
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    public int getFramesPerSample()
    {
        return framesPerSample;
    }

    public void setFramesPerSample(int framesPerSample)
    {
        this.framesPerSample = framesPerSample;
    }

    public int getAacAOT()
    {
        return aacAOT;
    }

    public void setAacAOT(int aacAOT)
    {
        this.aacAOT = aacAOT;
    }

    public int getAudioChannels()
    {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels)
    {
        this.audioChannels = audioChannels;
    }

    public IFastLongBuffer getSyncSamples()
    {
        return syncSamples;
    }

    public void setSyncSamples(IFastLongBuffer syncSamples)
    {
        this.syncSamples = syncSamples;
    }

    public long getSampleSize()
    {
        return sampleSize;
    }

    public void setSampleSize(long sampleSize)
    {
        this.sampleSize = sampleSize;
    }

    public IFastIntBuffer getSampleSizes()
    {
        return sampleSizes;
    }

    public void setSampleSizes(IFastIntBuffer sampleSizes)
    {
        this.sampleSizes = sampleSizes;
    }

    public IFastLongBuffer getChunkOffsets()
    {
        return chunkOffsets;
    }

    public void setChunkOffsets(IFastLongBuffer chunkOffsets)
    {
        this.chunkOffsets = chunkOffsets;
    }

    @Override
    public String toString()
    {
        // Joins type, offset, size, frame dimensions, frames per sample and the first data type,
        // or a fixed fallback text when none was added.
        return FileChunk.toString((76),"") + super.type + FileChunk.toString((-48),"") + super.offset + Base64.substring("", (84)) + super.size
                + FileChunk.toString((275),"")  + frameWidth + Base64.substring("", (3025)) + frameHeight + Base64.substring("", (6)) + framesPerSample + Base64.substring("", (1591))
                + ((dataTypes.size() > 0) ? dataTypes.get(0) : FileChunk.toString((-83),"")) + "";     
    }

    public IFastIntBuffer getTimeToSample()
    {
        return timeToSample;
    }

    public void setTimeToSample(IFastIntBuffer timeToSample)
    {
        this.timeToSample = timeToSample;
    }

    public IFastIntBuffer getSampleToChunk()
    {
        return sampleToChunk;
    }

    public void setSampleToChunk(IFastIntBuffer sampleToChunk)
    {
        this.sampleToChunk = sampleToChunk;
    }

	/**
	 * @return the cttsValues
	 */
	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	/**
	 * @param cttsValues the cttsValues to set
	 */
	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat() {
		return validDataFormat;
	}

	public boolean isValidVideoFormat() {
		return validVideoFormat;
	}

	public boolean isValidAudioFormat() {
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData) {
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData() {
		return getAVCCData(0);
	}

	/**
	 * Walks from i down to 0, skipping indexes past the end of the list and null entries, and
	 * returns the first non-null record. For a list [A, null] and i = 3, indexes 3 and 2 are out
	 * of range, 1 is null, and 0 yields A. A negative i or an empty list gives null.
	 */
	public AVCCData getAVCCData(int i) {
		int idx;
		AVCCData avccData = null;
		for(idx=i;idx>=0;idx--)
		{
			if (idx < avccDataList.size())
			{
				avccData = avccDataList.get(idx);
				if (avccData != null)
					break;
			}
		}
	    return avccData;
	}

	public void addESDSData(ESDSData esdsData) {
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData() {
		return getESDSData(0);
	}

	/**
	 * Same downward fallback as getAVCCData(int), applied to the ESDS records.
	 */
	public ESDSData getESDSData(int i) {
		int idx;
		ESDSData esdsData = null;
		for(idx=i;idx>=0;idx--)
		{
			if (idx < esdsDataList.size())
			{
				esdsData = esdsDataList.get(idx);
				if (esdsData != null)
					break;
			}
		}
	    return esdsData;
	}

	public List<AVCCData> getAVCCDataList() {
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList() {
		return esdsDataList;
	}

	/**
	 * Takes the longer of the two record lists; for example, two AVCC records and no ESDS records
	 * give 2.
	 */
	public long getSampleDescriptionCount() {
		return Math.max(avccDataList.size(), esdsDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo =  sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}

	/**
	 * Stores the atom. If it yields PlayReady info whose data type is audio or video, the matching
	 * flag is set and dataTypes is replaced by that single type. Audio is tested first, so a type
	 * passing both tests sets only the audio flag. Unlike addDataType, the data-track kind is
	 * never updated here, and passing null clears the atom but leaves the flags and list
	 * untouched.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (this.sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = this.sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				// Records whether the protected type was recognised; an unrecognised type leaves
				// dataTypes as it was.
				boolean n_flag = false;
				String dataType = playReadyTrackInfo.getDataType();
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					n_flag = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					n_flag = true;
				}
				
				if (n_flag)
				{
			    	dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}
	
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tX3GData;
	}

	public void setTX3GData(QTTX3GData tX3GData)
	{
		this.tX3GData = tX3GData;
	}
}
