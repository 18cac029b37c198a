/*
 * Declares the ordering test that SortableVector sorts by.
 */
package com.sollaren.util;

public interface ElementOrder {
	boolean isBefore(Object obj1, Object obj2);
}
