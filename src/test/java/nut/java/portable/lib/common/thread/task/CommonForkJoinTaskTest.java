/*
 * Tests fork-join tasks against the pools. A recursive range sum checks that get computes in the
 * caller while forked leaves run on pool threads, that a timed get either returns or throws
 * NutTimeoutException, that a lazySubmit pool finishes a task passed to execute, and that stealing
 * takes the oldest fork. Other tests show how a failing or abnormal task surfaces through get.
 * Failures are injected by the leaf that covers a chosen number, and expected totals come from
 * n(n+1)/2.
 */
package nut.java.portable.lib.common.thread.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import nut.java.portable.lib.common.lite.lite.exception.NutParallelismException;
import nut.java.portable.lib.common.lite.lite.exception.NutTimeoutException;
import nut.java.portable.lib.common.thread.core.NutForkJoinPool;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.time.NutTemporalUnit;
import org.junit.jupiter.api.Test;

class CommonForkJoinTaskTest {
    /**
     * Sum of from..to; splits until a part is under 1000 numbers, and each such part takes at
     * least 0.1 ms, so that one thread alone can't take every part before the pool's workers do.
     */
    static class RangeSum extends CommonForkJoinTask<Long> {
        /**
         * Counts leaves computed on pool worker threads across all instances; since it is static,
         * a test that reads it must reset it first.
         */
        static final AtomicInteger LEAVES_ON_POOL = new AtomicInteger();
        final long from;
        final long to;

        /**
         * -1 lies in none of the ranges used here, so the two-argument constructor builds a tree
         * that does not fail.
         */
        final long failAt;

        RangeSum(long from, long to) {
            this(from, to, -1);
        }

        RangeSum(long from, long to, long failAt) {
            this.from = from;
            this.to = to;
            this.failAt = failAt;
        }

        @Override
        protected Long compute() {
            if (to - from < 1000) {
                // Leaves partition the range, so exactly one leaf throws; for 1..100000 with
                // failAt 77777 a single failure reaches the root.
                if (from <= failAt && failAt <= to) {
                    throw new IllegalArgumentException("leaf " + from);
                }
                if (_HandlerNutThread.isInForkJoinPool()) {
                    LEAVES_ON_POOL.incrementAndGet();
                }
                LockSupport.parkNanos(100_000L);
                var sum = 0L;
                for (var i = from; i <= to; i++) {
                    sum += i;
                }
                return sum;
            }
            // 1..1000000 first splits at 500000, giving the halves 1..500000 and 500001..1000000.
            var middle = (from + to) / 2;
            var left = new RangeSum(from, middle, failAt);
            var right = new RangeSum(middle + 1, to, failAt);
            // Both halves are forked before either is joined, so another thread can take one while
            // this thread waits on the other.
            left.fork(this);
            right.fork(this);
            return left.join() + right.join();
        }
    }

    static long expected(long n) {
        // Sum of 1..n; expected(1000000) is 500000500000.
        return n * (n + 1) / 2;
    }

    @Test
    void getComputesInCallerAndForksIntoPool() {
        RangeSum.LEAVES_ON_POOL.set(0);
        // get runs the root on the calling thread, so a positive leaf count afterwards shows that
        // common-pool workers also took forked leaves.
        assertEquals(expected(1_000_000), new RangeSum(1, 1_000_000).get());
        assertTrue(RangeSum.LEAVES_ON_POOL.get() > 0);
    }

    @Test
    void getWithTimeoutReturnsSumInTimeOrThrowsWhenLate() {
        // 500000 numbers split into 512 leaves of roughly 977 numbers, each parking about 0.1 ms,
        // well inside 10 seconds.
        assertEquals(expected(500_000), new RangeSum(1, 500_000).get(10, NutTemporalUnit.SECONDS));
        var late = new CommonForkJoinTask<Long>() {
            @Override
            protected Long compute() {
                sleep(1000);
                return 0L;
            }
        };
        // The task sleeps 1000 ms against a 100 ms limit, so get has to give up with
        // NutTimeoutException.
        assertThrows(NutTimeoutException.class, () -> late.get(100, NutTemporalUnit.MILLISECONDS));
    }

    @Test
    void lazySubmitPoolComputesRootHandedToExecute() {
        // Parallelism 2 with lazySubmit set, so forks made inside the pool also go through
        // execute.
        var pool = new NutForkJoinPool(2, true);
        var root = new RangeSum(1, 200_000);
        pool.execute(root);
        // join is called from the test thread, outside any pool, and waits for the pool to finish
        // the root it was handed.
        assertEquals(expected(200_000), root.join());
    }

    @Test
    void tryRemoveStealsOldestForkOfBusyWorker() {
        // Parallelism 1 gives a single worker, whose deque is then the longest and the one
        // tryRemove polls.
        var pool = new NutForkJoinPool(1, false);
        var forked = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        var first = new RangeSum(1, 10);
        var second = new RangeSum(11, 20);
        pool.execute(new CommonForkJoinTask<Long>() {
            @Override
            protected Long compute() {
                first.fork(this);
                second.fork(this);
                forked.countDown();
                // Blocking here keeps the worker from running its own forks until the test has
                // stolen one and counted release down.
                await(release);
                return 0L;
            }
        });
        await(forked);
        var stolen = pool.tryRemove();
        release.countDown();
        // poll takes from the head, so the earlier fork comes out, while the worker itself pops
        // the later one from the tail.
        assertSame(first, stolen);
    }

    @Test
    void failingSubtaskIsRecordedOnRootAndThrownFromGet() {
        var root = new RangeSum(1, 100_000, 77_777);
        // The leaf's IllegalArgumentException is recorded on the root and rethrown by get, wrapped
        // in NutParallelismException.
        var thrown = assertThrows(NutParallelismException.class, root::get);
        assertTrue(root.isThrown());
        assertSame(root.getThrownException(), thrown.getCause());
        assertInstanceOf(IllegalArgumentException.class, thrown.getCause());
    }

    @Test
    void failingSubtaskUnderTimeoutThrowsItsFailureBeforeTimeout() {
        var start = System.nanoTime();
        var thrown = assertThrows(NutParallelismException.class,
                () -> new RangeSum(1, 100_000, 77_777).get(20, NutTemporalUnit.SECONDS));
        assertInstanceOf(IllegalArgumentException.class, thrown.getCause());
        // Finishing well under the 20 s limit shows that the failure ends the wait instead of the
        // timeout.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    void abnormalRootThrowsTaskStateMessage() {
        var root = new CommonForkJoinTask<Long>() {
            @Override
            protected Long compute() {
                // Setting the ABNORMAL flag while returning normally makes get fail with the
                // resource text under the key task.state.
                setState(getState() | ABNORMAL);
                return 0L;
            }
        };
        var thrown = assertThrows(NutParallelismException.class, root::get);
        assertEquals(ResourceBundle.getBundle("nut.java.portable.lib.common.handler.exception").getString("task.state"),
                thrown.getMessage());
    }

    /**
     * Both helpers turn interruption into an IllegalStateException, so they can be called from
     * compute and lambdas, which declare no checked exceptions.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(CountDownLatch latch) {
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
