/*
 * Publishes a named group of transcoder output renditions to the application instance's stream
 * map, as a MediaStreamMapGroup whose media list has one segment holding each member's rendition.
 * The group starts in PREINIT; init expands the name, drops members whose destinations are missing
 * or disabled, and then makes the group ACTIVE. send runs once while ACTIVE: it drops members with
 * unsupported codecs and then registers the group, and shutdown unregisters it. One lock guards
 * the group's state and is handed to every member in addMember. Stream-map and transcoder calls
 * run outside the lock, on snapshots of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * send proceeds only in STATE_ACTIVE, which init sets; shutdown moves the group to
	 * STATE_SHUTDOWN.
	 */
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	/**
	 * Members are given this object in addMember, so the group and its members synchronize on one
	 * monitor. setLock does not pass a new object to members that were added earlier.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The constructor adds the single segment, and member renditions go into and out of that
	 * segment.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Non-null only while the group is registered in the stream map. removeInternal takes and
	 * clears it in one locked step, so a second removal finds nothing to do.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set after a successful registration in send and cleared by shutdown. While set, it blocks
	 * repeat sends and stops readiness checks.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		super();

		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * The lock is released between the state check, codec validation and registration, so shutdown
	 * may run in between. For that reason the state is checked again after addInternal, and the
	 * registration is undone if the group is no longer active.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent)
				return;

			if (lifecycle != STATE_ACTIVE)
				return;
		}

		// This may remove members, so the member count is read only after validation. If every
		// member was dropped, the group is not registered.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int memberCount = 0;
		synchronized (lock)
		{
			memberCount = members.size();
		}
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean shouldRemove = false;
			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
				{
					isSent = true;
				}
				else
				{
					shouldRemove = true;
				}
			}
			if (shouldRemove)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			// isSent stays false on this path, so a later send call runs the validation and count
			// again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", 1173 / 242) + liveStreamTranscoder.getContextStr() + Base64.substring("", 1375 / 229) + this.getName());
		}
	}

	/**
	 * Builds a fresh map group from a snapshot of member names, adds it to the instance's stream
	 * map, stores it for removeInternal, and then notifies the transcoder. Members added after
	 * this call are not in this map group's name list.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();

		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> currentMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			currentMembers.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : currentMembers)
		{
			nameGroup.add(member.getName());
		}

		// The group is added to the stream map before the field is set. A removeInternal that runs
		// between these two steps finds a null field and removes nothing.
		streamMap.addNameGroup(nameGroup);
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.substring("", 503 / 143) + liveStreamTranscoder.getContextStr() + FileChunk.toString(375 / 122, "") + nameGroup.getName());
	}

	/**
	 * A no-op when no group is registered, such as after a failed send or a second shutdown.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.substring("", 321 / 86) + liveStreamTranscoder.getContextStr() + Base64.substring("", 972 / 207) + nameGroup.getName());
		}
	}

	/**
	 * The transcoder and stream stored here are used later by checkRediness, so init must come
	 * first. The name is expanded with a context whose single entry maps a fixed key to the source
	 * stream name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		Map<String, String> customContext = new HashMap<String, String>();
		customContext.put(FileChunk.toString(49 * 11, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, customContext);

		validateMembers(liveStreamTranscoder, transcodingStream);

		// The group becomes active only after pruning, so send never registers members whose
		// destinations are invalid.
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean shouldRemove = false;
		synchronized (lock)
		{
			// The state is set before the isSent check. A send that has already registered but not
			// yet set isSent will then see a non-active state and remove its own registration.
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				shouldRemove = true;
			}
		}
		if (shouldRemove)
		{
			removeInternal(liveStreamTranscoder);
		}
	}

	/**
	 * Runs only until the group is sent. Each member records its gaps in the one shared rediness
	 * object, so after the loop that object covers every unready member.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> currentMembers = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				currentMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				currentMembers.addAll(members);
			}
		}

		if (currentMembers != null && currentMembers.size() > 0)
		{
			for (TranscoderStreamNameGroupMember tranMember : currentMembers)
			{
				tranMember.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}

	/**
	 * Removes members whose effective codecs the group cannot carry. For example, a destination
	 * audio codec of -1 with source codec 10 resolves to 10 and is kept. A destination with no
	 * video settings resolves to -1 and is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> currentMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			currentMembers.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : currentMembers)
		{
			boolean shouldRemove = false;

			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String renditionCodecStr = member.getMediaListRendition().getAudioCodecId();

				String renditionCodecName = renditionCodecStr;
				// A null rendition codec id is replaced by a fixed string, so both the log and the
				// equality test below have a non-null value.
				if (renditionCodecName == null)
					renditionCodecName = FileChunk.toString(258 / 59, "");

				// only AAC (10) and MP3 (2) audio are allowed in a name group
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(2 + 33, "") + liveStreamTranscoder.getContextStr() + Base64.substring("", 11 * 29) + member.getName() + Base64.substring("", 1028 / 200) + FLVUtils.audioCodecToString(audioCodec) + FileChunk.toString(21 * 19, "") + renditionCodecName + "");
					shouldRemove = true;
				}

				// MP3 is kept only when the rendition's audio codec id equals one fixed expected
				// string.
				if (audioCodec == 2 && !FileChunk.toString(342 / 50, "").equals(renditionCodecName))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", 833 / 204) + liveStreamTranscoder.getContextStr() + Base64.substring("", 45 * 39) + member.getName() + Base64.substring("", 7 * 31) + FLVUtils.audioCodecToString(audioCodec) + Base64.substring("", 124 - 117) + renditionCodecName + "");
					shouldRemove = true;
				}
			}

			// isVideo is read without the lock, while validateMembers writes it under the lock.
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String renditionCodecStr = member.getMediaListRendition().getVideoCodecId();

				String renditionCodecName = renditionCodecStr;
				if (renditionCodecName == null)
					renditionCodecName = Base64.substring("", -65 - -51);

				// only AVC (7) video is allowed in a name group
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(-54 - 33, "") + liveStreamTranscoder.getContextStr() + FileChunk.toString(-4 + 67, "") + member.getName() + FileChunk.toString(693 / 127, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.substring("", 86 + 27) + renditionCodecName + "");
					shouldRemove = true;
				}
			}

			if (shouldRemove)
				removeMember(member);
		}
	}

	/**
	 * Because && binds tighter than ||, the first test holds when the destination is missing, or
	 * when it is enabled but the session has no destination of that name. Those members are logged
	 * and removed.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> currentMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			currentMembers.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : currentMembers)
		{
			String destinationName = member.getName();

			TranscoderStreamDestination destination = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			if (destination == null || (destination != null && destination.isEnable()) && sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(23 * 53, "") + liveStreamTranscoder.getContextStr() + Base64.substring("", -7 - -12) + destinationName);
				removeMember(member);
			}
			else if (destination == null || (destination != null && !destination.isEnable()))
			{
				removeMember(member);
			}
			else
			{
				synchronized (lock)
				{
					// Clearing these flags makes the member's codec getters return -1, and it
					// makes validateMemberCodec and checkRediness skip that track.
					if (destination.isAudioDisable())
						member.isAudio = false;

					if (destination.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		String name = null;

		synchronized (lock)
		{
			name = this.name;
		}

		return name;
	}

	public int getMemberCount()
	{
		int memberCount = 0;

		synchronized (lock)
		{
			memberCount = members.size();
		}

		return memberCount;
	}

	/**
	 * Replaces every occurrence of a fixed token in the group name with nameExt.
	 */
	public String getName(String nameExt)
	{
		String name = this.getName();
		if (name == null)
			name = FileChunk.toString(47 * 39, "") + this.name;

		name = name.replace(Base64.substring("", 40 - -22), nameExt);

		return name;
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Giving the member the group's lock makes member name and rendition access share the group's
	 * monitor. Adding the rendition to the segment puts it in the group's media list.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;

		// The member and its rendition leave the list and the segment together, so the two stay in
		// step.
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}

		return removedMember;
	}

	/**
	 * Returns a copy, so callers can iterate it or change it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> retMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			retMembers.addAll(members);
		}

		return retMembers;
	}
}
