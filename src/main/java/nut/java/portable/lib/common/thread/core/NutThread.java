/*
 * Wraps a Java thread and keeps, in a thread-local, the NutThread running on each thread, so code
 * can ask for the current pool and worker. Threads built for a pool carry that pool and its worker
 * and are daemons. Any other thread, including one never started here, gets a wrapper with neither
 * on its first call to current.
 */
package nut.java.portable.lib.common.thread.core;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.worker.ForkJoinWorker;

/**
 * 线程；由线程池启动时，知道其线程池与工作者
 */
public class NutThread extends _Object {
    /**
     * 各线程的 NutThread，非本库启动的线程在首次询问时包装
     */
    private static final ThreadLocal<NutThread> CURRENT = ThreadLocal.withInitial(NutThread::new);
    private final Thread thread;
    private final NutForkJoinPool forkJoinPool;
    private final ForkJoinWorker forkJoinWorker;

    public NutThread(_IRunnable target) {
        this(target, null, null);
    }

    /**
     * 线程池的工作线程为守护线程
     */
    NutThread(_IRunnable target, NutForkJoinPool forkJoinPool, ForkJoinWorker forkJoinWorker) {
        this.forkJoinPool = forkJoinPool;
        this.forkJoinWorker = forkJoinWorker;
        thread = new Thread(() -> {
            // Set inside the new thread, so current returns this object there instead of a fresh
            // wrapper.
            CURRENT.set(this);
            target.run();
        });
        thread.setDaemon(forkJoinPool != null);
    }

    private NutThread() {
        thread = Thread.currentThread();
        forkJoinPool = null;
        forkJoinWorker = null;
    }

    public static NutThread current() {
        return CURRENT.get();
    }

    public void start() {
        thread.start();
    }

    /**
     * 启动该线程的线程池，没有时为 null
     */
    public NutForkJoinPool forkJoinPool() {
        return forkJoinPool;
    }

    /**
     * 该线程运行的工作者，没有时为 null
     */
    public ForkJoinWorker forkJoinWorker() {
        return forkJoinWorker;
    }
}
