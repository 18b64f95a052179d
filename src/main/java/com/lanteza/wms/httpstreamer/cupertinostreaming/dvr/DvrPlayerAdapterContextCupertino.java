/*
 * Reads two boolean settings from the supplied properties when the properties are present and
 * non-empty; otherwise both flags stay false.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	boolean primaryFlag = false;
	boolean fallbackFlag = false;

    public DvrPlayerAdapterContextCupertino(WMSProperties props,IHTTPStreamerApplicationContext appContext)
    {
    	if (props != null && !props.isEmpty())
		{	
			primaryFlag = props.getPropertyBoolean(Base64.substring("", 23 * 7), primaryFlag);
			// The second setting's default is the value just resolved for the first setting, not
			// false.
			fallbackFlag = props.getPropertyBoolean(FileChunk.toString(21 - -57,""),primaryFlag);
		}    	
    }	        
}
