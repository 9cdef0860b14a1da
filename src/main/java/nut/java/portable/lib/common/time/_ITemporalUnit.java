package nut.java.portable.lib.common.time;

/**
 * 时间单位
 */
public interface _ITemporalUnit {
    /**
     * amount 个该单位的纳秒数
     */
    long toNanos(long amount);
}
