package com.obvitix.core.util;

public class ExponentialCounter extends ACounter {

    public ExponentialCounter(int i, int max) {
	super(i, max);
    }

    /**
     * This always returns 0, so callers sleep 0 ms between retries.
     */
    public int getNext() {
	return 0;
    }
}
