package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.IVHost;

public class ModuleConnect
{
	// the licence tables and key bytes are hidden
	public static final byte[] keyBytes = new byte[]{};
	public static final byte[] lc = new byte[]{};
	private static final String[] n = new String[]{};
	private static final String[] ns = new String[]{};
	private static final int[][] s2 = new int[][]{};

	public static String getN(int index)
	{
		return n[index];
	}

	public static String getNS(int index)
	{
		return ns[index];
	}

	public static int[] getS2(int index)
	{
		return s2[index];
	}

	/**
	 * Answers an RTMP connect command. The licence data is hidden, so the licence check refuses the connection.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		if (!ApplicationUtils.isGood())
		{
			WMSLoggerFactory.getLogger(ModuleConnect.class).error("connect refused: no valid license (vhost " + vhost.getName() + ")");
			((Client)client).rejectConnection();
			((Client)client).shutdownClient();
		}
	}
}
