/*
 * Base class for statement nodes, carrying a source span.
 */
package tordarex.sampl.ast;

public abstract class Stmt extends Node
{
	/**
	 * Shared sentinel for an invalid statement: an empty statement at position -1.
	 */
	public final static Stmt INVALID = new EmptyStmt(-1);

	public Stmt(int start, int end)
	{
		super(start, end);
	}
}
