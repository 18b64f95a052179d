package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrUtils
{
	// packet time lines the stores up while none of them had a time reset; else UTC time does
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				DvrTimeMap timeMap = store.getManifest() == null ? null : store.getManifest().getTimeMap();
				// More than one time-map record means a store's time was reset, and one such store
				// is enough. A null list or stores without a manifest give packet time.
				if (timeMap != null && timeMap.getTimeMap().size() > 1)
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
