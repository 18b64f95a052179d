package org.apache.mina.filter.executor;

/**
 * Stand-in (stubs/): hands a java.util.concurrent Executor to MINA 1.0's ExecutorFilter, which
 * takes backport-util-concurrent's Executor. mina-core 1.0.10 does not hold it; written from its
 * callers. The work runs on the given executor.
 */
public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private java.util.concurrent.Executor executor;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
