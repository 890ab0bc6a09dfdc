/*
 * Statement node for a break or continue, stored as one flag so isBreak is always its negation,
 * together with the LoopContext of the loop it targets.
 */
package tordarex.sampl.ast;

public class JumpStmt extends Stmt
{
	private boolean isContinue;
	private LoopContext target;

	public JumpStmt(int start, int end, boolean isContinue, LoopContext target)
	{
		super(start, end);
		this.isContinue = isContinue;
		this.target = target;
	}

	public boolean isBreak()
	{
		return !isContinue;
	}

	public boolean isContinue()
	{
		return isContinue;
	}

	public LoopContext getTarget()
	{
		return target;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
