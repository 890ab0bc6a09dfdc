/*
 * Records the direction attributes of a suffix declaration in a SuffixDecl; indexing is ignored,
 * and only the in, out and inout keywords become attributes, each mapped to the matching BasicAttr
 * kind.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.parser.Token;

/**
 * Provides semantic analysis for suffix declarations.
 */
public class SuffixDeclSema extends DeclSema {
  private SuffixDecl decl;

  SuffixDeclSema(Sema sema, int pos, String name, boolean arc) {
    super(sema);
    this.decl = new SuffixDecl(pos, name, arc);
  }

  @Override
  public void onIndexing(Indexing indexing) {}

  @Override
  public void onBasicAttr(Token keyword) {
    BasicAttr.Kind kind;
    switch (keyword.getKind()) {
    case KW_IN:  kind = BasicAttr.Kind.IN;    break;
    case KW_OUT: kind = BasicAttr.Kind.OUT;   break;
    case KW_INOUT: kind = BasicAttr.Kind.INOUT; break;
    default:
      reportInvalidAttr(keyword);
      return;
    }
    // Repeated direction keywords are each added; nothing here checks for duplicates.
    decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
  }

  @Override
  Decl getDecl() { return decl; }
}
