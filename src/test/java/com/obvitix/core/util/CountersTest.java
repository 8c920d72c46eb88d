package com.obvitix.core.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CountersTest {

    private static int[] next(ACounter counter, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = counter.getNext();
        }
        return values;
    }

    @Test
    public void fibonacciGrowsUntilItPassesTheCap() {
        assertArrayEquals(new int[] {1, 2, 3, 5, 8, 13, 13}, next(new FibonacciCounter(1, 10), 7));
    }

    @Test
    public void exponentialDoublesUntilItPassesTheCapAndStartsOverOnReset() {
        ACounter counter = new ExponentialCounter(10, 50);
        assertArrayEquals(new int[] {10, 20, 40, 80, 80}, next(counter, 5));
        counter.reset();
        assertArrayEquals(new int[] {10, 20}, next(counter, 2));
    }
}
