/*
 * Null-tolerant array checks: a null array counts as empty and has length zero.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
