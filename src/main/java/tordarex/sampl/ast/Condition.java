package tordarex.sampl.ast;

/**
 * Loop condition, either a while or an until condition.
 */
public class Condition {
    /**
     * True means an until condition, false a while condition.
     */
    public boolean until;
    public Expr expr;
    
    public Condition(boolean until, Expr expr) {
        this.until = until;
        this.expr = expr;
    }
}
