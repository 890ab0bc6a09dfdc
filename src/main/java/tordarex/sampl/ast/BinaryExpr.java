/*
 * Expression node for an infix operator on two operands, covering arithmetic, set, comparison,
 * logical, implication and tilde forms. Its source span runs from the left operand's start to the
 * right operand's end, and format prints it back as source text.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

public class BinaryExpr extends Expr {
    public enum Kind {
        EXP("^"),
        MUL("*"), DIV("/"), IDIV("div"), MOD("mod"),
        ADD("+"), SUB("-"),
        LESS("less"), UNION("union"), DIFF("diff"), SYMDIFF("symdiff"), CROSS("cross"),
        CONCAT("&"),
        IN("in"), NOTIN("not in"), LT("<"), GT(">"), LE("<="), GE(">="), EQ("=="), NE("!="),
        OR("||"), AND("&&"),
        IMPLICATION("==>"), REVIMPLICATION("<=="), BOTHIMPLICATION("<==>"), COMPLEMENTS("complements"), 
        TILDE("~");
        
        /**
         * The operator's spelling, returned by toString and printed by format.
         */
        private String op;
        
        private Kind(String op) {
            this.op = op;
        }
        
        public String toString() {
            return op;
        }
    }

    private Kind kind;
    private Expr lhs, rhs;
    
    public BinaryExpr(Type type, Kind kind, Expr lhs, Expr rhs) {
        // The span is read from the operands, so a null lhs or rhs throws here.
        super(lhs.getStart(), rhs.getEnd(), type);
        this.kind = kind;
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    public Kind getKind() {
        return kind;
    }
    
    public Expr getLHS() {
        return lhs;
    }
    
    public Expr getRHS() {
        return rhs;
    }

    @Override
    public void format(StringBuilder sb) {
        lhs.format(sb);
        // The operator is always padded by single spaces, e.g. a + b, and no parentheses are added
        // here.
        sb.append(' ');
        sb.append(kind.toString());
        sb.append(' ');
        rhs.format(sb);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Referable getTarget() {
        // Only the tilde form exposes a target, taken from its right operand; every other operator
        // yields null.
        return kind == Kind.TILDE ? rhs.getTarget() : null;
    }
}
