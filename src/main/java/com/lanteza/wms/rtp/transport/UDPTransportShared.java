/*
 * Routes each bind either to a UDPPortSharingManager or to one lazily created dedicated transport,
 * which is multicast or MINA unicast according to the multicast flag. bind records the choice in
 * an AddressHolder per address. unbind and unbindAll read that choice back, so each address is
 * released through the same path it was bound through. One lock guards both the holder map and the
 * creation of the dedicated transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress,AddressHolder> addressHolders = new HashMap<InetSocketAddress,AddressHolder>();
	/**
	 * Guards addressHolders and transport. getTransport takes this lock again while bind and
	 * unbind already hold it, which Java's reentrant monitors allow.
	 */
	private Object lock = new Object();
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Builds the dedicated transport on first use from the multicast flag at that moment and
	 * copies this transport's context into it; later changes to the flag do not replace it.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport transport = null;
		synchronized(lock)
		{
			if(this.transport == null)
			{
				if(multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}
		return transport;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpHandler, String localHost,int localPort,String remoteHost,int remotePort, int direction)
	{
		InetSocketAddress address = null;
		if(localHost==null)
			address = new InetSocketAddress(localPort);
		else
			address = new InetSocketAddress(localHost, localPort);

		// Only direction 1 on a port the sharing manager did not auto-assign goes to port sharing.
		// Direction 2, or direction 1 on an auto-assigned port, uses the dedicated transport.
		boolean isShared = direction == 1 && !this.portSharingManager.isPortAutoAssigned(localPort); 
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.substring("", 62 + 55) + this.getLoggingContextStr() + Base64.substring("", 14 - 10) + localPort + Base64.substring("", 95 + 101) + (direction == 1) + Base64.substring("", 328 / 79) + this.portSharingManager.isPortAutoAssigned(localPort) + Base64.substring("", 569 / 132)	+ isShared);
		
		IUDPTransport baseTransport = null;		
		synchronized (lock)
		{
			if (!isShared)
				baseTransport = getTransport();
			// The holder is recorded before the bind call and is kept even if that bind fails. A
			// second bind of the same address replaces the earlier holder.
			this.addressHolders.put(address, new AddressHolder(address, isShared));
		}
		
		Executor executor = this.getExecutor();
		
		// The dedicated transport's return value is discarded; callers always get the address
		// built above as their key.
		if(baseTransport != null)
			baseTransport.bind(datagramConfig, udpHandler, localHost, localPort, remoteHost, remotePort, direction);	
		else
			this.portSharingManager.bind(this,address, udpHandler, executor,datagramConfig);
		
		return address;
	}

	protected void unbind(AddressHolder addressHolder, IUDPTransport baseTransport)
	{
		if(addressHolder == null)
			return;
		if (!addressHolder.shared)
		{
			InetSocketAddress address = addressHolder.address;
			baseTransport.unbind(address);
		}
		else
			this.portSharingManager.unbind(this,addressHolder.address);
	}

	@Override
	public void unbind(InetSocketAddress address)
	{	
		AddressHolder addressHolder = null;
		IUDPTransport baseTransport = null;
		synchronized (lock)
		{
			addressHolder = this.addressHolders.remove(address);
			// Shared holders never use the dedicated transport, so it is fetched, or created, only
			// for unshared ones.
			if (addressHolder != null && !addressHolder.shared)
				baseTransport = getTransport();
		}
		unbind(addressHolder,baseTransport);
	}

	@Override
	public void unbindAll()
	{
		IUDPTransport baseTransport = null;
		List<AddressHolder> addressHolderList = new ArrayList<AddressHolder>();
		synchronized (lock)
		{
			// baseTransport is fetched only when some holder is unshared, so it stays null when
			// every entry is shared; shared holders never dereference it.
			for(AddressHolder addressHolder:this.addressHolders.values())
			{
				if(addressHolder == null)
					continue;
				if (!addressHolder.shared)
					baseTransport = getTransport();
				addressHolderList.add(addressHolder);
			}
			// The map is cleared under the lock, and each holder is then released outside it.
			this.addressHolders.clear();
		}
		for(AddressHolder addressHolder:addressHolderList)
			unbind(addressHolder, baseTransport);
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
