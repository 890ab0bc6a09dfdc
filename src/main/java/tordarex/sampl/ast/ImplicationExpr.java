/*
 * AST node for a conditional or implication expression: a condition, a then-branch, an optional
 * else-branch and a direction, which format uses to pick the arrow ==>, <== or <==> printed
 * between condition and then-branch.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class ImplicationExpr extends Expr
{
	public enum Direction
	{
		Normnal, Rev, Both;
	}

	private Expr condition;
	private Expr thenExpr;
	private Expr elseExpr;
	private Direction direction;

	public ImplicationExpr(int start, Type type, Expr condition, Expr then, Expr otherwise, Direction dir)
	{
		// The node ends where its last branch ends: the else-branch if present, otherwise the
		// then-branch, so the then-branch must be non-null.
		super(start, (otherwise != null ? otherwise : then).getEnd(), type);
		this.condition = condition;
		this.thenExpr = then;
		this.elseExpr = otherwise;
		this.direction = dir;
	}

	public Direction getDirection()
	{
		return direction;
	}

	public Expr getCondition()
	{
		return condition;
	}

	public Expr getThen()
	{
		return thenExpr;
	}

	public Expr getElse()
	{
		return elseExpr;
	}

	@Override
	public void format(StringBuilder sb)
	{
		condition.format(sb);
		// Any direction other than Normnal and Rev, which here means Both, prints the two-way
		// arrow.
		if (direction == Direction.Normnal)
			sb.append(" ==> ");
		else if (direction == Direction.Rev)
			sb.append(" <== ");
		else 
			sb.append(" <==> ");
		thenExpr.format(sb);
		
		if (elseExpr != null)
		{
			sb.append(" else ");
			elseExpr.format(sb);
		}
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
