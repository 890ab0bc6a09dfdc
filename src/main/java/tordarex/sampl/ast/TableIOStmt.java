/*
 * Statement node for reading or writing a table, told apart by the write flag, with the expression
 * that names the table; visitors receive it through their overload for this type.
 */
package tordarex.sampl.ast;

public class TableIOStmt extends Stmt {

    private boolean write;
    private Expr reference;

    /**
     * Creates read or write table statement.
     */
    public TableIOStmt(int start, int end, boolean write, Expr reference) {
        super(start, end);
        this.write = write;
        this.reference = reference;
    }

    public boolean isWrite() {
        return write;
    }

    public Expr getReference() {
        return reference;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
