/*
 * Immutable length of time in nanoseconds, built from an amount and unit, from raw nanoseconds or
 * from the gap between two LocalDateTime values, and ordered by that count.
 */
package nut.java.portable.lib.common.time;

/**
 * 时长，以纳秒计
 */
public final class Duration implements Comparable<Duration> {
    private final long nanos;

    private Duration(long nanos) {
        this.nanos = nanos;
    }

    public static Duration of(long amount, _ITemporalUnit unit) {
        return ofNanos(unit.toNanos(amount));
    }

    public static Duration ofNanos(long nanos) {
        return new Duration(nanos);
    }

    /**
     * 两个时刻之间的时长
     */
    public static Duration between(LocalDateTime start, LocalDateTime end) {
        return ofNanos(java.time.Duration.between(start.value, end.value).toNanos());
    }

    public long toMillis() {
        // Integer division truncates toward zero: 1,999,999 ns gives 1 ms, and -1,500,000 ns gives
        // -1.
        return nanos / 1_000_000L;
    }

    @Override
    public int compareTo(Duration other) {
        return Long.compare(nanos, other.nanos);
    }
}
