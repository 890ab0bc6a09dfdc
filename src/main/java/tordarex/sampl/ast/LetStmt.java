/*
 * Statement node binding a left-hand expression to a right-hand expression under an indexing; it
 * only stores the three parts and hands itself to an ASTVisitor.
 */
package tordarex.sampl.ast;

public class LetStmt extends Stmt
{
	private Indexing indexing;
	private Expr lhs;
	private Expr rhs;

	public LetStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs)
	{
		super(start, end);
		this.indexing = indexing;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public Indexing getIndexing()
	{
		return indexing;
	}

	public Expr getLHS()
	{
		return lhs;
	}

	public Expr getRHS()
	{
		return rhs;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
