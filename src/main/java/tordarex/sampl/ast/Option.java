/*
 * AST node for a single option setting: the option's name, the value expression given to it and an
 * associated declaration, spanning start to end in the source.
 */
package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

public class Option extends Node
{
	private Decl decl;
	private Identifier name;
	private Expr value;

	public Option(int start, int end, Decl decl, Identifier name, Expr value)
	{
		super(start, end);
		this.decl = decl;
		this.name = name;
		this.value = value;
	}

	public Decl getDecl()
	{
		return decl;
	}

	public Identifier getName()
	{
		return name;
	}

	public Expr getValue()
	{
		return value;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
