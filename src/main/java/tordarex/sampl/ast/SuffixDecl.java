package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * Model suffix declarations.
 */
public class SuffixDecl extends Decl {
    private boolean arc; 

    /**
     * Creates a suffix declaration.
     */
    public SuffixDecl(int start, String name, boolean arc) {
        super(start, Types.SUFFIX, name);
        this.arc = arc;
    }

    /**
     * Whether declaration of an arc suffix.
     */
    public boolean isArc() {
        return arc;
    }

    @Override
    public String getClassName() {
        return "Suffix";
    }

    /**
     * A declared suffix reports the variable target bit when checked by supports().
     */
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
