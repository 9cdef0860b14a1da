/*
 * Unchecked exception for failures in parallel computation, carrying either a cause or a plain
 * message.
 */
package nut.java.portable.lib.common.lite.lite.exception;

/**
 * 并行计算中的异常
 */
public class NutParallelismException extends RuntimeException {
    public NutParallelismException(Throwable cause) {
        super(cause);
    }

    public NutParallelismException(String message) {
        super(message);
    }
}
