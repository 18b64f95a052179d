/*
 * Adds an init step, a path check, and get and set of request-filter and authentication-method
 * strings.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public String getRequestFilters();
	public void setRequestFilters(String requestFilters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
