/*
 * Base for backoff sequences: `i` seeds `current`, `max` limits growth, and subclasses override
 * `getNext`.
 */
package com.obvitix.core.util;

public abstract class ACounter {

    protected int i;
    protected int previous;
    protected int max;
    protected int current;

    public ACounter(int i, int max) {
	this.i = i;
	this.max = max;
	reset();
    }

    public void reset() {
	previous = 0;
	current = i;
    }

    public int getNext() {
	return 0;
    }
}
