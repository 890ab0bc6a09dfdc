/*
 * Declaration of a set with ordered, circular and scenario-set flags; ordered and circular can
 * only be switched on after construction.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;

public class SetDecl extends Decl
{
	private boolean ordered;
	private boolean circular;
	private boolean scenarioset;

	public SetDecl(int start, String name, boolean scenarioset)
	{
		super(start, null, name);
		this.scenarioset = scenarioset;
	}

	/**
	 * An indexed set's type is a MapType, so the dimension comes from its value type; otherwise it
	 * comes from the set's own type, which must be assigned by then because the constructor passes
	 * null.
	 */
	public int getDimension()
	{
		Type type = this.getType();
		return type instanceof MapType ? ((MapType)type).getValueType().getDimension() : type.getDimension();
	}
	
	public boolean isOrdered()
	{
		return ordered;
	}

	public void setOrdered()
	{
		this.ordered = true;
	}

	public void setCircular()
	{
		this.circular = true;
	}

	public boolean isCircular()
	{
		return circular;
	}

	public boolean isScenarioSet()
	{
		return scenarioset;
	}

	@Override
	public String getClassName()
	{
		return "SetMap";
	}

	@Override
	public void accept(DeclVisitor visitor)
	{
		visitor.visit(this);
	}
}
