/*
 * Expression node applying +, - or ! to one operand, spanning from the operator's start position
 * to the operand's end.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class UnaryExpr extends Expr {

    public enum Kind {
        PLUS("+"), MINUS("-"), NOT("!");
        private String op;
        Kind(String op) {
            this.op = op;
        }
        /**
         * Returns the operator symbol, which format appends directly.
         */
        @Override
        public String toString() {
            return op;
        }
    }

    private Kind kind;
    private Expr arg;

    /**
     * Creates unary expression.
     */
    public UnaryExpr(int start, Type type, Kind kind, Expr arg) {
        super(start, arg.getEnd(), type);
        this.kind = kind;
        this.arg = arg;
    }

    public Kind getKind() {
        return kind;
    }

    public Expr getArg() {
        return arg;
    }

    @Override
    public void format(StringBuilder sb) {
        // Appends the symbol with no space or parentheses, so MINUS over x prints -x.
        sb.append(kind);
        arg.format(sb);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
    
}
