/*
 * Declares the contract for a media reader that serves smooth-streaming requests, on top of
 * IMediaReader. An implementation is handed an index entry through indexEntry and holds a
 * major/minor media version pair, separate video and audio enable flags, and a reference to its
 * HTTP streamer session. It returns audio or video fragments for a given index entry and start
 * timecode as PacketFragmentList values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "smooth"; 

    public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
    public int getSmoothStreamingMediaMajorVersion();
    public void setSmoothStreamingMediaMajorVersion(int major);
    public int getSmoothStreamingMediaMinorVersion();
    public void setSmoothStreamingMediaMinorVersion(int minor);
    public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startTimecode);
    public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startTimecode);
    public boolean isSmoothVideo();
    public void setSmoothVideo(boolean smoothVideo);
    public boolean isSmoothAudio();
    public void setSmoothAudio(boolean smoothAudio);
    public IHTTPStreamerSession getHttpStreamerSession();
    public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
