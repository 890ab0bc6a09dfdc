/*
 * Declaration for a named constraint, always typed as CONSTRAINT, whose body expression is filled
 * in after construction through setExpr. The netOut and toCome flags can be raised later and are
 * never cleared.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

public class ConstraintDecl extends Decl {
    /**
     * Fixed at construction; marks a node-style constraint.
     */
    private boolean node;
    private boolean netOut;
    private boolean toCome;
    private Expr expr;
    
    public ConstraintDecl(int start, String name, boolean node) {
        super(start, Types.CONSTRAINT, name);
        this.node = node;
        // The body starts absent, so getExpr returns null until setExpr is called.
        this.expr = null;
    }

    public boolean isNode() {
        return node;
    }
    
    public boolean hasNetOut() {
        return netOut;
    }
    
    public void setNetOut() {
        this.netOut = true;
    }

    public boolean hasToCome() {
        return toCome;
    }

    public void setToCome() {
        this.toCome = true;
    }
    
    public Expr getExpr() {
        return expr;
    }
    
    public void setExpr(Expr expr) {
        this.expr = expr;
    }

    @Override
    public String getClassName() {
        return "ConstraintMap";
    }

    @Override
    public int getSuffixTarget() {
        // Reports the constraint suffix target instead of Decl's default of 0.
        return Suffix.CONSTRAINT;
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
