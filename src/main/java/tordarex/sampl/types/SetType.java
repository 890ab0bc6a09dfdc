/*
 * Describes a set type by its dimension alone; equality and hash both depend only on that integer,
 * so separately created instances compare equal.
 */
package tordarex.sampl.types;

public final class SetType implements Type {

	private int dimension;

	private SetType(int dimension) {
		this.dimension = dimension;
	}

	public static SetType get(int dimension) {
		return new SetType(dimension);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SetType && dimension == ((SetType)obj).dimension;
	}

	@Override
	public int hashCode() {
		return dimension;
	}

	/**
	 * Every dimension maps to this same descriptor.
	 */
	@Override
	public String getDescriptor() {
		return "Ljava/util/Set;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
