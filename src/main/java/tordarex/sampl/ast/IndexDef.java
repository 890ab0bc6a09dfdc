/*
 * Expression node for a name introduced inside an indexing; it implements Referable so Reference
 * nodes can point at it, and it carries a variable slot number set after construction.
 */
package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;
import tordarex.sampl.types.Types;

public class IndexDef extends Expr implements Referable
{
	private Identifier id;
	/**
	 * Stays 0 until setVarIndex is called.
	 */
	private int varIndex;

	public IndexDef(int start, Identifier id)
	{
		// The end position is inclusive: an identifier of length 3 starting at 10 ends at 12.
		super(start, start  + id.length() - 1, Types.SYMBOLIC);// type of definition is symbolic in index.
		this.id = id;
	}

	public Identifier getIdentifier()
	{
		return id;
	}

	public int getVarIndex()
	{
		return varIndex;
	}

	public void setVarIndex(int id)
	{
		varIndex = id;
	}

	@Override
	public String getName()
	{
		return id.toString();
	}

	@Override
	public String getClassName()
	{
		return null;
	}

	@Override
	public Indexing getIndexing()
	{
		return null;
	}

	@Override
	public int getSuffixTarget()
	{
		return 0;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append(id);
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
