/*
 * Answers, for the calling thread, whether it runs inside a pool, which pool to use and which
 * deques to push work onto, by reading that thread's NutThread. Outside any pool the common pool
 * is used and the worker deque is null.
 */
package nut.java.portable.lib.common.thread.handler;

import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core.NutForkJoinPool;
import nut.java.portable.lib.common.thread.core.NutThread;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public final class _HandlerNutThread {
    /**
     * 当前线程是否为线程池的工作线程
     */
    public static boolean isInForkJoinPool() {
        return NutThread.current().forkJoinPool() != null;
    }

    /**
     * 当前线程所属的线程池，否则为公共线程池
     */
    public static NutForkJoinPool inForkJoinPool() {
        var pool = NutThread.current().forkJoinPool();
        return pool != null ? pool : CommonPool.POOL;
    }

    /**
     * 当前工作者的工作队列，线程池外为 null
     */
    public static _IDequeue<_IRunnable> workingDequeue() {
        var worker = NutThread.current().forkJoinWorker();
        return worker != null ? worker.dequeue() : null;
    }

    public static _IDequeue<_IRunnable> commonDequeue() {
        return inForkJoinPool().commonDequeue();
    }

    /**
     * 公共线程池，首次使用时以处理器数为并行度创建
     */
    private static final class CommonPool {
        /**
         * Nested holder class, so the pool is created only when POOL is first read, with
         * parallelism equal to the processor count and lazySubmit off.
         */
        private static final NutForkJoinPool POOL = new NutForkJoinPool(Runtime.getRuntime().availableProcessors(), false);
    }
}
