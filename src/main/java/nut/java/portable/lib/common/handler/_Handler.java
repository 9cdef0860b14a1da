/*
 * Holds a no-op method usable as a handler for any arguments.
 */
package nut.java.portable.lib.common.handler;

public final class _Handler {
    /**
     * 什么也不做，可作任意参数的事件
     */
    public static void idle(Object... ignored) {
    }
}
