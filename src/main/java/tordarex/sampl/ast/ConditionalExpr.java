/*
 * Expression node for an if-then expression with an optional else branch, printed back as source
 * text by format.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/**
 * Conditional expression.
 * 
 * Uses "if".
 */
public class ConditionalExpr extends Expr {
    private Expr condition;
    private Expr thenExpr;
    private Expr elseExpr;
    
    public ConditionalExpr(int start, Type type, Expr condition, Expr thenExpr, Expr elseExpr) {
        // The span ends at the else branch when present, otherwise at the then branch, e.g. if x
        // then 1 ends where 1 ends; thenExpr must therefore be non-null.
        super(start, (elseExpr != null ? elseExpr : thenExpr).getEnd(), type);
        this.condition = condition;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }
    
    public Expr getCondition() {
        return condition;
    }
    
    public Expr getThen() {
        return thenExpr;
    }
    
    public Expr getElse() {
        return elseExpr;
    }

    @Override
    public void format(StringBuilder sb) {
        sb.append("if ");
        condition.format(sb);
        sb.append(" then ");
        thenExpr.format(sb);
        // With no else branch nothing more is printed, so if c then a round-trips without a
        // trailing else.
        if (elseExpr != null) {
            sb.append(" else ");
            elseExpr.format(sb);
        }
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }

}
