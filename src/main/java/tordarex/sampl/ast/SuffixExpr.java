/*
 * Expression node for a reference followed by a dot and a suffix, such as x.lb. Its start position
 * and target come from the wrapped reference, and its assignability comes from the suffix, so
 * x.sstatus is assignable while x.lb is not.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class SuffixExpr extends Expr {
    private Expr reference;
    private Suffix suffix;

    /**
     * Creates suffix expression.
     */
    public SuffixExpr(int end, Type type, Expr reference, Suffix suffix) {
        // The reference must be non-null, since its start is read before any field is set.
        super(reference.getStart(), end, type);
        this.reference = reference;
        this.suffix = suffix;
    } 

    public Expr getReference()
    {
        return reference;
    }

    public Suffix getSuffix() {
        return suffix;
    }

    @Override
    public Referable getTarget()
    {
        return reference.getTarget();
    }

    @Override
    public boolean isAssignable() {
        return suffix.isAssignable();
    }

    @Override
    public void format(StringBuilder sb) {
        reference.format(sb);
        sb.append('.');
        sb.append(suffix.getName());
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
