/*
 * Common contract for all types: a JVM type descriptor plus a dimension count.
 */
package tordarex.sampl.types;

public interface Type {
	public String getDescriptor();
	public int getDimension();
}
