package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils 
{
	/** Format bytes in a shorter format 
	 */
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return FileChunk.toString(6, ":i}ef+|y|1");
		
		return formatBytesShort(data, 0, data.length);
	}
	
	/** Format bytes in a shorter format 
	 */
	public static String formatBytesShort(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.substring("?jpjk(y~y2", 3);
		
		StringBuffer out = new StringBuffer();
		
		int maxLength = 20*1024;
		if (length > maxLength)
			length = maxLength;
		
		for (int i = 0; i < length; i++)
		{
			if ((i + offset) < data.length)
			{
				String h = toPaddedHex(data[i + offset] & 0xFF);

				out.append(h + " ");
			}
		}
		
		return out.toString();
	}	
	
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return Base64.substring("/z`z{8ini\"", 19);
		
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean showAddresses)
	{
		if (data == null)
			return Base64.substring("k6,67|-*-~", 215);
		
		return formatBytes(data, 0, data.length, showAddresses);
	}	
	
	public static String formatBytes(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.substring("({c{t9jon#", 148);
		
		return formatBytes(data, offset, length, false);
	}	
		
	public static String formatBytes(byte[] data, int offset, int length, boolean showAddresses)
	{
		if (data == null)
			return FileChunk.toString(96, "|/7/(e63:w");
		
		StringBuffer out = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		
		int c = 0;
		
		int maxLength = 20*1024;
		if (length > maxLength)
			length = maxLength;
		
		for (int i = 0; i < length; i++)
		{
			if ((i + offset) < data.length)
			{
				if (showAddresses)
				{
					if ((c % 16) == 0)
						out.append(String.format(Base64.substring("`s#ri", 2501), new Object[] { Integer.valueOf(i + offset) }));
				}
				int ch = data[i + offset] & 0xFF;
				String h = toPaddedHex(ch);

				out.append(h + " ");
				
				if (ch < 32)
					ascii.append('.');
				else
					ascii.append((char)data[i + offset]);
								
				c++;
	
				if ((c % 16) == 0)
				{
					out.append(" " + ascii.toString() + "\n");
					ascii.setLength(0);
				}
				else if ((c % 8) == 0)
				{
					out.append(FileChunk.toString(14, "./"));
					ascii.append(' ');
				}
			}
		}
		
		if (ascii.length() > 0)
			out.append(" " + ascii.toString() + "\n");
		else
		{
			out.append("\n");
		}
		
		return out.toString();
	}
	
	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return FileChunk.toString(5, "9hrde*{x\u007f0");
		
		return formatBytesStruct(data, 0, data.length);
	}
	
	public static String formatBytesStruct(byte[] data, int offset, int length)
	{
		if (data == null)
			return Base64.substring(":i}ef+|y|1", 6);
		
		StringBuffer out = new StringBuffer();
		StringBuffer ascii = new StringBuffer();
		
		int c = 0;

		for (int i = 0; i < length; i++)
		{
			if ((i + offset) < data.length)
			{
				String h = toPaddedHex(data[i + offset] & 0xFF);

				out.append(Base64.substring("\"iuyk& i", 170) + h + Base64.substring("$)", 8));
				
				c++;
	
				if ((c % 8) == 0)
				{
					out.append("\n");
				}
			}
		}
		
		if (ascii.length() > 0)
			out.append(" " + ascii.toString() + "\n");
		else
		{
			out.append("\n");
		}
		
		return out.toString();
	}	
	
	public static String toHex(byte i)
	{
		String s_int = Integer.toHexString(i & 0xFF);
		String hex;
		for(hex = s_int; hex.length() < 2; hex = "0" + hex) {}

		return FileChunk.toString(891, "k$") + hex;
	}
	
	public static String toHex(int i)
	{
		String s_int = Integer.toHexString(i);
		return Base64.substring("i\"", -7) + s_int;
	}
	
	public static String toLong(long l)
	{
		String s_long = Long.toHexString(l);
		return Base64.substring("-f", 29) + s_long;
	}	
	
	private static String toPaddedHex(int i)
	{
		String h = Integer.toHexString(i);
		if (h.length() < 2)
			h = "0" + h;
		
		return h;
	}
	
	public static File byteArrayToFile(byte[] data, String filename)
	{
		File f = new File(filename);
		if (!f.canWrite() && data == null)
			return null;
		
		if (data == null || data.length == 0)
			return null;
		
		try
		{
			RandomAccessFile writer = new RandomAccessFile(f, FileChunk.toString(4, "vr"));
			writer.write(data);
			writer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.substring("\u000045';j(>(/;9?5s2<:2x", 2021) + f.getAbsolutePath(), e);
			f = null;
		}
		
		return f;
	}
	
	public static String formatSeconds(long s)
	{
		String sign = s < 0L ? "-" : " ";
		long h = s / 3600L;
		s %= 3600L;
		long m = s / 60L;
		s %= 60L;
		
		return String.format(Base64.substring("(}* %v)1%$s\"<*)x", 13), new Object[] { sign, Long.valueOf(h), Long.valueOf(m), Long.valueOf(s) });
	}

	public static String formatMilliseconds(long ms)
	{
		return String.format(FileChunk.toString(185, "<i59--{"), new Object[] { formatSeconds(ms / 1000L), Long.valueOf(ms % 1000L) });
	}

	public static String formatUtcTime(long ts)
	{
		return DateFormat.getDateTimeInstance().format(new Date(ts));
	}
	
	public static String stackTraceToString(Throwable throwable)
	{
		StringWriter wrt = new StringWriter();
		throwable.printStackTrace(new PrintWriter(wrt));
		return wrt.toString();
	}
	
	public static boolean doesStackContainMethod(String methodName)
	{
		Exception e = new Exception();
		
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement element : stack)
		{
			if (element.getMethodName().equals(methodName))
				return true;
		}
		return false;
	}
}
