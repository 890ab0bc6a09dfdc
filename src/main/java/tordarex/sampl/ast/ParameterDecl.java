/*
 * Declaration of a parameter that is deterministic, random or a probability; its type is passed as
 * null to Decl, and its integrality and distribution-attribute flag are set after construction.
 */
package tordarex.sampl.ast;

import tordarex.sampl.Integrality;

public final class ParameterDecl extends Decl
{
	public enum Kind
	{
		DETERMINISTIC, RANDOM, PROBABILITY
	}

	private Integrality numericType;
	private Kind kind;
	private boolean hasDistAttr;

	public ParameterDecl(int start, String name, Kind kind)
	{
		// numericType stays null until setNumericType is called.
		super(start, null, name);
		this.kind = kind;
	}

	public Integrality getNumericType()
	{
		return this.numericType;
	}

	public void setNumericType(Integrality t)
	{
		this.numericType = t;
	}

	public boolean isStochastic()// random or probability
	{
		return kind != Kind.DETERMINISTIC;
	}

	public boolean isProbability()
	{
		return kind == Kind.PROBABILITY;
	}

	public boolean isRandom()
	{
		return kind == Kind.RANDOM;
	}

	public boolean hasDistAttr()
	{
		return hasDistAttr;
	}

	public void setDistAttr()
	{
		hasDistAttr = true;
	}

	@Override
	public String getClassName()
	{
		return "Parameter";
	}

	@Override
	public void accept(DeclVisitor visitor)
	{
		visitor.visit(this);
	}
}
