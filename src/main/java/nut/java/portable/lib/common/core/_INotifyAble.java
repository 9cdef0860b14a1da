package nut.java.portable.lib.common.core;

/**
 * 可在自身监视器上等待与唤醒
 */
public interface _INotifyAble {
    /**
     * 等待，直到被唤醒或经过 millis 毫秒
     */
    void waitNut(long millis);

    /**
     * 唤醒所有等待者
     */
    void notifyNut();
}
