/*
 * Library-named AtomicReference that must be given an initial value.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicReference;

public class NutAtomicReference<T> extends AtomicReference<T> {
    public NutAtomicReference(T value) {
        super(value);
    }
}
