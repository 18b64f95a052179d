package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900 (NTP epoch) to 1970
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces ${name} with the value from the map, else the system property, else the environment variable
	public static String expandEnvironmentVariables(String str, Map<?, ?> variables)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An opening ${ with no closing } is copied through as it stands.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			Object value = variables == null ? null : variables.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			sb.append(str, pos, start);
			// A name that is found nowhere stays as ${name} in the output.
			sb.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return sb.toString();
	}

	// milliseconds since 1970 to a 64-bit NTP timestamp (32.32 fixed point seconds since 1900)
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// For example, 500 ms gives a fraction of 2147483648, which is half of 2^32.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	// registers the Bouncy Castle provider when its jar is on the class path
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// If the jar is missing, ClassNotFoundException reaches the caller.
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		// The provider is added only when none of that name is registered yet.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
