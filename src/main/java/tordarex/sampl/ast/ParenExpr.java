/*
 * Expression node for a parenthesized list of items, printed as (items) through the shared
 * formatList helper; getters expose the list, its size and single items by index.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

import java.util.List;

public class ParenExpr extends Expr
{
	private List<Expr> items;

	public ParenExpr(int start, int end, Type type, List<Expr> items)
	{
		super(start, end, type);
		this.items = items;
	}

	public int getNumItems()
	{
		return items.size();
	}

	public List<Expr> getItems()
	{
		return items;
	}

	public Expr getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append('(');
		formatList(sb, items);
		sb.append(')');
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
