/*
 * Attribute recording one end of an arc: a reference expression, a value expression and one flag
 * choosing the to or from side.
 */
package tordarex.sampl.ast;

public class ArcAttr extends Attr {
    private boolean to;
    private Expr ref;
    private Expr expr;
    
    public ArcAttr(int pos, boolean to, Expr ref, Expr expr) {
        super(pos);
        this.to = to;
        this.ref = ref;
        this.expr = expr;
    }

    /**
     * Both isFrom and isTo come from the single boolean, so exactly one of them is true for any
     * instance.
     */
    public boolean isFrom() {
        return !to;
    }

    public boolean isTo() {
        return to;
    }

    public Expr getReference() {
        return ref;
    }
    
    public Expr getExpr() {
        return expr;
    }

    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }
}
