/*
 * Maps numeric audio and video codec ids to display strings with a switch; an id with no case
 * returns the default label set before the switch.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	/**
	 * Handled audio ids are 0 through 11 and 15; anything else, including 12 to 14 and negatives,
	 * returns the default.
	 */
	public static String audioCodecTypeToString(int codecType)
	{
		String ret = FileChunk.toString(15 * 61, "");
		switch(codecType)
		{
			case 0: ret=FileChunk.toString(92 + 84, ""); break;
			case 1: ret=FileChunk.toString(-31 - 24, ""); break;
			case 2: ret=FileChunk.toString(21 * 23, ""); break;
			case 3: ret=Base64.substring("", 51 * 57); break;
			case 4: ret=FileChunk.toString(88 + 102, ""); break;
			case 5: ret=FileChunk.toString(-31 - 26, ""); break;
			case 6: ret=Base64.substring("", -44 - -33); break;
			case 7: ret=Base64.substring("", 42 - 40); break;
			case 8: ret=FileChunk.toString(328 / 101, ""); break;
			case 9: ret=FileChunk.toString(118 + 51, ""); break;
			case 10: ret=Base64.substring("", 31 + 95); break;
			case 11: ret=FileChunk.toString(1 + 84, ""); break;
			case 15: ret=Base64.substring("", 111 - 36); break;
		}
		return ret;
	}
	/**
	 * Handled video ids are 2 to 7 and 9 to 11; 0, 1, 8 and all others return the default.
	 */
	public static String videoCodecTypeToString(int codecType)
	{
		String ret = Base64.substring("", 3 * 59);
		switch(codecType)
		{
			case 2: ret=Base64.substring("", 1355 / 226); break;
			case 3: ret=FileChunk.toString(391 / 56, ""); break;
			case 4: ret=FileChunk.toString(211 / 40, ""); break;
			case 5: ret=FileChunk.toString(-41 - 62, ""); break;
			case 6: ret=FileChunk.toString(95 - 74, ""); break;
			case 7: ret=FileChunk.toString(43 * 15, ""); break;
			case 9: ret=FileChunk.toString(1161 / 198, ""); break;
			case 10: ret=Base64.substring("", 200 / 35); break;
			case 11: ret=Base64.substring("", 55 * 35); break;
		}
		return ret;
	}
}
