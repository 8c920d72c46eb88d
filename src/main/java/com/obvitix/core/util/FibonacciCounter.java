/*
 * Fibonacci backoff: with i=1 and max=10, it yields 1, 1, 2, 3, 5, 8, 13, 13, and so on.
 */
package com.obvitix.core.util;

public class FibonacciCounter extends ACounter {

    public FibonacciCounter(int i, int max) {
	super(i, max);
    }

    public int getNext() {
	int temp = 0;
	if (current < max) {
	    temp = previous + current;
	    previous = current;
	    current = temp;
	}
	return current;
    }
}
