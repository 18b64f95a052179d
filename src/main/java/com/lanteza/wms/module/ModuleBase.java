/*
 * Static helpers for module classes that handle client calls: they read typed arguments out of an
 * AMFDataList by index, queue replies and status errors onto the client's response list, and walk
 * from a client to its application instance, application and virtual host. Method-call lists hold
 * the method name at index 0, the callback handle at index 1 and arguments from index 3, while
 * callback lists hold arguments from index 1. The getParam readers return a default or null when
 * the index is past the end instead of failing. The sendResult overloads reply only when the
 * caller supplied a positive callback handle.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase {
	/**
	 * Indexes into a method-call list, where argument n sits at index n + 2; for example, PARAM3
	 * is index 5.
	 */
	public final static int PARAMMETHODNAME = 0;
	public final static int PARAM1 = 3;
	public final static int PARAM2 = 4;
	public final static int PARAM3 = 5;
	public final static int PARAM4 = 6;
	public final static int PARAM5 = 7;
	public final static int PARAM6 = 8;
	public final static int PARAM7 = 9;
	public final static int PARAM8 = 10;
	public final static int PARAM9 = 11;
   	public final static int PARAM10 = 12;

   	/**
   	 * Indexes into a callback list, where argument n sits at index n itself.
   	 */
   	public final static int CALLBACK_PARAM1 = 1;
	public final static int CALLBACK_PARAM2 = 2;
	public final static int CALLBACK_PARAM3 = 3;
	public final static int CALLBACK_PARAM4 = 4;
	public final static int CALLBACK_PARAM5 = 5;
	public final static int CALLBACK_PARAM6 = 6;
	public final static int CALLBACK_PARAM7 = 7;
	public final static int CALLBACK_PARAM8 = 8;
	public final static int CALLBACK_PARAM9 = 9;
   	public final static int CALLBACK_PARAM10 = 10;

	/**
	 * Counts the arguments after the three leading entries: a list of size 5 gives 2, and a list
	 * shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return (params.size()-PARAM1);
	}
	
	/**
	 * Counts the entries after the first one, so size 4 gives 3 and an empty list gives -1.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return (params.size()-CALLBACK_PARAM1);
	}
	
	/**
	 * Reports DATA_TYPE_NULL both when the index is past the end and when the stored entry is
	 * null, so callers can't tell these two cases apart.
	 */
	protected static int getParamType(AMFDataList params, int paramId)
	{
		int paramType = AMFData.DATA_TYPE_NULL;
		if (params.size() > paramId)
		{
			AMFData d = params.get(paramId);
			if (d != null)
				paramType = d.getType();
		}
		return paramType;
	}
	
	/**
	 * Returns the raw entry without a type check, or null when the index is past the end.
	 */
	protected static AMFData getParam(AMFDataList params, int paramId)
	{
		AMFData val = null;
		if (params.size() > paramId)
		{
			val = params.get(paramId);
		}
		return val;
	}
	
	/**
	 * Unlike the typed readers below, this makes no type check, so an entry of another AMF type
	 * makes the cast throw ClassCastException.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramId)
	{
		AMFDataMixedArray val = null;
		if (params.size() > paramId)
		{
			val = (AMFDataMixedArray)params.get(paramId);
		}
		return val;

	}
	
	/**
	 * Casts without checking the type, so an entry that is not an AMFDataObj throws
	 * ClassCastException.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int paramId)
	{
		AMFDataObj val = null;
		if (params.size() > paramId)
		{
			val = (AMFDataObj)params.get(paramId);
		}
		return val;

	}

	protected static String getParamString(AMFDataList params, int paramId)
	{
		return getParamString(params, paramId, null);
	}
	
	/**
	 * A string entry yields its value, and an AMF null entry yields null even when a default was
	 * given; any other type, or a missing index, yields defaultVal.
	 */
	protected static String getParamString(AMFDataList params, int paramId, String defaultVal)
	{
		String val = defaultVal;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_STRING)
				val = (String)s.getValue();
			else if (s.getType() == AMFData.DATA_TYPE_NULL) {
				val = null;
			}
		}
		return val;
	}
	
	/**
	 * Only a DATE entry is read; any other type or a missing index gives null.
	 */
	protected static Date getParamDate(AMFDataList params, int paramId)
	{
		Date val = null;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_DATE)
				val = (Date)s.getValue();
		}
		return val;
	}
	
	protected static int getParamInt(AMFDataList params, int paramId)
	{
		return getParamInt(params, paramId, 0);
	}
	
	/**
	 * Numbers are stored as Double, and intValue truncates toward zero, so 3.9 becomes 3 and -2.5
	 * becomes -2; entries that are not numbers keep defaultVal.
	 */
	protected static int getParamInt(AMFDataList params, int paramId, int defaultVal)
	{
		int val = defaultVal;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_NUMBER)
				val = ((Double)s.getValue()).intValue();
		}
		return val;
	}
	
	protected static double getParamDouble(AMFDataList params, int paramId)
	{
		return getParamDouble(params, paramId, 0);
	}

	/**
	 * Entries that are not numbers, and missing indexes, leave defaultVal.
	 */
	protected static double getParamDouble(AMFDataList params, int paramId, double defaultVal)
	{
		double val = defaultVal;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_NUMBER)
				val = ((Double)s.getValue()).doubleValue();
		}
		return val;
	}
	
	protected static long getParamLong(AMFDataList params, int paramId)
	{
		return getParamLong(params, paramId, 0);
	}

	/**
	 * Truncates like getParamInt, so 1e10 comes back intact here, where the int reader would clamp
	 * it to Integer.MAX_VALUE.
	 */
	protected static long getParamLong(AMFDataList params, int paramId, long defaultVal)
	{
		long val = defaultVal;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_NUMBER)
				val = ((Double)s.getValue()).longValue();
		}
		return val;
	}
		
	protected static boolean getParamBoolean(AMFDataList params, int paramId)
	{
		return getParamBoolean(params, paramId, false);
	}
	
	/**
	 * Accepts a real boolean, or a string that matches one of two fixed words ignoring case. A
	 * string matching neither yields false rather than defaultVal, and other types keep
	 * defaultVal.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int paramId, boolean defaultVal)
	{
		boolean val = defaultVal;
		if (params.size() > paramId)
		{
			AMFData s = params.get(paramId);
			if (s.getType() == AMFData.DATA_TYPE_BOOLEAN)
				val = ((Boolean)s.getValue()).booleanValue();
			else if (s.getType() == AMFData.DATA_TYPE_STRING) {
				String sval = (String)s.getValue();
				val = sval.compareToIgnoreCase(FileChunk.toString(25 - -39, "")) == 0 || sval.compareToIgnoreCase(Base64.substring("", 47 * 33)) == 0;
			}
		}
		return val;
	}
	
	/**
	 * The handle at CALLBACK_PARAM1 must be a number or the cast throws. A handle of 0 or below
	 * means no reply is wanted, so nothing is queued and false is returned; otherwise one response
	 * carrying the handle and the string is appended to the client's response list.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String resultStr)
	{
		double callbackHandle = ((Double)params.get(ModuleBase.CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackHandle > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(Base64.substring("", 1 + 88), callbackHandle);
			rf.addBody(new AMFDataItem(resultStr));
			client.getRespFunctions().add(rf);
			return true;
		}
		return false;
	}
	
	/**
	 * Follows the same handle rule as the string form, with a boolean body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, boolean resultBool)
	{
		double callbackHandle = ((Double)params.get(ModuleBase.CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackHandle > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(FileChunk.toString(1497 / 215, ""), callbackHandle);
			rf.addBody(new AMFDataItem(resultBool));
			client.getRespFunctions().add(rf);
			return true;
		}
		return false;
	}

	
	
	/**
	 * Widens the value to double and reuses that overload, so 7 is sent as the number 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int resultInt)
	{
		return sendResult(client, params, (double)resultInt);
	}	

	protected static boolean sendResult(IClient client, AMFDataList params, double resultDouble)
	{
		double callbackHandle = ((Double)params.get(ModuleBase.CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackHandle > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(Base64.substring("", 19 * 45), callbackHandle);
			rf.addBody(new AMFDataItem(resultDouble));
			client.getRespFunctions().add(rf);
			return true;
		}
		return false;
	}	

	/**
	 * Sends any AMF value as the body unchanged, for results the typed overloads can't express.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		double callbackHandle = ((Double)params.get(ModuleBase.CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackHandle > 0)
		{
			ResponseFunction rf = new ResponseFunction(client);
			rf.createDefaultMessage(Base64.substring("", -17 - 42), callbackHandle);
			rf.addBody(result);
			client.getRespFunctions().add(rf);
			return true;
		}
		return false;
	}	

	
	/**
	 * Lets a handler skip building a result that sendResult would discard; it throws like
	 * sendResult if the handle is not a number.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		double callbackHandle = ((Double)params.get(ModuleBase.CALLBACK_PARAM1).getValue()).doubleValue();
		return callbackHandle > 0;
	}	
	
	
	
	protected static IApplicationInstance	getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * Assumes the client has an app instance and an application; a null at either step throws
	 * NullPointerException.
	 */
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * @return The client's IMediaStream object or null if none exists.
	 */
	protected static IMediaStream	getStream(IClient client, RequestFunction req)
	{
		// The request's source id names the stream; 0 or below means the call was not made on a
		// stream, so null is returned without a lookup.
		int streamId = req.getSrc();
		if (streamId > 0)
			return getAppInstance(client).getStreams().getStream(client,streamId);
		else
			return null;
	}
	
	/**
	 * Hands the call on along the module chain for the same method name, read from index 0, with
	 * parent as the caller. A null client, app instance or module-function table makes it do
	 * nothing.
	 */
	protected static void invokePrevious(Object parent, IClient client, RequestFunction function, AMFDataList params) {
		IApplicationInstance appInstance = null;
		if (client != null) {
			appInstance = client.getAppInstance();
			if (appInstance != null) {
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null) {
					moduleFunctions.invokePrevious(params.getString(PARAMMETHODNAME),parent,client,function,params);
				}
			}
		}		
	}

	/**
	 * Passes this module as the parent to the static form.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
		invokePrevious(this,client, function, params);	
	}
	
	/**
	 * Queues a status message with handle 0, so it needs no callback. Its body object holds a
	 * fixed string, the code, the description and the client id as a number. Any exception while
	 * building it is logged and swallowed, so callers never see a failure.
	 */
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			AMFDataObj fmsObj = null;
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.substring("", 57 * 29), 0);

			fmsObj = null;
			fmsObj = new AMFDataObj();
			fmsObj.put(FileChunk.toString(1098 / 222, ""), new AMFDataItem(Base64.substring("", 47 * 11)));
			fmsObj.put(Base64.substring("", 117 - 12), new AMFDataItem(code));
			fmsObj.put(Base64.substring("", 59 + 86), new AMFDataItem(description));
			fmsObj.put(FileChunk.toString(67 - 25, ""), new AMFDataItem((double)client.getClientId()));

			response.addBody(fmsObj);
			client.getRespFunctions().add(response);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-27 - 7, "") + e.toString());
		}
}

	/**
	 * Builds the same message shape as sendClientOnStatusError, but on the stream's response data
	 * object. The stream must be non-null, since its name and client are read before the try
	 * block.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			AMFDataObj fmsObj = null;
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(FileChunk.toString(1419 / 213, ""), 0);
			// Routes the message to the stream's id rather than to the connection.
			response.setSrc(stream.getSrc());

			
			// Build the status object
			fmsObj = null;
			fmsObj = new AMFDataObj();
			fmsObj.put(FileChunk.toString(63 + 83, ""), new AMFDataItem(Base64.substring("", 54 - -53)));
			fmsObj.put(FileChunk.toString(40 - -53, ""), new AMFDataItem(code));
			fmsObj.put(Base64.substring("", 5 - -28), new AMFDataItem(description));
			// For a stream with no client, getClientId throws NullPointerException here, and the
			// catch below logs it.
			fmsObj.put(Base64.substring("", 15 * 61), new AMFDataItem((double)client.getClientId()));

			response.addBody(fmsObj);

			client.getRespFunctions().add(response);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 34 + 33) +e.toString());
		}
}
	

	/**
	 * The codes are not contiguous (3 is followed by 10), so compare them by name and don't use
	 * them as indexes or ranges.
	 */
	public final static int PLAYTRANSITION_APPEND = 0;
	public final static int PLAYTRANSITION_RESET = 1;
	public final static int PLAYTRANSITION_APPEND_IMMEDIATE= 2;
	public final static int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public final static int PLAYTRANSITION_STOP = 10;
	public final static int PLAYTRANSITION_SWAP = 12;
	public final static int PLAYTRANSITION_SWITCH = 13;
	public final static int PLAYTRANSITION_UNKNOWN = 14;

	public final static String PLAYTRANSITIONSTR_APPEND = "";
	public final static String PLAYTRANSITIONSTR_RESET = "";
	public final static String PLAYTRANSITIONSTR_SWITCH = "";
	public final static String PLAYTRANSITIONSTR_SWAP = "";
	public final static String PLAYTRANSITIONSTR_STOP = "";
	public final static String PLAYTRANSITIONSTR_UNKNOWN = "";
}
