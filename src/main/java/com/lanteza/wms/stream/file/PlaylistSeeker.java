/*
 * Runs a seek on a media reader as a background task and then passes the result to the playlist
 * cursor. Callers record a target with seek(), which marks the cursor as seeking and flags a
 * pending request. run() takes that request and seeks, repeating while newer requests arrive, so
 * only the last result is published. The object's monitor guards the request fields, and the
 * stream's monitor is taken inside it while the cursor is updated.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean ready = false;
	private long seekLocation;
	private boolean seekPending = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}


	public void run()
	{
		long seekReqLocation = 0;
		long seekResLocation = 0;
		
		synchronized(this)
		{
			running = true;
			seekReqLocation = this.seekLocation;
			this.seekPending = false;
		}

		// Each pass seeks to the latest requested location, and the loop exits only after a pass
		// finds no newer request.
		while(true)
		{
			long reqLocation = seekReqLocation;
			// Seek type 2 selects reader mode 1, and every other type selects mode 3.
			PlaylistSeekResult resSeek = this.reader.seek(seekReqLocation,this.seekType == 2 ? 1 : 3);
			// A null result rewinds the reader and publishes 0 as both the requested and the
			// reached location.
			if (resSeek == null)
			{
				seekResLocation = 0;
				reqLocation = 0;
				this.reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.substring("`nfhf+\u007fhkd0CWD][R", 1498 / 220));
			}
			else
			{
				seekResLocation = resSeek.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.toString(93 - 52, "ocema.|uty3fpebtmi!<") + resSeek.getResultTimecode());
			}

			synchronized(this)
			{
				// a newer seek request arrived while seeking: seek again
				if (this.seekPending)
				{
					seekReqLocation = this.seekLocation;
					this.seekPending = false;
				}
				else
				{
					this.running = false;
					this.ready = false;
					
					// All cursor fields are set while this object's monitor and then the stream's
					// monitor are held, in that order.
					synchronized(this.stream)
					{
						this.cursor.setSeeking(false);
						this.cursor.setInterruptPlay();    		
						this.cursor.setSeekType(this.seekType);
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(reqLocation);
						this.cursor.setSeekResLocation(seekResLocation);
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);    		
						this.cursor.setFillBuffer(true);
					}
					break;
				}
			}
		}
	}

	public synchronized void seek(long location, int type)
	{
		// The cursor is marked as seeking when the request is made, and run() clears the flag only
		// when it publishes a result.
		this.cursor.setSeeking(true);
		seekLocation = location;
		seekType = type;
		seekPending = true;
	}
    
}
