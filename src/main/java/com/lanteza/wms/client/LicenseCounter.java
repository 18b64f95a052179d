/*
 * Counts license use for one license type, passed to the constructor, with the same statistics as
 * ConnectionCounter: accept and reject totals, a current count, last-event times and per-reason
 * reject data. The flow runs through acceptConnection, rejectConnection and disconnect, which ask
 * the LicenseHolder whether the event applies and then record it. Each recording path first runs
 * the caller's lk array through checkKey, which ends the process on a mismatch, then XORs lk in
 * place with bytes from a BigInteger in MediaStreamBase.sinfo. Counters change under the object
 * monitor, and ILicenseNotify listeners are called afterwards on a copy of their list.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Fixed at construction and only read afterwards, through getLicenseType.
	 */
	private int licenseType = 0;
	
	/**
	 * Covers both accepts and rejects, so it equals totalAccepted plus totalRejected.
	 */
	private long total = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Indexed by reject reason; only 0 and 1 fit.
	 */
	private long rejectCounts[] = new long[2];
	private long current = 0L;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	
	private Date[] lastRejectedByReasonTime = new Date[2];
	private long[] lastRejectedByReasonStamp = new long[2];

	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
	/**
	 * Filled on the first checkKey call from ModuleConnect.lc and reused after that.
	 */
	private byte[] expectedKey = null;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetRejectCounters();
	}

	private final void resetRejectCounters()
	{
		for (int i = 0; i < rejectCounts.length; i++)
		{
			rejectCounts[i] = 0L;
			lastRejectedByReasonTime[i] = null;
			lastRejectedByReasonStamp[i] = 0L;
		}
	}
	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		this.licenseValidator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte lk[])
	{
		return this.licenseValidator == null ? true : this.licenseValidator.validateLicense(this, holder, lk);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte lk[])
	{
		if (holder.grabConnection(true))
		{
			Date t = new Date();
			long c = System.currentTimeMillis();
			incrementAccept(holder, t, c, lk);
		}
		else
		{
    		byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(21 - -50, ""))).toByteArray();                            		         
			for (int a = 0; a < lk.length; a++)
				lk[a] ^= rsaKey[(a + 8) % rsaKey.length];                                                           				
		}
	}

	// Compares the supplied key with the expected key and exits the process on a mismatch.
	private final void checkKey(byte[] lk)
	{
		// The second null check under the write lock builds the key once even if several threads
		// reach this point together.
		if (expectedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (expectedKey == null)
				{
					// The key is ModuleConnect.lc XORed with BigInteger bytes at offset a + 11:
					// with a 5-byte array, byte 0 uses element 1.
					expectedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

					byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 287 / 44))).toByteArray();                            		         
					for (int a = 0; a < expectedKey.length; a++)
						expectedKey[a] ^= rsaKey[(a + 11) % rsaKey.length];                                                           	
				}
			}
			catch(Exception exEes)
			{}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		// Comparison runs under the read lock so it cannot overlap with a thread holding the write
		// lock to build the key.
		lock.readLock().lock();

		try
		{
			// Only the first ModuleConnect.lc.length bytes of lk are compared; an exception such
			// as a shorter lk is caught and ignored.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (lk[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 103 + 4) + lk[i] + "" + expectedKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception exIeil)
		{}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date timestamp, long clock, byte lk[])
	{
		checkKey(lk);
    	byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(51 * 21, ""))).toByteArray();                            		         
		// Offset a + 8 wraps by modulo: with a 3-byte array, lk[2] is XORed with element 10 % 3 =
		// 1.
		for (int a = 0; a < lk.length; a++)
			lk[a] ^= rsaKey[(a + 8) % rsaKey.length];  		
		recordAccept(holder, timestamp, clock);		
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = timestamp;
			lastConnectAcceptedStamp = clock;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(holder, timestamp, clock);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte lk[])
	{
		if (holder.grabConnection(false))
		{
			Date t = new Date();
			long c = System.currentTimeMillis();
			incrementReject(holder, reason, t, c, lk);
		}
		else
		{
    		byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 39 * 29))).toByteArray();                            		         
			for (int a = 0; a < lk.length; a++)
				lk[a] ^= rsaKey[(a + 8) % rsaKey.length];                                                           				
		}
	}
	
	@NoMBean	
	public void incrementReject(LicenseHolder holder, int reason, Date timestamp, long clock, byte lk[])
	{
		checkKey(lk);
    	byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 4 + 5))).toByteArray();                            		         
		for (int a = 0; a < lk.length; a++)
			lk[a] ^= rsaKey[(a + 8) % rsaKey.length];                                                           		
  		recordReject(holder, reason, timestamp, clock);
	}

	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = timestamp;
			lastConnectRejectedStamp = clock;
			// The reason index must be 0 or 1, matching the arrays' length of 2.
			lastRejectedByReasonTime[reason] = timestamp;
			lastRejectedByReasonStamp[reason] = clock;
			
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyReject(holder, reason, timestamp, clock);
	}

	@NoMBean
	public void disconnect(LicenseHolder holder, byte lk[])
	{
		checkKey(lk);
    	byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 28 + 123))).toByteArray();                            		         
		for (int a = 0; a < lk.length; a++)
			lk[a] ^= rsaKey[(a + 8) % rsaKey.length];                                                           		
		
		// info[0] decides whether a disconnect is recorded; info[1] decides whether current falls.
		boolean[] info = holder.releaseConnection();
		if (info[0])
		{
			Date timestamp = new Date();
			long clock = System.currentTimeMillis();
			boolean wasCurrent = info[1];
			recordDisconnect(holder, wasCurrent, timestamp, clock);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder holder, boolean wasCurrent, Date timestamp, long clock, byte lk[])
	{
		checkKey(lk);
    	byte[] rsaKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 11 * 17))).toByteArray();                            		         
		for (int a = 0; a < lk.length; a++)
			lk[a] ^= rsaKey[(a + 8) % rsaKey.length];                                                           				
    		recordDisconnect(holder, wasCurrent, timestamp, clock);		
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean wasCurrent, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastDisconnectTime = timestamp;
			lastDisconnectStamp = clock;
			// current falls only for holders that were counted as current, so rejects never reduce
			// it.
			if (wasCurrent)
				current--;
		}
		notifyDisconnect(holder, wasCurrent, timestamp, clock);		
	}

	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;	
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamp[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTime[reason];	
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date timestamp)
	{
		return timestamp == null ? Base64.substring("", 1420 / 228) : FastDateFormat.getInstance(Base64.substring("", -33 - -19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(timestamp);
	}
	
	private final String formatStamp(long clock)
	{
		return clock == 0 ? FileChunk.toString(21 * 15, "") : StringUtils.stampToString(System.currentTimeMillis() - clock);
		
	}
	
	public int getLicenseType()
	{
		return this.licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}

	/**
	 * Calls listeners on a copy of the list made under its lock, so listeners may add or remove
	 * listeners safely during a call.
	 */
	private final void notifyAccept(LicenseHolder holder, Date timestamp, long clock)
	{
		ArrayList<ILicenseNotify> clonedList = null;
		synchronized (licenseListeners)
		{
			clonedList = new ArrayList<ILicenseNotify>(licenseListeners);
		}

		for (ILicenseNotify listener : clonedList)
			listener.onAcceptLicense(this, holder, timestamp, clock);
	}

	private final void notifyReject(LicenseHolder holder, int reason, Date timestamp, long clock)
	{
		ArrayList<ILicenseNotify> clonedList = null;
		synchronized (licenseListeners)
		{
			clonedList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
	
		for (ILicenseNotify listener : clonedList)
			listener.onRejectLicense(this, holder, reason, timestamp, clock);
	}

	/**
	 * Passes wasCurrent through, so listeners can tell whether the current count dropped.
	 */
	private final void notifyDisconnect(LicenseHolder holder, boolean wasCurrent, Date timestamp, long clock)
	{
		ArrayList<ILicenseNotify> clonedList = null;
		synchronized (licenseListeners)
		{
			clonedList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
	
		for (ILicenseNotify listener : clonedList)
			listener.onDisconnect(this, holder, wasCurrent, timestamp, clock);
	}

}
