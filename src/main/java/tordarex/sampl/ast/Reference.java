/*
 * Expression node for a use of a name resolved to a Referable target; it is assignable and reports
 * the target's type as its original type.
 */
package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;
import tordarex.sampl.types.Type;

public class Reference extends Expr
{
	private Identifier id;
	private Referable target;

	public Reference(int start, Type type, Identifier id, Referable target)
	{
		// The unary plus changes nothing, so the span is start to start + length - 1, e.g. 5 to 8
		// for a four-character identifier.
		super(start, start + +id.length() - 1, type);
		this.id = id;
		this.target = target;
	}

	public Identifier getIdentifier()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return id.toString();
	}

	@Override
	public Referable getTarget()
	{
		return target;
	}

	@Override
	public Type getOriginalType()
	{
		return target.getType();
	}

	@Override
	public boolean isAssignable()
	{
		return true;
	}

	@Override
	public void format(StringBuilder sb)
	{
		// Prints the target's name, whereas toString gives the identifier as written.
		sb.append(target.getName());
	}

	@Override
	public void accept(ExprVisitor visitor)
	{
		visitor.visit(this);
	}
}
