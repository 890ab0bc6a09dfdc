/*
 * Statement node carrying an indexing and one left-hand expression, with an explicit source span
 * handed to Stmt.
 */
package tordarex.sampl.ast;

public class AllDiffStmt extends Stmt {
    private Indexing indexing;
    private Expr lhs;
    
    public AllDiffStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs) {
        super(start, end);
        this.indexing = indexing;
        this.lhs = lhs;
    }
    
    public Indexing getIndexing() {
        return indexing;
    }
    
    public Expr getLHS() {
        return lhs;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        // ASTVisitor has no visit method for this statement
    }
    
}
