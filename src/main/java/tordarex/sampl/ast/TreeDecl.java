/*
 * Declaration node that passes a null type to Decl and reports TreeMap as its class name.
 */
package tordarex.sampl.ast;

public class TreeDecl extends Decl {

    /**
     * Creates a tree declaration.
     */
    public TreeDecl(int start, String name) {
        super(start, null, name);
    }

    @Override
    public String getClassName() {
        return "TreeMap";
    }

    @Override
    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
