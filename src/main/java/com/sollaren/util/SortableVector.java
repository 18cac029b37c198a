/*
 * A Vector that sorts itself in place with a bubble sort, ordered by the ElementOrder given to its
 * constructor. A swap happens only when isBefore holds, so equal elements keep their order.
 */
package com.sollaren.util;

import java.util.Vector;

public class SortableVector extends Vector {
	private ElementOrder comparator;

	public SortableVector(ElementOrder comparator) {
		this.comparator = comparator;
	}

	private void bubbleSort() {
		for (int i = size() - 1; i > 0;) {
			int lastSwap = 0;

			for (int j = 0; j < i; j++) {
				if (comparator.isBefore(elementAt(j + 1), elementAt(j))) {
					swap(j + 1, j);
					lastSwap = j;
				}
			}

			// Nothing after the last swap moved, so the next pass stops there. A pass with no swap
			// sets i to 0 and ends the loop.
			i = lastSwap;
		}
	}

	private void swap(int a, int b) {
		Object temp = elementAt(a);
		setElementAt(elementAt(b), a);
		setElementAt(temp, b);
	}

	public void sortElements() {
		bubbleSort();
	}
}
