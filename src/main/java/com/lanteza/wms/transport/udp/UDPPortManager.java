/*
 * Tracks which UDP ports and local socket addresses the server holds, and hands out RTP/RTCP pairs
 * made of an even port and the odd port after it. Automatic allocation scans even ports upward
 * from the starting port and wraps around. Explicit acquisition marks a pair the caller chose.
 * Both share one lock, which getLock exposes so callers can hold it across several calls.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's datagram ports: RTP/RTCP pairs (even RTP port, RTCP on the next odd port) counted up from the
 * starting port, and keeps the local socket addresses that are bound.
 */
public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * -1 means the scan start is not yet computed; changing the starting port resets it.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int port)
	{
		// Clearing the low bit maps both 6971 and 6970 to the pair {6970, 6971}.
		int rtpPort = port & ~1;
		return new int[] { rtpPort, rtpPort + 1 };
	}

	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// The first candidate is the smallest even port not below the starting port: 6970
			// gives 6970, and 6971 gives 6972.
			if (nextPort < 0)
				nextPort = expandToPortPair(datagramStartingPort + 1)[0];
			// 0x8000 tries cover every even port once the scan wraps after 65534, and the next
			// call resumes after the last candidate. Only these sets decide whether a port is
			// free; -1 means no pair was found.
			for (int i = 0; i < 0x8000; i++)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > 0xfffe)
					nextPort = expandToPortPair(datagramStartingPort + 1)[0];
				if (!usedPorts.contains(port) && !usedPorts.contains(port + 1))
				{
					usedPorts.add(port);
					usedPorts.add(port + 1);
					autoAssignedPorts.add(port);
					autoAssignedPorts.add(port + 1);
					return port;
				}
			}
			return -1;
		}
	}

	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// The pair is marked used but not auto-assigned, even if already used, so 5005 marks
			// 5004 and 5005 and returns 5004.
			int[] pair = expandToPortPair(port);
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
			return pair[0];
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			usedPorts.remove(port);
			autoAssignedPorts.remove(port);
			// Only an even port frees its partner: releasing 6970 frees 6970 and 6971, but
			// releasing 6971 frees just 6971.
			if ((port % 2) == 0)
			{
				usedPorts.remove(port + 1);
				autoAssignedPorts.remove(port + 1);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	public boolean acquireSocketAddress(SocketAddress address)
	{
		synchronized (lock)
		{
			return socketAddresses.add(address);
		}
	}

	public boolean releaseSocketAddress(SocketAddress address)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(address);
		}
	}
}
