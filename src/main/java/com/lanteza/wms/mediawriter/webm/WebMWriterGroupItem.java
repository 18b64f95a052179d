package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its reserved size field and its data start in the stream.
 */
public class WebMWriterGroupItem
{
	public long id = 0;
	/**
	 * Offset of the eight byte size field that popGroupStart later overwrites.
	 */
	public int sizePosition = 0;
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
