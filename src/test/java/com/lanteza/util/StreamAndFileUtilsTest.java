package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File copy and the interleaving output stream of the util package.
 */
public class StreamAndFileUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyOfAFileLargerThanOneTransferEndsWithTheSourceEnd() throws Exception
	{
		// one transfer moves at most about 2 GiB, so a larger (sparse) file takes a second pass
		File src = folder.newFile("src.bin");
		File dst = new File(folder.getRoot(), "dst.bin");
		long length = (1L << 31) + 16;
		byte[] tail = {1, 2, 3, 4, 5, 6, 7, 8};
		try (RandomAccessFile file = new RandomAccessFile(src, "rw"))
		{
			file.setLength(length);
			file.seek(length - tail.length);
			file.write(tail);
		}
		FileUtils.copyFile(src, dst);
		byte[] copied = new byte[tail.length];
		try (RandomAccessFile file = new RandomAccessFile(dst, "r"))
		{
			assertEquals(length, file.length());
			file.seek(length - tail.length);
			file.readFully(copied);
		}
		assertArrayEquals(tail, copied);
	}
}
