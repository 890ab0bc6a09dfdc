/*
 * Loop statement node holding a loop context, an indexing and a single body statement.
 */
package tordarex.sampl.ast;

public class ForStmt extends Stmt {
    private LoopContext context;
    private Indexing indexing;
    private Stmt body;

    public ForStmt(int start, LoopContext ctx, Indexing indexing, Stmt body) {
        // The span ends where the body ends, so body must be non-null.
        super(start, body.getEnd());
        this.context = ctx;
        this.indexing = indexing;
        this.body = body;
    }

    public LoopContext getContext() {
        return context;
    }

    public Indexing getIndexing() {
        return indexing;
    }

    /**
     * Returned as Node, although the field is always a Stmt.
     */
    public Node getBody() {
        return body;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
