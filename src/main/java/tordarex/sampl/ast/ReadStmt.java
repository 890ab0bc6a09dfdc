/*
 * Statement node for a read command: an indexing, the argument expressions and a filename
 * expression, stored as given and passed to an ASTVisitor.
 */
package tordarex.sampl.ast;

import java.util.List;

public class ReadStmt extends Stmt
{
	private Indexing indexing;
	private List<Expr> args;
	private Expr filename;

	public ReadStmt(int start, int end, Indexing indexing, List<Expr> args, Expr filename)
	{
		super(start, end);
		this.indexing = indexing;
		this.args = args;
		this.filename = filename;
	}

	public Indexing getIndexing()
	{
		return indexing;
	}

	public List<Expr> getArgs()
	{
		return args;
	}

	public Expr getFilename()
	{
		return filename;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
