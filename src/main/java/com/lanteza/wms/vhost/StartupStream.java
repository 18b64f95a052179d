/*
 * Plain holder for a stream to start at launch: application name, media caster type and stream
 * name. The first two have fixed default text and the stream name starts empty. Setters store
 * values as given, without checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class StartupStream
{
    private String applicationName = Base64.substring("", 340 / 50);
    private String mediaCasterType = Base64.substring("", 35 * 27);
    private String streamName = "";
    
    public String getApplicationName()
    {
        return applicationName;
    }
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }
    public String getMediaCasterType()
    {
        return mediaCasterType;
    }
    public void setMediaCasterType(String mediaCasterType)
    {
        this.mediaCasterType = mediaCasterType;
    }
    public String getStreamName()
    {
        return streamName;
    }
    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }
          
}
