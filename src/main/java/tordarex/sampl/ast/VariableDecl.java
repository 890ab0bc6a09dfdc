/*
 * Declaration node for a variable, typed as Types.VARIABLE, carrying an arc flag and reporting
 * VariableMap as its class name. Its suffix target is the VARIABLE bit, so suffixes whose masks
 * include that bit, such as lb or dual, are supported.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Models variable declarations.
 */
public class VariableDecl extends Decl {
    private boolean arc;

    /**
     * Creates variable declaration.
     */
    public VariableDecl(int start, String name, boolean arc) {
        super(start, Types.VARIABLE, name);
        this.arc = arc;
    }

    /**
     * Gets the arc flag.
     */
    public boolean isArc() {
        return arc;
    }

    @Override
    public String getClassName() {
        return "VariableMap";
    }

    @Override
    public int getSuffixTarget() {
        return Suffix.VARIABLE;
    }

    /**
     * Accepts AST visitor.
     */
    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
