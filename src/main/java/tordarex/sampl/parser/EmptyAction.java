/*
 * Do-nothing implementation of both Action and DeclAction, usable as a base class that overrides
 * only the callbacks it needs. Expression callbacks yield the shared Expr.INVALID except
 * onKeyColSpec, which yields null; statement, option and column callbacks yield null, isIndex
 * answers true, and void callbacks ignore their arguments. A subclass overriding only some methods
 * therefore still receives INVALID or null children from the rest.
 */
package tordarex.sampl.parser;

import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;

public class EmptyAction implements Action, DeclAction {
	@Override public void onSourceStart(Source s) {}
	@Override public void onSourceEnd() {}

	/**
	 * Returning this routes every declaration's parts to this instance's own DeclAction methods,
	 * so a subclass can handle declarations by overriding them without creating a separate object.
	 */
	@Override public DeclAction onDecl(DeclKind declKind, Token start, Token name, Token alias) {
		return this;
	}
	/**
	 * The throws clause is kept, so subclasses may throw SAMPLException here.
	 */
	@Override public void onDeclEnd(int semiPos) throws SAMPLException {}

	@Override public void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos) {}

	/**
	 * No throws clause, unlike Action.onNumericLiteral: a subclass of EmptyAction overriding this
	 * cannot declare SAMPLException, because an override may not add checked exceptions. The same
	 * holds for onIncludeStmt, onSetDataStart and both onDataStart forms.
	 */
	@Override public Expr onNumericLiteral(Token data) {
		return Expr.INVALID;
	}
	@Override public Expr onStringLiteral(Token data) {
		return Expr.INVALID;
	}
	@Override public Expr onStringLiteral(java.util.List<Token> strings) {
		return Expr.INVALID;
	}
	/**
	 * Members are not read, so an empty and a non-empty set literal give the same INVALID result.
	 */
	@Override public Expr onSetLiteral(int lbracePos, java.util.List<Expr> members, int rbracePos) {
		return Expr.INVALID;
	}
	/**
	 * refKind is ignored, so table, column and plain references all come back alike.
	 */
	@Override public Expr onReference(Token ref, ReferenceKind refKind) {
		return Expr.INVALID;
	}
	@Override public Expr onSubscriptExpr(Token id, java.util.List<Expr> subscripts, int rbracketPos, boolean isTableName) {
		return Expr.INVALID;
	}
	@Override public Expr onSuffixExpr(Expr ref, Token suffix) {
		return Expr.INVALID;
	}
	@Override public Expr onCallExpr(Token id, java.util.List<Expr> args, int rparenPos) {
		return Expr.INVALID;
	}
	@Override public Expr onParenExpr(int lparenPos, java.util.List<Expr> expr, int rparenPos) {
		return Expr.INVALID;
	}
	@Override public Expr onUnaryExpr(Token op, Expr arg) {
		return Expr.INVALID;
	}
	@Override public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean negated) {
		return Expr.INVALID;
	}
	@Override public Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr) {
		return Expr.INVALID;
	}
	@Override public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) {
		return Expr.INVALID;
	}
	@Override public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) {
		return Expr.INVALID;
	}
	@Override public Expr onIndexedExpr(Indexing indexing, Expr expr) {
		return Expr.INVALID;
	}
	/**
	 * Answers true even for Expr.INVALID, so a caller asking this class never gets a refusal,
	 * while onIndex still returns INVALID.
	 */
	@Override public boolean isIndex(Expr expr) {
		return true;
	}
	@Override public Expr onIndex(Expr expr) {
		return Expr.INVALID;
	}

	/**
	 * No scope state is kept, so unbalanced enter and leave calls go unnoticed.
	 */
	@Override public void enterScope() {}
	@Override public void leaveScope() {}
	/**
	 * Returns Expr.INVALID for an Indexing result, which compiles only because that sentinel's
	 * static type is assignable to Indexing.
	 */
	@Override public Indexing onIndexingExpr(int lbrace, java.util.List<Expr> indexes, Expr booleanExpr, int rbrace) {
		return Expr.INVALID;
	}
	@Override public Expr onConditionalExpr(int ifPos, Expr condition, Expr thenExpr, Expr elseExpr) {
		return Expr.INVALID;
	}
	@Override public Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs) {
		return Expr.INVALID;
	}
	@Override public Expr onPiecewiseLinearExpr(int lessLessPos, java.util.List<Expr> breakpoints, java.util.List<Expr> slopes, int greaterGreaterPos, Expr expr) {
		return Expr.INVALID;
	}
	@Override public Expr onNetExpr(Token keyword, Token op, Expr expr) {
		return Expr.INVALID;
	}

	/**
	 * Top-level statements are discarded; the throws clause stays so subclasses can raise
	 * SAMPLException.
	 */
	@Override public void onTopLevelStmt(Stmt stmt) throws SAMPLException {}
	/**
	 * Statements come back as null rather than a sentinel, so a subclass overriding onCompoundStmt
	 * or onIfStmt but not the inner statement kinds may receive null elements or branches.
	 */
	@Override public Stmt onEmptyStmt(Token semi) { return null; }
	@Override public Stmt onJumpStmt(Token kw, Token id, int semiPos) { return null; }
	@Override public Stmt onBasicStmt(Token kw, Expr expr, Expr filename, int semiPos) { return null; }
	@Override public Stmt onIncludeStmt(Token tok, Expr file, Token semi) { return null; }
	@Override public Option onOption(Token name, Token option, Expr value) { return null; }

	@Override public Stmt onOptionStmt(int optionPos, java.util.List<Option> options, int semiPos) { return null; }
	@Override public Stmt onCheckStmt(int checkPos, int semiPos) { return null; }

	@Override public Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) { return null; }
	@Override public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) { return null; }

	@Override public Stmt onIfStmt(int ifPos, Expr cond, Stmt thenStmt, Stmt elseStmt) { return null; }

	/**
	 * Loop ids are ignored and nothing pairs start with end calls.
	 */
	@Override public void onLoopStart(Token id) {}
	@Override public void onLoopEnd() {}

	@Override public Stmt onForStmt(int forPos, Indexing indexing, Stmt stmt) { return null; }
	@Override public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt stmt, Condition post, int semiPos) { return null; }
	@Override public Stmt onCompoundStmt(int lbracePos, java.util.List<Stmt> stmts, int rbracePos) { return null; }

	@Override public Stmt onIOStmt(Token kw, Indexing indexing, java.util.List<Expr> items, Redirection red, int semiPos) { return null; }
	@Override public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) { return null; }
	@Override public Stmt onTableIOStmt(Token kw, int tablePos, Expr expr, int semiPos) { return null; }
	/**
	 * Data callbacks keep no state between start and end; subscripts and token lists are never
	 * read.
	 */
	@Override public void onSetDataStart(int setPos, Token name, Subscript sub) {}
	@Override public void onDataStart(Token kw, Token name, Token defaultValue) {}
	@Override public void onDataStart(Token kw, Token defaultValue, Token setName, java.util.List<Token> paramNames) {}
	@Override public void onObjectList(java.util.List<Token> objects) {}
	@Override public void onTableHeader(int trPos, int colonPos, java.util.List<Token> colnames) {}
	@Override public void onRowList(int colonEqualPos, java.util.List<Token> coords) {}
	@Override public void onSetTemplate(int lparenPos, java.util.List<Token> dims, int rparenPos) {}
	@Override public void onParamTemplate(int lbracketPos, java.util.List<Token> dims, int rbracketPos) {}
	/**
	 * Keeps SAMPLException so a subclass can reject a data section when it closes.
	 */
	@Override public void onDataEnd(int semiPos) throws SAMPLException {}

	/**
	 * All DeclAction methods are no-ops, so a declaration's indexing, attributes and bodies are
	 * dropped.
	 */
	@Override public void onIndexing(Indexing indexing) {}
	@Override public void onBasicAttr(Token kw) {}
	@Override public void onUnaryAttr(Token op, Expr arg) {}
	@Override public void onSuffixAttr(int pos, Token suffix, Expr expr) {}
	@Override public void onArcAttr(Token kw, Expr ref, Expr expr) {}
	@Override public void onCoeffAttr(Token kw, Indexing indexing, Expr ref, Expr coeff) {}
	@Override public void onDistAttr(int distPos, Token kw, java.util.List<Expr> args, int rparenPos) {}
	@Override public void onEndAttrs() {}

	@Override public void onDeclExpr(int colonPos, Expr rhs) {}

	@Override public void onTableBody(Token inout, java.util.List<Expr> strings, Expr keySet, Direction direction, int lbracketPos, java.util.List<Expr> keyCols, int rbracketPos, Token keyInout, Expr inExpr, java.util.List<ColGroup> colGroups) {}
	/**
	 * Returns null, so onTableBody can receive colGroups holding nulls when this is not
	 * overridden.
	 */
	@Override public ColGroup onColumn(Indexing indexing, Expr expr, Token colname, Token inout) { return null; }
	/**
	 * Unlike the other Expr callbacks this returns null, not Expr.INVALID.
	 */
	@Override public Expr onKeyColSpec(Token index, Token colname) { return null; }
	@Override public void onProblemItems(int colonPos, java.util.List<Token> items) {}
}
