/*
 * Contract for worker threads that take a backoff counter and can be stopped.
 */
package com.obvitix.core.threads;

import com.obvitix.core.util.ACounter;

public interface IThread {
	public void setCounter(ACounter counter);
	public void terminate(String terminator);
}
