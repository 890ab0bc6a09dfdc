package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/**
 * Attribute node holding an identifier, a predefined suffix and a value expression, all stored as
 * passed; accept dispatches to the visitor's overload for this type.
 */
public class SuffixAttr extends Attr {
    private Identifier id;
    private Suffix suffix;
    private Expr value;

    /** 
     * Creates suffix attribute.
     */
    public SuffixAttr(int pos, Identifier id, Suffix suffix, Expr value) {
        super(pos);
        this.id = id;
        this.suffix = suffix;
        this.value = value;
    }

    public Identifier getID() {
        return id;
    }

    public Suffix getSuffix() {
        return suffix;
    }

    public Expr getValue() {
        return value;
    }

    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }
}
