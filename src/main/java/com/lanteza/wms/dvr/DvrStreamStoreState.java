package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Data structure with status information for a stream store.
 *
 */
public class DvrStreamStoreState
{
    /** Class used for logging */
    private static final Class<DvrStreamStoreState> logClass      = DvrStreamStoreState.class;
    /** Recording? */
    private boolean                                 recording    = false;
    /** Recording paused? */
    private boolean                                 recordingPaused = false;
    /** Packetizing live */
    private boolean                                 live         = false;
    /** Is recording possible */
    private boolean                                 canRecord    = false;
    /** Is playing possible */
    private boolean                                 canPlay      = false;

    /**
     * Creates a DVR state
     *
     * @param isRecording true whenever recording is on
     * @param recordingPaused true whenever recording is paused
     * @param isLive true whenever the packetizer is live
     * @param canRecord true whenever recording is possible
     * @param canPlay true whenever playing is possible
     */
    public DvrStreamStoreState(boolean isRecording, boolean recordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
    {
        this.recording = isRecording;
        this.recordingPaused = recordingPaused;
        this.live = isLive;
        this.canRecord = canRecord;
        this.canPlay = canPlay;
    }

    /**
     * Returns the current canRecord
     *
     * @return the current canRecord
     */
    public boolean isCanRecord()
    {
        return canRecord;
    }

    /**
     * Sets the canRecord
     *
     * @param val the canRecord to set
     */
    public void setCanRecord(boolean val)
    {
        canRecord = val;
    }

    public boolean isCanPlay()
    {
        return canPlay;
    }

    public void setCanPlay(boolean hasRecording)
    {
        canPlay = hasRecording;
    }

    /**
     * Sets the isRecording
     *
     * @param isRecording the isRecording to set
     */
    public void setRecording(boolean isRecording)
    {
        this.recording = isRecording;
    }

    /**
     * Sets the recordingPaused
     *
     * @param paused the recordingPaused to set
     */
    public void setRecordingPaused(boolean paused)
    {
        this.recordingPaused = paused;
    }

    /**
     * Sets the isLive
     *
     * @param isLive the isLive to set
     */
    public void setLive(boolean isLive)
    {
        this.live = isLive;
    }

    /**
     * Determines if recording
     */
    public boolean isRecording()
    {
        return recording;
    }

    /**
     * Determines if recording is paused
     */
    public boolean isRecordingPaused()
    {
        return recordingPaused;
    }

    /**
     * Packetizer dvr is active
     * @return true if live
     */
    public boolean isLive()
    {
        return live;
    }

    /**
     * Returns the current canRecord
     *
     * @return the current canRecord
     */
    public boolean canRecord()
    {
        return canRecord;
    }

    /**
     * Returns the current canPlay
     *
     * @return the current canPlay
     */
    public boolean canPlay()
    {
        return canPlay;
    }

    /**
     * Serializes the data held within this instance.
     * @return the serialized bytes
     */
    public byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serialize(new DataOutputStream(baos));
        return baos.toByteArray();
    }

    /**
     * Serializes into a stream: a version byte followed by a byte of status flags.
     * @param dos the stream to write to
     */
    public void serialize(DataOutputStream dos)
    {
        try
        {
            dos.writeByte(1);
            byte status = 0;
            status += recording ? 1 << 0 : 0;
            status += recordingPaused ? 1 << 1 : 0;
            status += live ? 1 << 2 : 0;
            status += canRecord ? 1 << 3 : 0;
            status += canPlay ? 1 << 4 : 0;
            // Written off
            dos.writeByte(status);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", -54 - 51) + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Returns an instance
     * @param data the serialized bytes
     * @return the state, or null on error
     */
    public static DvrStreamStoreState deserialize(byte[] data)
    {
        // From a byte array
        return deserialize(ByteBuffer.wrap(data));
    }

    /**
     * Reads the instance from a ByteBuffer
     *
     * @param bb the byte buffer to read from
     * @return the state, or null on error
     */
    public static DvrStreamStoreState deserialize(ByteBuffer bb)
    {
        DvrStreamStoreState state = null;
        try
        {
            // Read version
            bb.get();
            // Read status
            byte status = bb.get();
            // Add into state
            state = new DvrStreamStoreState((status & 1 << 0) != 0, (status & 1 << 1) != 0, (status & 1 << 2) != 0, (status & 1 << 3) != 0, (status & 1 << 4) != 0);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-62 - -46, "") + ex.toString());
            ex.printStackTrace();
            state = null;
        }
        // Return what was found
        return state;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.substring("", 1279 / 189), recording, recordingPaused, live, canRecord, canPlay);
    }
}
