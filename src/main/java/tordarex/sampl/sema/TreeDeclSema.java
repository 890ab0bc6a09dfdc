/*
 * Checks the attributes of a tree declaration and stores the valid ones in a TreeDecl. Indexing is
 * always rejected. onUnaryAttr validates the argument for each tree keyword and sets hasTreeAttr.
 * onEndAttrs reports the tree when no tree attribute was given.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.TreeDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.Types;

/**
 * An instance of this class provides semantic analysis for
 * tree declarations.
 */
final class TreeDeclSema extends DeclSema {
  /** Provides access to the AST. */
  private TreeDecl decl;

  /**
   * True once a tree keyword was seen, even if its argument failed its check, so onEndAttrs
   * doesn't also report a missing structure.
   */
  private boolean hasTreeAttr;

  /**
   * Accepts only a 1-dimensional set literal whose members are all numeric, reporting the first
   * member that isn't.
   */
  private boolean checkSetOfNumbers(Expr expr) {
    if (!(expr instanceof SetLiteral) || expr.getDimension() != 1) {
      sema.report(expr, "Expected set of numeric expressions");
      return false;
    }
    SetLiteral set = (SetLiteral) expr;
    for (Expr e : set.getMembers()) {
      if (e.getType() != Types.NUMERIC) {
        sema.report(e, "Type mismatch");
        return false;
      }
    }
    return true;
  }

  TreeDeclSema(Sema sema, int pos, String name) {
    super(sema);
    this.decl = new TreeDecl(pos, name);
  }

  @Override
  TreeDecl getDecl() {
    return decl;
  }

  @Override
  public void onIndexing(Indexing indexing) {
    // No indexing is allowed.
    sema.report(indexing, "Tree can't have indexing");
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    hasTreeAttr = true;
    UnaryAttr.Kind kind;
    switch (op.getKind()) {
    case KW_twostage:
      // The twostage argument is optional, so null passes.
      if (arg != null && arg.getType() != Types.NUMERIC) {
        sema.report(arg, "Type mismatch");
        return;
      }
      kind = UnaryAttr.Kind.TWOSTAGE;
      break;
    case KW_nway:
      if (arg.getType() != Types.NUMERIC) {
        sema.report(arg, "Type mismatch");
        return;
      }
      kind = UnaryAttr.Kind.NWAY;
      break;
    case KW_multibranch:
      if (!checkSetOfNumbers(arg)) {
        return;
      }
      kind = UnaryAttr.Kind.MULTIBRANCH;
      break;
    case KW_tlist:
      if (!checkSetOfNumbers(arg)) {
        return;
      }
      kind = UnaryAttr.Kind.TLIST;
      break;
    case KW_bundles:
      if (!(arg instanceof SetLiteral) || arg.getDimension() != 2) {
        sema.report(arg, "Expected set of pairs");
        return;
      }
      SetLiteral set = (SetLiteral) arg;
      for (Expr e : set.getMembers()) {
        // Each member of the 2-dimensional set literal is taken as a parenthesized pair, and only
        // its first item must be numeric.
        Expr first = ((ParenExpr) e).getItem(0);
        if (first.getType() != Types.NUMERIC) {
          sema.report(first, "Type mismatch");
          return;
        }
      }
      kind = UnaryAttr.Kind.BUNDLES;
      break;
    default:
      // An invalid keyword doesn't count as structure, so the flag falls back to whether any
      // attribute was already added.
      hasTreeAttr = !decl.getAttrs().isEmpty();
      reportInvalidAttr(op);
      return;
    }
    decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
  }

  @Override
  public void onEndAttrs() {
    if (!hasTreeAttr) {
      sema.report(decl.getStart(), "Tree structure is not specified");
    }
  }
}
