/*
 * Wraps the JVM nanosecond clock and converts seconds or minutes to nanoseconds; TimeUnit
 * saturates at the Long limits instead of overflowing.
 */
package nut.java.portable.lib.common.handler;

import java.util.concurrent.TimeUnit;

public final class _HandlerSystem {
    /**
     * 当前纳秒计时
     */
    public static long nanoTime() {
        return System.nanoTime();
    }

    public static long secondsToNanos(long seconds) {
        return TimeUnit.SECONDS.toNanos(seconds);
    }

    public static long minutesToNanos(long minutes) {
        return TimeUnit.MINUTES.toNanos(minutes);
    }
}
