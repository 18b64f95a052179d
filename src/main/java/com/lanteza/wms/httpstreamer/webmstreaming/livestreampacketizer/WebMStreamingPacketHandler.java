package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// the WebM streaming packet handler; WebMUtils logs under its name
public class WebMStreamingPacketHandler
{
}
