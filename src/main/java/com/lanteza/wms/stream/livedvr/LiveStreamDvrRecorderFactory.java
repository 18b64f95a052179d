/*
 * Builds a recorder from a DvrRecorderItem by loading the class named in its baseClass and calling
 * its no-argument constructor. The application is notified of creation, the recorder is
 * initialised, and then the application is notified of initialisation, in that order.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Factory for creating LiveStreamDvrRecorder instances via reflection
 */
public class LiveStreamDvrRecorderFactory
{
	/**
	 * Any exception is logged and not rethrown, such as an unknown class, a constructor
	 * LicensingException, a failed cast or a failure in init. The result is null unless
	 * construction succeeded; if init or a notification throws, the constructed recorder is still
	 * returned.
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		try 
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			
			// The application instance is taken from the stream's map and passed to both
			// notifications and to init.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

	        @SuppressWarnings("rawtypes")
			Class clazz = Class.forName(baseClass);
	        if (clazz == null)
	        {
	        	WMSLoggerFactory.getLogger(null).warn(Base64.substring("",37*63)+baseClass);;
	        }
	        else
	        {
		        recorder = (ILiveStreamDvrRecorder)clazz.newInstance();
		        if (recorder == null)
		        {
		        	WMSLoggerFactory.getLogger(null).warn(Base64.substring("",47*15)+baseClass);;
		        }
		        else
		        {
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);
					recorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
		        }
	        }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-74,"")+ex.toString());
		}
		
		return recorder;
	}

}
