/*
 * Contract for a divide-and-conquer task that is linked to the parent that forked it and carries
 * state flags, a recorded exception, and fork, join and get. The default methods let a waiting
 * loop walk up to the root, stop once this task is done or the root has failed, and back off
 * either by spinning or by parking for growing intervals.
 */
package nut.java.portable.lib.common.thread.core;

import java.util.concurrent.locks.LockSupport;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.time._ITemporalUnit;

/**
 * 分治计算任务
 */
public interface _IForkJoinTask<T> extends _IRunnable {
    T get();

    T get(long timeout, _ITemporalUnit unit);

    Throwable getThrownException();

    void setThrownException(Throwable thrownException);

    int getState();

    void setState(int state);

    boolean isDone();

    boolean isSignal();

    boolean isThrown();

    boolean isAbnormal();

    _IForkJoinTask<T> parent();

    _IForkJoinTask<T> bind(_IForkJoinTask<T> parent);

    _IForkJoinTask<T> fork(_IForkJoinTask<T> parent);

    T join();

    _IRunnable tryPoll();

    T rawResult();

    boolean isInForkJoinPool();

    _IForkJoinPool inForkJoinPool();

    /**
     * 沿父任务找到根任务
     */
    default _IForkJoinTask<T> root() {
        _IForkJoinTask<T> task = this;
        while (task.parent() != null) {
            task = task.parent();
        }
        return task;
    }

    /**
     * 本任务未完成，且根任务既无异常也未中断
     */
    default boolean shouldContinue(_IForkJoinTask<T> root) {
        return !isDone() && !root.isThrown() && !root.isAbnormal();
    }

    default boolean shouldExit(_IForkJoinTask<T> root) {
        return !shouldContinue(root);
    }

    /**
     * 条件成立时自旋提示并返回 false，否则返回 true
     */
    default boolean onSpinWaitIf(boolean condition) {
        if (condition) {
            Thread.onSpinWait();
            return false;
        }
        return true;
    }

    /**
     * 条件不成立时返回 -1；否则休眠随 time 增长的短暂时间（至多约 1 毫秒），返回下一个 time
     */
    default int parkNanosIf(boolean condition, int time) {
        if (!condition) {
            return -1;
        }
        // 1,000 ns shifted left by time, with the shift capped at 10: time 0 parks 1 microsecond,
        // time 3 parks 8, and time 10 or later parks 1,024,000 ns.
        LockSupport.parkNanos(1_000L << Math.min(time, 10));
        return time + 1;
    }
}
