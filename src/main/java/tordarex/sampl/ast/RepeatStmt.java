/*
 * Statement node for a loop, holding its LoopContext, a precondition, a postcondition and a body
 * statement.
 */
package tordarex.sampl.ast;

public class RepeatStmt extends Stmt
{
	private LoopContext context;
	private Condition precondition;
	private Condition postcondition;
	private Stmt body;

	public RepeatStmt(int start, int end, LoopContext context, Condition precondition, Condition postcondition, Stmt body)
	{
		super(start, end);
		this.context = context;
		this.precondition = precondition;
		this.postcondition = postcondition;
		this.body = body;
	}

	public LoopContext getContext()
	{
		return context;
	}

	public Condition getPrecondition()
	{
		return precondition;
	}

	public Condition getPostcondition()
	{
		return postcondition;
	}

	/**
	 * The body is stored as a Stmt but returned as the more general Node.
	 */
	public Node getBody()
	{
		return body;
	}

	@Override
	public void accept(ASTVisitor visitor)
	{
		visitor.visit(this);
	}
}
