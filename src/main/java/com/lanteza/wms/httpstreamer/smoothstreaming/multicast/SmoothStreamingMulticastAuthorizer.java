/*
 * Listens on a multicast group for small request datagrams, answers each by sending the same bytes
 * back to the group with the request byte set to 1, then reads fields from the request and logs
 * them. init resolves the group, opens and configures the socket, joins the group and starts this
 * object as a daemon thread. run loops on receive with a short timeout, so the running flag, which
 * shutdown clears under lock, is checked after every datagram or timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Also the default packetSize; a datagram longer than packetSize has its extra bytes dropped
	 * by DatagramPacket.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;

	private String groupAddressName = null;
    private MulticastSocket socket  = null;
    private int packetSize          = MAX_PACKETSIZE;
    private int port                = LISTENER_PORT;
    private int receiveBufferSize   = 256000;
    private int sendBufferSize      = 256000;
    /**
     * 125 ms receive timeout, so an idle loop still wakes this often to check running.
     */
    private int soTimeout			= 250/2;
    private boolean reuseAddress    = true;
    /**
     * Guards running, which shutdown writes from another thread and run reads after each receive.
     */
    private Object lock				= new Object();
    private boolean running			= true;
    
    private InetAddress group		= null;
	
	public SmoothStreamingMulticastAuthorizer(String inGroupAddressName)
	{
		groupAddressName=inGroupAddressName;
	}
	
	/**
	 * On any failure it logs and returns before start, so the thread never runs; run depends on
	 * socket and group being set here first.
	 */
	public void init()
	{
		try
		{
			group = InetAddress.getByName(groupAddressName);
	        socket = new MulticastSocket(port);
	        socket.setReceiveBufferSize(receiveBufferSize);
	        socket.setSendBufferSize(sendBufferSize);
	        socket.setReuseAddress(reuseAddress);
	        socket.setSoTimeout(soTimeout);
	        socket.joinGroup(group);        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.substring("", 43 * 5)+groupAddressName+FileChunk.toString(1039 / 168, "")+e.toString());
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.toString(-64 - -21, "")+groupAddressName+Base64.substring("", 1399 / 203)+groupAddressName+""+port);
		this.setName(Base64.substring("", 53 - 24)+groupAddressName+"");
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Only clears the flag; run leaves its loop after its current receive returns or times out.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			running=false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			byte[] packetBuffer= new byte[packetSize];
			DatagramPacket receivedDatagramPacket = new DatagramPacket(packetBuffer, packetSize);
			
			try
			{
				socket.receive(receivedDatagramPacket);
				
				int packetLength = receivedDatagramPacket.getLength();
				// A request has at least 5 bytes: 'S', 'L', 0 at bytes 0 to 2, and 0 at byte 4;
				// byte 3 is not checked.
				if (packetLength >= 5 && 
					(packetBuffer[0] == (byte)'S') && 	// check header
					(packetBuffer[1] == (byte)'L') &&
					(packetBuffer[2] == 0) &&
					(packetBuffer[4] == 0))				// request
				{
					// send reply
					packetBuffer[4] = 1;	// reply
					try
					{
						DatagramPacket udpReply = new DatagramPacket(packetBuffer, 0, packetLength, group, port);
						socket.send(udpReply);
					}
					catch (Exception e)
					{}
					
					long clientSeq = -1;
					int clientSid = -1;
					int streamLength = 0;
					int addressLength = 0;
					String streamName= FileChunk.toString(1113 / 175, "");
					InetAddress clientAddress = null;
					String clientAddressStr=Base64.substring("", 101 - 86);
					// After the header come a 4-byte seq at 5, a 2-byte sid at 9, a 2-byte stream
					// length at 11, a 1-byte address length at 13, then the name bytes and the
					// address bytes. Each field is read only if it fits within packetLength;
					// otherwise it keeps its default, but the offset still advances. Example: a
					// name length of 6 and an address length of 4 put the name at 14 to 19 and the
					// address at 20 to 23, so 24 bytes are needed.
					int playerOffset = 5;
					
					if (playerOffset+4 <= packetLength)
					{
						clientSeq = BufferUtils.byteArrayToLong(packetBuffer, playerOffset, 4, true);
					}
					playerOffset+=4;
					if (playerOffset+2 <= packetLength)
					{
						clientSid = BufferUtils.byteArrayToInt(packetBuffer, playerOffset, 2, true);
					}
					playerOffset+=2;
					if (playerOffset+2 <= packetLength)
					{
						streamLength = BufferUtils.byteArrayToInt(packetBuffer, playerOffset, 2, true);
					}
					playerOffset+=2;
					if (playerOffset+1 <= packetLength)
					{
						addressLength = BufferUtils.byteArrayToInt(packetBuffer, playerOffset, 1);
					}
					playerOffset+=1;
					if (playerOffset+streamLength <= packetLength)
					{
						// Decoded with the platform default charset.
						streamName = new String(packetBuffer, playerOffset, streamLength);
					}
					playerOffset+=streamLength;
					if (playerOffset+addressLength <= packetLength)
					{
						byte[] addressByteBuffer = new byte[addressLength];
						System.arraycopy(packetBuffer, playerOffset, addressByteBuffer, 0, addressLength);
						try
						{
							// Only 4- or 16-byte addresses are accepted; any other length throws,
							// and clientAddress stays null.
							clientAddress = InetAddress.getByAddress(addressByteBuffer);
						}
						catch (Exception e)
						{}
						if (clientAddress != null)
						{
							// InetAddress.toString gives "hostname/literal"; with no host name the
							// string starts with the slash.
							clientAddressStr=clientAddress.toString();
							if (clientAddressStr.startsWith(""))
								clientAddressStr=clientAddressStr.substring(1);
						}
					}
					
					playerOffset+=addressLength;
								
					// console log
					StringBuffer logStringBuffer = new StringBuffer();
					logStringBuffer.append(FileChunk.toString(243 / 80, ""));
					logStringBuffer.append(Base64.substring("", 21 - 16)+clientSeq+Base64.substring("", 716 / 185));
					logStringBuffer.append(FileChunk.toString(-37 - -55, "")+streamName+FileChunk.toString(825 / 176, ""));
					logStringBuffer.append(Base64.substring("", 53 * 59)+clientAddressStr+Base64.substring("", 588 / 152));
					logStringBuffer.append(Base64.substring("", 900 / 197)+clientSid);
					
					logStringBuffer.append("");
					
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(logStringBuffer.toString());
				}
				
			}
			catch(SocketTimeoutException stoe)
			{}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.toString(-23 - -33, "")+groupAddressName+FileChunk.toString(983 / 147, "")+e.toString());
			}
			
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.toString(37 - -9, "")+groupAddressName+Base64.substring("", 1160 / 232)+groupAddressName+""+port);
	}

}
