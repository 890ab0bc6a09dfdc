/*
 * Unnamed, untyped declaration carrying an indexing and a condition expression.
 */
package tordarex.sampl.ast;

public class CheckDecl extends Decl {
    private Expr expr;
    
    public CheckDecl(int start, int end, Indexing indexing, Expr expr) {
        // Decl's constructor always sets the end to -1, so the real end is stored afterwards
        // through setEnd.
        super(start, null, null);
        setEnd(end);
        setIndexing(indexing);
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
