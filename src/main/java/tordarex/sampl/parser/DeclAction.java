/*
 * Receives the parts of one declaration from the parser; an Action hands it out from onDecl, and
 * EmptyAction returns itself. Attribute callbacks pass keyword or operator tokens with their Expr
 * arguments, while onTableBody delivers a whole table declaration in one call.
 */
package tordarex.sampl.parser;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;

public interface DeclAction {
	void onIndexing(Indexing indexing);
	void onBasicAttr(Token kw);
	void onUnaryAttr(Token op, Expr arg);
	void onSuffixAttr(int pos, Token suffix, Expr expr);
	void onArcAttr(Token kw, Expr ref, Expr expr);
	void onCoeffAttr(Token kw, Indexing indexing, Expr ref, Expr coeff);
	void onDistAttr(int distPos, Token kw, java.util.List<Expr> args, int rparenPos);
	void onEndAttrs();

	void onDeclExpr(int colonPos, Expr rhs);

	void onTableBody(
		Token inout, java.util.List<Expr> strings, Expr keySet, Direction direction,
		int lbracketPos, java.util.List<Expr> keyCols, int rbracketPos,
		Token keyInout, Expr inExpr, java.util.List<ColGroup> colGroups);

	void onProblemItems(int colonPos, java.util.List<Token> items);
}
