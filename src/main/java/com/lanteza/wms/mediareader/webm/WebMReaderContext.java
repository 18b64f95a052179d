/*
 * Holds the single listener that WebMReaderParser reports tracks to. It is null until set, and the
 * parser then reports nothing.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * What a WebM parse reports to.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
