package tordarex.sampl.parser;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;

/**
 * Receives the parts of one declaration. The receiver is the object returned by Action.onDecl.
 */
public interface DeclAction {
	void onIndexing(Indexing indexing);
	void onBasicAttr(Token kw);
	void onUnaryAttr(Token op, Expr arg);
	void onSuffixAttr(int pos, Token suffix, Expr expr);
	void onArcAttr(Token kw, Expr node1, Expr node2);
	void onCoeffAttr(Token kw, Indexing indexing, Expr constraints, Expr expr);
	void onDistAttr(int distPos, Token kw, java.util.List<Expr> args, int rparenPos);
	void onEndAttrs();

	void onDeclExpr(int colonPos, Expr rhs);

	void onTableBody(
		Token tabin, java.util.List<Expr> names, Expr outClause, Direction direction,
		int lbracketPos, java.util.List<Expr> dims, int rbracketPos,
		Token keyInout, Expr inExpr, java.util.List<ColGroup> colGroups);

	void onProblemItems(int colonPos, java.util.List<Token> items);
}
