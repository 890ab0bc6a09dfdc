/*
 * Expression node for a number literal, always typed NUMERIC and holding its value as a double;
 * format leaves the text form to Util.format.
 */
package tordarex.sampl.ast;

import tordarex.sampl.Util;
import tordarex.sampl.types.Types;

public class NumericLiteral extends Expr
{
	private double value;

	public NumericLiteral(int start, int end, double value)
	{
		super(start, end, Types.NUMERIC);
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	@Override
	public void format(StringBuilder sb)
	{
		sb.append(Util.format(value));
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
