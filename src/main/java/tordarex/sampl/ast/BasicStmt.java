/*
 * Statement node for keyword commands such as model, data, solve or reset, holding the command
 * kind plus an argument expression and a filename expression.
 */
package tordarex.sampl.ast;

public class BasicStmt extends Stmt {
    private Kind kind;
    private Expr arg;
    private Expr filename;
    
    public enum Kind {
        MODEL, DATA, SHELL,
        SOLUTION, SOLVE, WRITE,
        PROBLEM, RESET,
    }
    
    /**
     * Start and end are source offsets passed to Stmt; the node keeps no other position data.
     */
    public BasicStmt(int start, int end, Kind kind, Expr arg, Expr filename) {
        super(start, end);
        this.kind = kind;
        this.arg = arg;
        this.filename = filename;
    }
    
    public Kind getKind() {
        return kind;
    }
    
    public Expr getArg() {
        return arg;
    }
    
    public Expr getFilename() {
        return filename;
    }

    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }
}
