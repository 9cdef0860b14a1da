/*
 * A work-stealing thread pool. execute starts a new long-lived worker while fewer than parallelism
 * workers exist and none is idle, and otherwise puts the target on one synchronized deque that all
 * workers share. Each worker also has its own deque, and workers are given tryRemove so they can
 * take the oldest entry from whichever worker's deque is longest. tryCompensate and uncompensate
 * bracket a blocking wait, adding a short-lived worker while at most parallelism compensations are
 * open. Workers report expiry through expire, which removes them from the live list and lowers the
 * idle count.
 */
package nut.java.portable.lib.common.thread.core;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.worker.ForkJoinWorker;
import nut.java.portable.lib.common.thread.worker.Worker;
import nut.java.portable.lib.common.util.atomic.NutAtomicInteger;
import nut.java.portable.lib.common.util.collection.core._IDequeue;
import nut.java.portable.lib.common.util.collection.handler._HandlerCollection;

/**
 * 以 ForkJoinWorker 运行任务的线程池
 */
public class NutForkJoinPool implements _IForkJoinPool {
    /**
     * 并行度
     */
    private final int parallelism;
    /**
     * 线程池内的 fork 是否也交由 execute
     */
    private final boolean lazySubmit;
    /**
     * 线程池共用的工作队列
     */
    private final _IDequeue<_IRunnable> commonDequeue = _HandlerCollection.factory().newSynchronizedDequeue(_HandlerCollection.factory().newDequeue());
    /**
     * 空闲工作者数
     */
    private final NutAtomicInteger idleWorkerCount = new NutAtomicInteger();
    /**
     * 补偿计数
     */
    private final NutAtomicInteger compensatedCount = new NutAtomicInteger();
    /**
     * 存活的工作者
     */
    private final List<ForkJoinWorker> workers = new CopyOnWriteArrayList<>();

    public NutForkJoinPool(int parallelism, boolean lazySubmit) {
        this.parallelism = parallelism;
        this.lazySubmit = lazySubmit;
    }

    /**
     * 工作者不足且无空闲时新建长时协作工作者，否则放入共用队列
     */
    @Override
    public synchronized void execute(_IRunnable target) {
        // With parallelism 4 and 3 live workers, none idle, a fourth worker is started with the
        // target; once 4 exist, or any is idle, the target goes to the shared deque. Workers
        // started by tryCompensate count toward that size too.
        if (workers.size() < parallelism && idleWorkerCount.get() <= 0) {
            start(ForkJoinWorker.longTerm(this::tryRemove, commonDequeue, _HandlerCollection.factory().newDequeue(), target, idleWorkerCount, this::expire));
        }
        else {
            commonDequeue.add(target);
        }
    }

    @Override
    public boolean lazySubmit() {
        return lazySubmit;
    }

    /**
     * 从队列最长的工作者偷取最旧的任务
     */
    @Override
    public _IRunnable tryRemove() {
        // Null when there are no workers or the longest deque is empty; poll takes from the head,
        // which is the oldest entry.
        return workers.stream().max(Comparator.comparingInt(ForkJoinWorker::dequeueSize))
                .map(worker -> worker.dequeue().poll()).orElse(null);
    }

    /**
     * 至多 parallelism 个补偿时，新建短时协作工作者运行等待期间的任务
     */
    @Override
    public void tryCompensate(_IForkJoinTask<?> task) {
        // The counter goes up even when no worker is started, so each tryCompensate has to be
        // matched by one uncompensate to keep the count balanced.
        if (compensatedCount.incrementAndGet() <= parallelism) {
            start(ForkJoinWorker.shortTerm(this::tryRemove, commonDequeue, _HandlerCollection.factory().newDequeue(), null, idleWorkerCount, this::expire));
        }
    }

    @Override
    public void uncompensate(_IForkJoinTask<?> task) {
        compensatedCount.decrementAndGet();
    }

    public _IDequeue<_IRunnable> commonDequeue() {
        return commonDequeue;
    }

    private void start(ForkJoinWorker worker) {
        // The worker is listed before its thread starts, so the size check in execute and
        // tryRemove see it at once.
        workers.add(worker);
        new NutThread(worker, this, worker).start();
    }

    /**
     * 工作者过期：移出列表，空闲中退出的不再计入空闲数
     */
    private void expire(Worker worker) {
        if (worker.isIdle()) {
            idleWorkerCount.decrementAndGet();
        }
        workers.remove(worker);
    }
}
