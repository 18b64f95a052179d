/*
 * Two steps for a multi-bitrate alignment resolver: createAlignment and updateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
