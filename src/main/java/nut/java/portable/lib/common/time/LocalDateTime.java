/*
 * Wraps java.time.LocalDateTime; the value is package-visible so Duration can measure between two
 * instances.
 */
package nut.java.portable.lib.common.time;

/**
 * 本地日期时间
 */
public final class LocalDateTime {
    final java.time.LocalDateTime value;

    private LocalDateTime(java.time.LocalDateTime value) {
        this.value = value;
    }

    public static LocalDateTime now() {
        return new LocalDateTime(java.time.LocalDateTime.now());
    }
}
