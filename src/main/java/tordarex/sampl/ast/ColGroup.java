/*
 * Node for a column group: an indexing, an expression, a column name and a read or write
 * Direction.
 */
package tordarex.sampl.ast;

public class ColGroup extends Node {
    private Indexing indexing;
    private Expr expr;
    private String colName;
    private Direction dir;
    /**
     * Starts false and can only be switched on through setColGenerator, never back off.
     */
    private boolean colGenerator;
    
    public ColGroup(int start, int end, Indexing indexing, Expr expr,
        String colName, Direction dir) {
        super(start, end);
        this.indexing = indexing;
        this.expr = expr;
        this.colName = colName;
        this.dir = dir;
    }

    public Indexing getIndexing() {
        return indexing;
    }

    public Expr getExpr() {
        return expr;
    }

    public String getName() {
        return colName;
    }

    public Direction getDirection() {
        return dir;
    }
    
    public void setColGenerator() {
        colGenerator = true;
    }
    
    public boolean isColGenerator() {
        return colGenerator;
    }
    
    public Referable getDecl() {
        // Resolves the declaration from the expression's target, which base Expr returns as null,
        // so callers must handle a null result.
        return expr.getTarget();
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
