package com.lanteza.wms.mediareader.mp3;

/**
 * Data the MP3 reader keeps for a playlist node; the reader holds none yet.
 */
public class MediaReaderMP3NodeData
{
}
