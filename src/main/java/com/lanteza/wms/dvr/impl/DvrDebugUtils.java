/*
 * Writes a chunk's contents to a logger at a chosen level: one line with the three track
 * durations, then one line per packet holder, descending into grouped holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String prefix, int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets)
	{
		logger.log(level, prefix + " video duration:" + vDuration + " audio duration:" + aDuration + " data duration:" + dDuration);
		// Each track line starts with the caller's prefix plus the track name, so the three tracks
		// stay apart in the log.
		logPacketHolder(logger, level, prefix + " video", videoPackets);
		logPacketHolder(logger, level, prefix + " audio", audioPackets);
		logPacketHolder(logger, level, prefix + " data", dataPackets);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// A null holder writes nothing, so logChunk can be given a chunk that lacks any of its
		// three tracks.
		if (holder == null)
			return;
		logger.log(level, prefix + " type:" + holder.getType() + " codec:" + holder.getCodec() + " packets:" + holder.getPacketCount() + " timecode:" + holder.getPacketTimecode() + " duration:" + holder.getDuration());
		if (holder.isGroup())
		{
			// Each nesting level adds two spaces to the prefix, so a sub-holder of "x video" logs
			// as "x video  type:...", showing depth as indentation.
			for (DvrPacketHolder subHolder : holder.getHolders())
				logPacketHolder(logger, level, prefix + "  ", subHolder);
		}
	}
}
