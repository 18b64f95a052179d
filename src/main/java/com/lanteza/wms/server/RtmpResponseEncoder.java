/*
 * Encodes RtmpResponseMessage objects for a MINA demultiplexing codec. outputHeader writes the
 * status line, each header from the message, an optional length line and a closing blank line into
 * a buffer. encode writes that header buffer and then each body buffer separately. Sessions whose
 * stored session info is marked SSL go through encodeExpand instead, which copies header and body
 * into one buffer and writes it once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The only message class this encoder accepts, reported through getMessageTypes.
	 */
	private static final Set messageTypes;

	static {
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
	}
	
	private static final byte[] crlf = new byte[] { 0x0d, 0x0a };

	/**
	 * Returns the buffer position after writing, or 0 without writing when sendHeader is off. With
	 * a null buffer it writes into a local 1024-byte one, so only the returned count reaches the
	 * caller. Any exception is printed and the position reached so far is returned.
	 */
	public static int outputHeader(RtmpResponseMessage response, ByteBuffer ss)
	{
		if (ss == null)
		{
			ss=ByteBuffer.allocate(1024);
			ss.setAutoExpand(true);
		}
		
		if(!response.isSendHeader())
			return 0;
		
		try
		{
			CharsetEncoder charEncoder = CharsetUtil.getDefaultCharset().newEncoder();

			ss.putString(response.getProtocolStr()+" ", charEncoder);
			ss.putString(String.valueOf(response.getResponseCode()), charEncoder);
			String statusStr = HTTPUtils.statusCodeToStr(response.getResponseCode());
			ss.putString(" "+statusStr, charEncoder);
			ss.put(crlf);

			// headers

			Iterator<Entry<String, String>> iter = response.getHeaders().entrySet()
					.iterator();
			Entry<String, String> entry;
			String value = null;
			while (iter.hasNext())
			{
				entry = iter.next();
				ss.putString(entry.getKey(), charEncoder);
				ss.putString(FileChunk.toString(89 + 16, ""), charEncoder);
				value = entry.getValue();
				
				ss.putString(value, charEncoder);
				ss.put(crlf);
			}
			long contentLength = 0;
			if (response.isSendBody())
			    contentLength = response.getBodyLength();
			long forcedContentLength=response.getForcedContentLength();
			boolean shouldSend=false;
			// A forced length of 0 or more replaces the body length. Example: forced -1 with the
			// body not sent writes a length of 0, forced 0 omits the line, and forced 500 writes
			// 500 whatever the body holds.
			if(forcedContentLength>=0)
			{
			  contentLength=forcedContentLength;
			  shouldSend=true;
			}
			if ((shouldSend==false && contentLength >= 0) || (shouldSend==true&&contentLength>0))
			{
				ss.putString(Base64.substring("", 3 * 23), charEncoder);
				ss.putString(String.valueOf(contentLength), charEncoder);
				ss.put(crlf);
			}
			
			// The empty line ends the header block.
			ss.put(crlf);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ss.position();
	}

	public void encodeExpand(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage) message;

		// Sized for the body plus 1024 bytes of header room, and allowed to grow if the headers
		// need more.
		ByteBuffer ss = ByteBuffer.allocate(response.getContentLength()+1024);
		ss.setAutoExpand(true);

		try
		{

			RtmpResponseEncoder.outputHeader(response, ss);

			if(response.isSendBody())
			{
				int remaining,len,len2=0;
				List buffers = response.getBodyList();
				Iterator iter = buffers.iterator();
				ByteBuffer tmp;
				while (iter.hasNext())
				{
					tmp = (ByteBuffer) iter.next();
					remaining = ss.limit() - ss.position();
					ss.put(tmp);
					len=remaining;
					len2 += len;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Flipping sets the limit to the bytes written, so only those are sent.
		ss.flip();
		out.write(ss);
	}
	
	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception
	{
		// Session info comes from a session attribute stored under a fixed key.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 61 * 49));
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}

		try
		{
			RtmpResponseMessage response = (RtmpResponseMessage) message;
	
			ByteBuffer ss = ByteBuffer.allocate(1024);
			ss.setAutoExpand(true);
	
			RtmpResponseEncoder.outputHeader(response, ss);
	
			int len;
			int contentLength = response.getContentLength();
	
			len = contentLength + ss.position();
			ss.flip();
	
			List buffers = response.getBodyList();
	
			// When the body is not to be sent, the list returned by getBodyList is emptied, so
			// only the header goes out.
			if(!response.isSendBody())
				buffers.clear();
			
			// Inserting at index 0 makes the header the first write; with sendHeader off, only
			// body buffers are written.
			if(response.isSendHeader())
				buffers.add(0,ss);
			
			for (Object buffer : buffers)
				out.write((ByteBuffer)buffer);
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}

}
