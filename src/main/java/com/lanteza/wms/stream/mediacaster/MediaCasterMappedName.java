/*
 * Plain public fields for a mapped stream name: the name, the previous name, the extension, the
 * query string and the play start, length and transition.
 */
package com.lanteza.wms.stream.mediacaster;

public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
