/*
 * Gives buffered, read-ahead access to a wrapped reader by running its seeks and reads on the
 * virtual host's I/O scheduler. The wrapper is its own I/O target: a single IORequest, whose state
 * is checked under its monitor, runs executeIORequest, which fills pendingChunk at its position
 * and publishes it as readyChunk. read and write copy from the current buffer. When the pointer
 * falls outside that buffer, fillBuffer waits for the request and takes the ready chunk if it
 * covers the position; otherwise it schedules one seek and tries once more. After each transfer,
 * schedulePrefetch loads the neighbouring window once the pointer passes readAheadTrigger. open
 * must be called before any reads.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{

	public final static int DEFAULT_BUFFERSIZE = 65536;
	public final static int DEFAULT_READAHEADTRIGGER = 32768;
	
	public final static int BUFFERPADDING = 0;

	/**
	 * Logical read position, moved only by seek and by transfers; the wrapped reader's own
	 * position is moved only by the I/O task.
	 */
	private long filePointer = 0;
	
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	
	/**
	 * 1 prefetches the next window; any other value prefetches the preceding one.
	 */
	private int direction = 1;

	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;

	private long fileLength = 0;

	private IORequest request = null;
	private FileChunk seekChunk = null;
	
	/**
	 * buffer holds bufferLength valid bytes starting at file offset bufferPos; a bufferPos of -1
	 * means nothing has been loaded yet.
	 */
	private byte[] buffer = null;
	private int bufferLength = 0;
	private long bufferPos = -1;

	/**
	 * Set once a prefetch has been considered for the current buffer, and cleared when a new chunk
	 * is taken or the direction changes, so at most one prefetch is tried per fill.
	 */
	private boolean prefetchPending = false;
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler scheduler = null;
	
	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream _stream, IRandomAccessReader _reader, int _bufferSize, int _readAheadTrigger)
	{
		reader = _reader;
		stream = _stream;
		fileLength = reader.length();

		request = new IORequest(this);

		if (stream != null)
		{
			scheduler = stream.getStreams().getVHost().getIOScheduler();
		}

		bufferSize = _bufferSize;
		readAheadTrigger = _readAheadTrigger;

		// This one chunk serves both seeks and prefetches, so scheduling new I/O retargets it
		// rather than allocating another.
		seekChunk = new FileChunk(0, bufferSize + BUFFERPADDING);
		seekChunk.allocate();

		buffer = new byte[bufferSize + BUFFERPADDING];
	}
	
	@Override
	public void init(IApplicationInstance _appInstance, IMediaStream _stream, String _basePath, String _name, String _extension)
	{
	}

	public void open() throws IOException
	{
		open = true;

		// Waits for any request still in flight before seekChunk is reused, then queues a load of
		// the first window from offset 0.
		awaitIO(-1);

		seekChunk.setPos(0);
		pendingChunk = seekChunk;

		scheduler.execute(request);
	}

	public void close()
	{
		boolean flushRequest = false;

		// Unless the request is in state 2, open is cleared at once, so a queued executeIORequest
		// returns without reading; in state 2 it first waits for that run to end.
		synchronized (request)
		{
			if (request.getState() != 2)
			{
				open = false;
				flushRequest = true;
			}
		}

		if (!flushRequest)
		{
			awaitIO(-1);

			synchronized (request)
			{
				open = false;
			}
		}
	}

	@Override
	public void executeIORequest()
	{
		if (!open)
			return;
		if (reader == null)
			return;

		// The read asks for the whole chunk array; a short read near the end of the file records a
		// shorter length. A failed or empty read leaves readyChunk unchanged.
		FileChunk chunk = pendingChunk;

		int chunkLen = 0;

		if (chunk != null)
		{
			byte[] cbuffer = chunk.getBuffer();
			int cbufferLen = cbuffer.length;

			try
			{
				long cpos = chunk.getPos();
				reader.seek(cpos);
				chunkLen = reader.read(cbuffer, 0, cbufferLen);
				chunk.setLength(chunkLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.substring("", 12 + 33) + e.toString());
				e.printStackTrace();
			}

			if (chunkLen > 0)
			{
				readyChunk = chunk;
			}
		}
	}

	/**
	 * With newPos >= 0 and a request still in state 1, it only moves the pending chunk and returns
	 * true, so the caller skips scheduling. Otherwise it returns false at once in state 0, or
	 * waits on the request monitor while the client is counted as waiting for I/O.
	 */
	private final boolean awaitIO(long newPos)
	{		
		if (newPos >= 0)
		{
			synchronized(request)
			{
				// fast path: retarget the still pending request instead of waiting
				if (request.getState() == 1 && pendingChunk != null){
					pendingChunk.setPos(newPos);
					return true;
				}
			}
		}

		try
		{
			synchronized (request)
			{
				if(request.getState() == 0)
					return false;				

				Client client = null;
				if(stream != null)
					client = (Client)stream.getClient();

				if (client != null)
				{
					client.touch();
					client.incWaitingForIOCount();
				}

				request.wait();

				if (client != null)
				{
					client.touch();
					client.decWaitingForIOCount();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.toString(11 * 19, "") + e.toString());
		}

		return false;
	}

	private final boolean fillBuffer(long seekPos, int seekLen)
	{
		boolean seekRetried = false;
		FileChunk chunk = null;

		while (true)
		{
			awaitIO(-1);

			chunk = readyChunk;

			if (chunk != null)
			{
				long cpos = chunk.getPos();
				long clen = chunk.getLength();

				// Example: a chunk at 65536 with length 65536 covers 65536..131071, so seekPos
				// 131072 rejects it.
				if (!(seekPos >= cpos && seekPos < cpos + clen))
				{
					chunk = null;
				}

				readyChunk = null;
			}

			if (chunk != null)
			{
				break;
			}
			else
			{

				if (seekRetried)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.toString(53 + 34, "") + this.reader.getMediaName() + FileChunk.toString(12 + 103, "") + seekPos + "" + seekLen);
					return false;
				}

				long newPos = seekPos;

				// Example with bufferSize 65536 and bufferPos 131072: seekPos 200000 gives 196608,
				// the adjacent window, since 200000 < 262144; seekPos 300000 jumps straight to
				// 300000. Backward, seekPos 100000 gives 65536.
				if (seekPos < this.bufferPos)
				{
					newPos = this.bufferPos - bufferSize;
					if (seekPos < newPos)
					{
						newPos = seekPos;
					}
				}
				else
				{
					newPos = this.bufferPos + bufferSize;
					if (seekPos >= newPos + bufferSize)
					{
						newPos = seekPos;
					}
				}

				// Clamped so that the window starts at 0 or ends exactly at fileLength.
				if (newPos < 0)
					newPos = 0;
				if (newPos + bufferSize > fileLength)
					newPos = fileLength - bufferSize;

				this.seekChunk.setPos(newPos);
				pendingChunk = this.seekChunk;

				scheduler.execute(request);
			}

			// On the second pass, a chunk that still misses seekPos is logged and fillBuffer
			// returns false.
			seekRetried = true;
		}

		bufferLength = chunk.getLength();
		this.bufferPos = chunk.getPos();

		byte[] cbuffer = this.buffer;

		// The arrays are swapped, not copied, so the chunk's next read fills the wrapper's
		// previous buffer.
		this.buffer = chunk.getBuffer();

		chunk.setBuffer(cbuffer);

		prefetchPending = false;

		return true;
	}

	@Override
	public long getFilePointer()
	{
		return filePointer;
	}

	private final void schedulePrefetch(long seekPos)
	{
		long seekPrefetchPos = -1;

		// Example with bufferPos 0, trigger 32768 and size 65536: moving forward, seekPos 40000
		// passes the trigger and prefetches from 65536. Moving back, any seekPos below bufferPos +
		// 32768 prefetches from bufferPos - 65536.
		if (direction == 1)
		{
			if (seekPos > (bufferPos + readAheadTrigger))
			{
				seekPrefetchPos = bufferPos + bufferSize - BUFFERPADDING;
			}
		}
		else
		{
			if (seekPos < bufferPos + readAheadTrigger)
			{
				seekPrefetchPos = bufferPos - bufferSize + BUFFERPADDING;
			}
		}

		if (seekPrefetchPos != -1)
		{
			if (seekPrefetchPos < 0)
			{
				seekPrefetchPos = 0;
			}
			if (seekPrefetchPos + bufferSize > fileLength)
			{
				seekPrefetchPos = fileLength - bufferSize;
			}
			if (seekPrefetchPos < 0)
				seekPrefetchPos = 0;

			// No I/O is needed when the window is already the current buffer. A false result from
			// awaitIO means the request was not retargeted, so a new one is queued.
			if (seekPrefetchPos != bufferPos)
			{
				if (!awaitIO(seekPrefetchPos))
				{
					seekChunk.setPos(seekPrefetchPos);
					pendingChunk = this.seekChunk;

					scheduler.execute(request);
				}
			}

			// Marked even when no request was queued, so repeated transfers in the same buffer do
			// not recompute this.
			prefetchPending = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		// A change of direction clears the flag, so a prefetch in the new direction is considered
		// right away.
		boolean directionChanged = this.direction != direction;
		this.direction = direction;

		if (directionChanged)
		{
			prefetchPending = false;
		}

		if (prefetchPending)
		{
			return;
		}

		schedulePrefetch(filePointer);
	}

	@Override
	public void seek(long pos)
	{
		// Only moves the pointer; no I/O happens until the next transfer.
		filePointer = pos;
	}

	@Override
	public int write(IFasterByteArrayOutputStream baos, int off, int len, int buffPos, int buffLen)
	{
		// Follows the same steps as read but sends the bytes to baos, summing the counts
		// baos.write returns.
		if(reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
			
		if (len == 0)
			return 0;

		// Example: fileLength 1000, filePointer 900, len 300 trims len to 100.
		if ((filePointer + len) > fileLength)
			len = (int) (fileLength - filePointer);

		int totalLen = 0;

		// The first transfer waits for the load started by open.
		if (bufferPos < 0)
			awaitIO(-1);

		while (true)
		{
			if ((bufferPos >= 0) && (filePointer >= bufferPos) && (filePointer + len) <= (bufferPos + bufferLength))
			{
				totalLen += baos.write(buffer, (int) (filePointer - bufferPos), len, off, buffPos, buffLen);
				filePointer += len;
				off += len;

				break;
			}
			else if (filePointer >= bufferPos && (filePointer + 1) <= (bufferPos + bufferLength))
			{
				// The rest of the buffer is copied, and the loop then refills for the remaining
				// len.
				int lenPartial = (int) (bufferLength - (filePointer - bufferPos));

				totalLen += baos.write(buffer, (int) (filePointer - bufferPos), lenPartial, off, buffPos, buffLen);
				filePointer += lenPartial;
				len -= lenPartial;
				off += lenPartial;
			}
			else
			{
				if (!fillBuffer(filePointer, len))
				{
					// -1 is reported only if nothing was transferred; otherwise the partial count
					// stands.
					if (totalLen == 0)
					{
						totalLen = -1;
					}

					break;
				}

			}
		}

		if (!prefetchPending)
		{
			schedulePrefetch(filePointer);
		}

		return totalLen;
	}
	
	@Override
	public int read(byte[] buffer, int off, int len)
	{
		if(reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;

		if (len == 0)
			return 0;

		if ((filePointer + len) > fileLength)
			len = (int) (fileLength - filePointer);

		// The bytes actually copied are counted in totalLen, which may be less than len when a
		// refill fails partway.
		int requestedLen = len;

		int totalLen = 0;

		if (bufferPos < 0)
			awaitIO(-1);

		while (true)
		{
			if ((bufferPos >= 0) && (filePointer >= bufferPos) && (filePointer + len) <= (bufferPos + bufferLength))
			{
				// The whole request fits in the buffer, so a single copy ends the loop.
				System.arraycopy(this.buffer, (int) (filePointer - bufferPos), buffer, off, len);
				filePointer += len;
				off += len;
				totalLen += len;

				break;
			}
			else if (filePointer >= bufferPos && (filePointer + 1) <= (bufferPos + bufferLength))
			{
				int lenPartial = (int) (bufferLength - (filePointer - bufferPos));

				// The rest of the buffer is copied, and the loop then refills for the remaining
				// len.
				System.arraycopy(this.buffer, (int) (filePointer - bufferPos), buffer, off, lenPartial);
				filePointer += lenPartial;
				len -= lenPartial;
				off += lenPartial;
				totalLen += lenPartial;
			}
			else
			{
				if (!fillBuffer(filePointer, len))
				{
					// -1 only when no bytes were copied; otherwise the partial count is returned.
					if (totalLen == 0)
					{
						totalLen = -1;
					}

					break;
				}
			}
		}

		if (!prefetchPending)
		{
			schedulePrefetch(filePointer);
		}

		return totalLen;
	}

	@Override
	public boolean exists()
	{
		return reader.exists();
	}

	@Override
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	@Override
	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	@Override
	public String getMediaName()
	{
		return reader.getMediaName();
	}

	@Override
	public String getPath()
	{
		return reader.getPath();
	}

	@Override
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	@Override
	public long length()
	{
		// Queried from the wrapped reader on every call, while transfers clamp against fileLength,
		// which is cached in the constructor.
		return reader.length();
	}

	@Override
	public long lastModified()
	{
		return reader.lastModified();
	}
}
