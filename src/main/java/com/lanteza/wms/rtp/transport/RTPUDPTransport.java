/*
 * Runs one dedicated listener thread per local UDP address, keyed by that address. All listeners
 * share a single UDPRunner, built on the first bind with the base class's executor. bind replaces
 * any listener already on the same address, and unbind stops and drops one. unbindAll walks a copy
 * of the keys so the removals made in unbind do not disturb its loop.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
    /**
     * Keyed by the InetSocketAddress built in bind, so unbind must be given an equal address to
     * find its listener.
     */
    private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
    private UDPRunner runner = null;

    public RTPUDPTransport()
    {
        super();
    }

    public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpHandler, String localHost,int localPort,String remoteHost,int remotePort, int direction)
    {
        InetSocketAddress bindAddress = null;

        try
        {
            Executor executor = getExecutor();           
            
            // Created once and then reused: later binds pass the same runner to every new
            // listener, and the executor fetched on those later calls is not applied to it.
            if (runner == null) 
            {
                runner = new UDPRunner();
                runner.setExecutor(executor);
            }
            
            // A null or empty host, or a host equal to either of two fixed strings, binds the
            // wildcard address on localPort instead of a named interface.
            if (localHost != null && !localHost.equals(FileChunk.toString(691 / 169, "")) && !localHost.equals(FileChunk.toString(57 - 13, "")) && !localHost.equals(""))
                 bindAddress = new InetSocketAddress(localHost, localPort);
            else
                bindAddress = new InetSocketAddress(localPort);
            
            // Rebinding the same address first stops the old listener, so at most one listener
            // thread exists per key.
            RTPUDPListener listener = listeners.remove(bindAddress);
            if (listener != null)
            {
                listener.unbind();
                listener.quit();                
            }

            listener = new RTPUDPListener(datagramConfig, bindAddress, udpHandler,runner);
            listeners.put(bindAddress, listener);
            
            // As daemon threads, listeners do not keep the JVM alive on their own.
            listener.setDaemon(true);
            listener.setName(FileChunk.toString(578 / 98, "") + bindAddress.toString());
            listener.setPriority(Thread.MAX_PRIORITY);
            listener.start();
            
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 5 * 27) + bindAddress + Base64.substring("", 41 * 7) + e.toString());
        }       
        
        // Stays null if building the address threw, for example on a port outside 0 to 65535.
        return bindAddress;
    }

    public void unbind(InetSocketAddress address)
    {
        try
        {
            RTPUDPListener listener = listeners.remove(address);
            if (listener != null)
            {
                listener.unbind();
                listener.quit();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 692 / 203) + address + FileChunk.toString(87 - 42, "") + e.toString());
        }
    }
    
	@Override
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from listeners while this loop
		// runs.
		List<SocketAddress> keyset = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress key:keyset)
			unbind((InetSocketAddress) key);
	}
}
