/*
 * Base class giving objects a timed wait and a wake-all on their own monitor, both synchronized
 * because wait and notifyAll require holding it.
 */
package nut.java.portable.lib.common.core;

/**
 * 库中对象的基类
 */
public class _Object implements _INotifyAble {
    @Override
    public synchronized void waitNut(long millis) {
        try {
            wait(millis);
        }
        catch (InterruptedException e) {
            // 保留中断标记
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void notifyNut() {
        notifyAll();
    }
}
