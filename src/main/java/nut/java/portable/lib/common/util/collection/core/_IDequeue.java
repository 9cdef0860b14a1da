package nut.java.portable.lib.common.util.collection.core;

/**
 * 双端队列
 */
public interface _IDequeue<E> {
    /**
     * 添加到队尾
     */
    void add(E e);

    /**
     * 从队尾取出最新的元素，空时为 null
     */
    E pop();

    /**
     * 从队头取出最旧的元素，空时为 null
     */
    E poll();

    int size();
}
