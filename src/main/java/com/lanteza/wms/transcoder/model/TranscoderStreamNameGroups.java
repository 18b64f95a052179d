/*
 * Keeps a name-keyed registry of stream name groups and starts each one once it is ready. All map
 * access goes through one lock object, which is also handed to every added group, so the registry
 * and its groups synchronize on the same monitor. The init pass and the shutdown pass work on a
 * snapshot taken under the lock and then call into the groups outside it. During init, groups that
 * are ready are sent at once, groups with members that are not yet ready go to a background
 * DelayStart thread, and groups with no members are skipped.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
    /**
     * Shared monitor for the map; addNameGroup passes this same object to each group, so it must
     * not be replaced once groups have been added.
     */
    protected Object lock = new Object();
    
    protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();

    /**
     * Holds the background starter thread while one runs; shutdown clears it, and the thread also
     * sets it back to null when it exits.
     */
    protected DelayStart delayStart = null;
    
    public TranscoderStreamNameGroups()
    {
        
    }
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
        // Groups that have members but are not yet ready are collected here and handed to the
        // delayed starter.
        List<TranscoderStreamNameGroup> delayedStartStreamNameGroups = new ArrayList<TranscoderStreamNameGroup>();
        // The map is copied under the lock so that group init and send run without holding the
        // lock.
        List<TranscoderStreamNameGroup> mlist = new ArrayList<TranscoderStreamNameGroup>();
        synchronized(lock)
        {
            mlist.addAll(members.values());
        }
        
        for(TranscoderStreamNameGroup streamGroup : mlist)
        {
            streamGroup.init(liveStreamTranscoder, transcoderStream);

            TranscoderStreamNameGroupRediness streamGroupRediness = new TranscoderStreamNameGroupRediness();
            streamGroup.checkRediness(streamGroupRediness);
            // A group with zero members is neither sent nor delayed, so it never starts.
            if (streamGroup.getMemberCount() > 0)
            {
                if (streamGroupRediness.isReady())
                    streamGroup.send(liveStreamTranscoder);
                else
                    delayedStartStreamNameGroups.add(streamGroup);
            }
        }
        
        // A thread is created only when at least one group is waiting; if every group is ready or
        // empty, none is started.
        if (delayedStartStreamNameGroups.size() > 0)
        {
            delayStart = new DelayStart();
            // The thread name joins a fixed prefix with the transcoder's context string, so each
            // transcoder's starter can be told apart.
            delayStart.setName(FileChunk.toString(1391 / 217, "")+liveStreamTranscoder.getContextStr()+"");
            // As a daemon, the thread cannot keep the JVM alive while it waits for groups to
            // become ready.
            delayStart.setDaemon(true);
            delayStart.groups = delayedStartStreamNameGroups;
            // Replaces DelayStart's 5000 ms default with the transcoder's configured timeout.
            delayStart.delayTimeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
            delayStart.transcoder = liveStreamTranscoder;
            delayStart.start();
        }
    }
    
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
        // Stopping is cooperative: the thread sees the cleared flag at its next check, after the
        // current group or after its sleep.
        if (delayStart != null)
            delayStart.running = false;
        delayStart = null;

        List<TranscoderStreamNameGroup> mlist = new ArrayList<TranscoderStreamNameGroup>();
        synchronized(lock)
        {
            mlist.addAll(members.values());
        }

        for(TranscoderStreamNameGroup streamNameGroup : mlist)
        {
            streamNameGroup.shutdown(liveStreamTranscoder);
        }
    }

    /**
     * Groups are keyed by getName(), so adding a second group with the same name replaces the
     * first.
     */
    public void addNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        synchronized(lock)
        {
            members.put(streamNameGroup.getName(), streamNameGroup);
            streamNameGroup.setLock(lock);
        }
    }

    /**
     * Removes by the given group's name, so it removes whichever group is registered under that
     * name, and returns it or null if there is none.
     */
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        TranscoderStreamNameGroup namedStreamGroupRemoved = null;
        synchronized (lock)
        {
            namedStreamGroupRemoved = members.remove(streamNameGroup.getName());
        }
        return namedStreamGroupRemoved;
    }    
    
    public TranscoderStreamNameGroup removeNameGroup(String name)
    {
        TranscoderStreamNameGroup namedStreamGroupRemoved = null;
        synchronized (lock)
        {
            namedStreamGroupRemoved = members.remove(name);
        }
        return namedStreamGroupRemoved;
    }    
    
    public TranscoderStreamNameGroup getNameGroup(String name)
    {
        TranscoderStreamNameGroup namedStreamNameGroup = null;
        synchronized(lock)
        {
            namedStreamNameGroup = members.get(name);
        }
        return namedStreamNameGroup;
    }

    /**
     * Returns a new set, so callers can change it without touching the registry.
     */
    public Set<String> getNameGroupNames()
    {
        Set<String> names = new HashSet<String>();
        synchronized (lock)
        {
            names.addAll(members.keySet());
        }
        return names;
    }
    
    public List<TranscoderStreamNameGroup> getNameGroups()
    {
        List<TranscoderStreamNameGroup> streamNameGroups = new ArrayList<TranscoderStreamNameGroup>();
        synchronized (lock)
        {
            streamNameGroups.addAll(members.values());
        }
        return streamNameGroups;
    }
    
    /**
     * Polls the waiting groups every sleepMillis and sends each one as it becomes ready. The
     * timeout clock starts only once transcoding has visibly begun, not when the thread starts.
     */
    class DelayStart extends Thread
    {
        List<TranscoderStreamNameGroup> groups = null;
        int sleepMillis = 75; 
        long delayTimeoutMillis = 5000L;
        LiveStreamTranscoder transcoder = null;
        boolean running = true;
        
        /**
         * For example, with a 5000 ms timeout, groups are sent as soon as they report ready. About
         * 5 s after packets start flowing, one last pass also sends groups that are only
         * bitrate-ready, logs a warning for any that remain, and the thread ends.
         */
        public void run()
        {
            long transcodingStartMillis = -1;
            while(true)
            {
                long millis = System.currentTimeMillis();
                // Transcoding counts as started once more than 2 audio and more than 2 video
                // packets have been processed. For single-track streams it also counts once more
                // than 15 packets of either kind have been processed.
                if (transcodingStartMillis < 0)
                {
                    TranscoderSession transcoderSession = transcoder.getTranscodingSession();
                    if (transcoderSession != null)
                    {
                        if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
                        {
                            transcodingStartMillis = millis;
                        }
                        else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
                        {
                            transcodingStartMillis = millis;
                        }
                    }
                }
                
                List<TranscoderStreamNameGroup> groupArray = new ArrayList<TranscoderStreamNameGroup>();
                // Iterates over a copy because groups that have been sent are removed from the
                // list during the pass.
                groupArray.addAll(groups);
                for(TranscoderStreamNameGroup streamNameGroup : groupArray)
                {
                    TranscoderStreamNameGroupRediness streamGroupRediness = new TranscoderStreamNameGroupRediness();
                    streamNameGroup.checkRediness(streamGroupRediness);
                    if (streamGroupRediness.isReady())
                    {
                        streamNameGroup.send(transcoder);
                        groups.remove(streamNameGroup);
                    }
                    else if (transcodingStartMillis >= 0 && (millis - transcodingStartMillis) > delayTimeoutMillis)
                    {
                        if (streamGroupRediness.isBitrateReady())
                        {
                            streamNameGroup.send(transcoder);
                            groups.remove(streamNameGroup);
                        }
                    }
                    
                    if (!running)
                    {
                        break;
                    }
                }
                
                // Once the timeout has passed, this pass is the last: the remaining groups are
                // logged with their readiness state and never sent.
                if (transcodingStartMillis >= 0 && (millis - transcodingStartMillis) > delayTimeoutMillis)
                {
                    for(TranscoderStreamNameGroup streamNameGroup : groups)
                    {
                        TranscoderStreamNameGroupRediness streamGroupRediness = new TranscoderStreamNameGroupRediness();
                        streamNameGroup.checkRediness(streamGroupRediness);
                        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
                        logger.warn(FileChunk.toString(53 * 17, "")+transcoder.getContextStr()+FileChunk.toString(1385 / 206, "")+streamNameGroup.getName()+FileChunk.toString(237 / 48, "")+streamGroupRediness+"");
                    }
                    break;
                }
                
                // Ends early when every group has been sent or shutdown has cleared the flag.
                if (groups.size() <= 0 || !running)
                    break;

                try
                {
                    Thread.currentThread();
                    Thread.sleep(sleepMillis);
                }
                catch(Exception e) {}
                
                if (!running)
                    break;
            }
            
            // Clears the owner's reference when the thread finishes, whether it ended by
            // completing, timing out or being stopped.
            delayStart = null;
        }
    };
}
