package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Stand-in (stubs/): the program's reentrant read/write lock; the locking is done by
 * backport-util-concurrent's ReentrantReadWriteLock.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
