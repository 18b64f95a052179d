/*
 * Runs a blocking receive loop on a plain DatagramSocket in its own thread, passing each datagram
 * to a UDPRunner together with the IUDPMessageHandler. Writes from other threads are queued, and
 * this thread sends them after each receive or receive timeout. The timeout comes from the
 * config's multicast timeout. On start the thread opens its socket and a transport session. It
 * leaves the loop when the socket is gone or quit was requested, then reports the session closed,
 * closes the socket and sets running to false.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Guarded by this object's monitor; isRunning lets other threads see when the loop has ended.
	 */
	private boolean running = true;
	/**
	 * Checked only between receives, so stopping can take up to one receive timeout.
	 */
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress localAddress = null;
	/**
	 * Starts equal to localAddress. It becomes the wildcard address on the same port if binding to
	 * the specific address fails.
	 */
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();

	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Sender of the most recent datagram. It is written only on the listener thread and is the
	 * destination for queued writes that give none.
	 */
	private SocketAddress remoteAddress = null;
	
	
	class SendMessage
	{
		public byte [] buffer = null;
		public int offset = 0; 
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Creates new instance.
	 * @param localAddress
	 */
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress localAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.localAddress = localAddress;
		this.boundAddress = this.localAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String fbMessage = Base64.substring("", 93 + 81);
			try
			{
				socket = new DatagramSocket(boundAddress);
			}
			catch(Exception e)
			{
				fbMessage = e.toString();
			}
			if(socket == null)
			{
				if(boundAddress.getAddress() != null)
				{
					boundAddress = new InetSocketAddress(boundAddress.getPort());
					try
					{
						socket = new DatagramSocket(boundAddress);
					}
					catch(Exception e)
					{
						fbMessage = e.toString();
					}
				}
			}

			if(socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", -10 - -63) + boundAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.substring("", -19 - 31) + localAddress.toString() + "" + boundAddress.toString()+FileChunk.toString(-31 - -13, "")+fbMessage);
	   	
			if(socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The receive timeout makes receive return periodically, which drives both write
				// flushing and the quit check.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 1289 / 249)+e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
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
	 * Closing the socket from another thread makes a blocked receive throw; the loop then stops on
	 * finding the socket null. This method always returns -1.
	 */
	public synchronized int unbind()
	{
		int rc = -1;
		try
		{
			try
			{
				if(socket != null)
					socket.close();
				socket = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 296 / 63)+e.toString());
			}
	
		}
		finally
		{
		}
		return rc;
	}

	/**
	 * The buffer is stored, not copied, so callers must leave it unchanged until it is sent. A
	 * null destination means the message goes to the last sender.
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
		}
	}
	
	private final void flushPendingMessages()
	{
		List<SendMessage> messages = null;
		
		synchronized(pendingMessages)
		{
			// The queue is swapped out under its lock, so sending happens without blocking
			// writers.
			if(pendingMessages.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if(messages == null)
			return;

		Iterator<SendMessage> smpi = messages.iterator();
		while(smpi.hasNext())
		{
			SendMessage sm = smpi.next();
			if(sm.destination == null)
				sm.destination = remoteAddress;
			
			// With no destination given and no datagram received yet, the message is dropped.
			if(sm.destination == null)
				continue;

			try
			{
				// Send failures are ignored and the next message is still tried.
				DatagramPacket packet = new DatagramPacket(sm.buffer, sm.offset, sm.len, sm.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	public void run() 
	{
		openSocket();
		
		// max UDP packet size
		int maxPacketSize = config.getDatagramMaximumPacketSize();

		RTPUDPTransportSession session = null;
		session = new RTPUDPTransportSession();
		session.init(this);
		// The session is opened even when openSocket failed; the loop then exits at once and
		// sessionClosed follows.
		messageHandler.sessionOpened(session);
		
		while(true)
		{
			if(socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			try
			{
				// always re-create buffer to prevent threading problems.
				byte[] bufferArray = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(bufferArray, maxPacketSize);
				socket.receive(packet);
				int packetDataLength = packet.getLength();
				// Zero-length datagrams are ignored and not counted.
				if(packetDataLength > 0)
				{
					org.apache.mina.common.ByteBuffer buffer = org.apache.mina.common.ByteBuffer.wrap(bufferArray, 0, packetDataLength);
					SocketAddress remoteSocketAddress = packet.getSocketAddress();
					remoteAddress = remoteSocketAddress;

					runner.handleMessage(remoteSocketAddress, messageHandler, buffer);
					
					long receivedCount = receivedPacketCount.incrementAndGet();
					// Only the first received datagram logs the bound address.
					if(receivedCount == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(575 / 133, "")+boundAddress.toString());
				}
			}
			catch(SocketTimeoutException e)
			{
				// dont report this error we just use it a mechanism to re-check for pending write datagrams
				flushPendingMessages();
				
				// Timeouts are the normal idle path: queued writes go out and quit is checked at
				// least once per multicast timeout.
				synchronized (this)
				{
					if(quitRequested)
					{
						running = false;
						break;
					}
				}
				continue;
			}
			catch(Exception e)
			{
				// Other receive errors, such as the socket being closed by unbind, end the loop
				// here only if quit was requested. Otherwise the next pass finds the socket null
				// and stops.
				synchronized(this)
				{
					if(quitRequested)
					{
						running = false;
						break;
					}
				}
				continue;
			}

			// Queued writes are also sent after each datagram, so under steady traffic they do not
			// wait for a timeout.
			flushPendingMessages();
			
			synchronized(this)
			{
				if(quitRequested)
				{
					running = false;
					break;
				}
			}
		}

		try
		{
			// session is always set at this point, so the handler is told of the close of the
			// session opened above. If sessionClosed throws, the socket close below is skipped and
			// the error is ignored.
			if(session != null)
				messageHandler.sessionClosed(session);
			
			synchronized(this)
			{
				if(socket != null)
					socket.close();
				socket = null;
			}
			
		}
		catch(Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 11 - -6)+((localAddress == null)?"":localAddress.toString()));
	}
}
