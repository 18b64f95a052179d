/*
 * One log line with a level from 0 (debug) to 3 (error), defaulting to info. Its context type and
 * context index both start at -1.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLogStatement
{
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;

	public int level = LEVEL_INFO;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
