/*
 * Maps numeric SIP status codes to their reason-phrase text and writes both onto an
 * RTPRequestStatus. The public statusCodes table holds the code/text pairs. The two-argument
 * setStatus delegates to the three-argument form with a null message, which makes it look the text
 * up in the table.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{

	/**
	 * Each row is a pair: index 0 is the status code as a decimal string and index 1 is its
	 * message. Lookups compare column 0 as text, so a row only matches if its code string is
	 * exactly what the int would print as. The array is public and mutable, so changes made at
	 * runtime affect every later lookup.
	 */
	public static String[][] statusCodes =
	{
	{FileChunk.toString(449 / 141, ""), FileChunk.toString(596 / 138, "")},
	{Base64.substring("", -36 - -44), FileChunk.toString(85 - 80, "")},
	{FileChunk.toString(39 - -47, ""), FileChunk.toString(84 - 17, "")},
	{Base64.substring("", 11 + 103), FileChunk.toString(386 / 71, "")},
	{FileChunk.toString(39 * 15, ""), FileChunk.toString(6 - -20, "")},
	{Base64.substring("", 35 * 5), Base64.substring("", 7 + 17)},
	{Base64.substring("", -10 - 1), FileChunk.toString(-3 - 58, "")},
	{FileChunk.toString(82 + 45, ""), FileChunk.toString(17 + 70, "")},
	{Base64.substring("", 1062 / 225), FileChunk.toString(1280 / 195, "")},
	{FileChunk.toString(495 / 109, ""), FileChunk.toString(-27 - -7, "")},
	{Base64.substring("", 43 * 25), Base64.substring("", 60 - 40)},
	{FileChunk.toString(61 * 63, ""), Base64.substring("", 882 / 189)},
	{Base64.substring("", 39 - -28), FileChunk.toString(19 * 45, "")},
	{FileChunk.toString(304 / 48, ""), FileChunk.toString(3 * 31, "")},
	{Base64.substring("", 90 - 70), FileChunk.toString(806 / 203, "")},
	{FileChunk.toString(25 * 47, ""), Base64.substring("", 61 * 19)},
	{Base64.substring("", 490 / 109), FileChunk.toString(656 / 95, "")},
	{FileChunk.toString(55 * 57, ""), Base64.substring("", 101 - 43)},
	{FileChunk.toString(29 * 35, ""), FileChunk.toString(111 + 28, "")},
	{FileChunk.toString(582 / 85, ""), Base64.substring("", 11 + 17)},
	{Base64.substring("", 55 * 51), Base64.substring("", 35 * 51)},
	{FileChunk.toString(16 + 79, ""), FileChunk.toString(-11 - 6, "")},
	{FileChunk.toString(29 + 107, ""), FileChunk.toString(58 - 33, "")},
	{FileChunk.toString(124 - 13, ""), Base64.substring("", 31 * 51)},
	{FileChunk.toString(112 + 67, ""), FileChunk.toString(33 + 67, "")},
	{Base64.substring("", 45 - 12), Base64.substring("", 59 - -19)},
	{Base64.substring("", 23 * 49), FileChunk.toString(306 / 70, "")},
	{FileChunk.toString(659 / 144, ""), Base64.substring("", 369 / 85)},
	{Base64.substring("", 13 * 7), Base64.substring("", 830 / 220)},
	{FileChunk.toString(49 + 95, ""), FileChunk.toString(-56 - 26, "")},
	{FileChunk.toString(77 - 49, ""), FileChunk.toString(-11 - -54, "")},
	{FileChunk.toString(51 - 43, ""), FileChunk.toString(880 / 134, "")},
	{Base64.substring("", 37 * 19), Base64.substring("", 122 - 26)},
	{Base64.substring("", 63 * 17), Base64.substring("", 452 / 135)},
	{FileChunk.toString(29 + 95, ""), FileChunk.toString(351 / 60, "")},
	{FileChunk.toString(-37 - 27, ""), FileChunk.toString(55 - 50, "")},
	{Base64.substring("", 29 + 26), Base64.substring("", 61 + 11)},
	{Base64.substring("", 57 * 15), Base64.substring("", 75 - 18)},
	{FileChunk.toString(-7 - -26, ""), Base64.substring("", -17 - 20)},
	{FileChunk.toString(49 * 35, ""), FileChunk.toString(116 - 30, "")},
	{FileChunk.toString(-18 - -17, ""), FileChunk.toString(908 / 207, "")},
	{Base64.substring("", 43 * 43), Base64.substring("", -64 - -24)},
	{FileChunk.toString(5 + 62, ""), FileChunk.toString(451 / 80, "")},
	{FileChunk.toString(55 + 56, ""), FileChunk.toString(8 - -26, "")}
	};

	/**
	 * Passing a null message makes the overload below pick the text from statusCodes, or use its
	 * fallback when no row matches.
	 */
	public static void setStatus(RTPRequestStatus rs, int code)
	{
		setStatus(rs, code, null);
	}

	public static void setStatus(RTPRequestStatus rs, int code, String msg)
	{
		// The table is searched only when the caller gave no message; an explicit message is used
		// as given, even if the code is not in the table.
		if (msg == null)
		{
			// The search is linear and stops at the first match. If a code appears in more than
			// one row, the earliest row wins.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String ar[] = statusCodes[i];
				// The int is turned into its decimal string for the comparison; for example, code
				// 180 becomes "180" and is checked against each row's column 0.
				if (ar[0].equals(code + ""))
				{
					msg = ar[1];
					break;
				}
			}
			// When no row matched, a fixed fallback string is used, so a message is always set
			// after a lookup.
			if (msg == null)
				msg = FileChunk.toString(102 - 51, "");
		}

		// The code is written even if the message lookup failed. The null check below only skips
		// setting a message when a caller explicitly passed null and the lookup also produced
		// null.
		rs.setResponseCode(code);
		if (msg != null)
			rs.setResponseMessage(msg);
	}
}
