/*
 * Visitor with one overload per concrete expression class, reached through Expr.accept either
 * directly or via ASTVisitor, which extends it. Adding an expression class means adding an
 * overload here and in every implementation.
 */
package tordarex.sampl.ast;

public interface ExprVisitor {
    void visit(NumericLiteral expr);
    void visit(StringLiteral expr);
    void visit(SetLiteral expr);
    void visit(Reference expr);
    void visit(IndexDef expr);
    void visit(SubscriptExpr expr);
    void visit(SuffixExpr expr);
    void visit(CallExpr expr);
    void visit(ParenExpr expr);
    void visit(UnaryExpr expr);
    void visit(BinaryExpr expr);
    void visit(RangeExpr expr);
    void visit(IteratedExpr expr);
    void visit(IndexedExpr expr);
    void visit(Indexing expr);
    void visit(ConditionalExpr expr);
    void visit(DoubleInequalityExpr expr);
    void visit(PiecewiseLinearExpr expr);
    void visit(NetExpr expr);
    void visit(ImplicationExpr expr);
}
