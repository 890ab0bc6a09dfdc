/*
 * Expression node for a call to a built-in Function with a list of argument expressions, printed
 * as name(args).
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

import java.util.Collections;
import java.util.List;

public class CallExpr extends Expr {
    private Function func;
    private List<Expr> args;
    
    public CallExpr(int start, int end, Type type, Function f, List<Expr> args) {
        super(start, end, type);
        this.func = f;
        // A null argument list becomes an immutable empty list, so getArgs and format never see
        // null, but that list cannot be added to.
        this.args = args != null ? args : Collections.<Expr>emptyList();
    }
    
    public List<Expr> getArgs() {
        return args;
    }

    public Function getFunction() {
        return func;
    }

    @Override
    public void format(StringBuilder sb) {
        sb.append(func.getName());
        sb.append('(');
        // formatList writes nothing for an empty list, giving e.g. Irand224().
        formatList(sb, args);
        sb.append(')');
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
