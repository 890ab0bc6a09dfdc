/*
 * Expression node pairing an indexing with the argument it ranges over; its span runs from the
 * indexing's start to the argument's end, and format prints the indexing, a space, then the
 * argument.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class IndexedExpr extends Expr
{
	private Indexing indexing;
	private Expr arg;

	public IndexedExpr(Type type, Indexing indexing, Expr arg)
	{
		super(indexing.getStart(), arg.getEnd(), type);
		this.indexing = indexing;
		this.arg = arg;
	}

	public Indexing getIndexing()
	{
		return indexing;
	}

	public Expr getArg()
	{
		return arg;
	}

	@Override
	public void format(StringBuilder sb)
	{
		indexing.format(sb);
		sb.append(' ');
		arg.format(sb);
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
