/*
 * Library-named AtomicLong that adds no behaviour of its own.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicLong;

public class NutAtomicLong extends AtomicLong {
}
