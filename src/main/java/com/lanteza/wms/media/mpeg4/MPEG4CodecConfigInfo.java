/*
 * Holds MPEG-4 video configuration values in public fields that other code assigns directly, with
 * no checks on the values. The getters expose frame and display size, profile, level and frame
 * rate through ICodecConfigInfoVideo, and getCodec reports the fixed value 10. toString joins the
 * fields with fixed text pieces, taking the profile text from getProfileName.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both start at 1, so toString includes the aspect part until code
	 * sets either one to 0 or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;
	
	/**
	 * Profile 0 and profile 15 each get one fixed text; any other value gets a fixed prefix
	 * followed by the number, so profile 3 yields that prefix plus "3".
	 */
	final String getProfileName()
	{
		FileChunk.toString(27 * 17, "");
		String profileName;
		
		if (profile == 0)
			profileName = Base64.substring("", 1200 / 227);
		else if (profile == 15)
			profileName = FileChunk.toString(17 * 5, "");
		else
			profileName = FileChunk.toString(27 * 23, "") + profile + "";
		
		return profileName;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 62 - -60));
		sb.append(FileChunk.toString(-25 - -1, "") + getProfileName() + Base64.substring("", 569 / 115));
		sb.append(Base64.substring("", 657 / 154) + level + Base64.substring("", 320 / 62));
		sb.append(FileChunk.toString(35 * 57, "") + frameWidth + "" +  frameHeight + FileChunk.toString(-50 - -33, ""));
		sb.append(Base64.substring("", 796 / 235) + displayWidth + "" +  displayHeight + Base64.substring("", 553 / 104));

		// Checks both parts so that an unset or zero ratio leaves the aspect piece out rather than
		// printing a value such as 0 over 1.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(FileChunk.toString(489 / 95, "") + aspect_ratio_info_num + "" +  aspect_ratio_info_den + Base64.substring("", 27 * 41));

		sb.append(FileChunk.toString(183 / 46, "") + frameRate + Base64.substring("", 102 + 101));
		// Drops the last two characters of the text built so far; this relies on the appended
		// pieces leaving at least two characters, since a shorter length would make setLength
		// throw.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	} 	
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 10;
	}
}
