/*
 * Expression node for a chained comparison lhs op mid op rhs, where one flag picks the same
 * direction for both operators.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class DoubleInequalityExpr extends Expr {
    private boolean lessEqual;
    private Expr lhs, mid, rhs;
    
    public DoubleInequalityExpr(Type type, boolean lessEqual, Expr lhs, Expr mid, Expr rhs) {
        // The span runs from the lhs start to the rhs end, so lhs and rhs must be non-null.
        super(lhs.getStart(), rhs.getEnd(), type);
        this.lessEqual = lessEqual;
        this.lhs = lhs;
        this.mid = mid;
        this.rhs = rhs;
    }
    
    public boolean isLessEqual() {
        return lessEqual;
    }
    
    public Expr getLHS() {
        return lhs;
    }
    
    public Expr getMid() {
        return mid;
    }
    
    public Expr getRHS() {
        return rhs;
    }
    
    @Override
    public void format(StringBuilder sb) {
        // The same operator prints twice: true gives a <= b <= c and false gives a >= b >= c, so
        // mixed directions cannot be represented.
        final String op = lessEqual ? " <= " : " >= ";
        lhs.format(sb);
        sb.append(op);
        mid.format(sb);
        sb.append(op);
        rhs.format(sb);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
