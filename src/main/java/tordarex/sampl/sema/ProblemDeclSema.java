/*
 * Builds a ProblemDecl node from parser callbacks for a problem declaration. onIndexing gives it a
 * map type over the indexing dimension with problem values. onProblemItems resolves each listed
 * name to its declaration and keeps it only if it is a variable, objective or constraint, indexed
 * or not.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides semantic analysis for problems.
 */
final class ProblemDeclSema extends DeclSema {
  /** Provides access to the AST. */
  private ProblemDecl decl;

  ProblemDeclSema(Sema sema, int pos, String name) {
    super(sema);
    this.decl = new ProblemDecl(pos, name);
  }

  @Override
  ProblemDecl getDecl() {
    return decl;
  }

  @Override
  public void onIndexing(Indexing indexing) {
    decl.setIndexing(indexing);
    decl.setType(MapType.get(indexing.getDimension(), Types.PROBLEM));
  }

  @Override
  public void onProblemItems(int colonPos, List<Token> names) {
    List<Decl> items = new ArrayList<>(names.size());
    for (Token name : names) {
      Identifier id = name.getIdentifier();
      // This local shadows the field, so the field is reached as this.decl below.
      Referable decl = id.getDecl();
      if (decl == null) {
        report(name, "'%s' is not declared", id);
        return;
      }
      if (!(decl instanceof Decl)) {
        report(name, "Expected variable, objective or constraint");
        return;
      }
      Type type = ((Decl) decl).getType();
      // Indexed declarations carry a MapType, so the value type is unwrapped first; an indexed
      // variable is then checked the same as a plain variable.
      if (type instanceof MapType) {
        type = ((MapType) type).getValueType();
      }
      if (type != Types.VARIABLE &&
          type != Types.OBJECTIVE && type != Types.CONSTRAINT) {
        report(name, "Expected variable, objective or constraint");
        return;
      }
      items.add((Decl) decl);
    }
    // Items are set only when every name passed; the first bad name reports an error and returns,
    // leaving the problem with no items from this call.
    this.decl.setItems(items);
  }
}
