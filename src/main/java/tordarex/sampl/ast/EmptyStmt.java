/*
 * Statement node with no content whose span starts and ends at the same offset.
 */
package tordarex.sampl.ast;

public class EmptyStmt extends Stmt {
    public EmptyStmt(int start) {
        super(start, start);
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
