/*
 * Supplies deques through one shared factory: either a plain array-backed deque or a wrapper whose
 * every operation locks the wrapper before delegating.
 */
package nut.java.portable.lib.common.util.collection.handler;

import nut.java.portable.lib.common.util.collection.NutArrayDequeue;
import nut.java.portable.lib.common.util.collection.core._IDequeue;

public final class _HandlerCollection {
    /**
     * Holds no state, so one instance serves all callers.
     */
    private static final Factory FACTORY = new Factory();

    public static Factory factory() {
        return FACTORY;
    }

    /**
     * 集合工厂
     */
    public static final class Factory {
        public <E> _IDequeue<E> newDequeue() {
            return new NutArrayDequeue<>();
        }

        /**
         * 给定队列的线程安全视图
         */
        public <E> _IDequeue<E> newSynchronizedDequeue(_IDequeue<E> dequeue) {
            // The lock is this anonymous wrapper, so two wrappers over one deque, or direct use of
            // the wrapped deque, do not exclude each other.
            return new _IDequeue<>() {
                @Override
                public synchronized void add(E e) {
                    dequeue.add(e);
                }

                @Override
                public synchronized E pop() {
                    return dequeue.pop();
                }

                @Override
                public synchronized E poll() {
                    return dequeue.poll();
                }

                @Override
                public synchronized int size() {
                    return dequeue.size();
                }
            };
        }
    }
}
