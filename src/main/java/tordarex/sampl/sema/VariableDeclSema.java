/*
 * Checks the attributes of a variable or arc declaration and adds each valid one to a
 * VariableDecl. The flags hasLower, hasUpper and hasInit are shared across onUnaryAttr calls, so
 * each bound side and the initializer can be given only once; an = bound takes both sides.
 * Indexing turns the type into a map over variables. Suffix, arc and coefficient attributes are
 * checked against the declarations they refer to.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ArcAttr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.CoeffAttr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

/**
 * Provides semantic analysis for variables.
 */
final class VariableDeclSema extends DeclSema {
  /** Provides access to the AST. */
  private VariableDecl decl;

  /**
   * Indicates that we've added a bound which defines the lower bound of
   * the variable.
   */
  private boolean hasLower;

  /**
   * Indicates that we've added a bound which defines the upper bound of
   * the variable.
   */
  private boolean hasUpper;

  /** Indicates that the variable has an initializer. */
  private boolean hasInit;

  /**
   * The := and default attributes share this one flag, so a variable can have only one of them.
   * The flag is set before the expression check, so a second initializer is reported even if the
   * first was invalid.
   */
  private boolean checkInitializer(Token op, Expr arg) {
    if (hasInit) {
      report(op, "Multiple initializers");
      return false;
    }
    hasInit = true;
    return sema.expectConstArithmeticExpr(arg);
  }

  VariableDeclSema(Sema sema, int pos, String name, boolean arc) {
    super(sema);
    this.decl = new VariableDecl(pos, name, arc);
  }

  @Override
  boolean needsScenarioConversion() {
    return true;
  }

  @Override
  VariableDecl getDecl() {
    return decl;
  }

  @Override
  public void onIndexing(Indexing indexing) {
    // An invalid indexing is dropped, leaving the variable unindexed and its type not set by this
    // method.
    if (!Sema.isValid(indexing)) {
      return;
    }
    checkScenarioIndex(indexing, false);
    decl.setIndexing(indexing);
    decl.setType(MapType.get(indexing.getDimension(), Types.VARIABLE));
  }

  @Override
  public void onBasicAttr(Token keyword) {
    BasicAttr.Kind kind;
    switch (keyword.getKind()) {
    case KW_binary:
    case KW_logical:
      kind = BasicAttr.Kind.BINARY;
      break;
    case KW_integer:
      kind = BasicAttr.Kind.INTEGER;
      break;
    default:
      reportInvalidAttr(keyword);
      return;
    }
    decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    UnaryAttr.Kind kind;
    switch (op.getKind()) {
    case LESS_EQUAL:
      // <= expr
      if (hasUpper) {
        report(op, "Multiple bounds");
        return;
      }
      // The flag is set before the expression is checked, so even a rejected bound blocks a second
      // <= bound.
      hasUpper = true;
      if (!sema.expectConstArithmeticExpr(arg)) {
        return;
      }
      kind = UnaryAttr.Kind.LE;
      break;
    case EQUAL:
    case EQUAL_EQUAL:
      // = expr
      if (!hasLower && !hasUpper) {
        hasUpper = true;
        hasLower = true;
        if (!sema.expectArithmeticExpr(arg)) {
          return;
        }
        kind = UnaryAttr.Kind.EQ;
        break;
      }
      report(op, "Multiple bounds");
      return;
    case GREATER_EQUAL:
      // >= expr
      if (hasLower) {
        report(op, "Multiple bounds");
        return;
      }
      hasLower = true;
      if (!sema.expectConstArithmeticExpr(arg)) {
        return;
      }
      kind = UnaryAttr.Kind.GE;
      break;
    case COLON_EQUAL:
      // := expr
      if (!checkInitializer(op, arg)) {
        return;
      }
      kind = UnaryAttr.Kind.ASSIGN;
      break;
    case KW_default:
      // default expr
      if (!checkInitializer(op, arg)) {
        return;
      }
      kind = UnaryAttr.Kind.DEFAULT;
      break;
    case KW_in:
      // in set
      if (!expectSingleDimenSet(arg)) {
        return;
      }
      kind = UnaryAttr.Kind.IN;
      break;
    default:
      reportInvalidAttr(op);
      return;
    }
    decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
  }

  @Override
  public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
    SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
    if (attr == null) {
      return;
    }
    // A suffix that resolved without error can still be limited to other kinds of declarations.
    if (!attr.getSuffix().supports(decl)) {
      report(suffix, "Suffix '%s' can't be applied to variable", suffix.getIdentifier());
      return;
    }
    decl.addAttr(attr);
  }

  @Override
  public void onArcAttr(Token keyword, Expr ref, Expr expr) {
    assert (keyword.is(TokenKind.KW_from) || keyword.is(TokenKind.KW_to));
    // from and to attributes are only valid when the variable was declared as an arc.
    if (!decl.isArc()) {
      reportInvalidAttr(keyword);
      return;
    }
    ConstraintDecl conDecl = null;
    if (ref.getType() == Types.CONSTRAINT) {
      conDecl = (ConstraintDecl) ref.getTarget();
    }
    // The reference must be a constraint declared as a node; a non-constraint leaves conDecl null
    // and gets the same report.
    if (conDecl == null || !conDecl.isNode()) {
      sema.report(ref, "Expected node");
      return;
    }
    if (expr != null && !sema.expectConstArithmeticExpr(expr)) {
      return;
    }
    decl.addAttr(new ArcAttr(keyword.getStartPosition(),
                             keyword.is(TokenKind.KW_to),
                             ref, expr));
  }

  @Override
  public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
    CoeffAttr.Kind kind;
    if (keyword.is(TokenKind.KW_obj)) {
      // obj.Name[indexing] '=' arith-expr
      if (ref.getType() != Types.OBJECTIVE) {
        sema.report(ref, "Expected objective");
        return;
      }
      ObjectiveDecl objDecl = (ObjectiveDecl) ref.getTarget();
      // An objective that already has an expression needs to_come before coefficients are added to
      // it; this is reported, but the attribute is still added.
      if (objDecl.getExpr() != null && !objDecl.hasToCome()) {
        sema.report(ref, "'to_come' not specified for '%s'",
                    objDecl.getName());
      }
      kind = CoeffAttr.Kind.OBJ;
    } else {
      assert (keyword.is(TokenKind.KW_coeff) || keyword.is(TokenKind.KW_cover));
      // coeff.Name[indexing] arith-expr
      // coeff.Name[indexing]
      ConstraintDecl conDecl = null;
      if (ref.getType() == Types.CONSTRAINT) {
        conDecl = (ConstraintDecl) ref.getTarget();
      }
      // coeff and cover need an ordinary constraint, not a node, and it must have to_come; a
      // missing to_come is reported but doesn't stop the attribute.
      if (conDecl == null || conDecl.isNode()) {
        sema.report(ref, "Expected constraint");
        return;
      }
      if (!conDecl.hasToCome()) {
        sema.report(ref, "'to_come' not specified for '%s'",
                    conDecl.getName());
      }
      kind = CoeffAttr.Kind.COEFF;
    }
    if (coeff != null) {
      if (!sema.expectArithmeticExpr(coeff)) {
        return;
      }
      // The coefficient is marked numeric once it passes the arithmetic check.
      coeff.setType(Types.NUMERIC);
    }
    decl.addAttr(new CoeffAttr(keyword.getStartPosition(),
                               kind,
                               indexing,
                               ref,
                               coeff));
  }
}
