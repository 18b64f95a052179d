package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * RTP/RTCP port pairs as RTPTrack and RTPMediaCaster take and give them back, and the bound socket addresses.
 */
public class UDPPortManagerTest
{
	@Test
	public void portPairsAreEvenAndNotHandedOutTwice()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(6970);
		manager.acquireUDPPortPair(6973); // taken by a stream that names its ports: 6972 and 6973
		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		// The first pair is 6970 and 6971. 6972 is taken, so the next pair is 6974 and 6975.
		assertEquals(6970, first);
		assertEquals(6974, second);
		assertTrue(manager.isPortAutoAssigned(6971));
		// A pair named by the caller does not count as auto-assigned.
		assertFalse(manager.isPortAutoAssigned(6972));

		manager.releaseUDPPortPair(first);
		manager.setDatagramStaringPort(6970);
		// After release the pair can be handed out again.
		assertEquals(6970, manager.acquireUDPPortPair());
	}

	@Test
	public void socketAddressIsHeldOnce()
	{
		UDPPortManager manager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 6970);
		assertTrue(manager.acquireSocketAddress(address));
		// A held address is refused until it is released.
		assertFalse(manager.acquireSocketAddress(address));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
