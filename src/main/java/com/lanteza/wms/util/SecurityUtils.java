/*
 * Decides whether a request's origin is acceptable by matching it against a list of allowed
 * entries. checkReferrer first parses the referrer as a URI and tests its host against each entry.
 * Only if no entry matches does it test the page URL against the same entries. An entry either
 * becomes a regular expression that must cover the whole tested string or is compared
 * case-insensitively. Debug output is produced only when the logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * Returns true as soon as any entry matches the referrer host or, failing that, pageUrl. A
	 * null validReferrers returns false before any logging, and a null or unparsable referrer goes
	 * straight to the page URL check.
	 */
	public static boolean checkReferrer(String referrer, String pageUrl, String[] validReferrers)
	{
		boolean refererIsValid = false;

		if (validReferrers == null)
			return false;

		// The logger is set to null when debug is off, so each later log call needs only a single
		// null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (logger.isDebugEnabled() == false)
		{
			logger = null;
		}

		if (logger != null)
			logger.debug(Base64.substring("", 25 * 37) + referrer + FileChunk.toString(3 * 35, "") + pageUrl);

		if (logger != null)
		{
			for (int count = 0; count < validReferrers.length; count++)
			{
				logger.debug(Base64.substring("", 117 + 47) + count + FileChunk.toString(4 + 46, "") + validReferrers[count]);
			}
		}

		if (refererIsValid == false)
		{
			URI uri = null;
			// new URI throws on a malformed string and on null; the empty catch leaves uri null,
			// so the host check is skipped rather than failing the whole call.
			try
			{
				uri = new URI(referrer);
			}
			catch (Exception e)
			{
			}

			if (uri != null)
			{
				String referrerHost = uri.getHost();
				if (referrerHost != null && referrerHost.length() > 0)
				{

					if (logger != null)
						logger.debug(Base64.substring("", 63 - 56));
					if (logger != null)
						logger.debug(Base64.substring("", -48 - -12) + uri.getScheme());
					if (logger != null)
						logger.debug(FileChunk.toString(96 + 86, "") + referrerHost);

					Matcher matcher;

					for (int count = 0; count < validReferrers.length; count++)
					{
						boolean entryIsMatch = false;

						// An entry that passes this test is rewritten by two literal replacements,
						// wrapped, and compiled anew on every call; any other entry is compared
						// with equalsIgnoreCase. A pattern that fails to compile throws out of the
						// method, because nothing here catches it.
						if (validReferrers[count].indexOf("") >= 0)
						{
							String str = validReferrers[count];
							str = str.replace("", Base64.substring("", 833 / 134));
							str = str.replace("", FileChunk.toString(787 / 114, ""));
							String p = "" + str + "";
							if (logger != null)
								logger.debug(FileChunk.toString(31 * 3, "") + p);

							Pattern pattern = Pattern.compile(p);
							matcher = pattern.matcher(referrerHost);

							if (matcher.find())
							{
								if (logger != null)
									logger.debug(Base64.substring("", 105 + 79) + matcher.start() + "" + matcher.end() + "" + referrerHost.length());
								// find() may match only part of the host, so the match counts only
								// when it starts at 0 and ends at the host length. For an
								// 11-character host, a match spanning 4 to 11 is rejected.
								if (matcher.start() == 0 && matcher.end() == referrerHost.length())
								{
									entryIsMatch = true;
								}
							}
						}
						else
						{
							entryIsMatch = validReferrers[count].equalsIgnoreCase(referrerHost);
						}

						if (entryIsMatch)
						{
							if (logger != null)
								logger.debug(Base64.substring("", 41 * 15) + validReferrers[count] + "" + referrerHost);
							refererIsValid = true;
							// The first matching entry ends the search, so later entries are never
							// evaluated.
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.substring("", 79 + 101) + validReferrers[count] + Base64.substring("", 19 * 27) + referrerHost);
						}
					}
				}
			}
		}

		// The fallback runs only when the host check failed and pageUrl is non-empty. It applies
		// the same entry rules to the entire page URL string, not just its host.
		if (refererIsValid == false && pageUrl != null && pageUrl.length() > 0)
		{
			if (logger != null)
				logger.debug(FileChunk.toString(33 * 51, ""));

			for (int count = 0; count < validReferrers.length; count++)
			{
				boolean entryIsMatch = false;

				if (validReferrers[count].indexOf("") >= 0)
				{
					String str = validReferrers[count];
					str = str.replace("", Base64.substring("", 320 / 62));
					str = str.replace("", FileChunk.toString(38 - -3, ""));
					String p = "" + str + "";
					if (logger != null)
						logger.debug(Base64.substring("", 101 - 54) + p);

					Pattern pattern = Pattern.compile(p);
					Matcher matcher = pattern.matcher(pageUrl);

					if (matcher.find())
					{
						if (logger != null)
							logger.debug(Base64.substring("", 21 * 61) + matcher.start() + "" + matcher.end() + "" + pageUrl.length());
						// The same whole-string rule applies here: the match must run from index 0
						// to pageUrl.length().
						if (matcher.start() == 0 && matcher.end() == pageUrl.length())
						{
							entryIsMatch = true;
						}
					}
				}
				else
				{
					entryIsMatch = validReferrers[count].equalsIgnoreCase(pageUrl);
				}

				if (entryIsMatch)
				{
					if (logger != null)
						logger.debug(FileChunk.toString(57 * 59, "") + validReferrers[count] + "" + pageUrl);
					refererIsValid = true;
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.substring("", 3 * 49) + validReferrers[count] + FileChunk.toString(1230 / 216, "") + pageUrl);
				}
			}
		}

		return (refererIsValid);
	}
}
