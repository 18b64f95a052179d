package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

/**
 * Stand-in (stubs/): the MPEG audio frame reader of the JLayer build the program was written
 * against, which reads from the program's IRandomAccessReader and shows the current frame in the
 * public fields framesize and frame_bytes (JLayer 1.0.1 reads an InputStream and keeps them
 * private). It takes the place of JLayer's Bitstream; written from its callers (called members
 * only). It reads straight from the reader, so the reader's position is at the end of the frame
 * after readFrame().
 */
public final class Bitstream
{
	// bytes of the current frame after its 4-byte header, and those bytes
	public int framesize = 0;
	public byte[] frame_bytes = new byte[2048];

	private IRandomAccessReader reader;
	private Header header = new Header();
	private long headerPos = 0;
	private boolean firstFrame = true;
	private byte[] headerBytes = new byte[10];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long start = reader.getFilePointer();
		headerPos = start;
		// skip an ID3v2 tag: "ID3", version, flags, syncsafe size
		if (read(headerBytes, 10) && headerBytes[0] == 'I' && headerBytes[1] == 'D' && headerBytes[2] == '3')
		{
			int size = ((headerBytes[6] & 0x7f) << 21) | ((headerBytes[7] & 0x7f) << 14) | ((headerBytes[8] & 0x7f) << 7) | (headerBytes[9] & 0x7f);
			headerPos = start + 10 + size + ((headerBytes[5] & 0x10) != 0 ? 10 : 0);
		}
		reader.seek(headerPos);
	}

	private boolean read(byte[] buf, int len)
	{
		int pos = 0;
		while (pos < len)
		{
			int n = reader.read(buf, pos, len - pos);
			if (n <= 0)
				return false;
			pos += n;
		}
		return true;
	}

	// the position of the first frame (after an ID3v2 tag)
	public int header_pos()
	{
		return (int)headerPos;
	}

	// 128 when the file ends with an ID3v1 tag, else 0
	public int tail_size()
	{
		long length = reader.length();
		if (length < 128)
			return 0;
		long pos = reader.getFilePointer();
		reader.seek(length - 128);
		boolean tag = read(headerBytes, 3) && headerBytes[0] == 'T' && headerBytes[1] == 'A' && headerBytes[2] == 'G';
		reader.seek(pos);
		return tag ? 128 : 0;
	}

	// the next frame from the reader's position, searching forward for a header; null at the end
	public Header readFrame()
	{
		while (true)
		{
			long pos = reader.getFilePointer();
			if (!read(headerBytes, 4))
				return null;
			int value = ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
			if (header.parse(value))
			{
				framesize = header.framesize;
				if (frame_bytes.length < framesize)
					frame_bytes = new byte[framesize];
				if (!read(frame_bytes, framesize))
					return null;
				if (firstFrame)
					readVBRHeader();
				firstFrame = false;
				return header;
			}
			reader.seek(pos + 1);
		}
	}

	// a Xing/Info header after the side information, or a VBRI header 32 bytes into the frame
	private void readVBRHeader()
	{
		boolean mono = header.mode() == 3;
		int xing = header.version() == Header.MPEG1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		if (hasTag(xing, "Xing") || hasTag(xing, "Info"))
		{
			header.vbr = frame_bytes[xing] == 'X';
			if ((frame_bytes[xing + 7] & 1) != 0)
				header.vbrFrames = readInt(xing + 8);
		}
		else if (hasTag(32, "VBRI"))
		{
			header.vbr = true;
			header.vbrFrames = readInt(32 + 14);
		}
	}

	private boolean hasTag(int pos, String tag)
	{
		if (pos + 12 > framesize)
			return false;
		for (int i = 0; i < 4; i++)
		{
			if (frame_bytes[pos + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private int readInt(int pos)
	{
		return ((frame_bytes[pos] & 0xff) << 24) | ((frame_bytes[pos + 1] & 0xff) << 16) | ((frame_bytes[pos + 2] & 0xff) << 8) | (frame_bytes[pos + 3] & 0xff);
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	// back to the first frame
	public void rewind()
	{
		reader.seek(headerPos);
		closeFrame();
	}

	// the reader stays open: its owner closes it
	public void close()
	{
		// JLayer's close() closes its input stream; in this stub close() only clears framesize.
		closeFrame();
	}
}
