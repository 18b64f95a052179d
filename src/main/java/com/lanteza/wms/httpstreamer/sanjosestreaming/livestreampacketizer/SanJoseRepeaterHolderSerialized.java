package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

// a repeater item ready to send: its header bytes and its data bytes
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
