/*
 * Adapts MINA I/O events to the worker it was built with. Open, close, received-message and idle
 * events each go to the matching worker method with the same session. Session creation is ignored.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {

	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public void sessionOpened(IoSession session) {
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session) {
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		// The cast assumes nothing in the filter chain turns messages into other types. Any
		// non-ByteBuffer message would throw ClassCastException here.
		worker.onMessage(session, (ByteBuffer)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.substring("", 49 * 35)+cause.toString());
		// The exception is logged only at debug level. Closing the session makes MINA fire
		// sessionClosed, which forwards to worker.onClose.
		session.close();
	}
}
