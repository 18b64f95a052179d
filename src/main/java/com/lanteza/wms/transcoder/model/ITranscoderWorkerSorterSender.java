/*
 * Adds sorter packet holders and sends a holder, reporting the result as a boolean.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);

	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder);
}
