/*
 * Callback contract through which a parser hands each recognised construct to an implementation
 * that builds the result. Composite expression callbacks take child Exprs the implementation
 * already returned and give back a new Expr, so trees are assembled bottom-up; statement callbacks
 * do the same with Stmt. A declaration begins with onDecl, whose returned DeclAction receives that
 * declaration's parts, and ends with onDeclEnd. Sources, scopes, loops and data sections each have
 * a start and an end callback.
 */
package tordarex.sampl.parser;

import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;

public interface Action {
	void onSourceStart(Source source);
	void onSourceEnd();

	/**
	 * The returned DeclAction, which may be this same object as in EmptyAction, receives the
	 * indexing, attribute and body callbacks for this declaration.
	 */
	DeclAction onDecl(DeclKind declKind, Token start, Token name, Token alias);
	/**
	 * Only onDeclEnd, onNumericLiteral, onTopLevelStmt, onIncludeStmt, onSetDataStart, both
	 * onDataStart forms and onDataEnd declare SAMPLException; any other callback must report
	 * problems without a checked exception.
	 */
	void onDeclEnd(int semiPos) throws SAMPLException;

	void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos);

	ColGroup onColumn(Indexing indexing, Expr expr, Token colname, Token inout);
	Expr onKeyColSpec(Token index, Token colname);

	Expr onNumericLiteral(Token data) throws SAMPLException;
	Expr onStringLiteral(Token data);
	/**
	 * Overload taking a list of string tokens instead of the single token of the form above.
	 */
	Expr onStringLiteral(java.util.List<Token> strings);
	Expr onSetLiteral(int lbracePos, java.util.List<Expr> members, int rbracePos);
	Expr onReference(Token ref, ReferenceKind refKind);
	Expr onSubscriptExpr(Token id, java.util.List<Expr> subscripts, int rbracketPos, boolean isTableName);
	Expr onSuffixExpr(Expr ref, Token suffix);
	Expr onCallExpr(Token id, java.util.List<Expr> args, int rparenPos);
	Expr onParenExpr(int lparenPos, java.util.List<Expr> expr, int rparenPos);
	Expr onUnaryExpr(Token op, Expr arg);
	Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean negated);
	Expr onRangeExpr(Expr lhs, Expr rhs, Expr by);
	Expr onIteratedExpr(Token op, Indexing indexing, Expr arg);
	Expr onIndexedExpr(Indexing indexing, Expr expr);
	/**
	 * isIndex asks the implementation about an expression it already built, so the answer depends
	 * on its own Expr types; EmptyAction answers true for all.
	 */
	boolean isIndex(Expr expr);
	Expr onIndex(Expr expr);

	/**
	 * Neither takes an argument, so an implementation that tracks names per scope must keep its
	 * own stack of scopes.
	 */
	void enterScope();
	void leaveScope();
	Indexing onIndexingExpr(int lbrace, java.util.List<Expr> indexes, Expr booleanExpr, int rbrace);
	Expr onConditionalExpr(int ifPos, Expr condition, Expr thenExpr, Expr elseExpr);
	Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr);
	Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs);
	Expr onPiecewiseLinearExpr(int lessLessPos, java.util.List<Expr> breakpoints, java.util.List<Expr> slopes, int greaterGreaterPos, Expr expr);
	Expr onNetExpr(Token keyword, Token op, Expr expr);

	void onTopLevelStmt(Stmt stmt) throws SAMPLException;
	Stmt onEmptyStmt(Token semi);
	Stmt onJumpStmt(Token kw, Token id, int semiPos);
	Stmt onBasicStmt(Token kw, Expr expr, Expr filename, int semiPos);
	Stmt onIncludeStmt(Token tok, Expr file, Token semi) throws SAMPLException;
	Option onOption(Token name, Token option, Expr value);

	Stmt onOptionStmt(int optionPos, java.util.List<Option> options, int semiPos);
	Stmt onCheckStmt(int checkPos, int semiPos);

	Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos);
	Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos);

	Stmt onIfStmt(int ifPos, Expr cond, Stmt thenStmt, Stmt elseStmt);

	/**
	 * onLoopStart gets the loop's id token while onLoopEnd gets none, so an implementation can
	 * only match them by nesting.
	 */
	void onLoopStart(Token id);
	void onLoopEnd();

	Stmt onForStmt(int forPos, Indexing indexing, Stmt stmt);
	Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt stmt, Condition post, int semiPos);
	Stmt onCompoundStmt(int lbracePos, java.util.List<Stmt> stmts, int rbracePos);

	Stmt onIOStmt(Token kw, Indexing indexing, java.util.List<Expr> items, Redirection red, int semiPos);
	Stmt onProblemStmt(int problemPos, Expr ref, int semiPos);
	Stmt onTableIOStmt(Token kw, int tablePos, Expr expr, int semiPos);
	void onSetDataStart(int setPos, Token name, Subscript sub) throws SAMPLException;
	void onDataStart(Token kw, Token name, Token defaultValue) throws SAMPLException;
	void onDataStart(Token kw, Token defaultValue, Token setName, java.util.List<Token> paramNames) throws SAMPLException;
	/**
	 * These data callbacks pass raw Token lists rather than Exprs, leaving conversion of data
	 * values to the implementation.
	 */
	void onObjectList(java.util.List<Token> objects);
	void onTableHeader(int trPos, int colonPos, java.util.List<Token> colnames);
	void onRowList(int colonEqualPos, java.util.List<Token> coords);
	void onSetTemplate(int lparenPos, java.util.List<Token> dims, int rparenPos);
	void onParamTemplate(int lbracketPos, java.util.List<Token> dims, int rbracketPos);
	void onDataEnd(int semiPos) throws SAMPLException;

	/**
	 * Bracketed subscript for onSetDataStart: both bracket positions and the item tokens between
	 * them, set through public fields since there is no constructor.
	 */
	static class Subscript {
		public int lbracketPos;
		public java.util.List<Token> items;
		public int rbracketPos;
	}

	/**
	 * Redirection for onIOStmt; the package-private constructor sets only operator and position,
	 * so filename stays null until assigned.
	 */
	static class Redirection {
		/**
		 * Named after the TokenKind constants LESS, GREATER and GREATER_GREATER.
		 */
		public enum Op { LESS, GREATER, GREATER_GREATER };

		public int opPos;
		public Op op;
		public Expr filename;

		Redirection(int pos, Op o) {
			opPos = pos;
			op = o;
		}
	}

	/**
	 * Passed to onReference to say which kind of reference is being handled.
	 */
	static enum ReferenceKind { DEFAULT, ALLOW_INDEX, TABLE_NAME, COLUMN_NAME };
}
