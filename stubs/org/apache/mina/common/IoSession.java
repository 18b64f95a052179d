package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Stand-in (stubs/): MINA 1.0's IoSession as the program's MINA build has it. The first members are
 * mina-core 1.0.10's own, which its sessions implement; the default members at the end are the
 * ones that build added, written from their callers and handed on to stock MINA (scheduled write
 * bytes, idle time in seconds, a filter that tells write listeners about writes).
 */
public interface IoSession
{
	IoService getService();

	IoServiceConfig getServiceConfig();

	IoHandler getHandler();

	IoSessionConfig getConfig();

	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttachment();

	Object setAttachment(Object attachment);

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	Object setAttribute(String key);

	Object removeAttribute(String key);

	boolean containsAttribute(String key);

	Set getAttributeKeys();

	TransportType getTransportType();

	boolean isConnected();

	boolean isClosing();

	CloseFuture getCloseFuture();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	SocketAddress getServiceAddress();

	int getIdleTime(IdleStatus status);

	long getIdleTimeInMillis(IdleStatus status);

	void setIdleTime(IdleStatus status, int idleTime);

	int getWriteTimeout();

	long getWriteTimeoutInMillis();

	void setWriteTimeout(int writeTimeout);

	TrafficMask getTrafficMask();

	void setTrafficMask(TrafficMask trafficMask);

	void suspendRead();

	void suspendWrite();

	void resumeRead();

	void resumeWrite();

	long getReadBytes();

	long getWrittenBytes();

	long getReadMessages();

	long getWrittenMessages();

	long getWrittenWriteRequests();

	int getScheduledWriteRequests();

	int getScheduledWriteBytes();

	long getCreationTime();

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	boolean isIdle(IdleStatus status);

	int getIdleCount(IdleStatus status);

	long getLastIdleTime(IdleStatus status);

	// bytes queued and not yet written
	default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	// stock MINA 1.0 counts idle time in whole seconds: rounded up
	default void setIdleTimeInMillis(IdleStatus status, int millis)
	{
		setIdleTime(status, (millis + 999) / 1000);
	}

	default void addWriteListener(IWriteListener listener)
	{
		WriteListenerFilter.addWriteListener(this, listener);
	}

	default void clearWriteListeners()
	{
		WriteListenerFilter.clearWriteListeners(this);
	}

	// the id of the oldest write request not yet written, or -1
	default long getFirstWriteRequestId()
	{
		return WriteListenerFilter.getFirstWriteRequestId(this);
	}
}
