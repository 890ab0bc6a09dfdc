/*
 * Named handle for a loop, held by RepeatStmt and by the JumpStmt nodes that target it.
 */
package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

public class LoopContext
{
	private Identifier name;

	public LoopContext(Identifier name)
	{
		this.name = name;
	}

	public Identifier getName()
	{
		return name;
	}
}
