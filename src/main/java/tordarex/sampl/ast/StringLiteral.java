/*
 * Expression node for a string literal, typed STRING, that keeps the raw value and prints it
 * through Util.quote.
 */
package tordarex.sampl.ast;

import tordarex.sampl.Util;
import tordarex.sampl.types.Types;

public class StringLiteral extends Expr
{
	private String value;

	public StringLiteral(int start, int end, String value)
	{
		super(start, end, Types.STRING);
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append(Util.quote(value));
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
