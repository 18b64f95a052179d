/*
 * Thread that owns one multicast socket for one group address and port. The socket either sends
 * queued datagrams to the group (bindMode 2) or receives datagrams and passes them to an
 * IUDPMessageHandler through a UDPRunner. bind() only stores settings and must come before
 * start(), because run() opens the socket, opens a transport session and loops until unbind() sets
 * quitRequested. Other threads call write(), which appends to pendingMessages and notifies; the
 * loop drains the queue. running and quitRequested are guarded by the instance monitor, and
 * pendingMessages by its own.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	
	private String groupAddressStr = null;
	private int port = 0;
	/**
	 * Atomic because other threads read these counts while the loop updates them.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Applied only in openSocket, so a change must be made before start() to take effect.
	 */
	private int timeToLive = 63;
	
	/**
	 * Used both as the send queue and as the monitor that the send loop waits on.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	
	private UDPRunner udpRunner = new UDPRunner();

	// 2 = send only, otherwise the socket is bound for receiving
	private int bindMode = 1;
	private InetAddress groupInetAddress = null;
	
	private InetAddress interfaceAddress = null;
	
	private String loggingContextStr = ""; 
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}
	
	/**
	 * quitRequested is set in finally, so the loop still stops if leaving the group throws. The
	 * loop only notices after its next receive, socket timeout or 1-second wait.
	 */
	public synchronized void unbind()
	{
		try
		{
			if(socket != null)
				socket.leaveGroup(InetAddress.getByName(groupAddressStr));
			
			long receivedCount = receivedPackets.get();
			long sentCount = sentPackets.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 25) + loggingContextStr + FileChunk.toString(71, "") + groupAddressStr + "" + port + FileChunk.toString(18, "") + sentCount + Base64.substring("", 5) + receivedCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 33) + e.toString());	
		}
		finally
		{
			quitRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Stores the settings only; the socket is not opened until run().
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String groupAddressStr, int port, int bindMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			
			this.groupAddressStr = groupAddressStr;
			this.port = port;						
			this.bindMode = bindMode;
			
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(5, "") + e.toString());
		}
	}
	
	/**
	 * In send mode an unbound socket is made. Otherwise binding to the group address is tried
	 * first (if the config asks), then binding to the port alone. Constructor failures are
	 * swallowed, so socket may stay null; the next call then throws into the outer catch, and
	 * run() stops when it sees no socket.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 5) + loggingContextStr + FileChunk.toString(68, "") + groupAddressStr + "" + port);

			groupInetAddress = InetAddress.getByName(groupAddressStr);
			
			socket = null;
			
			if (bindMode == 2)
			{
				if (socket == null)
				{
					try
					{	
						socket = new MulticastSocket();
					}
					catch (Exception ex)
					{
					}				
				}
			}
			else
			{
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{	
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
					}
					catch (Exception ex)
					{
					}				
				}
				
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception ex)
					{
					}				
				}
			}			
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.setTimeToLive(timeToLive);
		
			// interfaceAddress picks the interface for outgoing multicast. The config's interface
			// address picks the NetworkInterface used to join the group, else the system default
			// is used.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 77) + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);	
			}			
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			if(multicastInterfaceAddress != null)
			{
				NetworkInterface netInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress socketAddr = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.toString(53, "") + socketAddr.toString() + "" + netInterface.toString());
				socket.joinGroup(socketAddr, netInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.toString(301, "") + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 513) + e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the caller's array without copying it, so the caller must not reuse the buffer until
	 * it has been sent.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Can be called from any thread; the datagram goes out on the listener thread's next drain.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = destination;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(msg);
			pendingMessages.notify();
		}
	}
	
	/**
	 * The queue is swapped out under the lock and sent outside it, so write() is not blocked by
	 * slow sends. Each message goes to the group address and port. It is counted before sending,
	 * so a failed send still counts, and errors are dropped one message at a time.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> newMessages = null;
		
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				newMessages = new ArrayList<SendMessage>();
				newMessages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (newMessages == null)
			return;
		
		for (SendMessage msg : newMessages)
		{
			try
			{
				sentPackets.incrementAndGet();
				DatagramPacket outPacket = new DatagramPacket(msg.buffer, msg.offset, msg.len, groupInetAddress, port);
				socket.send(outPacket);				
			}
			catch (Exception e)
			{
			}			
		}
	}
	
	@Override
	public void run()
	{	
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		
		// The handler is told the session opened even when no socket could be made; sessionClosed
		// below still follows.
		messageHandler.sessionOpened(session);

		if (socket == null)
		{
			synchronized (this)
			{
				running = false;
			}			
		}
		else
		{
			if (bindMode == 2)
			{
				while (true)
				{					
					try
					{
						synchronized (pendingMessages)
						{
							// The 1000 ms wait bounds how long a quit request goes unnoticed when
							// nothing is being sent.
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}
					}
					catch (Exception e)
					{
					}
					
					sendPendingMessages();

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
			
			// Datagrams longer than this are cut to this size by DatagramSocket.receive.
			int receiveBufferSize = config.getDatagramMaximumPacketSize();
			
			while (running)
			{		
				try
				{
					// A fresh array each time, so a buffer already given to udpRunner is never
					// overwritten by the next receive.
					byte[] receiveBuffer = new byte[receiveBufferSize];
					
					DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBufferSize);
					socket.receive(packet);

					int packetLen = packet.getLength();
					if (packetLen > 0)
					{										
						ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer, 0, packetLen);
						udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, buffer);
	
						long pc = receivedPackets.incrementAndGet();
						// Logs the first packet received only.
						if (pc == 1L)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(377, "") + groupAddressStr + "" + port);
					}
					
					sendPendingMessages();					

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
					sendPendingMessages();
					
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
		}

		try
		{
			if(session != null)
				messageHandler.sessionClosed(session);
			session = null;
			
			if(socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 1281));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}	
	
}
