/*
 * Contract for reading a media file for playback. Setup comes through properties, a reader item,
 * and init with the application instance, stream, reader type, base path and media name. Open and
 * close work on a file given by base path and media name. A reader reports duration, length, path,
 * extension and metadata, and can rewind, seek, and save or restore a stream position. It writes
 * packets through a playlist cursor with write control and results, adding to a long array of byte
 * counters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem item);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public List getMetadata();
	public void rewind();
	/**
	 * Returns a PlaylistSeekResult built around the searched timecode; the timecode and position
	 * that were found are filled in on it.
	 */
	public PlaylistSeekResult seek(long seekTC, int seekMode);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Takes the same arguments as the stream form of writePackets, but writes a key frame produced
	 * by the reader; returns an int.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean enhancedSeeked);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fastPlaySettings, boolean enhancedSeeked);
	/**
	 * This form takes ready AMF packets in place of a stream, an output stream, and the audio,
	 * video and data AMF objects.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, FastPlaySettings fastPlaySettings);
	/**
	 * Sends a packet of the given type with no body at timecode tc; sendTC says whether that
	 * timecode goes out.
	 */
	public int sendZeroLengthPacket(int packetType, int tc, boolean sendTC, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] byteCounters, boolean enhancedSeeked);
}
