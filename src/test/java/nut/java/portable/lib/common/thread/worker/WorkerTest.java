/*
 * Tests Worker's lifecycle on a NutThread. A target added after start runs on that thread and
 * fires the running and idle events, and close leads to expiry. A target handed over from the idle
 * event just before the last wait still runs, and a target that throws ends the worker with its
 * message written to standard error. Every event is observed through a latch with a five-second
 * limit.
 */
package nut.java.portable.lib.common.thread.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.thread.core.NutThread;
import org.junit.jupiter.api.Test;

class WorkerTest {

    @Test
    void runsAddedTargetOnItsThreadCountsItAndEndsAfterClose() throws Exception {
        var running = new AtomicInteger();
        var idle = new CountDownLatch(1);
        var expired = new CountDownLatch(1);
        var ran = new CountDownLatch(1);
        var ranOn = new AtomicReference<NutThread>();
        // Arguments as used here are the initial target, the running, idle and expired events, and
        // the idle limit in nanoseconds; one minute keeps the worker from expiring on its own
        // during the test.
        var worker = new Worker(null, w -> running.incrementAndGet(), w -> idle.countDown(),
                w -> expired.countDown(), _HandlerSystem.minutesToNanos(1));
        var thread = new NutThread(worker);
        thread.start();
        worker.addTarget(() -> {
            ranOn.set(NutThread.current());
            // Parking 1 ms gives the run a measurable length, so averageNanos comes out above
            // zero.
            LockSupport.parkNanos(1_000_000L);
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        worker.close();
        assertTrue(expired.await(5, TimeUnit.SECONDS));
        assertTrue(worker.isExpired());
        // ranOn matches thread because NutThread sets its thread-local before running the worker.
        assertSame(thread, ranOn.get());
        assertSame(thread, worker.thread());
        // One running event for the single added target.
        assertEquals(1, running.get());
        assertTrue(worker.averageNanos() > 0);
    }

    @Test
    void targetAddedDuringLastIdleWaitStillRuns() throws Exception {
        var ran = new CountDownLatch(1);
        var expired = new CountDownLatch(1);
        // The idle event hands over a target just before the worker's last wait; 0 ns of idle time
        // is over the limit once that wait ends.
        var worker = new Worker(null, _Handler::idle, w -> w.addTarget(ran::countDown),
                w -> expired.countDown(), 0L);
        new NutThread(worker).start();
        assertTrue(expired.await(5, TimeUnit.SECONDS));
        // A zero count means the handed-over target ran before expiry fired.
        assertEquals(0, ran.getCount());
    }

    @Test
    void throwingTargetEndsWorkerAndReportsMessage() throws Exception {
        var expired = new CountDownLatch(1);
        var worker = new Worker(() -> {
            throw new IllegalStateException("target failed");
        }, _Handler::idle, _Handler::idle, w -> expired.countDown(), _HandlerSystem.minutesToNanos(1));
        // System.err is swapped for a buffer and restored in finally, so later tests write to the
        // real stream even if the wait fails.
        var err = System.err;
        var captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            new NutThread(worker).start();
            assertTrue(expired.await(5, TimeUnit.SECONDS));
        }
        finally {
            System.setErr(err);
        }
        assertTrue(worker.isExpired());
        assertTrue(captured.toString().contains("target failed"));
    }
}
