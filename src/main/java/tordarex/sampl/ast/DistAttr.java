/*
 * Attribute holding a lower and an upper bound expression, both stored as given with no check on
 * their order.
 */
package tordarex.sampl.ast;

public class DistAttr extends Attr {
    private Expr lower, upper;
    
    public DistAttr(int pos, Expr lower, Expr upper) {
        super(pos);
        this.lower = lower;
        this.upper = upper;
    }
    
    public Expr getLower() {
        return lower;
    }
    
    public Expr getUpper() {
        return upper;
    }

    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }
}
