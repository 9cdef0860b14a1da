/*
 * Double-ended queue over an ArrayDeque: add appends at the tail, pop takes the newest entry from
 * the tail and poll takes the oldest from the head.
 */
package nut.java.portable.lib.common.util.collection;

import java.util.ArrayDeque;

import nut.java.portable.lib.common.util.collection.core._IDequeue;

/**
 * 数组实现的双端队列，非线程安全
 */
public class NutArrayDequeue<E> implements _IDequeue<E> {
    private final ArrayDeque<E> elements = new ArrayDeque<>();

    @Override
    public void add(E e) {
        // ArrayDeque rejects null, so adding null throws NullPointerException.
        elements.addLast(e);
    }

    @Override
    public E pop() {
        return elements.pollLast();
    }

    @Override
    public E poll() {
        return elements.pollFirst();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
