package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

/**
 * Parsed fields keep their defaults when absent: null types and 0 for both indexes.
 */
public class DvrChunkFragmentId
{
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String pathInfo)
	{
		boolean doRethrow = false;
		DvrChunkFragmentId fragId = new DvrChunkFragmentId();
		String pathElem = pathInfo.replace(FileChunk.toString(716 / 128, "+bqz"), "");
		String[] dirParts = null;
		
		dirParts = pathElem.split(Base64.substring("P#P", 61 * 7));
		
		// Only the last two path segments are read: types from the second to last, the range from
		// the last.
		if(dirParts.length >= 2)
		{
			// Extract type array
			if(dirParts[dirParts.length-2].length() > 12) // make sure its long enough to be a typeArray
			{
				try
				{
					ArrayList<Integer> receivedTypeArray = parseTypes(dirParts[dirParts.length-2]);
					fragId.types = receivedTypeArray;
				}
				catch(Exception CodeSpaceException)
				{
						// Leave the current settings for type
				}
				
			}

			// Extract range
			if(dirParts[dirParts.length-1].length() > 14) // make sure its long enough to be a range
			{
				try
				{
					int[] receivedRange = parseRange(dirParts[dirParts.length-1]);

					// A value of -1 means missing. "8" gives start and end 8, and "8-15" gives 8
					// and 15. An end with no start leaves start at 0.
					if(receivedRange.length > 0 && receivedRange[0] != -1)
					{
						fragId.startIndex = receivedRange[0];
						fragId.endIndex = receivedRange[0];
					}

					if(receivedRange.length > 1 && receivedRange[1] != -1)
						fragId.endIndex = receivedRange[1];
				}
				catch(Exception CodeSpaceException)
				{
					// Leave the current settings for range
				}
				
			}
		}

		return fragId;
	}
	
	/**
	 * Returns null if no types were parsed.
	 */
	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * Takes a String of numeric values separated by underscores and return it parsed into
	 * an ArrayList<Integer>.
	 *  
	 * @param typesString String with values separated by underscores - e.g. "0_2_3_4_5_6_7_8_9"
	 * @return ArrayList<Integer>: An ArrayList of that parsed string into integers.
	 */
	private static ArrayList<Integer> parseTypes(String typesString)
	{
		ArrayList<Integer> typesArrayList = new ArrayList<Integer>();

		try
		{
			// Entries that are not integers are skipped, so the list may be empty but is never
			// null.
			String stripPrefix = typesString.replace(FileChunk.toString(111 - 67, "Oe{a{Ekcqf>"), "");
			// Every ")" is removed, not only a trailing one.
			String stripEndbracket = stripPrefix.replace(")", "");
			String[] arraySplittedByUnderscore = splitOn(stripEndbracket, "_");
			for(String sType : arraySplittedByUnderscore)
			{
				try
				{
					Integer aType = Integer.parseInt(sType);
					typesArrayList.add(aType);
				}
				catch(Exception ParseException)
				{
					ParseException.printStackTrace();
				}
			}
		}
		catch(Exception CodeSpaceException)
		{
			CodeSpaceException.printStackTrace();
		}

		return typesArrayList;
	}

	/**
	 * Takes a String of numeric values separated by a hyphen and return it parsed as
	 * a two-element int[]. 
	 * @param unparsedRange String with value optionally followed by a hyphen and another number - e.g. "8" or "8-15"
	 * @return int[]: A array where the first number is the value before the hyphen and the second is the value
	 *         after the hyphen (or -1 if there is no hyphen in the provided unparsedRange argument)
	 */
	private static int[] parseRange(String unparsedRange)
	{
		// Note that the range may be length 2 "8-15" or length 1 "8"
		int[] parsedRange = new int[]{-1,-1};

		try
		{
			String stripPrefix = unparsedRange.replace(Base64.substring("U\u007fmwqRry{g%2j", 9 - -45), "");

			String stripEndChevron = stripPrefix.replace(")", "");
			// "8-" yields only "8", since split drops trailing empty strings. "-5" yields "" and
			// "5", giving -1 and 5. A third value is ignored.
			String[] arraySplittedByHyphen = splitOn(stripEndChevron, "-");
			if(arraySplittedByHyphen.length >= 1)
			{
				try
				{
					Integer aType = Integer.parseInt(arraySplittedByHyphen[0]);
					parsedRange[0] = aType;
				}
				catch(Exception ParseException)
				{
					ParseException.printStackTrace();
				}
			}

			if(arraySplittedByHyphen.length >= 2)
			{
				try
				{
					Integer aType = Integer.parseInt(arraySplittedByHyphen[1]);
					parsedRange[1] = aType;
				}
				catch(Exception ParseException)
				{
					ParseException.printStackTrace();
				}
			}
		}
		catch(Exception CodeSpaceException)
		{
			CodeSpaceException.printStackTrace();
		}

		return parsedRange;
	}

	/**
	 * Returns a single-element array when the delimiter is absent. Otherwise String.split treats
	 * the delimiter as a regex, which "_" and "-" pass through literally.
	 */
	private static String[] splitOn(String subject, String delimiter)
	{
		String[] arraySplitted = null;
		String messageText = "";
		
		if(!subject.contains(delimiter))
		{
			arraySplitted = new String[1];
			arraySplitted[0] = subject;
		}
		else
			arraySplitted = subject.split(delimiter);
		
		return arraySplitted;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.substring("~BqzJb~bfH}qv\u007fvza_s\"9:oem{l=$q/$vrfz}Cehhv25b>3q{r^v}\u007fc!8mb", 659 / 111), this.types, this.startIndex, this.endIndex);
	}
}
