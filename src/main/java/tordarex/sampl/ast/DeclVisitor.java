/*
 * Visitor with one overload per concrete declaration class, reached through Decl.accept either
 * directly or via ASTVisitor.
 */
package tordarex.sampl.ast;

public interface DeclVisitor {
    void visit(SetDecl decl);
    void visit(ParameterDecl decl);
    void visit(VariableDecl decl);
    void visit(ObjectiveDecl decl);
    void visit(ConstraintDecl decl);
    void visit(ProblemDecl decl);
    void visit(CheckDecl decl);
    void visit(TableDecl decl);
    void visit(TreeDecl decl);
    void visit(SuffixDecl decl);    
}
