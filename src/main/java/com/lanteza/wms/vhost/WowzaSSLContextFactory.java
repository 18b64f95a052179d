/*
 * Builds a server-side SSLContext from a keystore file. The keystore is loaded with a password, a
 * key manager factory is initialized with the same password, and the context is initialized with
 * that factory's key managers. The static block picks a default key-manager algorithm from a
 * security property, with a fixed fallback when the property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static {
	    String algorithm = Security.getProperty(FileChunk.toString(315 / 63, ""));
	    // Security.getProperty returns null when the property is not set.
	    if (algorithm == null) {
	        algorithm = FileChunk.toString(411 / 61, "");
	    }
	    KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keystorePath, String keystorePassword, String keystoreType, String sslProtocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
	{
		// keystorePassword must not be null; the same array unlocks both the store and its keys,
		// so the key password has to match the store password.
		char[] passarray = keystorePassword.toCharArray();
		
		File keystoreFile = new File(keystorePath);
		// A missing file fails here with an IOException naming the path, before any KeyStore work.
		if(!keystoreFile.exists())
			throw new IOException(FileChunk.toString(1429 / 214, "") + keystorePath);
		
		KeyStore ks = KeyStore.getInstance(keystoreType);
		InputStream is = null;
		try
		{
			is = new FileInputStream(keystoreFile);
			ks.load(is, passarray);
		}
		finally
		{
			// The stream is closed whether or not load succeeds; close errors are ignored so they
			// cannot replace an exception from load.
			if(is != null)
				try { is.close(); } catch (IOException e){}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, passarray);
        
        SSLContext serverContext = SSLContext.getInstance(sslProtocol);
        // The null third argument makes the context use the default SecureRandom.
        serverContext.init(kmf.getKeyManagers(), null, null);	// the platform's default trust managers
        return serverContext;
	}

}
