/*
 * Declaration of a named problem that holds a list of member declarations; it is typed PROBLEM and
 * maps to the ProblemMap class name and PROBLEM suffix target.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.Collections;
import java.util.List;

public class ProblemDecl extends Decl
{
	/**
	 * Starts as an immutable empty list, so getItems returns an empty list rather than null until
	 * setItems is called.
	 */
	private List<Decl> items = Collections.emptyList();

	public ProblemDecl(int start, String name)
	{
		super(start, Types.PROBLEM, name);
	}

	public List<Decl> getItems()
	{
		return items;
	}

	public void setItems(List<Decl> items)
	{
		this.items = items;
	}

	@Override
	public String getClassName()
	{
		return "ProblemMap";
	}

	@Override
	public int getSuffixTarget()
	{
		return Suffix.PROBLEM;
	}

	@Override
	public void accept(DeclVisitor visitor)
	{
		visitor.visit(this);
	}
}
