/*
 * Tests ForkJoinWorker's task order and lifetime. A worker hands out a later-added entry of its
 * own deque before its construction-time target, then the shared deque, then whatever the stealing
 * supplier returns. A short-term worker expires at its first idle wait, while a long-term one
 * keeps running until closed.
 */
package nut.java.portable.lib.common.thread.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.util.atomic.NutAtomicInteger;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;
import org.junit.jupiter.api.Test;

class ForkJoinWorkerTest {

    @Test
    void pollsOwnQueueNewestFirstThenSharedQueueThenSupplier() {
        _IRunnable first = () -> { }, second = () -> { }, shared = () -> { }, supplied = () -> { };
        var commonDequeue = _HandlerCollection.factory().<_IRunnable>newDequeue();
        var worker = ForkJoinWorker.longTerm(() -> supplied, commonDequeue,
                _HandlerCollection.factory().newDequeue(), first, new NutAtomicInteger(), _Handler::idle);
        worker.dequeue().add(second);
        commonDequeue.add(shared);
        // second was added to the worker's deque after construction, yet it comes out before
        // first, the target given at construction.
        assertSame(second, worker.pollTarget());
        assertSame(first, worker.pollTarget());
        assertSame(shared, worker.pollTarget());
        // The supplier is reached only once both deques are empty, and here it always returns
        // supplied.
        assertSame(supplied, worker.pollTarget());
    }

    @Test
    void shortTermEndsAtFirstIdleWaitWhileLongTermKeepsRunning() throws Exception {
        var expired = new CountDownLatch(1);
        var idleWorkerCount = new NutAtomicInteger();
        // Both workers get empty deques and a supplier returning null, so they have no work and go
        // idle at once.
        var longTerm = ForkJoinWorker.longTerm(() -> null, _HandlerCollection.factory().newDequeue(),
                _HandlerCollection.factory().newDequeue(), null, idleWorkerCount, _Handler::idle);
        var shortTerm = ForkJoinWorker.shortTerm(() -> null, _HandlerCollection.factory().newDequeue(),
                _HandlerCollection.factory().newDequeue(), null, idleWorkerCount, w -> expired.countDown());
        new NutThread(longTerm).start();
        new NutThread(shortTerm).start();
        // Only shortTerm's expiry counts this latch down; five seconds bounds the wait.
        assertTrue(expired.await(5, TimeUnit.SECONDS));
        assertTrue(shortTerm.isExpired());
        assertFalse(longTerm.isExpired());
        // Created without a pool, this worker's NutThread is not a daemon, so closing it lets the
        // thread end instead of staying alive.
        longTerm.close();
    }
}
