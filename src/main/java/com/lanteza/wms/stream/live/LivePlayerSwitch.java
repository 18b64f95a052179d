package com.lanteza.wms.stream.live;

/**
 * State of a pending switch of a live player to another stream. The player fills the public
 * fields while it looks for the key frame to switch on.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String srcName = null;
	private int playerTransition = 0;

	/**
	 * The sequence, mode, target and key frame fields start at -1 and the offset at 0, with no
	 * timecode found, until the player sets them.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;
	public boolean switchTimecodeFound = false;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;

	public LivePlayerSwitch(String name, String srcName, int playerTransition)
	{
		this.name = name;
		this.srcName = srcName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
