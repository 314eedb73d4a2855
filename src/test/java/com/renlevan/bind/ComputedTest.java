/*
 * Checks that a computed value whose compute reads itself fails with a RuntimeException once an
 * input change makes it recompute, and that it recovers once the self-read stops.
 */
package com.renlevan.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dependency tracking that the screens' computed values rest on. */
@RunWith(RobolectricTestRunner.class)
public class ComputedTest {
    @Test
    public void aComputeThatReadsItsOwnValueFailsAndLaterComputesStillWork() {
        Obs<Integer> input = new Obs<>(1);
        boolean[] readsItself = {false};
        @SuppressWarnings("unchecked")
        Computed<Integer>[] total = new Computed[1];
        total[0] = new Computed<Integer>() {
            @Override
            protected Integer compute() {
                return input.get() + (readsItself[0] ? total[0].get() : 0);
            }
        };
        assertEquals(1, (int) total[0].get());

        readsItself[0] = true;
        try {
            input.set(2);
            fail("a compute that reads its own value is a cycle");
        } catch (RuntimeException expected) {
        }

        // With the self-read off, setting 3 must give 3 + 0 = 3, so the failed cycle left no stuck
        // state behind.
        readsItself[0] = false;
        input.set(3);
        assertEquals(3, (int) total[0].get());
    }
}
