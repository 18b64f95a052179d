package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	// reference tables: AMF0 objects, AMF3 strings, objects and traits
	List<AMFData> amf0Objects = new ArrayList<AMFData>();
	List<String> amf3Strings = new ArrayList<String>();
	/**
	 * Entries go in the order values begin, and stream indexes count from zero in that order.
	 */
	List<Object> amf3Objects = new ArrayList<Object>();
	List<String[]> amf3Traits = new ArrayList<String[]>();
	List<Boolean> amf3TraitsDynamic = new ArrayList<Boolean>();
}
