package tordarex.sampl;

import java.util.Arrays;

/** A tuple of values. */
public final class Tuple {

	private final Object[] elements;

	private Tuple(Object[] elements, int from, int to) {
		// Copies the range, so later changes to the source array do not show in the tuple.
		this.elements = Arrays.copyOfRange(elements, from, to);
	}

    /** Construct a tuple from nullable elements. */
	public Tuple(Object... elements) {
		this.elements = Arrays.copyOf(elements, elements.length);
	}

	/** Get the number of elements in this tuple. */
	public int size() {
		return elements.length;
	}

	/** Get an element of this tuple.
     *
     * @param i The index of the element to return.
     * @return The tuple element.
	 */
	public Object get(int i) {
		return elements[i];
	}

    /** Construct a tuple with selected elements from this tuple.
     *
     * @param from The first element from the original tuple.
     * @param to The element after the last element from the original tuple.
     * @return The new tuple.
     */
    public Tuple subtuple(int from, int to) {
        // Needed because Arrays.copyOfRange pads with nulls when to exceeds the length instead of
        // failing. A negative from, or from > to, still fails inside copyOfRange.
        if (to > elements.length)
            throw new ArrayIndexOutOfBoundsException();
        return new Tuple(elements, from, to);
    }

	/** Get a copy of the elements of this tuple. */
	public Object[] elements() {
		return Arrays.copyOf(elements, elements.length);
	}

	/** Copy elements of this tuple to a given array. */
	public void insert(Object[] array, int offset) {
	    int n = elements.length;
		// The target must have room for size() elements starting at offset.
		for (int i = 0; i < n; ++i)
			array[offset + i] = elements[i];
	}

	/** Checks whether elements and their order in this tuple and the
     * specified object are equal. */
	@Override
	public boolean equals(Object other) {
		// Elements are compared with their own equals, and nulls match nulls.
		return this == other || other instanceof Tuple &&
				Arrays.equals(elements, ((Tuple) other).elements);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(elements);
	}

	@Override
	public String toString() {
		// Elements go through Util.format, so Tuple(1.0, "a") prints as (1,a).
		StringBuilder sb = new StringBuilder("(");
		int n = elements.length;
		if (n != 0) {
			sb.append(Util.format(elements[0]));
			for (int i = 1; i < n; ++i) {
				sb.append(',');
				sb.append(Util.format(elements[i]));
			}
		}
		sb.append(')');
		return sb.toString();
	}

	@Override
	public Tuple clone() {
		return new Tuple(elements);
	}
}
