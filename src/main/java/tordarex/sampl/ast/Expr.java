/*
 * Base of all expression nodes, holding a mutable Type and offering type-category tests, list
 * formatting and dispatch through ExprVisitor. Subclasses supply format, which appends source
 * text, and accept; getTarget, getOriginalType and isAssignable are defaults they may override.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

public abstract class Expr extends Node {
    private Type type;
    
    /**
     * Joins formatted expressions with a comma and space, e.g. a, b, c; an empty list writes
     * nothing and a null list throws.
     */
    static void formatList(StringBuilder sb, List<Expr> exprs) {
        if (exprs.isEmpty()) return;
        exprs.get(0).format(sb);
        for (int i = 1; i < exprs.size(); ++i) {
            sb.append(", ");
            exprs.get(i).format(sb);
        }
    }
    
    /**
     * Shared Indexing whose start and end are -1 and whose parts are null.
     */
    public static final Indexing INVALID = new Indexing(-1, -1, null, null, null);

    public Expr(int start, int end, Type t) {
        super(start, end);
        type = t;
    }
    
    public final Type getType() {
        return type;
    }
    
    public final void setType(Type type) {
        this.type = type;
    }
    
    public final boolean hasNumericType() {
        // Compares by reference to the shared Types constants, so only those exact instances
        // match.
        return type == Types.NUMERIC;
    }
    
    public final boolean hasNumericOrSymbolicType() {
        return type == Types.NUMERIC || type == Types.SYMBOLIC;
    }
    
    public final boolean hasLogicalType() {
        return type == Types.LOGICAL;
    }
    
    public final boolean hasMapType() {
        return type instanceof MapType;
    }
    
    public final int getDimension() {
        // Delegates to the type, so a null type throws here.
        return type.getDimension();
    }
    
    public Referable getTarget() {
        return null;
    }
    
    public Type getOriginalType() {
        // Defaults to the current type, since this class keeps no separate original.
        return type;
    }
    
    public boolean isAssignable() {
        return false;
    }
    
    public abstract void format(StringBuilder sb);
    public abstract void accept(ExprVisitor visitor);
    
    public final void accept(ASTVisitor visitor) {
        // The cast routes to the subclass's ExprVisitor overload.
        accept((ExprVisitor) visitor);
    }
}
