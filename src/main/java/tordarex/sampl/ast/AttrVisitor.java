package tordarex.sampl.ast;

/**
 * Visitor with one overload per concrete attribute class, reached through Attr.accept.
 */
public interface AttrVisitor {
    void visit(BasicAttr attr);
    void visit(UnaryAttr attr);
    void visit(SuffixAttr attr);
    void visit(ArcAttr attr);
    void visit(CoeffAttr attr);
    void visit(DistAttr attr);
}
