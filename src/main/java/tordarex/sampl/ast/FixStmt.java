/*
 * Statement node holding an indexing and a left-hand and right-hand expression, with an explicit
 * source span.
 */
package tordarex.sampl.ast;

public class FixStmt extends Stmt {
    private Indexing indexing;
    private Expr lhs, rhs;
    
    public FixStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs) {
        super(start, end);
        // The three parts are stored as given; nullness is not checked here.
        this.indexing = indexing;
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    public Indexing getIndexing() {
        return indexing;
    }
    
    public Expr getLHS() {
        return lhs;
    }
    
    public Expr getRHS() {
        return rhs;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
