/*
 * Statement node with only a source span and no operands.
 */
package tordarex.sampl.ast;

public class CheckStmt extends Stmt {

    public CheckStmt(int start, int end) {
        super(start, end);
    }

    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

}
