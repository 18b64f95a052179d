/*
 * Callback interface with one no-argument method, onDisconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
