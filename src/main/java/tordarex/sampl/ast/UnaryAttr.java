/*
 * Attribute node with one argument expression, tagged by a Kind such as a comparison, IN, WITHIN
 * or DEFAULT; is compares kinds by identity, which works for enum constants.
 */
package tordarex.sampl.ast;

public class UnaryAttr extends Attr {

    public enum Kind { LT, LE, EQ, GT, GE, NE, IN, WITHIN, ASSIGN, DEFAULT, DIMEN, TWOSTAGE, NWAY, MULTIBRANCH, TLIST, BUNDLES };

    private Kind kind;
    private Expr arg;

    public UnaryAttr(int pos, Kind kind, Expr arg) {
        super(pos);
        this.kind = kind;
        this.arg = arg;
    }
    
    @Override
    public void accept(AttrVisitor visitor) {
        visitor.visit(this);
    }

    public boolean is(Kind k) {
        return kind == k;
    }

    public Kind getKind() {
        return kind;
    }

    public Expr getArg() {
        return arg;
    }
}
