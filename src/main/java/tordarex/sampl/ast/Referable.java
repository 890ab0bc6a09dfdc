/*
 * Contract for things a Reference can point at, such as IndexDef.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public interface Referable
{
	String getName();

	Type getType();

	String getClassName();

	Indexing getIndexing();

	int getSuffixTarget();
}
