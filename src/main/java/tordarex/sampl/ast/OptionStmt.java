/*
 * Statement node grouping a list of Option nodes; the list is kept as passed, not copied.
 */
package tordarex.sampl.ast;

import java.util.List;

public class OptionStmt extends Stmt
{
	private List<Option> options;

	public OptionStmt(int start, int end, List<Option> options)
	{
		super(start, end);
		this.options = options;
	}

	public List<Option> getOptions()
	{
		return options;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
