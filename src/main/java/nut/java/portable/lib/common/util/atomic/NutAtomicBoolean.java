/*
 * Library-named AtomicBoolean that adds no behaviour of its own.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicBoolean;

public class NutAtomicBoolean extends AtomicBoolean {
}
