/*
 * Holds one destination's video encode settings: frame sizing and fit mode, profile, key-frame
 * interval rules, pixel format, crop and source rectangles, and encoder parameters. It also queues
 * two kinds of pending work behind one private lock: overlay frames keyed by index and frame-grab
 * requests. Producers add with addOverlay, clearOverlay or grabFrame; a consumer polls
 * isOverlayAvailable or isFrameGrabAvailable and then takes everything at once with the matching
 * getAndClear method, which empties the queue. init must come after the codec is set, because it
 * recomputes the pixel format from the codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{

	/**
	 * Fit-mode code from TranscoderStream's FRAMESIZE_FITMODE constants.
	 */
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.toString(8 + 3, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90; // max interval between keyframes (intraframe interval)
	private int keyFrameIntervalMinInterval = 8; // minimum interval between keyframes (intraframe interval)
	private int keyFrameIntervalInterval = 90; // interval between keyframes (intraframe interval)
	/**
	 * Overwritten by init through encoderToFourcc, so a value set with setFourcc before init does
	 * not survive it.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0; // number of frames to skip
	/**
	 * Null means no crop or source rectangle; once set, each array needs at least four entries
	 * because toString reads indexes 0 to 3 and would throw ArrayIndexOutOfBoundsException
	 * otherwise.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * Pending overlays by index, drained by getAndClearPendingOverlays; shares the lock below with
	 * frameGrabs.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	/**
	 * Frame-grab requests in arrival order; the ArrayList keeps that order when drained.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live, unsynchronized map, not a copy.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination dst)
	{
		this.destination = dst;
	}

	/**
	 * The implementation argument is not consulted: codec 8 yields I420 and every other codec,
	 * pass-through -1 included, yields YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation) {
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch(codec)
		{
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		default:
			break;
		}
		return fourcc;
	}

	public void init(
			TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(FileChunk.toString(54 + 51, ""), logEncodingParameters);
		// Runs after super.init so that the codec and implementation used here are the ones in
		// place once the base setup has run.
		fourcc = encoderToFourcc(codec, implementation);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(37 - -46, ""));
		sb.append(FileChunk.toString(35 + 26, "")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH?FileChunk.toString(49 * 55, ""):FLVUtils.videoCodecToString(codec))+Base64.substring("", 20 - 35));
		sb.append(FileChunk.toString(51 - 10, "")+implementation+Base64.substring("", 45 * 27));
		sb.append(Base64.substring("", 57 * 9)+TranscoderStreamUtils.fourccToString(fourcc)+FileChunk.toString(-24 - -16, ""));
		sb.append(Base64.substring("", 51 * 47) + bitrate + FileChunk.toString(37 * 59, ""));
		sb.append(FileChunk.toString(648 / 173, "") + profile + FileChunk.toString(91 + 68, ""));
		sb.append(Base64.substring("", -28 - -58) + keyFrameIntervalFollowSource + Base64.substring("", 45 * 49));
		sb.append(Base64.substring("", 730 / 173) + keyFrameIntervalMaxInterval + Base64.substring("", -5 - -51));
		sb.append(FileChunk.toString(-18 - 33, "")+keyFrameIntervalMinInterval+Base64.substring("", -14 - -55));
		// frameSizeFitMode is turned into text by TranscoderStreamUtils, and fourcc the same way a
		// line earlier.
		sb.append(FileChunk.toString(-16 - 9, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) +Base64.substring("", 93 - 44));
		sb.append(Base64.substring("", 162 / 31) + frameSizeWidth + "" + frameSizeHeight + Base64.substring("", 34 + 69));
		sb.append(FileChunk.toString(27 * 35, "") + displayWidth + "" + displayHeight + Base64.substring("", 63 * 59));
		sb.append(FileChunk.toString(-21 - 30, "") + frameWidth + "" + frameHeight + "");		
		// The crop and source-rectangle parts appear only when those arrays are set.
		if (crop != null)
			sb.append(Base64.substring("", 25 * 25) +crop[0] + ""+crop[1]+""+crop[2]+""+crop[3] +"");
		if (srcRect != null)
			sb.append(Base64.substring("", 51 * 59) +srcRect[0] + ""+srcRect[1]+""+srcRect[2]+""+srcRect[3] +"");
			
		sb.append("");
		
		return sb.toString();
	}

	public int getFrameSizeFitMode() {
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode) {
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth() {
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth) {
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight() {
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight) {
		this.frameSizeHeight = frameSizeHeight;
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

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource() {
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource) {
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval() {
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval) {
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval() {
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval) {
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount() {
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * Crop counts as present exactly when an array was set; setCrop(null) turns it off again.
	 */
	public boolean isCrop()
	{
		return crop != null;
	}
	
	public int[] getCrop() {
		return crop;
	}

	public void setCrop(int[] crop) {
		this.crop = crop;
	}
	
	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}


	/**
	 * A later call for the same index before the next drain replaces the earlier frame, so only
	 * the newest frame per index is handed on.
	 */
	public void addOverlay(int index, TranscoderVideoOverlayFrame frame) {
		synchronized(lock)
		{
			overlays.put(new Integer(index), frame);
		}
	}

	/**
	 * Stores null instead of removing the key, so the index still counts as pending: after
	 * addOverlay(2, f) and then clearOverlay(2), the next drain returns {2=null}, and the consumer
	 * must handle a null frame.
	 */
	public void clearOverlay(int index) {
		synchronized(lock)
		{
			overlays.put(new Integer(index), null);
		}
	}

	public boolean isOverlayAvailable() {
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}

	/**
	 * The copy and the clear happen under one lock hold, so each pending entry reaches exactly one
	 * caller and an empty map comes back when nothing is queued.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> _overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			_overlays.putAll(overlays);
			overlays.clear();
		}
		return _overlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	/**
	 * Same queue as the one-argument form; num and den are only passed into the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int num, int den)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, num, den));
		}
	}

	/**
	 * Another thread may drain between this check and a call to getAndClearPendingFrameGrabs, so
	 * the drained list can still be empty.
	 */
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Copies and empties the queue in one lock hold and returns requests in the order they were
	 * added.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> _frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			_frameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return _frameGrabs;
	}
	
}
