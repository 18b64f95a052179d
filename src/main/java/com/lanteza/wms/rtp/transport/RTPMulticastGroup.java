/*
 * Each group owns one UDPRunner, so handleMessage passes this group's datagrams to its handler in
 * arrival order on whatever executor the caller supplies. The packet counter is atomic, so
 * concurrent incPacketCount calls each get a distinct value.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * One joined multicast group of a shared multicast socket and the handler of its datagrams.
 */
public class RTPMulticastGroup
{
	private String groupAddress = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();
	private UDPRunner runner = new UDPRunner();
	private IUDPMessageHandler messageHandler = null;

	public RTPMulticastGroup(String groupAddress, int port, IUDPMessageHandler messageHandler)
	{
		this.groupAddress = groupAddress;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress address, ByteBuffer buffer)
	{
		// The executor is replaced on every call; a null executor makes the runner call the
		// handler on the caller's thread.
		runner.setExecutor(executor);
		runner.handleMessage(address, messageHandler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public String toString()
	{
		return groupAddress + ":" + port;
	}
}
