/*
 * Statement node for a conditional with a then branch and an optional else branch.
 */
package tordarex.sampl.ast;

public class IfStmt extends Stmt {
    private Expr condition;
    private Stmt thenStmt, elseStmt;
    
    public IfStmt(int start, Expr condition, Stmt thenStmt, Stmt elseStmt) {
        // The span ends at the else branch if present, otherwise at the then branch, so thenStmt
        // must be non-null; the condition takes no part in the end.
        super(start, (elseStmt != null ? elseStmt : thenStmt).getEnd());
        this.condition = condition;
        this.thenStmt = thenStmt;
        this.elseStmt = elseStmt;
    }
    
    public Expr getCondition() {
        return condition;
    }
    
    public Node getThen() {
        return thenStmt;
    }
    
    public Node getElse() {
        return elseStmt;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
