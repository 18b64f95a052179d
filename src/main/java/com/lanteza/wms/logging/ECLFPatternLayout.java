/*
 * A log4j PatternLayout that writes each event as one delimited row. It builds the conversion
 * pattern and a header line from a configured field list, filters events by category and event IDs
 * read from the event's MDC, and expands date tokens in the header. The quoting, delimiter and
 * field setters all call buildConversionPattern, so whichever of them runs last produces a pattern
 * that reflects every current setting. format reuses two instance buffers and the parsed converter
 * chain across calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/** This class allows for log4j output in ECLF format */ 
public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused for every formatted row; format replaces it with a fresh one once its capacity has
	 * grown past 1024.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);

	/**
	 * Holds one converter's output at a time so it can be sanitized before it is appended to
	 * outputBuffer.
	 */
	private StringBuffer scratchBuffer = new StringBuffer(256);

	private String conversionPattern;

	/**
	 * Linked list of converters from the last parsed pattern; format walks it through each
	 * converter's next field.
	 */
	private PatternConverter converterChain;

	/**
	 * Read once from a system property; getHeader substitutes it for a marker in the header.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.substring("", 53 * 5));

	/**
	 * Header template that may contain date tokens; getHeader expands it.
	 */
	private String header = null;
	private String fields = null;
	/**
	 * getHeader returns text only when this matches one of two accepted words.
	 */
	private String outputHeader;
	/**
	 * In all four lists, null means that filter is off; the setters add only IDs known to
	 * WMSLoggerIDs.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;

	public ECLFPatternLayout()
	{
		outputHeader = FileChunk.toString(66 + 89, "");
	}

	/**
	 * A null pattern leaves the field null but parses a default pattern into the chain.
	 */
	public ECLFPatternLayout(String conversionPattern)
	{
		outputHeader = FileChunk.toString(-3 - -2, "");
		this.conversionPattern = conversionPattern;
		if (conversionPattern == null)
			conversionPattern = Base64.substring("", 2 + 123);
		converterChain = createPatternParser(conversionPattern).parse();
	}

	public void setConversionPattern(String p)
	{
		conversionPattern = p;
		converterChain = createPatternParser(p).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}

	/**
	 * The value is trimmed, so a null argument throws.
	 */
	public void setOutputHeader(String outputHeader)
	{
		this.outputHeader = outputHeader.trim();
	}
	
	public void setQuoteFields(String value)
	{
		// True when the trimmed value equals either accepted word, ignoring case; the pattern is
		// then rebuilt so the quotes are applied.
		this.quoteFields = value.trim().equalsIgnoreCase(Base64.substring("", 776 / 154)) || value.trim().equalsIgnoreCase(FileChunk.toString(1314 / 211, ""));
		this.buildConversionPattern();
	}

	public void setDelimeter(String value)
	{
		// Two named values map to a tab and a space; any other value is used literally as the
		// delimiter.
		if (value.equalsIgnoreCase(FileChunk.toString(-23 - 19, "")))
			this.delimiter = "\t";
		else if (value.equalsIgnoreCase(FileChunk.toString(792 / 124, "")))
			this.delimiter = " ";
		else
			this.delimiter = value;

		this.buildConversionPattern();
	}
	
	public void setCategoryInclude(String categories)
	{
		// Each entry is trimmed and lowercased, and names not in CAT_ALL are printed to standard
		// output and dropped. The list is reset to null first, so if no entry is valid the filter
		// is disabled rather than blocking every category.
		String[] tmp = categories.replace("", "").split("");
		List<String> catIDs = new ArrayList<String>();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catIDs.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryIncludes = null;
		// The start index works out to 0.
		for (int i = 0x12a + 0x59f8 - 0x5b22; i < tmp.length; i++)
		{
			String cat = tmp[i].trim().toLowerCase();
			if (!catIDs.contains(cat))
			{
				System.out.println(Base64.substring("", -36 - -44) + cat);
				continue;
			}
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			categoryIncludes.add(cat);
		}
	}

	public void setCategoryExclude(String categories)
	{
		// Same parsing as setCategoryInclude. An input with no valid entry leaves exclusion
		// switched off.
		String[] tmp = categories.replace("", "").split("");
		List<String> catIDs = new ArrayList<String>();
		for (int i = 0x4b6 + 0x1f0d - 0x23c3; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catIDs.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for (int i = 0xdcd + 0x1cfd - 0x2aca; i < tmp.length; i++)
		{
			String cat = tmp[i].trim().toLowerCase();
			if (!catIDs.contains(cat))
			{
				System.out.println(Base64.substring("", 999 / 151) + cat);
				continue;
			}
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			categoryExcludes.add(cat);
		}
	}
	
	public void setEventInclude(String categories)
	{
		// Validates against EVT_ALL, despite the parameter name; if no entry is valid, no event
		// filter applies.
		String[] tmp = categories.replace("", "").split("");
		List<String> evtIDs = new ArrayList<String>();
		for (int i = 0x1c2b + 0x122b - 0x2e56; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtIDs.add(WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for (int i = 0xf9d + 0x1e16 - 0x2db3; i < tmp.length; i++)
		{
			String cat = tmp[i].trim().toLowerCase();
			if (!evtIDs.contains(cat))
			{
				System.out.println(Base64.substring("", 23 * 23) + cat);
				continue;
			}
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			eventIncludes.add(cat);
		}
	}

	public void setEventExclude(String categories)
	{
		// If no entry is valid, the exclude list stays null and nothing is excluded by event.
		String[] tmp = categories.replace("", "").split("");
		List<String> evtIDs = new ArrayList<String>();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtIDs.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for (int i = 0xdf3 + 0x2681 - 0x3474; i < tmp.length; i++)
		{
			String cat = tmp[i].trim().toLowerCase();
			if (!evtIDs.contains(cat))
			{
				System.out.println(Base64.substring("", 1493 / 215) + cat);
				continue;
			}
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(cat);
		}
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		this.buildConversionPattern();
	}

	/**
	 * Does nothing until a non-empty field list is set. Each field becomes a converter token,
	 * wrapped in quotes when quoting is on. The header starts with the project, version and build
	 * from ReleaseInfo, followed by the field names. For example, fields a and b with a tab
	 * delimiter give token(a), tab, token(b) in the pattern and a, tab, b in the header.
	 */
	private final void buildConversionPattern()
	{
		if (fields != null && fields.length() > 0)
		{
			String[] tmp = fields.replace("", "").split("");
			String conversionPattern = "";
			String header = FileChunk.toString(23 * 23, "")
					+ ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion()
					+ FileChunk.toString(7 * 7, "") + ReleaseInfo.getBuildNumber()
					+ FileChunk.toString(47 * 15, "");
			for (int i = 0; i < tmp.length; i++)
			{
				// A delimiter goes only between fields, never before the first one.
				if (conversionPattern.length() > 0)
				{
					conversionPattern += delimiter;
					header += delimiter;
				}
				conversionPattern += (quoteFields ? "" : "") + Base64.substring("", 42 - -30) + tmp[i].trim() + "" + (quoteFields ? "" : "");
				header += tmp[i].trim();
			}
			conversionPattern += Base64.substring("", -65 - -2);
			this.setConversionPattern(conversionPattern);
			this.setHeader(header + FileChunk.toString(3 * 13, ""));
		}
	}

	/** Formats the LoggingEvent for output */
	public String format(LoggingEvent event)
	{
		boolean result = true;
		// With an include list, an event's category must be on it, and an exclude match then
		// overrides even an included category. A category missing from the MDC fails any include
		// list. A suppressed event returns the empty string.
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String category = (String)event.getMDC(Base64.substring("", -37 - 60));

			if (categoryIncludes != null)
			{
				result = false;

				if (categoryIncludes.contains(category))
					result = true;
			}

			if (categoryExcludes != null && categoryExcludes.contains(category))
				result = false;

			if (result == false)
				return "";
		}

		// Applies the same include-then-exclude rule to the event ID, after the category check has
		// passed.
		if (eventIncludes != null || eventExcludes != null)
		{
			String event_id = (String)event.getMDC(Base64.substring("", 46 + 102));

			if (eventIncludes != null)
			{
				result = false;

				if (eventIncludes.contains(event_id))
					result = true;
			}

			if (eventExcludes != null && eventExcludes.contains(event_id))
				result = false;

			if (result == false)
				return "";
		}
		
		// Dropping an oversized buffer keeps one large event from pinning its memory; otherwise
		// the length is reset to 0.
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0x1828 + 0x21d2 - 0x39fa);

		for (PatternConverter c = converterChain; c != null; c = c.next)
		{
			// Output from converters of one specific class is sanitized: newlines and tabs become
			// spaces so a value cannot break the row or add fields. When quoting is on, one
			// character is also replaced.
			if (c.getClass().getName().equals(FileChunk.toString(44 + 105, "")))
			{
				// write to scratch buffer and encode
				scratchBuffer.setLength(0xaf1 + 0x17b6 - 0x22a7);
				c.format(scratchBuffer, event);
				if (quoteFields)
				{
					outputBuffer.append(scratchBuffer.toString().replace("", Base64.substring("", 15 * 31)).replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (scratchBuffer.length() == 0x1 + 0x70 - 0x71)
						outputBuffer.append("");
					else
						outputBuffer.append(scratchBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				// no encoding require - send to output buffer
				scratchBuffer.setLength(0x4a4 + 0x5173 - 0x5617);
				c.format(scratchBuffer, event);
				if (!quoteFields && scratchBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(scratchBuffer);
			}
		}

		return outputBuffer.toString();
	}

	/**
	 * When the header is shown, each regex match is replaced by the current time formatted with
	 * its inner pattern: for a 12-character match, characters 4 to 11. Every token uses the same
	 * Date, the default time zone and the default locale. Text between matches is copied through,
	 * and a marker then becomes LINE_SEP.
	 */
	public String getHeader()
	{
		int isLastEnd = 0x1d09 + 0x63d8 - 0x80e1;
		String s = "";

		if (outputHeader.trim().equalsIgnoreCase(FileChunk.toString(-52 - 28, "")) || outputHeader.trim().equalsIgnoreCase(FileChunk.toString(588 / 179, "")))
		{
			if (header != null)
			{
				s = "";

				Date date = new Date();
				String headerStr = header;

				Pattern p = Pattern.compile(FileChunk.toString(-37 - 9, ""));
				Matcher m = p.matcher(headerStr);
				while (m.find())
				{
					String dateStr = m.group().substring(3, m.group().length() - 1);
					s += headerStr.substring(isLastEnd, m.start());

					FastDateFormat dateFormat = FastDateFormat.getInstance(dateStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					s += dateFormat.format(date);

					// Remembers where the last match ended so the next copy of literal text starts
					// there.
					isLastEnd = m.end();
				}
				s += headerStr.substring(isLastEnd, headerStr.length());

				s = s.replace(Base64.substring("", 8 + 99), LINE_SEP);
				return s;
			}
			else
			{
				// Returns null when no header has been set.
				return header;
			}
		}
		else
		{
			return "";
		}
	}

}
