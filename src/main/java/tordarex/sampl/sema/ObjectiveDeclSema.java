/*
 * Checks an objective declaration and builds an ObjectiveDecl, typed OBJECTIVE from the start. Its
 * indexing must not include the scenario set. The body must be numeric, symbolic, variable or
 * expression typed, or a to-come net term. When a scenario set is in use, the body must be a sum
 * whose argument is a product with a probability parameter as one factor. The other factor,
 * re-wrapped over the sum's remaining indices, becomes the base expression.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class ObjectiveDeclSema extends DeclSema {
    private ObjectiveDecl decl;

    /**
     * True only when the expression refers to a ParameterDecl marked as a probability.
     */
    private static boolean isProbability(Expr e) {
        Referable decl = e.getTarget();
        return decl instanceof ParameterDecl && ((ParameterDecl)decl).isProbability();
    }

    /**
     * With a one-part indexing the bare factor is stored. With more parts, the scenario position
     * is recorded and the factor is wrapped in a new sum of the same kind and type, over the
     * indexing with the scenario set removed.
     */
    private void setBaseExpr(IteratedExpr iterExpr, Expr expr) {
        Indexing indexing = iterExpr.getIndexing();
        if (indexing.getNumParts() != 1) {
            checkScenarioIndex(indexing, false);
            expr = new IteratedExpr(iterExpr.getStart(), iterExpr.getType(),
                iterExpr.getKind(), indexing.copyWithoutScenarioSet(), expr);
        }
        decl.setBaseExpr(expr);
    }

    /**
     * For a sum over scenarios of p * cost, where p is a probability parameter, cost becomes the
     * base. For cost * p, the right factor is tried second and gives the same result. A bad
     * argument is reported at the argument, because e has been reassigned by then.
     */
    private boolean checkExpectation(Expr e) {
        IteratedExpr iterExpr = (e instanceof IteratedExpr) ? (IteratedExpr)e : null;
        if (iterExpr != null && iterExpr.getKind() == IteratedExpr.Kind.SUM) {
            e = iterExpr.getArg();
            BinaryExpr binExpr = (e instanceof BinaryExpr) ? (BinaryExpr)e : null;
            if (binExpr != null && binExpr.getKind() == BinaryExpr.Kind.MUL) {
                if (isProbability(binExpr.getLHS())) {
                    setBaseExpr(iterExpr, binExpr.getRHS());
                    return true;
                }
                if (isProbability(binExpr.getRHS())) {
                    setBaseExpr(iterExpr, binExpr.getLHS());
                    return true;
                }
            }
            sema.report(e, "Expected probability multiplier");
            return false;
        }
        sema.report(e, "Expected sum over scenario set");
        return false;
    }

    ObjectiveDeclSema(Sema sema, int pos, String name, boolean max) {
        super(sema);
        decl = new ObjectiveDecl(pos, name, max);
        // Set here so that an objective with no indexing still has the OBJECTIVE type.
        decl.setType(Types.OBJECTIVE);
    }

    @Override boolean needsScenarioConversion() {
        return true;
    }

    @Override ObjectiveDecl getDecl() {
        return decl;
    }

    @Override public void onIndexing(Indexing indexing) {
        if (!Sema.isValid(indexing))
            return;
        checkScenarioIndex(indexing, false);
        int scenarioPartIndex = indexing.getScenarioPartIndex();
        // The error is reported, but the indexing is still stored and the map type still set.
        if (scenarioPartIndex >= 0)
            sema.report(indexing.getPart(scenarioPartIndex),
                "Objective can't be indexed over scenario set");
        decl.setIndexing(indexing);
        decl.setType(MapType.get(indexing.getDimension(), Types.OBJECTIVE));
    }

    @Override public void onDeclExpr(int colonPos, Expr expr) {
        Type type = expr.getType();
        boolean isValid = false;
        if (type == Types.NUMERIC || type == Types.SYMBOLIC ||
                type == Types.VARIABLE || type == Types.EXPR) {
            isValid = true;
        }
        else if (expr instanceof NetExpr) {
            // Only a TO_COME net term is valid; a NET_OUT term falls through to the error below.
            isValid = ((NetExpr)expr).getKind() == NetExpr.Kind.TO_COME;
            if (isValid)
                decl.setToCome();
        }
        if (!isValid) {
            sema.report(expr, "Invalid objective expression");
            return;
        }
        // When scenarios are in use and the body is not in expectation form, the declaration is
        // left without an expression.
        if (sema.isScenariosetUsed() && !checkExpectation(expr))
            return;
        decl.setExpr(expr);
    }
}
