/*
 * Statement node for display, expand, print, printf and xref commands: an indexing, the argument
 * expressions, and a filename expression together with a flag reported by isAppending.
 */
package tordarex.sampl.ast;

import java.util.List;

public class OutputStmt extends Stmt
{
	public enum Kind
	{
		DISPLAY, EXPAND, PRINT, PRINTF, XREF
	}

	private Kind kind;
	private Indexing indexing;
	private List<Expr> args;
	private Expr filename;
	private boolean append;

	public OutputStmt(int start, int end, Kind kind, Indexing indexing, List<Expr> args, Expr filename, boolean append)
	{
		super(start, end);
		this.kind = kind;
		this.indexing = indexing;
		this.args = args;
		this.filename = filename;
		this.append = append;
	}

	public Kind getKind()
	{
		return kind;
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

	public boolean isAppending()
	{
		return append;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
