package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Stand-in (stubs/): the read/write lock type the program names, placed in backport-util-concurrent's
 * package, which does not hold it. Written from its callers (readLock()/writeLock()); it is
 * backport's ReadWriteLock.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
