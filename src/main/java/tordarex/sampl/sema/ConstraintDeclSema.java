/*
 * Checks a constraint declaration as the parser reports its parts, and builds a ConstraintDecl
 * from them. Indexing gives the declaration a map-of-constraint type and records where the
 * scenario set sits in it. Suffix attributes are accepted, and 'robustness' marks the constraint
 * robust. The body is checked one side at a time: at most one net term may appear, and the outer
 * bounds of a double inequality must be constant. When a scenario set is in use, a non-robust
 * constraint must be indexed over it, unless it compares a probability or expectation with a
 * constant. The expression is stored only after every check passes.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

final class ConstraintDeclSema extends DeclSema {
    private ConstraintDecl decl;

    /**
     * Holds the one net term that checkSide found in the body, or null if there is none; a second
     * net term is rejected.
     */
    private Expr netExpr;
    /**
     * Set when a 'robustness' suffix is seen. It switches Sema into robust-expression mode in
     * onEndAttrs and removes the scenario-indexing requirement in onDeclExpr.
     */
    private boolean isRobust;

    /**
     * Accepts an arithmetic side, or a net expression if no earlier side was one, and records that
     * net expression in netExpr. Any other side is reported and returns false so the caller stops.
     */
    private boolean checkSide(Expr side) {
        if (Sema.isArithmetic(side))
            return true;
        if (side instanceof NetExpr) {
            if (netExpr != null) {
                sema.report(side, "Expected expression");
                return false;
            }
            netExpr = side;
            return true;
        }
        sema.report(side, "Type mismatch");
        return false;
    }

    /**
     * Used for the outer bounds of a double inequality. A net expression here gets the same
     * "Expected expression" message as a second net term.
     */
    private boolean checkConstSide(Expr side) {
        if (Sema.isConstArithmetic(side))
            return true;
        if (side instanceof NetExpr)
            sema.report(side, "Expected expression");
        else
            sema.report(side, "Expected constant arithmetic expression");
        return false;
    }

    private static boolean isProbabilityOrExpectation(Expr expr) {
        if (!(expr instanceof IteratedExpr))
            return false;
        IteratedExpr.Kind kind = ((IteratedExpr)expr).getKind();
        return kind == IteratedExpr.Kind.PROBABILITY || kind == IteratedExpr.Kind.EXPECTATION;
    }

    ConstraintDeclSema(Sema sema, int pos, String name, boolean node) {
        super(sema);
        decl = new ConstraintDecl(pos, name, node);
    }

    @Override boolean needsScenarioConversion() {
        return true;
    }

    @Override ConstraintDecl getDecl() {
        return decl;
    }

    @Override public void onIndexing(Indexing indexing) {
        if (!Sema.isValid(indexing))
            return;
        // Passing false allows parts that are not scenario sets; the call only records where the
        // scenario part sits.
        checkScenarioIndex(indexing, false);
        decl.setIndexing(indexing);
        // A constraint indexed over a two-dimensional indexing gets a two-dimensional map type
        // whose values are CONSTRAINT.
        decl.setType(MapType.get(indexing.getDimension(), Types.CONSTRAINT));
    }

    @Override public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
        SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
        if (attr == null)
            return;
        // Reads the indexing, so the check depends on onIndexing having run before the attributes.
        // If the indexing includes the scenario set, the error is reported, but the constraint is
        // still marked robust and the attribute is still added.
        if (attr.getSuffix().toString().equals("robustness")) {
            Indexing indexing = decl.getIndexing();
            if (indexing != null && indexing.hasScenarioIndex()) {
                sema.report(suffix.getStartPosition(),
                    "Suffix 'robustness' can't be used with scenario indexing");
            }
            isRobust = true;
        }
        decl.addAttr(attr);
    }

    @Override public void onEndAttrs() {
        if (isRobust)
            sema.enterRobustConstraintExpr();
    }

    @Override public void onDeclExpr(int colonPos, Expr expr) {
        // An alldiff or counting expression leaves the method at once, with no side checks, no net
        // handling and no call to setExpr.
        if (expr instanceof IteratedExpr) {
            IteratedExpr iExpr = (IteratedExpr)expr;
            if (iExpr.getKind() == IteratedExpr.Kind.ALLDIFF ||
                    iExpr.getKind() == IteratedExpr.Kind.COUNTING)
                return;
        }
        // An implication skips the side checks and goes straight to the net and scenario steps.
        if (!(expr instanceof ImplicationExpr)) {
            if (expr instanceof BinaryExpr) {
                BinaryExpr binExpr = (BinaryExpr)expr;
                // Because || short-circuits, the right side is checked only if the left side
                // passes. A net term on the left is recorded first, so a net term on the right is
                // then rejected as a second one.
                if (!checkSide(binExpr.getLHS()) || !checkSide(binExpr.getRHS()))
                    return;
            }
            else if (expr instanceof DoubleInequalityExpr) {
                DoubleInequalityExpr die = (DoubleInequalityExpr)expr;
                // Only the middle term may hold a net expression; both bounds must be constant
                // arithmetic.
                if (!checkConstSide(die.getLHS()) || !checkSide(die.getMid()) ||
                     !checkConstSide(die.getRHS()))
                    return;
            }
            else {
                sema.report(expr, "Invalid constraint expression");
                return;
            }
        }
        // NET_OUT marks the declaration net-out; any other net kind marks it to-come.
        if (netExpr != null) {
            if (((NetExpr)netExpr).getKind() == NetExpr.Kind.NET_OUT)
                decl.setNetOut();
            else
                decl.setToCome();
        }
        // A robust constraint, or one already indexed over the scenario set, skips this
        // requirement.
        if (!isRobust && sema.isScenariosetUsed()) {
            Indexing indexing = decl.getIndexing();
            if (indexing == null || !indexing.hasScenarioIndex()) {
                boolean needScenarioIndex = true;
                if (expr instanceof BinaryExpr) {
                    BinaryExpr binExpr = (BinaryExpr)expr;
                    Expr lhs = binExpr.getLHS();
                    Expr rhs = binExpr.getRHS();
                    // The left side is tried first. If it is a probability or expectation, the
                    // right side must be constant; if that check fails, the method returns without
                    // storing the expression.
                    if (isProbabilityOrExpectation(lhs)) {
                        if (!sema.expectConstArithmeticExpr(rhs))
                            return;
                        needScenarioIndex = false;
                    }
                    else if (isProbabilityOrExpectation(rhs)) {
                        if (!sema.expectConstArithmeticExpr(lhs))
                            return;
                        needScenarioIndex = false;
                    }
                }
                if (needScenarioIndex) {
                    sema.report(decl.getStart(),
                        "Stochastic constraint is not indexed over scenario set");
                    return;
                }
            }
        }
        decl.setExpr(expr);
    }
}
