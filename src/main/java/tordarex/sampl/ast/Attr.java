/*
 * Base of all attribute nodes: it stores a source position and requires dispatch through
 * AttrVisitor.
 */
package tordarex.sampl.ast;

public abstract class Attr {
    private int pos;
    
    public Attr(int pos) {
        this.pos = pos;
    }
    
    public final int getPosition() {
        return pos;
    }
    
    public abstract void accept(AttrVisitor visitor);
}
