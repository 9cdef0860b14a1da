/*
 * Pool worker that takes tasks from its own synchronized deque, then from the pool's shared deque,
 * then from a supplier, and carries option bits that classify how long it may stay idle. The three
 * factory methods all set ANY plus one term bit and fix the idle limit: zero, one second or one
 * minute. The running and idle events passed to Worker adjust a shared idle-worker counter:
 * decremented before each task run and incremented when the worker turns idle.
 */
package nut.java.portable.lib.common.thread.worker;

import nut.java.portable.lib.common.handler._HandlerSystem;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;
import nut.java.portable.lib.common.util.atomic.NutAtomicInteger;
import nut.java.portable.lib.common.util.collection.core._IDequeue;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;

public class ForkJoinWorker extends Worker {
    /**
     * 协作选项
     */
    public static final int ANY = 0x1;
    /**
     * 长时协作
     */
    public static final int LONG_TERM = 0x2;
    /**
     * 中时协作
     */
    public static final int MID_TERM = 0x4;
    /**
     * 短时协作
     */
    public static final int SHORT_TERM = 0x8;
    /**
     * 协作选项
     */
    private final int option;
    /**
     * 从线程池共用的公用任务队列获取任务
     */
    private final _ISupplier<_IRunnable> tryRemoveSupplier;
    /**
     * 工作队列
     */
    private final _IDequeue<_IRunnable> dequeue;
    /**
     * 线程池共用的工作队列
     */
    private final _IDequeue<_IRunnable> commonDequeue;

    protected ForkJoinWorker(_ISupplier<_IRunnable> tryRemoveSupplier,
                             _IDequeue<_IRunnable> commonDequeue,
                             _IDequeue<_IRunnable> dequeue, _IRunnable target,
                             NutAtomicInteger idleWorkerCount,
                             _IEvent onExpiredEvent, int option, long keepAliveTime) {
        // The base target slot starts empty; an initial task is placed on the deque instead, and
        // tasks are read through the overridden pollTarget().
        super(null, worker -> idleWorkerCount.decrementAndGet(), worker -> idleWorkerCount.incrementAndGet(), onExpiredEvent, keepAliveTime);
        this.option = option;
        this.tryRemoveSupplier = tryRemoveSupplier;
        this.commonDequeue = commonDequeue;
        // 包装工作队列
        this.dequeue = _HandlerCollection.factory().newSynchronizedDequeue(dequeue);
        if (target != null) {
            this.dequeue.add(target);
        }
    }

    public static ForkJoinWorker shortTerm(_ISupplier<_IRunnable> tryRemoveSupplier,
                                           _IDequeue<_IRunnable> commonDequeue,
                                           _IDequeue<_IRunnable> dequeue, _IRunnable target,
                                           NutAtomicInteger idleWorkerCount,
                                           _IEvent onExpiredEvent) {
        // With an idle limit of 0 the check in Worker.run() (elapsed >= 0) holds after the first
        // empty pass, so the worker expires as soon as it finds no work.
        return new ForkJoinWorker(tryRemoveSupplier, commonDequeue, dequeue, target, idleWorkerCount, onExpiredEvent, ANY | SHORT_TERM, 0L);
    }

    public static ForkJoinWorker midTerm(_ISupplier<_IRunnable> tryRemoveSupplier,
                                         _IDequeue<_IRunnable> commonDequeue,
                                         _IDequeue<_IRunnable> dequeue,
                                         _IRunnable target,
                                         NutAtomicInteger idleWorkerCount,
                                         _IEvent onExpiredEvent) {
        // Expires after one second without running a task.
        return new ForkJoinWorker(tryRemoveSupplier, commonDequeue, dequeue, target, idleWorkerCount, onExpiredEvent, ANY | MID_TERM, _HandlerSystem.secondsToNanos(1));
    }

    public static ForkJoinWorker longTerm(_ISupplier<_IRunnable> tryRemoveSupplier,
                                          _IDequeue<_IRunnable> commonDequeue,
                                          _IDequeue<_IRunnable> dequeue,
                                          _IRunnable target,
                                          NutAtomicInteger idleWorkerCount,
                                          _IEvent onExpiredEvent) {
        // Expires after one minute without running a task.
        return new ForkJoinWorker(tryRemoveSupplier, commonDequeue, dequeue, target, idleWorkerCount, onExpiredEvent, ANY | LONG_TERM, _HandlerSystem.minutesToNanos(1));
    }

    public int dequeueSize() {
        // Counts tasks still queued on this worker's own deque.
        return dequeue.size();
    }

    public boolean isLongTerm() {
        // Each term test looks at a single bit, so ANY does not affect the answer.
        return (option & LONG_TERM) != 0;
    }

    public boolean isMidTerm() {
        return (option & MID_TERM) != 0;
    }

    public boolean isShortTerm() {
        return (option & SHORT_TERM) != 0;
    }

    public _IDequeue<_IRunnable> dequeue() {
        return dequeue;
    }

    @Override
    protected _IRunnable pollTarget() {
        _IRunnable target;
        // Own deque first, then the shared deque, then the supplier; a null from all three lets
        // Worker.run() go idle and wait.
        if ((target = dequeue.pop()) != null) {
            return target;
        }
        if ((target = commonDequeue.pop()) != null) {
            return target;
        }
        return tryRemoveSupplier.doProcess();
    }

}
