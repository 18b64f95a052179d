package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params) 
	{
		AMFData[] outparams = null;
		
		if (params != null && params.length > 0)
		{
			outparams = new AMFData[params.length];
			for(int i=0; i<params.length; i++)
			{
				Object val = params[i];
				try
				{
					if (val == null)
						outparams[i] = new AMFDataItem();
					else if (val instanceof Double)
						outparams[i] = new AMFDataItem(((Double)val).doubleValue());
					else if (val instanceof Float)
						outparams[i] = new AMFDataItem(((Float)val).doubleValue());
					else if (val instanceof Long)
						outparams[i] = new AMFDataItem(((Long)val).longValue());
					else if (val instanceof Integer)
						outparams[i] = new AMFDataItem(((Integer)val).intValue());
					else if (val instanceof Short)
						outparams[i] = new AMFDataItem(((Short)val).intValue());
					else if (val instanceof Byte)
						outparams[i] = new AMFDataItem(((Byte)val).intValue());
					else if (val instanceof Number)
						outparams[i] = new AMFDataItem(((Number)val).doubleValue());
					else if (val instanceof Date)
						outparams[i] = new AMFDataItem((Date)val);
					else if (val instanceof Boolean)
						outparams[i] = new AMFDataItem(((Boolean)val).booleanValue());
					else if (val instanceof String)
						outparams[i] = new AMFDataItem((String)val);
					else if (val instanceof StringBuffer)
						outparams[i] = new AMFDataItem(((StringBuffer)val).toString());
					else if (val instanceof byte[])
						outparams[i] = new AMFDataItem((byte[])val);
					else if (val instanceof ByteBuffer)
						outparams[i] = new AMFDataItem(((ByteBuffer)val).array());
					else if (val instanceof AMFData || 
							val instanceof AMFDataMixedArray ||
							val instanceof AMFDataArray ||
							val instanceof AMFDataItem ||
							val instanceof AMFDataList ||
							val instanceof AMFDataObj)
						outparams[i] = (AMFData)val;
					else														// convert unknown type to a AMFDataItem of the string value
						outparams[i] = new AMFDataItem(val.toString());
				}
				catch(Exception ex)
				{
					outparams[i] = new AMFDataItem(Base64.substring("jbc}a", 47));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.substring(")$\";+=$\u00013!58%mx", 106) + val.getClass().getName() + Base64.substring("pk", 112) + ex.toString());
				}
			}
		}
		return outparams;
	}
}
