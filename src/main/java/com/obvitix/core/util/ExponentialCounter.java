package com.obvitix.core.util;

public class ExponentialCounter extends ACounter {

    public ExponentialCounter(int i, int max) {
	super(i, max);
    }

    /**
     * Example with i=1, max=10: 1, 2, 4, 8, 16, 16… The wait doubles from i; the last step can
     * exceed max, and that value then repeats.
     */
    public int getNext() {
	if (current < max) {
	    current = (previous == 0) ? current : current * 2;
	    previous = current;
	}
	return current;
    }
}
