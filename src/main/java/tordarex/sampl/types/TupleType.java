/*
 * Describes a tuple type identified only by its dimension, which also serves directly as the hash
 * code.
 */
package tordarex.sampl.types;

public final class TupleType implements Type {

	private int dimension;

	private TupleType(int dimension) {
		this.dimension = dimension;
	}

	public static TupleType get(int dimension) {
		return new TupleType(dimension);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TupleType && dimension == ((TupleType)obj).dimension;
	}

	@Override
	public int hashCode() {
		return dimension;
	}

	/**
	 * Every tuple dimension maps to this one descriptor.
	 */
	@Override
	public String getDescriptor() {
		return "Lsampl/Tuple;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
