/*
 * Expression node for an explicit set written as {members}; the member list must not be null,
 * which the assertion checks when assertions are enabled.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

import java.util.List;

public class SetLiteral extends Expr
{
	private List<Expr> members;

	public SetLiteral(int start, int end, Type type, List<Expr> members)
	{
		super(start, end, type);
		assert members != null;
		this.members = members;
	}

	public int getNumMembers()
	{
		return members.size();
	}

	public List<Expr> getMembers()
	{
		return members;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append('{');
		formatList(sb, members);
		sb.append('}');
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
