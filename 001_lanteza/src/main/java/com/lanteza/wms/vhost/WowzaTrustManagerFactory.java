package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

public class WowzaTrustManagerFactory
{
	// null: the server SSL context uses the platform's default trust managers
	public static TrustManager[] trustManagers = null;
}
