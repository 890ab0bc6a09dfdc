/*
 * Expression node for a piecewise-linear term: lists of breakpoint and slope expressions applied
 * to an argument, printed as <<breakpoints; slopes>> arg.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

import java.util.List;

public class PiecewiseLinearExpr extends Expr
{
	private List<Expr> breakpoints;
	private List<Expr> slopes;
	private Expr arg;

	public PiecewiseLinearExpr(int start, int end, Type type, List<Expr> breakpoints, List<Expr> slopes, Expr arg)
	{
		super(start, end, type);
		this.breakpoints = breakpoints;
		this.slopes = slopes;
		this.arg = arg;
	}

	public List<Expr> getBreakpoints()
	{
		return breakpoints;
	}

	public List<Expr> getSlopes()
	{
		return slopes;
	}

	public Expr getArg()
	{
		return arg;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append("<<");
		formatList(sb, breakpoints);
		sb.append("; ");
		formatList(sb, slopes);
		sb.append(">> ");
		// The argument must be non-null here, since it is printed without a check.
		arg.format(sb);
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
