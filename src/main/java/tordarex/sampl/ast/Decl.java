/*
 * Base of all named declarations, implementing Referable with a type, name, indexing, attribute
 * list and list of referenced declarations. Construction leaves the end offset at -1; subclasses
 * set it with setEnd, and type and indexing can be replaced later. A one-way invalid flag lets
 * later stages mark a declaration bad without removing it.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Decl extends Node implements Referable {
    private Type type;
    private String name;
    private Indexing indexing;
    
    private List<Attr> attrs;
    private List<Decl> references;
    
    private boolean invalid;
    
    protected Decl(int start, Type type, String name) {
        // -1 stands as the end until setEnd is called.
        super(start, -1);
        this.type = type;
        this.name = name;
        
        // attrs is a fresh mutable list per declaration, while references starts as an immutable
        // empty list and must be replaced through setReferences before anything is added to it.
        this.attrs = new ArrayList<>();
        this.references = Collections.emptyList();
    }
    
    public void setEnd(int end) {
        doSetEnd(end);
    }
    
    public final void setType(Type type) {
        this.type = type;
    }
    
    public final boolean isValid() {
        return !invalid;
    }
    
    public final void setInvalid() {
        invalid = true;
    }
    
    public final void setIndexing(Indexing indexing) {
        this.indexing = indexing;
    }

    public final List<Attr> getAttrs() {
        return attrs;
    }
    
    public final void addAttr(Attr a) {
        attrs.add(a);
    }
    
    public final List<Decl> getReferences() {
        return references;
    }
    
    public final void setReferences(List<Decl> refs) {
        this.references = refs;
    }
    
    public abstract void accept(DeclVisitor visitor);
    
    public final void accept(ASTVisitor visitor) {
        // The cast routes the call to the subclass's DeclVisitor overload, which works because
        // ASTVisitor extends DeclVisitor.
        accept((DeclVisitor) visitor);
    }
    
    // implements Referable
    
    public final String getName() {
        return name;
    }
    
    public final Type getType() {
        return type;
    }
    
    public final Indexing getIndexing() {
        return indexing;
    }
    
    public int getSuffixTarget() {
        // Zero means no suffix target; ConstraintDecl overrides it.
        return 0;
    }
}
