/*
 * Expression node for a declaration indexed by subscripts, as in name[i, j]; it is assignable,
 * targets the declaration and prints the declaration's name followed by the formatted subscript
 * list in brackets.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;

import java.util.List;

public class SubscriptExpr extends Expr
{
	private Decl decl;
	private List<Expr> subscripts;

	public SubscriptExpr(int start, int end, Type type, Decl decl, List<Expr> subscripts)
	{
		super(start, end, type);
		this.decl = decl;
		this.subscripts = subscripts;
	}

	public int getNumSubscripts()
	{
		return subscripts.size();
	}

	public List<Expr> getSubscripts()
	{
		return subscripts;
	}

	public Expr getSubscript(int index)
	{
		return subscripts.get(index);
	}

	@Override
	public Decl getTarget()
	{
		return decl;
	}

	@Override
	public Type getOriginalType()
	{
		// The original type is the value type of the declaration's map type, the type of one
		// element rather than of the whole indexed entity.
		return ((MapType)decl.getType()).getValueType();// if not MapType, may raise exception.
	}

	@Override
	public boolean isAssignable()
	{
		return true;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append(decl.getName());
		sb.append('[');
		formatList(sb, subscripts);
		sb.append(']');
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
