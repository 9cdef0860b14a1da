package nut.java.portable.lib.common.lite.lite.exception;

/**
 * 等待超时
 */
public class NutTimeoutException extends RuntimeException {
}
