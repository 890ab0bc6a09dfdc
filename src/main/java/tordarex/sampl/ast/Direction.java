/*
 * Data direction for a column group; each constant prints as its arrow symbol, such as <- for IN.
 */
package tordarex.sampl.ast;

public enum Direction {
    IN("<-"), OUT("->"), INOUT("<->");
    
    private String str;
    
    private Direction(String str) {
        this.str = str;
    }
    
    public String toString() {
        return str;
    }
}
