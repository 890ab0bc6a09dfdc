/*
 * Expression node for an iterated operator such as a sum, product, quantifier or set-of over an
 * indexing, with an optional argument; format prints the lowercase kind name, e.g. sum, then the
 * indexing, then the argument.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class IteratedExpr extends Expr
{
	public enum Kind
	{
		SUM, PROD, MIN, MAX, UNION, EXISTS, FORALL, SETOF, ALLDIFF, COUNTING, EXPECTATION, PROBABILITY
	}

	private Kind kind;
	private Indexing indexing;
	private Expr arg;

	public IteratedExpr(int start, Type type, Kind kind, Indexing indexing, Expr arg)
	{
		// Without an argument the span ends where the indexing ends.
		super(start, (arg != null ? arg : indexing).getEnd(), type);
		this.kind = kind;
		this.indexing = indexing;
		this.arg = arg; // May be null
	}

	public Kind getKind()
	{
		return kind;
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
		sb.append(kind.toString().toLowerCase());
		indexing.format(sb);
		if (arg != null)
		{
			sb.append(' ');
			arg.format(sb);
		}
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
