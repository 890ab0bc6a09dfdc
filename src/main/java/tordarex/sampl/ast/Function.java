/*
 * Enumerates the built-in functions a CallExpr can call, each with an argument-type string and a
 * kind, and makes each one a Referable whose name is the constant's own name. Constants built with
 * only a type string get the kind MATH, while the others name their kind explicitly, such as
 * VARARG, STATIC or NONSTATIC.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

public enum Function implements Referable {
    abs("D"), acos("D"), asin("D"), atan("D"), atan2("DD"),
    ceil("D"), cos("D"), exp("D"), floor("D"), log("D"),
    max("DD", Kind.VARARG), min("DD", Kind.VARARG),
    round("D"), sin("D"), sqrt("D"), tan("D"),
    
    first("S", Kind.STATIC), last("S", Kind.STATIC),
    card("S", Kind.STATIC), ord("DS", Kind.VARARG),
    next("DSD", Kind.VARARG), prev("DSD", Kind.VARARG),
    
    Normal("DD", Kind.NONSTATIC), Normal01("", Kind.NONSTATIC),
    Uniform("DD", Kind.NONSTATIC), Uniform01("", Kind.NONSTATIC),
    Irand224("", Kind.NONSTATIC), Poisson("D", Kind.NONSTATIC),
    Beta("DD", Kind.NONSTATIC), Cauchy("", Kind.NONSTATIC), 
    Exponential("", Kind.NONSTATIC), Gamma("D", Kind.NONSTATIC);
    
    public enum Kind {
        MATH, VARARG, STATIC, NONSTATIC
    }
    
    /**
     * One character per listed parameter, e.g. atan2 has two and Normal01 has an empty string for
     * none.
     */
    private String argTypes;
    private Kind kind;
    
    private Function(String argTypes, Kind kind) {
        this.argTypes = argTypes;
        this.kind = kind;
    }
    
    private Function(String argTypes) {
        this(argTypes, Kind.MATH);
    }
    
    public String getArgTypes() {
        return argTypes;
    }
    
    public Kind getKind() {
        return kind;
    }

    @Override
    public String getName() {
        // The constant's name serves as the function name, so renaming a constant changes what
        // CallExpr.format prints.
        return toString();
    }

    @Override
    public Type getType() {
        return Types.FUNCTION;
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public Indexing getIndexing() {
        // Functions carry no indexing, class name or suffix target, so these accessors return null
        // or zero.
        return null;
    }

    @Override
    public int getSuffixTarget() {
        return 0;
    }
}
