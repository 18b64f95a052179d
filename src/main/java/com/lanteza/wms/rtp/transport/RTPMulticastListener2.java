/*
 * Thread that shares one MulticastSocket on a single port among several multicast groups. Each
 * group is an RTPMulticastGroup keyed by its numeric host address. The constructor opens the
 * socket, and bind/unbind join or leave groups and return the remaining group count, or -1 on
 * error. run() copies each datagram into a new ByteBuffer and hands it to the group stored under
 * the address from the latest bind() call. It loops until quit() is seen after a receive or a
 * timeout. The groups map and the flags are guarded by the instance monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Set by every bind() and not cleared by unbind(); run() looks up the group by this address.
	 */
	private InetAddress lastBindAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;

		// If opening fails, socket stays null and run() ends on its first pass.
		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());					
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", -12) + e.toString());	
		}
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves every group on the socket but keeps the map entries and does not ask the thread to
	 * quit. An exception stops the leaving of any groups not yet reached.
	 */
	public synchronized void unbindAll()
	{		
		try
		{
			Iterator<String> it = groups.keySet().iterator();
			
			while (it.hasNext())
			{
				String groupName = it.next();
				RTPMulticastGroup group = groups.get(groupName);
				
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 91) + groupName + "" + port);
					
					InetAddress bindAddress = InetAddress.getByName(groupName);				
					if (socket != null) socket.leaveGroup(bindAddress);				
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 2079) + e.toString());	
		}
	}

	/**
	 * The key is normalised with getHostAddress so a host name and its literal address match the
	 * key stored by bind(). The group is left only if it was registered.
	 */
	public synchronized int unbind(String bindAddressStr)
	{		
		InetAddress bindAddress = null;
		int groupCnt = -1;
		
		try
		{
			bindAddress = InetAddress.getByName(bindAddressStr);
			String bindAddressKey = InetAddress.getByName(bindAddressStr).getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(160, "") + bindAddressKey + "" + port);

			RTPMulticastGroup group = groups.remove(bindAddressKey);
			if (group != null)
			{
				if (socket != null) socket.leaveGroup(bindAddress);
			}
			groupCnt = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(-36, "") + e.toString());	
		}
		
		return groupCnt;
	}

	/**
	 * Binding an address again replaces its group and handler. The map entry is stored before
	 * joinGroup, so a failed join still leaves it in the map while -1 is returned.
	 */
	public synchronized int bind(String bindAddressStr, IUDPMessageHandler messageHandler)
	{
		int groupCnt = -1;
		
		try
		{
			InetAddress bindAddress = InetAddress.getByName(bindAddressStr);
			lastBindAddress = bindAddress;
			String bindAddressKey = bindAddress.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(57, "") + bindAddressKey + "" + port);
						
			RTPMulticastGroup group = new RTPMulticastGroup(bindAddressStr, port, messageHandler);			
			groups.put(bindAddressKey, group);
		
			if (socket != null) socket.joinGroup(bindAddress);	
			
			groupCnt = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 93) + e.toString());	
		}
		
		return groupCnt;
	}
	
	@Override
	public void run()
	{	
		// One array is reused for every receive; this is safe because each datagram is copied out
		// before the next receive.
		int receiveBufferSize = config.getReceiveBufferSize();		
		byte[] receiveBuffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBufferSize);
	
		System.out.println(Base64.substring("", 62));
		
		while (true)
		{		
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(packet);
				System.out.println(FileChunk.toString(1081, ""));
				
				int packetLen = packet.getLength();
				if (packetLen > 0)
				{					
					// Copy then flip, so the buffer has position 0 and limit packetLen for the
					// group handler.
					ByteBuffer buffer = ByteBuffer.allocate(packetLen, false);
					buffer.put(receiveBuffer, 0, packetLen);
					buffer.flip();
					
					String addrStr = lastBindAddress.getHostAddress();
					
					System.out.println(Base64.substring("", 82)+packet.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.toString(87, "")+packet.getAddress().getHostAddress());
					System.out.println(Base64.substring("", 4)+packet.getAddress().getHostName());
					System.out.println(FileChunk.toString(837, "")+InetAddress.getLocalHost());
					System.out.println(Base64.substring("", 193)+packet.getSocketAddress());					
					System.out.println(Base64.substring("", 5)+buffer.limit());
					
					RTPMulticastGroup group = null;
					
					// Only the lookup is done under the lock, since bind/unbind change the map
					// from other threads; the handling runs outside it.
					synchronized (this)
					{
						group = groups.get(addrStr);
					}
					
					// Datagrams arriving while the last bound address has no group are dropped.
					if (group != null)
					{
						group.handleMessage(executor, packet.getSocketAddress(), buffer);
						
						long pc = group.incPacketCount();
						// Logs once per group, on its first packet.
						if (pc == 1L)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 585) + addrStr + ""+ port);
					}
				}
				
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}				
			}
			catch (SocketTimeoutException ste)
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}				
			}
			catch (Exception e)
			{
				// Other errors keep the loop running until a quit request is seen.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}				
			}
		}

		try
		{
			// The socket is closed only after the loop ends, so unbind calls made later find it
			// closed.
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 41));
		System.out.println(Base64.substring("", 4));
	}

}
