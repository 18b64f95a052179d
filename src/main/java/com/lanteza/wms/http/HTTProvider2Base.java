/*
 * Decides which HTTP request paths a provider serves by testing them against wildcard filters, and
 * can pass HTTP authentication to a handler chosen when the provider is bound to a virtual host.
 * init parses requestFilters into QuickFilter objects, so setRequestFilters must be called before
 * init; canHandle and getPath then use that list. onBind builds the authentication handler from
 * authenticationMethod, so setAuthenticationMethod must be called before binding to have any
 * effect.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Only parseFilters fills this list, so each call to init adds to it again.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "*";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.substring("00nd", -16 - -14);
	
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// "*" alone is checked first because it also starts with "*" and would otherwise
			// become an ends-with filter with an empty affix. A pattern with no wildcard at either
			// end stays FILTER_UNKNOWN, is logged, and never matches.
			if (pattern.equals("*"))
				matchType = FILTER_MATCHALL;
			else if (pattern.startsWith("*"))
			{
				matchType = FILTER_ENDSWITH;
				this.affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith("*"))
			{
				matchType = FILTER_STARTSWITH;
				this.affix = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.substring("NS\\Yxdzdjjb#Prgp8FmpypZtrkes8#Gdhig}*cmcjcu1f{}f6qqun~n'>", 754 / 118) + pattern);
			}
		}

		final boolean matches(String stream)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return stream.startsWith(affix);
				case FILTER_ENDSWITH:
					return stream.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Call this only after matches returned true, as getPath does. For example, the affix
		 * "live/" turns "live/stream1" into "stream1".
		 */
		final String stripMatch(String stream)
		{
			switch (matchType)
			{
				case FILTER_STARTSWITH:
					return stream.substring(affix.length());
				case FILTER_ENDSWITH:
					return stream.substring(0, stream.length() - affix.length());
				case FILTER_MATCHALL:
					return stream;
				default:
					return stream;
			}
		}
	}

	public void init()
	{
		parseFilters();
	}

	private final void parseFilters()
	{
		if (requestFilters != null)
		{
			String temp[] = requestFilters.split(Base64.substring("^zZ", 1151 / 227));
			for (int i = 0; i < temp.length; i++)
			{
				String curr = temp[i].trim();
				if (curr.length() > 0)
					filters.add(new QuickFilter(curr));
			}
		}
	}

	public boolean canHandle(String path)
	{
		// The query string is removed before matching, so "live/a?x=1" is tested as "live/a".
		int pos = path.indexOf("?");
		if (pos >= 0)
			path = path.substring(0, pos);

		// The first matching filter wins, in the order the patterns appear in requestFilters.
		for (QuickFilter quickFilter : filters)
		{
			if (quickFilter.matches(path))
				return true;
		}

		return false;
	}

	public String getPath(IHTTPRequest req, boolean strip)
	{
		// The path comes from a request header, and its query string is not removed. A missing
		// header gives an empty string, which only a "*" filter matches.
		String path = req.getHeader(FileChunk.toString(43 * 23, ">114$:7"));

		if (path == null)
			path = "";

		if (strip)
		{
			for (QuickFilter quickFilter : filters)
			{
				if (quickFilter.matches(path))
				{
					path = quickFilter.stripMatch(path);
					break;
				}
			}
		}

		return path;
	}

	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		// The given properties are merged into the existing set rather than replacing it.
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// A handler that does not implement IAuthenticateHTTPProvider is dropped, and the previous
		// value of the field stays in place.
		if (authHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authHandler;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);

		// With no HTTP authentication handler, every request is accepted.
		return true;
	}
}
