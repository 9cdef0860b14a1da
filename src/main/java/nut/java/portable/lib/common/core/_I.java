package nut.java.portable.lib.common.core;

/**
 * 标记接口
 */
public interface _I {
}
