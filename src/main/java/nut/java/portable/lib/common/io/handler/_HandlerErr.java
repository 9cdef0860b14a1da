/*
 * Writes one line of text to standard error.
 */
package nut.java.portable.lib.common.io.handler;

public final class _HandlerErr {
    /**
     * 向标准错误输出一行
     */
    public static void writeln(String line) {
        System.err.println(line);
    }
}
