/*
 * Library-named AtomicInteger that adds no behaviour of its own.
 */
package nut.java.portable.lib.common.util.atomic;

import java.util.concurrent.atomic.AtomicInteger;

public class NutAtomicInteger extends AtomicInteger {
}
