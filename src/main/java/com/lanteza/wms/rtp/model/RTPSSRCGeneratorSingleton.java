/*
 * One shared, eagerly created instance draws identifiers from a single Random under its lock.
 */
package com.lanteza.wms.rtp.model;

import java.util.Random;

/**
 * Hands out random 32 bit RTP synchronization source identifiers.
 */
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		// The mask maps the signed int to 0 through 4294967295; for example, -1 becomes
		// 4294967295.
		return random.nextInt() & 0xffffffffL;
	}
}
