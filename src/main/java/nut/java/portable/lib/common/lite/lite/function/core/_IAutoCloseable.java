/*
 * AutoCloseable whose close throws no checked exception, so try-with-resources needs no catch.
 */
package nut.java.portable.lib.common.lite.lite.function.core;

/**
 * 关闭时不抛出受检异常
 */
@FunctionalInterface
public interface _IAutoCloseable extends AutoCloseable {
    @Override
    void close();
}
