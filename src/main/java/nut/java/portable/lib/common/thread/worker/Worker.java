/*
 * Runs tasks on one thread in a loop: run() drains pollTarget(), timing each task, fires the
 * running, idle and expired events, and between bursts waits on its own monitor in 1 ms slices.
 * The base pollTarget() takes the single task left in an atomic slot by addTarget(), which also
 * wakes the waiting thread; subclasses override pollTarget() to draw from queues. The worker
 * leaves the loop after close() or once idle for maxIdleNanos, polling one more time first. An
 * exception thrown inside the loop expires the worker, fires the expired event and is rethrown.
 */
package nut.java.portable.lib.common.thread.worker;

import nut.java.portable.lib.common.core._I;
import nut.java.portable.lib.common.core._INotifyAble;
import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.io.handler._HandlerErr;
import nut.java.portable.lib.common.lite.lite.function.core._IAutoCloseable;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.time.Duration;
import nut.java.portable.lib.common.util.atomic.NutAtomicBoolean;
import nut.java.portable.lib.common.util.atomic.NutAtomicLong;
import nut.java.portable.lib.common.util.atomic.NutAtomicReference;
import nut.java.portable.reflect.common.AccessPoint;

public class Worker extends _Object implements _INotifyAble, _IRunnable, _IAutoCloseable {

    private final _IEvent onIdleEvent;
    private final _IEvent onRunningEvent;
    private final _IEvent onExpiredEvent;
    /**
     * Idle time in nanoseconds after which run() marks the worker expired.
     */
    private final long maxIdleNanos;
    private final NutAtomicBoolean idle;
    private final NutAtomicBoolean expired;
    /**
     * Total nanoseconds spent in tasks; averageNanos() divides it by runs.
     */
    private final NutAtomicLong totalNanos;
    private final NutAtomicLong runs;
    /**
     * Holds the thread executing run(); it stays null until run() starts.
     */
    private final NutAtomicReference<NutThread> thread;
    private final NutAtomicReference<_IRunnable> target;

    public Worker(_IRunnable target,
                  _IEvent onRunningEvent,
                  _IEvent onIdleEvent,
                  _IEvent onExpiredEvent, long maxIdleNanos) {
        this.onRunningEvent = onRunningEvent;
        this.onIdleEvent = onIdleEvent;
        this.onExpiredEvent = onExpiredEvent;
        this.maxIdleNanos = maxIdleNanos;
        idle = new NutAtomicBoolean();
        expired = new NutAtomicBoolean();
        totalNanos = new NutAtomicLong();
        runs = new NutAtomicLong();
        thread = new NutAtomicReference<>(null);
        this.target = new NutAtomicReference<>(target);
    }

    public Worker(_IRunnable target) {
        // All three events use _Handler.idle and the idle limit is one minute.
        this(target,
                _Handler::idle,
                _Handler::idle,
                _Handler::idle, _HandlerSystem.minutesToNanos(1)
        );
    }

    public boolean isExpired() {
        return expired.get();
    }

    public boolean isIdle() {
        return idle.get();
    }

    public NutThread thread() {
        return thread.get();
    }

    public long averageNanos() {
        // Guards the division when nothing has run; otherwise 3,000,000 ns over 4 runs gives
        // 750,000 ns.
        if (runs.get() == 0L) {
            return 0L;
        }
        return totalNanos.get() / runs.get();
    }

    public Duration averageRuntime() {
        return Duration.ofNanos(averageNanos());
    }

    public void addTarget(_IRunnable target) {
        // set() replaces a task that has not been taken yet, so a second call before the worker
        // polls keeps only the newer task.
        this.target.set(target);
        // 唤醒线程
        notifyNut();
    }

    @Override
    public void close() {
        // Only raises the flag; the loop exits after draining pollTarget(), so tasks already
        // available still run.
        expired.set(true);
    }

    @Override
    public void run() {
        // 最近一次活动的时间
        var lastActiveNanos = _HandlerSystem.nanoTime();
        thread.set(NutThread.current());
        while (true) {
            try {
                _IRunnable target;
                // 如果存在任务，则执行该任务，如果没有任务，则自身休眠，可通过 notify唤醒
                while ((target = pollTarget()) != null) {
                    idle.set(false);
                    // 运行任务前触发运行事件
                    onRunningEvent.fire(this);
                    // The idle clock is reset before and after each task, so idle time counts from
                    // the end of the last task.
                    lastActiveNanos = _HandlerSystem.nanoTime();
                    target.run();
                    runs.incrementAndGet();
                    totalNanos.addAndGet(_HandlerSystem.nanoTime() - lastActiveNanos);
                    lastActiveNanos = _HandlerSystem.nanoTime();
                }
                // 线程过时将退出
                if (expired.get()) {
                    break;
                }
                // 刚进入空闲时触发一次空闲事件
                if (idle.compareAndSet(false, true)) {
                    // compareAndSet makes the idle event fire once per idle spell, not on every 1
                    // ms wait.
                    onIdleEvent.fire(this);
                }
                // 等待任务
                waitNut(1);
            }
            catch (Exception e) {
                _HandlerErr.writeln(e.getMessage());
                // The worker is expired and the event fired before rethrowing, so the owner learns
                // this thread is lost.
                expired.set(true);
                onExpiredEvent.fire(this);
                throw e;
            }
            // Expires once idle time reaches maxIdleNanos, then polls once more before it leaves the
            // loop, as after close(); with a 1 s limit, 1.2 s idle leaves the loop.
            if (_HandlerSystem.nanoTime() - lastActiveNanos >= maxIdleNanos) {
                expired.set(true);
            }
        }
        // Normal exit also fires the expired event exactly once.
        expired.set(true);
        onExpiredEvent.fire(this);
    }

    protected _IRunnable pollTarget() {
        // getAndSet(null) hands each queued task to the loop only once.
        return target.getAndSet(null);
    }

    @FunctionalInterface
    public interface _IEvent extends _I {
        /**
         * Callback for worker lifecycle changes; it receives the worker that changed state.
         */
        void fire(@AccessPoint Worker worker);
    }
}
