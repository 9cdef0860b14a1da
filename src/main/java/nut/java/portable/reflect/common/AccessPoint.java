package nut.java.portable.reflect.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记回调传入的参数
 */
@Target(ElementType.PARAMETER)
public @interface AccessPoint {
}
