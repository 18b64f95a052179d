/*
 * A HashMap from string keys to performance tests, with no added behavior.
 */
package com.lanteza.wms.performance;

import java.util.HashMap;

public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
