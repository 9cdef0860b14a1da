/*
 * Runs a recursive computation as a task a fork-join pool can schedule: subclasses supply
 * compute(), and run() stores its result, or records a failure on the root task, and then marks
 * this task done. fork() either pushes the task onto the current thread's working deque or hands
 * it to the pool. join() keeps pulling queued tasks from the working deque, the common deque and
 * the pool and runs them until shouldContinue(root) fails, parking between attempts while the pool
 * compensates. The state int is a bit set shared across threads, read-modified-written mostly
 * inside synchronized blocks. Errors surface through checkState(), which inspects the root task,
 * not this one.
 */
package nut.java.portable.lib.common.thread.task;

import nut.java.portable.lib.common.core._Object;
import nut.java.portable.lib.common.handler._Handler;
import nut.java.portable.lib.common.handler._HandlerException;
import nut.java.portable.lib.common.lite.lite.exception.NutParallelismException;
import nut.java.portable.lib.common.lite.lite.exception.NutTimeoutException;
import nut.java.portable.lib.common.lite.lite.function.core._IAutoCloseable;
import nut.java.portable.lib.common.lite.lite.function.core._IRunnable;
import nut.java.portable.lib.common.thread.core._IForkJoinPool;
import nut.java.portable.lib.common.thread.core._IForkJoinTask;
import nut.java.portable.lib.common.thread.handler._HandlerNutThread;
import nut.java.portable.lib.common.time.Duration;
import nut.java.portable.lib.common.time.LocalDateTime;
import nut.java.portable.lib.common.time._ITemporalUnit;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public abstract class CommonForkJoinTask<T> extends _Object implements _IForkJoinTask<T> {
    /**
     * The run status of this task
     */
    protected static final int DONE = 1;
    /**
     * Each flag is its own bit, so several can be set at once; for example, state 9 (DONE |
     * SIGNAL) means the task finished while a timed waiter is still registered.
     */
    protected static final int ABNORMAL = 2;
    protected static final int THROWN = 4;
    protected static final int SIGNAL = 8;
    /**
     * 工作状态属性；各线程在任务的锁内读改写
     */
    private volatile int state;
    /**
     * 原始计算结果
     */
    private T rawResult;
    /**
     * 所属 ForkJoinPool
     */
    private _IForkJoinPool inForkJoinPool;
    /**
     * 任务自身线程的任务队列
     */
    private _IDequeue<_IRunnable> workingDequeue;
    /**
     * ForkJoinPool 共用的任务队列
     */
    private _IDequeue<_IRunnable> commonDequeue;
    /**
     * 递归计算中的异常，向根节点传递，便于根节点处理异常
     */
    private Throwable thrownException;
    /**
     * 父任务
     */
    private _IForkJoinTask<T> parent;

    /**
     * 前台立刻获取计算
     */
    @Override
    public T get() {
        // 先让自己运行
        run();
        // 检查状态
        checkState();
        // compute() runs on the calling thread, and checkState() runs before the result is
        // returned, so a failure recorded on the root is raised instead of returning rawResult.
        return rawResult();
    }

    /**
     * 等待计算
     */
    @Override
    public T get(long timeout, _ITemporalUnit unit) {
        // The duration and start time are kept so the real elapsed wait can be compared with the
        // limit after waking.
        var duration = Duration.of(timeout, unit);
        var then = LocalDateTime.now();
        // 标记该任务是被异步等待的
        setState(getState() | SIGNAL);
        // run() keeps notifying only while SIGNAL is set, so the flag is raised before the task is
        // submitted to the pool.
        inForkJoinPool().execute(this);
        // Returns when run() notifies this monitor or when the wait in milliseconds runs out.
        waitNut(duration.toMillis());
        synchronized (this) {
            // Clearing SIGNAL ends the notify loop in run(); until then the finishing thread keeps
            // calling notifyNut().
            setState(getState() & ~SIGNAL);
        }
        // 超时
        if (duration.compareTo(Duration.between(then, LocalDateTime.now())) < 0) {
            // Elapsed wall time decides the timeout: with a 500 ms limit and 620 ms measured,
            // compareTo is negative and NutTimeoutException is thrown.
            throw _HandlerException.newInstance(NutTimeoutException::new);
        }
        checkState();
        return rawResult();
    }

    /**
     * 获取计算时的异常
     */
    @Override
    public Throwable getThrownException() {
        return thrownException;
    }

    /**
     * 获取状态
     */
    @Override
    public int getState() {
        return state;
    }

    /**
     * 设置状态
     */
    @Override
    public void setState(int state) {
        this.state = state;
    }

    /**
     * 设置异常
     */
    @Override
    public void setThrownException(Throwable thrownException) {
        this.thrownException = thrownException;
    }

    /**
     * 该任务是否已完成
     */
    @Override
    public boolean isDone() {
        // Each is* method masks one bit of state, so its answer does not depend on the other
        // flags.
        return (getState() & DONE) != 0;
    }

    /**
     * 该任务是否有信号通知
     */
    @Override
    public boolean isSignal() {
        return (getState() & SIGNAL) != 0;
    }

    /**
     * 该任务是否有异常被抛出
     */
    @Override
    public boolean isThrown() {
        return (getState() & THROWN) != 0;
    }

    @Override
    public boolean isAbnormal() {
        return (getState() & ABNORMAL) != 0;
    }

    @Override
    public _IForkJoinTask<T> parent() {
        return parent;
    }

    @Override
    public _IForkJoinTask<T> bind(_IForkJoinTask<T> parent) {
        // Only records the parent; it neither queues nor runs the task.
        this.parent = parent;
        return this;
    }

    @Override
    public _IForkJoinTask<T> fork(_IForkJoinTask<T> parent) {
        // On a pool thread without lazy submission the task goes onto that thread's own deque,
        // where other threads may steal it; otherwise it goes to the pool resolved by
        // inForkJoinPool().
        if (isInForkJoinPool() && !inForkJoinPool().lazySubmit()) {
            // 添加当前任务的工作队列，之后可能会被其他线程偷走
            workingDequeue().add(this);
        }
        else {
            // 放入 ForkJoinPool 中执行
            inForkJoinPool().execute(this);
        }
        return bind(parent);
    }

    @Override
    public T join() {
        // 从这里一直计算
        _IRunnable target = null;
        var root = root();
        boolean shouldContinue;
        // The outer loop re-checks shouldContinue(root) after each task runs, so joining stops as
        // soon as the root's condition allows.
        while (shouldContinue = shouldContinue(root)) {
            // 先自旋尝试获取
            for (var i = 0; i < 1024; i++) {
                target = tryPoll();
                if (onSpinWaitIf(target == null)) {
                    shouldContinue = true;
                    break;
                }
                // 任务已经完成
                if (shouldExit(root)) {
                    shouldContinue = false;
                    break;
                }
            }
            // 从自己的任务队列或者线程池的任务队列中没有获取到任务时，休眠等待，等待的过程中，获得许可，将继续自旋请求任务
            if (target == null && shouldContinue) {
                // awaitDone() asks the pool to compensate for this blocked thread, and
                // try-with-resources calls uncompensate even if polling throws; parkNanosIf
                // returning -1 or shouldContinue failing ends the parking loop.
                var time = 0;
                try (var ignored = awaitDone()) {
                    do {
                        target = tryPoll();
                    }
                    while ((time = parkNanosIf(target == null, time)) != -1 && shouldContinue(root));
                }
            }
            if (target != null) {
                // The joining thread runs the task it found itself, so joining drains queued work
                // instead of only blocking.
                target.run();
            }
        }
        // 向用户提供以下数据
        checkState();
        return rawResult();
    }

    @Override
    public _IRunnable tryPoll() {
        // Sources are tried in a fixed order and the first non-null task wins: pop from the
        // working deque, poll from the common deque, then the pool's tryRemove(); a null queue is
        // skipped.
        _IDequeue<_IRunnable> queue;
        _IRunnable target;
        if ((queue = workingDequeue()) != null && (target = queue.pop()) != null) {
            return target;
        }
        if ((queue = commonDequeue()) != null && (target = queue.poll()) != null) {
            return target;
        }
        return inForkJoinPool().tryRemove();
    }

    /**
     * 获取该递归计算的原始值
     */
    @Override
    public T rawResult() {
        return rawResult;
    }

    /**
     * 系统分配
     */
    @Override
    public void run() {
        // 调用 compute() 方法，开始计算
        try {
            rawResult = compute();
        }
        catch (NutParallelismException e) {
            // idle
            _Handler.idle();
        }
        catch (Throwable e) {
            // 递归任务中发生异常，向根任务传递异常
            root().setThrownException(e);
            synchronized (root()) {
                root().setState(root().getState() | THROWN);
            }
        }
        // set done 不能再使工作回退
        synchronized (this) {
            // DONE is set after both success and failure, so waiters and join loops see completion
            // either way.
            setState(getState() | DONE);
        }
        // 有线程在等待的话，唤醒可能的主线程
        while (isSignal()) {
            // Notifies repeatedly until the timed waiter clears SIGNAL, so run() returns only
            // after that waiter has woken.
            notifyNut();
        }
    }

    @Override
    public boolean isInForkJoinPool() {
        return _HandlerNutThread.isInForkJoinPool();
    }

    @Override
    public _IForkJoinPool inForkJoinPool() {
        // The pool is looked up once and cached on the task.
        if (this.inForkJoinPool == null) {
            inForkJoinPool = _HandlerNutThread.inForkJoinPool();
        }
        return inForkJoinPool;
    }

    /**
     * 开始运行任务
     */
    protected abstract T compute();

    /**
     * 检查计算状态，进行异常抛出
     */
    protected void checkState() {
        // THROWN is checked before ABNORMAL, so a recorded exception is reported as the cause in
        // preference to the generic task.state error.
        if (root().isThrown()) {
            // 线程发生异常时
            throw _HandlerException.newInstance(NutParallelismException::new,
                    root().getThrownException());
        }
        if (root().isAbnormal()) {
            // 线程被异常中断时
            throw _HandlerException.newOptionInstance(NutParallelismException::new,
                    "task.state");
        }
    }

    /**
     * 获取该任务线程的工作队列
     */
    protected _IDequeue<_IRunnable> workingDequeue() {
        // The deque is cached on the first call, so later calls from another thread still get the
        // first caller's deque.
        if (workingDequeue == null) {
            workingDequeue = _HandlerNutThread.workingDequeue();
        }
        return workingDequeue;
    }

    /**
     * 获取该任务线程的公共队列
     */
    protected _IDequeue<_IRunnable> commonDequeue() {
        if (commonDequeue == null) {
            commonDequeue = _HandlerNutThread.commonDequeue();
        }
        return commonDequeue;
    }

    /**
     * 此线程进入等待
     */
    protected _IAutoCloseable awaitDone() {
        // 线程补偿
        inForkJoinPool().tryCompensate(this);
        // 退出补偿，删除协作中的线程
        return () -> inForkJoinPool().uncompensate(this);
    }

}
