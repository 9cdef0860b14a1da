/*
 * Builds runtime exceptions from caller-given constructor functions: with no input, wrapping a
 * cause, or with a message read by key from a resource bundle.
 */
package nut.java.portable.lib.common.handler;

import java.util.ResourceBundle;
import java.util.function.Function;

import nut.java.portable.lib.common.lite.lite.function.core._ISupplier;

public final class _HandlerException {
    /**
     * 异常信息文本所在的资源
     */
    private static final String MESSAGES = "nut.java.portable.lib.common.handler.exception";

    public static RuntimeException newInstance(_ISupplier<? extends RuntimeException> constructor) {
        return constructor.doProcess();
    }

    public static RuntimeException newInstance(Function<Throwable, ? extends RuntimeException> constructor, Throwable cause) {
        return constructor.apply(cause);
    }

    /**
     * 以选项为键，取资源中的文本作为异常信息
     */
    public static RuntimeException newOptionInstance(Function<String, ? extends RuntimeException> constructor, String option) {
        // getBundle and getString throw MissingResourceException when the bundle or the key is
        // absent, so no exception is built in that case.
        return constructor.apply(ResourceBundle.getBundle(MESSAGES).getString(option));
    }
}
