/*
 * Attribute attaching a coefficient to a referenced item in coeff, cover or obj form, under its
 * own indexing.
 */
package tordarex.sampl.ast;

public class CoeffAttr extends Attr {
    public enum Kind {
        COEFF, COVER, OBJ
    }
    
    private Kind kind;
    private Indexing indexing;
    /**
     * ref is the referenced item and coeff the coefficient expression; both are stored as given,
     * without checks.
     */
    private Expr ref, coeff;
    
    public CoeffAttr(int pos, Kind kind, Indexing indexing, Expr ref, Expr coeff) {
        super(pos);
        this.kind = kind;
        this.indexing = indexing;
        this.ref = ref;
        this.coeff = coeff;
    }

    /**
     * Identity test on the enum kind, which has no getter of its own.
     */
    public boolean is(Kind k) {
        return kind == k;
    }

    public Indexing getIndexing() {
        return indexing;
    }
    
    public Expr getReference() {
        return ref;
    }
    
    public Expr getCoeff() {
        return coeff;
    }

    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }
}
