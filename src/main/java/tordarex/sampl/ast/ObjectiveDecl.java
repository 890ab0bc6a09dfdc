/*
 * Declaration of an objective to be minimized or maximized; its expression and a separate base
 * expression are filled in after construction through setters, and the to-come flag can be
 * switched on but never back off.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

public class ObjectiveDecl extends Decl
{
	private boolean max;
	private boolean toCome;
	private Expr expr; // May be null
	private Expr baseExpr;

	public ObjectiveDecl(int start, String name, boolean max)
	{
		super(start, Types.OBJECTIVE, name);
		this.max = max;
		this.expr = null;
	}

	public boolean hasToCome()
	{
		return toCome;
	}

	public void setToCome()
	{
		this.toCome = true;
	}

	@Override
	public String getClassName()
	{
		return "ObjectiveMap";
	}

	@Override
	public int getSuffixTarget()
	{
		return Suffix.OBJECTIVE;
	}

	@Override
	public void accept(DeclVisitor visitor)
	{
		visitor.visit(this);
	}

	/**
	 * Minimization is just the negation of the max flag given to the constructor.
	 */
	public boolean isMinimization()
	{
		return !max;
	}

	public boolean isMaximization()
	{
		return max;
	}

	public Expr getExpr()
	{
		return expr;
	}

	public void setExpr(Expr expr)
	{
		this.expr = expr;
	}
	
	public Expr getBaseExpr()
	{
		return this.baseExpr;
	}
	
	public void setBaseExpr(Expr expr)
	{
		this.baseExpr = expr;
	}
}
