/*
 * Combines the expression and declaration visitors with one visit overload per statement kind,
 * column group and option, so a single implementation can walk a whole program tree through each
 * node's accept method.
 */
package tordarex.sampl.ast;

public interface ASTVisitor extends ExprVisitor, DeclVisitor {
    void visit(ColGroup colGroup);
    
    // statements
    void visit(EmptyStmt stmt);
    void visit(BasicStmt stmt);
    void visit(OptionStmt stmt);
    void visit(CheckStmt stmt);
    void visit(LetStmt stmt);
    void visit(FixStmt stmt);
    
    void visit(IfStmt stmt);
    void visit(ForStmt stmt);
    void visit(RepeatStmt stmt);
    void visit(JumpStmt stmt);
    void visit(CompoundStmt stmt);
    
    // I/O
    void visit(OutputStmt stmt);
    void visit(ReadStmt stmt);
    void visit(TableIOStmt stmt);
    
    void visit(Option option);
}
