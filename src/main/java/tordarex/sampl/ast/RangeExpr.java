/*
 * Expression node for a range lhs .. rhs with an optional by step, printed in that order.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class RangeExpr extends Expr
{
	private Expr lhs;
	private Expr rhs;
	private Expr by;

	public RangeExpr(Type type, Expr lhs, Expr rhs, Expr by)
	{
		// The span starts at lhs and ends at the step if there is one, otherwise at rhs.
		super(lhs.getStart(), (by != null ? by : rhs).getEnd(), type);
		this.lhs = lhs;
		this.rhs = rhs;
		this.by = by; // May be null
	}

	public Expr getLHS()
	{
		return lhs;
	}

	public Expr getRHS()
	{
		return rhs;
	}

	public Expr getBy()
	{
		return by;
	}

	@Override
	public void format(StringBuilder sb)
	{
		lhs.format(sb);
		sb.append(" .. ");
		rhs.format(sb);
		if (by != null)
		{
			sb.append(" by ");
			by.format(sb);
		}
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
