/*
 * Expression node for a net-in, net-out or to-come term with an optional added expression; it is
 * built with a null type.
 */
package tordarex.sampl.ast;

public class NetExpr extends Expr
{
	public enum Kind
	{
		NET_IN, NET_OUT, TO_COME
	}

	private Kind kind;
	private Expr expr;

	public NetExpr(int start, Kind kind, Expr expr)
	{
		// Without an expression the span covers the kind's name: TO_COME starting at 20 ends at
		// 26.
		super(start, expr != null ? expr.getEnd() : start + kind.toString().length() - 1, null);
		this.kind = kind;
		this.expr = expr;
	}

	public Kind getKind()
	{
		return kind;
	}

	public Expr getExpr()
	{
		return expr;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append(kind.toString().toLowerCase());
		// With no expression only the lowercase kind is printed, e.g. net_in.
		if (expr == null)
			return;
		sb.append(" + ");
		expr.format(sb);
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
