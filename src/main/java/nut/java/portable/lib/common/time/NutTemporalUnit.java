/*
 * Seven units from nanoseconds to days, each converting amounts to nanoseconds through the
 * matching TimeUnit.
 */
package nut.java.portable.lib.common.time;

import java.util.concurrent.TimeUnit;

/**
 * 纳秒至天的时间单位
 */
public enum NutTemporalUnit implements _ITemporalUnit {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS);

    private final TimeUnit unit;

    NutTemporalUnit(TimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public long toNanos(long amount) {
        // Saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow; 200,000 DAYS is past the
        // limit.
        return unit.toNanos(amount);
    }
}
