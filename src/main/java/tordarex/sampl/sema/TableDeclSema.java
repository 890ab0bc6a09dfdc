/*
 * Checks a table declaration and fills a TableDecl. onIndexing stores a valid indexing, and
 * onTableBody reads that indexing after checking and storing the key specification and columns. It
 * sets the type to table, or to a map over tables when indexed. Errors in set expressions set
 * hasErrors but do not stop the body from being stored.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

/**
 * Provides semantic analysis for tables.
 */
final class TableDeclSema extends DeclSema {
  /** Provides access to the AST. */
  private TableDecl decl;

  TableDeclSema(Sema sema, int pos, String name) {
    super(sema);
    this.decl = new TableDecl(pos, name);
  }

  @Override
  TableDecl getDecl() {
    return decl;
  }

  @Override
  public void onIndexing(Indexing indexing) {
    if (!Sema.isValid(indexing)) {
      return;
    }
    decl.setIndexing(indexing);
  }

  @Override
  public void onTableBody(
      Token inout,
      List<Expr> strings,
      Expr keySet,
      Direction d,
      int lbracketPos,
      List<Expr> keyCols,
      int rbracketPos,
      Token keyInout,
      Expr inExpr,
      List<ColGroup> dataCols)
  {
    if (keyInout != null) {
      // An in/out keyword before the key columns overrides any direction given earlier; a
      // conflicting earlier direction is reported, but the keyword's direction is kept.
      Direction inoutDir = sema.convertDirection(keyInout);
      if (d != null && d != inoutDir) {
        report(keyInout, "'%s' is inconsistent with '%s'", d, keyInout.getData());
      }
      d = inoutDir;
    }
    if (keySet != null && !sema.expectSetExpr(keySet)) {
      hasErrors = true;
    }
    if (inExpr != null && !sema.expectSetExpr(inExpr)) {
      hasErrors = true;
    }
    // Set names are present if a key set is given, or if every key column refers to a set
    // declaration; e.g. one column naming something else makes this false.
    boolean hasSetNames = keySet != null;
    if (!hasSetNames && !keyCols.isEmpty()) {
      hasSetNames = true;
      for (Expr e : keyCols) {
        Referable decl = e.getTarget();
        if (!(decl instanceof SetDecl)) {
          hasSetNames = false;
        } else if (keyInout != null && ((SetDecl) decl).getDimension() != 1) {
          report(keyInout, "'%s' requires set of arity 1", keyInout.getData());
        }
      }
    }
    this.decl.setKeySpec(keySet, d, keyCols, inExpr, hasSetNames);
    if (strings != null) {
      this.decl.setStrings(strings);
    }
    // A table needs a key set, key columns naming sets together with an in/out keyword, or data
    // columns; otherwise it is reported and no type is set.
    if (keySet == null && (!hasSetNames || keyInout == null) && dataCols == null) {
      hasErrors = true;
      sema.report(this.decl.getStart(), "Table has no set name and no parameter/variable names");
      return;
    }
    if (dataCols != null) {
      this.decl.setDataCols(dataCols);
    }
    Indexing indexing = this.decl.getIndexing();
    Type type = Types.TABLE;
    if (indexing != null) {
      type = MapType.get(indexing.getDimension(), type);
    }
    this.decl.setType(type);
  }
}
