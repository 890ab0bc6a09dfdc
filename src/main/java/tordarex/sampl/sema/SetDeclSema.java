/*
 * Collects the attributes of a set or scenarioset declaration into a SetDecl and derives its type.
 * The attribute callbacks share dimen, which is fixed by the first attribute that implies a
 * dimension and checked by setDimen against every later one. They also share hasInitializer, which
 * allows a single initializing attribute. onEndAttrs then calls fixType to build the final type
 * from dimen and any indexing.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

/**
 * Provides semantic analysis for sets.
 */
final class SetDeclSema extends DeclSema {
  /** Provides access to the AST. */
  private SetDecl decl;

  /**
   * The current dimension of the set.
   * <p/>
   * Once we add an attribute, we can determine the dimension of the set, which
   * must stay the same for all of the attributes.
   */
  private int dimen;

  /**
   * Set once an =, ==, := or default attribute with a set-typed argument is recorded.
   */
  private boolean hasInitializer;

  /**
   * Accepts newDimen when no dimension is fixed yet or it matches; e.g. with dimen 2, a new
   * dimension of 3 reports a mismatch and returns false. A scenarioset only ever accepts 1.
   */
  private boolean setDimen(int newDimen, Token op) {
    if (dimen != 0 && dimen != newDimen) {
      report(op, "Dimension mismatch");
      return false;
    }
    if (newDimen != 1 && decl.isScenarioSet()) {
      report(op, "Scenarioset must be 1-dimensional");
      return false;
    }
    dimen = newDimen;
    return true;
  }

  SetDeclSema(Sema sema, int pos, String name, boolean isScenarioset) {
    super(sema);
    this.decl = new SetDecl(pos, name, isScenarioset);
    dimen = 0;
    hasInitializer = false;
  }

  @Override
  SetDecl getDecl() {
    return decl;
  }

  @Override
  Type fixType() {
    Type type = decl.getType();
    if (type != null) {
      return type;
    }
    // With no attribute fixing a dimension the set defaults to 1; e.g. dimen 3 with a
    // 2-dimensional indexing gives a map of 2 dimensions over 3-dimensional sets. A type already
    // set is returned unchanged, so repeated calls are harmless.
    type = SetType.get(dimen != 0 ? dimen : 1);
    Indexing indexing = decl.getIndexing();
    if (indexing != null) {
      type = MapType.get(indexing.getDimension(), type);
    }
    decl.setType(type);
    return type;
  }

  @Override
  public void onIndexing(Indexing indexing) {
    if (decl.isScenarioSet()) {
      sema.report(indexing, "Scenarioset can't have indexing");
    } else {
      decl.setIndexing(indexing);
    }
  }

  @Override
  public void onBasicAttr(Token keyword) {
    if (!keyword.is(TokenKind.KW_ordered) && !keyword.is(TokenKind.KW_circular)) {
      reportInvalidAttr(keyword);
      return;
    }
    // ordered and circular only apply to 1-dimensional sets, so they fix or check dimension 1.
    if (!setDimen(1, keyword)) {
      return;
    }
    if (keyword.is(TokenKind.KW_ordered)) {
      decl.setOrdered();
    } else if (keyword.is(TokenKind.KW_circular)) {
      decl.setCircular();
    }
    decl.addAttr(new BasicAttr(keyword.getStartPosition(),
        keyword.is(TokenKind.KW_circular) ? BasicAttr.Kind.CIRCULAR : BasicAttr.Kind.ORDERED));
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    UnaryAttr.Kind kind;
    int newDimen;
    if (op.is(TokenKind.KW_dimen)) {
      kind = UnaryAttr.Kind.DIMEN;
      newDimen = 0;
      // Only a numeric literal can give the dimension; any other expression leaves 0 and is
      // reported below, and a literal such as 2.7 is truncated to 2 by the cast.
      if (arg instanceof NumericLiteral) {
        newDimen = (int) ((NumericLiteral) arg).getValue();
      }
      if (newDimen <= 0) {
        sema.report(arg, "Dimension is not a positive integer");
        return;
      }
    } else {
      boolean isInitializer = false;
      switch (op.getKind()) {
        case EQUAL:
        case EQUAL_EQUAL:
          kind = UnaryAttr.Kind.EQ;
          isInitializer = true;
          break;

        case COLON_EQUAL:
          kind = UnaryAttr.Kind.ASSIGN;
          isInitializer = true;
          break;

        case KW_default:
          kind = UnaryAttr.Kind.DEFAULT;
          isInitializer = true;
          break;

        case KW_in:
          kind = UnaryAttr.Kind.IN;
          break;

        case KW_within:
          kind = UnaryAttr.Kind.WITHIN;
          break;

        case KW_by:
          kind = UnaryAttr.Kind.WITHIN;
          break;

        default:
          reportInvalidAttr(op);
          return;
      }
      Type type = arg.getType();
      if (!(type instanceof SetType)) {
        if (type != Types.UNKNOWN) {
          sema.report(arg, "Type mismatch");
          return;
        }
        newDimen = dimen;
      } else {
        newDimen = ((SetType) type).getDimension();
        if (isInitializer) {
          if (hasInitializer) {
            report(op, "Multiple initializers");
            return;
          }
          hasInitializer = true;
        }
      }
    }
    // A dimension of 0 here means nothing has fixed it yet (an unknown-typed argument before any
    // dimension), so the attribute is added without the check.
    if (newDimen == 0 || setDimen(newDimen, op)) {
      decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
    }
  }

  @Override
  public void onEndAttrs() {
    fixType();
  }
}
