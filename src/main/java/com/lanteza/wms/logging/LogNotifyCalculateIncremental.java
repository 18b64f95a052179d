/*
 * A log listener that turns cumulative byte and duration totals, published as global log values,
 * into per-event increments. onLog first clears the incremental values. For one category it keys a
 * ClientLogInfo by protocol and player ID; for another, a StreamLogInfo by protocol, player ID and
 * stream source. It then publishes the difference between the current totals and the stored ones.
 * The first event for a key publishes zeros, and an ending event removes the entry. onLog is
 * synchronized because both maps persist across calls, and any exception, such as unboxing a
 * missing total, is swallowed.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";

	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";

	public static final String FD_x_duration_inc = "";

	/**
	 * Last cumulative totals seen for one client key.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;

		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * Stores the new total and returns the increase, clamped to zero. For example, stored 1000
		 * and new 1500 give 500; new 200 gives 0 and makes 200 the next baseline.
		 */
		public long setCSBytes(long bytes)
		{
			long del = bytes - csBytes;
			csBytes = bytes;
			if (del < 0)
				del = 0;
			return del;
		}

		public long setSCBytes(long bytes)
		{
			long del = bytes - scBytes;
			scBytes = bytes;
			if (del < 0)
				del = 0;
			return del;
		}

		/**
		 * Same clamping, rounded to three decimals: stored 10.0 and new 12.34567 give 2.346.
		 */
		public double setDuration(double value)
		{
			double del = value - duration;
			duration = value;
			if (del < 0)
				del = 0;
			return Math.round(del * 1000.0) / 1000.0;
		}
	};

	/**
	 * Last per-stream totals for one stream key, updated with the same clamping rules as
	 * ClientLogInfo.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;

		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.streamCSBytes = csBytes;
			this.streamSCBytes = scBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long bytes)
		{
			long del = bytes - streamCSBytes;
			streamCSBytes = bytes;
			if (del < 0)
				del = 0;
			return del;
		}

		public long setStreamSCBytes(long bytes)
		{
			long del = bytes - streamSCBytes;
			streamSCBytes = bytes;
			if (del < 0)
				del = 0;
			return del;
		}

		public double setDuration(double value)
		{
			double del = value - duration;
			duration = value;
			if (del < 0)
				del = 0;
			return Math.round(del * 1000.0) / 1000.0;
		}
	};

	/**
	 * Entries live from a key's first event until its ending event; a key that never sends one
	 * stays in the map.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public synchronized void onLog(Level level, String comment, IMediaStream stream, String category, String event, int status, String message)
	{
		try
		{
			// First remove any values already there
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 361 / 74));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 126 - 63));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-9 - 4, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 32 + 110));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -5 - -37));

			// Clearing the values first means an event in any other category carries no leftover
			// increments from the previous event. In this branch the protocol, player ID and all
			// three totals must be present, or the casts and unboxing throw.
			if (category.equals(Base64.substring("", 35 * 7)))
			{
				String protocol = (String)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 96 + 18));
				String playerId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 7 * 47))).toString();
				String uid = protocol + "" + playerId;

				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 4 - 46));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(96 - 60, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(4 + 91, ""));

				ClientLogInfo li = clientLogInfos.get(uid);
				long del_cs_bytes = 0;
				long del_sc_bytes = 0;
				double del_duration = 0.0;
				// The first event for a key only records the baseline, so it publishes zero
				// increments.
				if (li == null)
				{
					li = this.new ClientLogInfo(cs_bytes, sc_bytes, duration);
					clientLogInfos.put(uid, li);
				}
				else
				{
					del_cs_bytes = li.setCSBytes(cs_bytes);
					del_sc_bytes = li.setSCBytes(sc_bytes);
					del_duration = li.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(17 * 3, ""), new Long(del_cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(47 * 61, ""), new Long(del_sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 17 * 5), new Double(del_duration));

				// Removing the entry makes a later session with the same key start from a fresh
				// baseline.
				if (event.equals(Base64.substring("", 121 + 85)))
					clientLogInfos.remove(uid);
			}
			else if (category.equals(Base64.substring("", 57 - 34)))
			{
				String protocol = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(835 / 172, ""));
				// Unlike the client branch, missing protocol, player ID or stream fall back to
				// defaults, so the key can always be built.
				if (protocol == null)
					protocol = FileChunk.toString(112 - 43, "");
				String playerId = Base64.substring("", 25 * 39);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.substring("", -57 - 48)) != null)
					playerId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(-66 - -26, ""))).toString();
				String src = FileChunk.toString(738 / 140, "");
				if (stream != null)
					src = stream.getSrc() + "";
				String uid = protocol + "" + playerId + "" + src;

				long stream_cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 41 - -35));
				long stream_sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(123 - 86, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(1000 / 234, ""));

				StreamLogInfo li = streamLogInfos.get(uid);
				long del_cs_bytes = 0;
				long del_sc_bytes = 0;
				double del_duration = 0.0;
				if (li == null)
				{
					li = this.new StreamLogInfo(stream_cs_bytes, stream_sc_bytes, duration);
					streamLogInfos.put(uid, li);
				}
				else
				{
					del_cs_bytes = li.setStreamCSBytes(stream_cs_bytes);
					del_sc_bytes = li.setStreamSCBytes(stream_sc_bytes);
					del_duration = li.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(51 - -43, ""), new Long(del_cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 732 / 132), new Long(del_sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 61 * 19), new Double(del_duration));

				if (event.equals(FileChunk.toString(37 * 41, "")))
					streamLogInfos.remove(uid);
			}
		}
		catch (Exception e)
		{
		}
	}
}
