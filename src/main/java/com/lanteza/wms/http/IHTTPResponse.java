/*
 * Write side of a response: headers, a status code, a body output stream and the header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String key, String value);
	public void setResponseCode(int responseCode);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
