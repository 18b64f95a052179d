/*
 * Fetches a key over HTTP and pulls four named elements out of the reply text with regular
 * expressions instead of an XML parser. keyRequest builds the URL, checks the status and reads the
 * body, then hands that body to parseKeyResponse, which calls element once per field.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the key service at serviceUrl (a module setting: the service itself is not part of this server)
 * for a new PlayReady key, and reads the answer's KeyID, ContentKey, KeyChecksum and LicenseURL elements.
 */
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		try
		{
			// Both values are URL-encoded as UTF-8, so characters such as & or spaces in a
			// password cannot break the query.
			String query = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
			// Joins with & when the service URL already has a query string and with ? otherwise;
			// e.g. a URL ending in ?a=1 gets &username=... appended.
			URL url = new URL(serviceUrl + (serviceUrl.indexOf('?') >= 0 ? "&" : "?") + query);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// getResponseCode sends the request; any status outside 200 to 299 gives null, e.g.
			// 404 / 100 is 4.
			if (connection.getResponseCode() / 100 != 2)
				return null;

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads the whole body into memory until read reports the end of the stream.
			while ((len = in.read(buffer)) > 0)
				body.write(buffer, 0, len);
			in.close();
			return parseKeyResponse(body.toString("UTF-8"));
		}
		catch (Exception e)
		{
			// Any failure, such as a timeout or a malformed URL, is logged and the method returns
			// null.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + e.toString());
		}
		return null;
	}

	public static EZDRMKeyResponse parseKeyResponse(String body)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();
		response.keyId = element(body, "KeyID");
		response.contentKey = element(body, "ContentKey");
		response.keyChecksum = element(body, "KeyChecksum");
		response.licenseURL = element(body, "LicenseURL");
		return response;
	}

	private static String element(String body, String name)
	{
		// Non-greedy and DOTALL, so the first element of that name is taken even when it spans
		// lines, with whitespace inside the tags trimmed; an opening tag that carries attributes
		// does not match.
		Matcher matcher = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">", Pattern.DOTALL).matcher(body);
		return matcher.find() ? matcher.group(1) : null;
	}
}
