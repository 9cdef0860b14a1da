/*
 * Operations a fork-join task needs from its pool: run or queue a task, steal queued work, and
 * bracket a blocking wait with compensation.
 */
package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;

/**
 * 分治任务的线程池
 */
public interface _IForkJoinPool {
    void execute(_IRunnable target);

    /**
     * 线程池内的 fork 是否也交由 execute
     */
    boolean lazySubmit();

    /**
     * 从工作者的队列中偷取任务，没有时为 null
     */
    _IRunnable tryRemove();

    /**
     * 线程等待时补偿
     */
    void tryCompensate(_IForkJoinTask<?> task);

    /**
     * 退出补偿
     */
    void uncompensate(_IForkJoinTask<?> task);
}
