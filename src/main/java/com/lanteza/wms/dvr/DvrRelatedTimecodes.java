package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Holds the audio, video and data timecodes that belong together.
 */
public class DvrRelatedTimecodes
{
    /** Audio timecode */
    public long a = -1;
    /** Video timecode */
    public long v = -1;
    /** Data timecode */
    public long d = -1;

    public DvrRelatedTimecodes()
    {
    }

    public DvrRelatedTimecodes(long a, long v, long d)
    {
        this.a = a;
        this.v = v;
        this.d = d;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.substring("", 44 + 115), a, v, d);
    }
}
