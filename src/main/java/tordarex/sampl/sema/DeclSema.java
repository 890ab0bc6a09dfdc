/*
 * Base class for per-declaration semantic checkers that the parser drives through DeclAction
 * callbacks. By default every attribute callback reports the attribute as invalid, and body
 * expressions and table bodies are ignored, so each subclass overrides only what its declaration
 * allows. Shared helpers report errors, check one-dimensional set arguments, find the scenario-set
 * part of an indexing and validate suffix assignments. Subclasses return the Decl they build
 * through getDecl, and may fix a type or ask for scenario conversion.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.DeclAction;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

abstract class DeclSema implements DeclAction {
    /**
     * The shared analyzer through which every error in this class is reported.
     */
    Sema sema;

    /**
     * Set only by report and reportInvalidAttr; direct sema.report calls, including those in
     * expectSingleDimenSet, leave it unchanged.
     */
    boolean hasErrors;

    final void report(Token token, String message, Object... args) {
        hasErrors = true;
        sema.report(token.getStartPosition(), message, args);
    }

    final void reportInvalidAttr(int pos, TokenKind kind) {
        hasErrors = true;
        sema.report(pos, "The attribute '%s' is invalid in this declaration", kind);
    }

    final void reportInvalidAttr(Token op) {
        reportInvalidAttr(op.getStartPosition(), op.getKind());
    }

    /**
     * Checks the type first and the dimension second, so a two-dimensional set gets "Dimension
     * mismatch" and a non-set gets "Type mismatch". Neither error sets hasErrors.
     */
    final boolean expectSingleDimenSet(Expr e) {
        Type type = e.getType();
        if (!(type instanceof SetType)) {
            sema.report(e, "Type mismatch");
            return false;
        }
        if (type.getDimension() != 1) {
            sema.report(e, "Dimension mismatch");
            return false;
        }
        return true;
    }

    /**
     * Finds the indexing part whose index set refers to a scenario set. It records that part's
     * position and the flat index position where it starts. When probability is true, each part
     * that is not a scenario set is reported. If several parts are scenario sets, the last one
     * wins.
     */
    final void checkScenarioIndex(Indexing indexing, boolean probability) {
        int scenarioPartIndex = -1;
        List<Expr> parts = indexing.getParts();
        for (int i = 0; i < parts.size(); i++) {
            Expr part = parts.get(i);
            Referable decl = Sema.getIndexSetExpr(part).getTarget();
            // The cast assumes that any non-null target of an index set expression is a SetDecl.
            if (decl != null && ((SetDecl)decl).isScenarioSet())
                scenarioPartIndex = i;
            else if (probability)
                sema.report(part, "Probability parameter can only be indexed over scenario set");
        }
        if (scenarioPartIndex != -1) {
            // Adds up the dimensions of the earlier parts. For example, parts of dimension 2 and 1
            // before a scenario part at position 2 give a sub-index of 3.
            int scenarioSubIndex = 0;
            for (int i = 0; i < scenarioPartIndex; i++)
                scenarioSubIndex += parts.get(i).getDimension();
            indexing.setScenarioIndices(scenarioPartIndex, scenarioSubIndex);
        }
    }

    /**
     * Returns null without any new report when the expression's type is UNKNOWN. Otherwise the
     * suffix must exist and be assignable, and its value must be constant arithmetic; each failure
     * returns null.
     */
    final SuffixAttr handleSuffixAttr(int suffixKWPos, Token name, Expr expr) {
        if (expr.getType() == Types.UNKNOWN)
            return null;
        Identifier id = name.getIdentifier();
        Suffix suffix = sema.findSuffix(id.toString());
        if (suffix == null) {
            report(name, "Unknown suffix '%s'", id);
            return null;
        }
        if (!suffix.isAssignable()) {
            report(name, "Suffix '%s' is not assignable", id);
            return null;
        }
        if (!sema.expectConstArithmeticExpr(expr))
            return null;
        return new SuffixAttr(suffixKWPos, id, suffix, expr);
    }

    DeclSema(Sema sema) {
        this.sema = sema;
    }

    boolean hasErrors() {
        return hasErrors;
    }

    /**
     * Subclasses return true when their declaration takes part in scenario conversion.
     */
    boolean needsScenarioConversion() {
        return false;
    }

    abstract Decl getDecl();

    /**
     * Null means there is no type to fix; ParameterDeclSema overrides this to infer one.
     */
    Type fixType() {
        return null;
    }

    /**
     * The attribute callbacks below reject their attribute unless a subclass overrides them.
     */
    @Override public void onBasicAttr(Token keyword) {
        reportInvalidAttr(keyword);
    }

    @Override public void onUnaryAttr(Token op, Expr arg) {
        reportInvalidAttr(op);
    }

    @Override public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
        reportInvalidAttr(suffixKWPos, TokenKind.KW_suffix);
    }

    @Override public void onArcAttr(Token keyword, Expr ref, Expr expr) {
        reportInvalidAttr(keyword);
    }

    @Override public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
        reportInvalidAttr(keyword);
    }

    @Override public void onDistAttr(int distPos, Token name, List<Expr> args, int rparenPos) {
        reportInvalidAttr(distPos, TokenKind.KW_dist);
    }

    @Override public void onEndAttrs() {
    }

    @Override public void onDeclExpr(int colonPos, Expr expr) {
    }

    @Override public void onTableBody(
            Token inoutKW, List<Expr> tables, Expr driver,
            Direction dir, int lbracketPos, List<Expr> fields, int rbracketPos,
            Token inKW, Expr setExpr, List<ColGroup> colGroups) {
    }

    /**
     * Problem items are not expected to reach a declaration checker; with assertions disabled this
     * does nothing.
     */
    @Override public void onProblemItems(int colonPos, List<Token> items) {
        assert(false);
    }
}
