/*
 * Attribute described entirely by one keyword kind, such as integer or inout, with no expressions
 * attached.
 */
package tordarex.sampl.ast;

public class BasicAttr extends Attr {
    private Kind kind;
    
    public enum Kind {
        BINARY, LOGICAL, INTEGER,
        SYMBOLIC, ORDERED, CIRCULAR,
        IN, OUT, INOUT,
    }
    
    public BasicAttr(int pos, Kind kind) {
        super(pos);
        this.kind = kind;
    }

    /**
     * Compares enum constants by identity, which is exact for enums.
     */
    public boolean is(Kind k) {
        return kind == k;
    }
    
    public Kind getKind() {
        return kind;
    }
    
    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }
}
