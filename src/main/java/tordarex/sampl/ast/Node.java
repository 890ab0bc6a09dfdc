package tordarex.sampl.ast;

/**
 * Base of every syntax tree element: the start and end offsets of its text in the source.
 */
public abstract class Node {
    private int start;
    private int end;

    public Node(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    /**
     * The only way to change the end after construction; start never changes once set.
     */
    protected final void doSetEnd(int end) {
        this.end = end;
    }

    public abstract void accept(ASTVisitor visitor);
}
