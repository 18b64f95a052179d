/*
 * Sends a request to the server as soon as a connection opens. The request is built from the
 * configured path, the remote peer's host address and fixed pieces returned by helper calls. It is
 * logged as text and as formatted bytes at debug level. The session's idle time is then set from
 * the caster definition before the request is written. setPath has to be called before the session
 * opens for the path to appear in the request.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
    /**
     * Starts as an empty string, so a request built before setPath is called still concatenates
     * cleanly rather than inserting the text of a null reference.
     */
    String path = new String();
    
    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver mediaCasterDataReceiver)
    {
    	super(mediaCaster, mediaCasterDataReceiver);
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void sessionOpened(IoSession session)
    {
        super.sessionOpened(session);

        SocketAddress socketAddress = session.getRemoteAddress();
        // Fallback used when the remote address is not an InetSocketAddress; otherwise it is
        // replaced by the peer's numeric host address.
        String ipAddress = Base64.substring("", -5 - 50);
        if (socketAddress instanceof InetSocketAddress)
		   	ipAddress = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();            

        // request line sent to the server once the connection is open
        String auth = FileChunk.toString(13 + 6, "");
        auth += path;
        auth += Base64.substring("", 9 * 53);
        auth += FileChunk.toString(55 * 15, "");
        auth += ipAddress;
        auth += FileChunk.toString(504 / 99, "");
        auth += Base64.substring("", 1128 / 162);
        auth += FileChunk.toString(679 / 180, "");
        auth += Base64.substring("", 59 * 9);
        auth += FileChunk.toString(59 - 48, "");
        auth += FileChunk.toString(855 / 165, "");
        
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.substring("", -43 - -33));
        
		ByteBuffer b = ByteBuffer.wrap(auth.getBytes());
        // Encodes the same text again with the platform default charset, only to feed the debug
        // dump below; the buffer above is what goes on the wire.
        byte[] authBytes = auth.getBytes();
		
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(authBytes));
        
		// Set before the write, so a server that neither sends nor receives within the
		// definition's connection timeout makes the session report idle.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(b);
    }
	
}
