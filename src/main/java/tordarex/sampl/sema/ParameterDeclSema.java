/*
 * Checks a parameter declaration from parser callbacks and infers its item type from its
 * attributes. The first attribute that implies a type (numeric, symbolic or random) fixes itemType
 * and the declaration's type; later attributes that imply a different type are reported.
 * Integrality attributes build up in numericType, which is stored on the declaration when the
 * attributes end, but only for numeric parameters. Random and probability parameters must be
 * indexed over the scenario set, except that a random parameter may instead carry a symmetric dist
 * attribute.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Integrality;
import tordarex.sampl.ast.Attr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.DistAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

final class ParameterDeclSema extends DeclSema {
    private ParameterDecl decl;
    /**
     * The element type before any map wrapping; null until an attribute or a default fixes it.
     */
    private Type itemType;
    /**
     * Starts as CONTINUOUS. Binary and logical set it to BINARY; integer sets INTEGER only if it
     * is not already BINARY, so binary plus integer stays BINARY.
     */
    private Integrality numericType;
    /**
     * Set by the first of =, ==, := or default, even if that initializer is then rejected.
     */
    private boolean hasInitializer;
    private boolean hasDist;
    /**
     * Set when the indexing is invalid; onEndAttrs then skips all its checks and type defaults.
     */
    private boolean invalid;

    /**
     * The first call fixes the type. For example, with two-dimensional indexing already set,
     * NUMERIC becomes a two-dimensional map of NUMERIC. Later calls only compare, and a different
     * type is reported without changing anything. attr may be null only while the type is still
     * open and not symbolic, since the report reads its position.
     */
    private void inferType(Type type, Attr attr) {
        if (itemType == null) {
            if (decl.isStochastic() && type == Types.SYMBOLIC)
                sema.report(attr.getPosition(), "Stochastic parameter can't be symbolic");
            // If indexing arrives after this call, onIndexing wraps the stored type instead, so
            // both orders give the same map type.
            Indexing indexing = decl.getIndexing();
            itemType = type;
            if (indexing != null)
                type = MapType.get(indexing.getDimension(), type);
            decl.setType(type);
        }
        else if (itemType != type)
            sema.report(attr.getPosition(), "Attribute is incompatible with inferred type");
    }

    /**
     * Only the first initializer is accepted. A constant arithmetic argument leaves the type open,
     * and a string argument makes the parameter symbolic. Any other argument is reported and
     * dropped, yet it still uses up the initializer slot.
     */
    private void onInitAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
        if (hasInitializer) {
            report(op, "Multiple initializers");
            return;
        }
        hasInitializer = true;
        Attr attr = new UnaryAttr(op.getStartPosition(), kind, arg);
        if (!Sema.isConstArithmetic(arg)) {
            if (arg.getType() != Types.STRING) {
                sema.report(arg, "Expected constant arithmetic or string expression");
                return;
            }
            inferType(Types.SYMBOLIC, attr);
        }
        decl.addAttr(attr);
    }

    /**
     * Comparison bounds must be constant arithmetic, and they make the parameter numeric.
     */
    private void onRelationAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
        if (!sema.expectConstArithmeticExpr(arg))
            return;
        UnaryAttr attr = new UnaryAttr(op.getStartPosition(), kind, arg);
        inferType(Types.NUMERIC, attr);
        decl.addAttr(attr);
    }

    /**
     * in and within need a one-dimensional set and do not affect type inference.
     */
    private void onInAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
        if (!expectSingleDimenSet(arg))
            return;
        decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
    }

    ParameterDeclSema(Sema sema, int pos, String name, ParameterDecl.Kind kind) {
        super(sema);
        decl = new ParameterDecl(pos, name, kind);
        numericType = Integrality.CONTINUOUS;
    }

    @Override ParameterDecl getDecl() {
        return decl;
    }

    /**
     * Makes the parameter numeric if nothing has been inferred yet, and returns the type,
     * map-wrapped if the parameter is indexed.
     */
    @Override Type fixType() {
        if (itemType == null)
            inferType(Types.NUMERIC, null);
        return decl.getType();
    }

    @Override public void onIndexing(Indexing indexing) {
        if (!Sema.isValid(indexing)) {
            invalid = true;
            return;
        }
        // For a probability parameter, every part that is not a scenario set is reported.
        checkScenarioIndex(indexing, decl.isProbability());
        decl.setIndexing(indexing);
        Type type = decl.getType();
        // Wraps a type that was inferred before the indexing arrived.
        if (type != null)
            decl.setType(MapType.get(indexing.getDimension(), type));
    }

    @Override public void onBasicAttr(Token keyword) {
        BasicAttr.Kind kind;
        switch (keyword.getKind()) {
        case KW_binary:
            kind = BasicAttr.Kind.BINARY;
            numericType = Integrality.BINARY;
            break;
        case KW_integer:
            kind = BasicAttr.Kind.INTEGER;
            if (numericType != Integrality.BINARY)
                numericType = Integrality.INTEGER;
            break;
        case KW_logical:
            kind = BasicAttr.Kind.LOGICAL;
            numericType = Integrality.BINARY;
            break;
        case KW_symbolic:
            // A stochastic parameter cannot be symbolic, so the case falls through to the
            // invalid-attribute report.
            if (!decl.isStochastic()) {
                kind = BasicAttr.Kind.SYMBOLIC;
                break;
            } //$FALL-THROUGH$
        default:
            reportInvalidAttr(keyword);
            return;
        }
        BasicAttr attr = new BasicAttr(keyword.getStartPosition(), kind);
        // Binary, integer and logical imply NUMERIC; only symbolic implies SYMBOLIC.
        inferType((kind != BasicAttr.Kind.SYMBOLIC) ? Types.NUMERIC : Types.SYMBOLIC, attr);
        decl.addAttr(attr);
    }

    @Override public void onUnaryAttr(Token op, Expr arg) {
        switch (op.getKind()) {
        case EQUAL:
        case EQUAL_EQUAL:
            onInitAttr(op, UnaryAttr.Kind.EQ, arg);
            break;
        case COLON_EQUAL:
            onInitAttr(op, UnaryAttr.Kind.ASSIGN, arg);
            break;
        case KW_default:
            onInitAttr(op, UnaryAttr.Kind.DEFAULT, arg);
            break;
        case LESS:
            onRelationAttr(op, UnaryAttr.Kind.LT, arg);
            break;
        case LESS_EQUAL:
            onRelationAttr(op, UnaryAttr.Kind.LE, arg);
            break;
        case GREATER:
            onRelationAttr(op, UnaryAttr.Kind.GT, arg);
            break;
        case GREATER_EQUAL:
            onRelationAttr(op, UnaryAttr.Kind.GE, arg);
            break;
        case EXCL_EQUAL:
        case LESS_GREATER: {
            Attr attr = new UnaryAttr(op.getStartPosition(), UnaryAttr.Kind.NE, arg);
            Type type = arg.getType();
            // A numeric or symbolic argument is kept without any inference, and a string argument
            // makes the parameter symbolic. Any other argument is reported and the attribute is
            // not added.
            if (type == Types.NUMERIC || type == Types.SYMBOLIC) {
            }
            else if (type == Types.STRING)
                inferType(Types.SYMBOLIC, attr);
            else {
                sema.report(arg, "Type mismatch");
                break;
            }
            decl.addAttr(attr);
            break;
        }
        case KW_in:
            onInAttr(op, UnaryAttr.Kind.IN, arg);
            break;
        case KW_within:
            onInAttr(op, UnaryAttr.Kind.WITHIN, arg);
            break;
        default:
            reportInvalidAttr(op);
        }
    }

    @Override public void onDistAttr(int distPos, Token name, List<Expr> args, int rparenPos) {
        assert(name.isKeywordOrIdentifier());
        // The checks run in order: a parameter that is not random gets an invalid-attribute
        // report, scenario indexing is rejected, and a second dist is a duplicate. hasDist is set
        // before the name check, so any dist after an unknown one still counts as a duplicate.
        if (!decl.isRandom()) {
            reportInvalidAttr(distPos, TokenKind.KW_dist);
            return;
        }
        Indexing indexing = decl.getIndexing();
        if (indexing != null && indexing.hasScenarioIndex()) {
            sema.report(distPos, "Attribute 'dist' can't be used with scenario indexing");
            return;
        }
        if (hasDist) {
            sema.report(distPos, "Duplicate attribute 'dist'");
            return;
        }
        hasDist = true;
        if (!name.getIdentifier().toString().equals("symmetric")) {
            report(name, "Unknown distribution");
            return;
        }
        // The first two arguments go into the DistAttr only after checkArgs accepts them against
        // the "NN" spec. The parameter's item type then becomes RANDOM.
        if (!sema.checkArgs(args, rparenPos, "NN"))
            return;
        decl.setDistAttr();
        Attr attr = new DistAttr(distPos, args.get(0), args.get(1));
        decl.addAttr(attr);
        inferType(Types.RANDOM, attr);
    }

    @Override public void onEndAttrs() {
        // After invalid indexing none of the checks or defaults below run.
        if (invalid)
            return;
        Indexing indexing = decl.getIndexing();
        boolean hasScenarioIndex = indexing != null && indexing.hasScenarioIndex();
        if (decl.isRandom()) {
            if (!hasDist && !hasScenarioIndex) {
                sema.report(decl.getStart(),
                    "Random parameter is not indexed over scenario set and has no dist attribute");
            }
        }
        else if (decl.isProbability() && !hasScenarioIndex) {
            sema.report(decl.getStart(),
                "Probability parameter is not indexed over scenario set");
        }
        // With no attribute implying a type, the parameter defaults to continuous numeric.
        // Symbolic and random parameters get no integrality set here.
        if (itemType == null) {
            inferType(Types.NUMERIC, null);
            decl.setNumericType(Integrality.CONTINUOUS);
        }
        else if (itemType == Types.NUMERIC) {
            decl.setNumericType(numericType);
        }
    }
}
