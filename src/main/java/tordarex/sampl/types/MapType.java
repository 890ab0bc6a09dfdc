/*
 * Describes a map-shaped type by its dimension and the type of its values; two instances are
 * interchangeable when both of these match, so get can hand out a fresh object on every call.
 */
package tordarex.sampl.types;

public final class MapType implements Type {

	private int dimension;
	private Type valueType;

	private MapType(int dimension, Type valueType) {
		this.dimension = dimension;
		this.valueType = valueType;
	}

	public static MapType get(int dimension, Type valueType) {
		return new MapType(dimension, valueType);
	}
	
	public Type getValueType() {
		return valueType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapType)) return false;
		MapType mt = (MapType) obj;
		return dimension == mt.dimension && valueType.equals(mt.valueType);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + dimension;
		result = 31 * result + valueType.hashCode();
		return result;
	}

	/**
	 * The descriptor ignores both the dimension and the value type, so every map type shares one
	 * JVM class descriptor.
	 */
	@Override
	public String getDescriptor() {
		return "Lsampl/lang/Entity;";
	}

	@Override
	public int getDimension() {
		return dimension;
	}
}
