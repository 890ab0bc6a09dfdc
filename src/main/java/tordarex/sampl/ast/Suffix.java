/*
 * Enumerates the predefined AMPL suffixes, each with a value type, assignable and internal flags,
 * and a bitmask of the entity kinds it may follow. A declaration reports its own kind bit through
 * getSuffixTarget, and supports tests that bit against the suffix's mask. The enum is itself
 * Referable but reports target 0, so no suffix supports another suffix.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

/**
 * Model AMPL suffixes.
 */
public enum Suffix implements Referable {

    /**
     * The first argument is a bitmask of VARIABLE, OBJECTIVE, CONSTRAINT and PROBLEM. The
     * constants are named through Suffix because they are declared after the enum constants.
     */
    astatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, Types.STRING),
    body(Suffix.CONSTRAINT),
    defeqn(Suffix.VARIABLE, false, true, Types.NUMERIC),
    defvar(Suffix.CONSTRAINT, false, true, Types.NUMERIC),
    dinit(Suffix.CONSTRAINT),
    dinit0(Suffix.CONSTRAINT),
    ldual(Suffix.CONSTRAINT),
    udual(Suffix.CONSTRAINT),
    dual(Suffix.VARIABLE | Suffix.CONSTRAINT),
    init,
    init0,
    lb(Suffix.VARIABLE | Suffix.CONSTRAINT),
    ub(Suffix.VARIABLE | Suffix.CONSTRAINT),
    lb0,
    ub0,
    lb1,
    ub1,
    lb2,
    ub2,
    lrc,
    urc,
    lbs(Suffix.CONSTRAINT),
    ubs(Suffix.CONSTRAINT),
    lslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    uslack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    rc,
    slack(Suffix.VARIABLE | Suffix.CONSTRAINT),
    sstatus(Suffix.VARIABLE | Suffix.OBJECTIVE | Suffix.CONSTRAINT | Suffix.PROBLEM, true, false, Types.STRING),
    status(Suffix.VARIABLE | Suffix.CONSTRAINT, Types.STRING),
    val(Suffix.VARIABLE | Suffix.OBJECTIVE),
    exitcode(Suffix.OBJECTIVE | Suffix.PROBLEM),
    message(Suffix.OBJECTIVE | Suffix.PROBLEM),
    result(Suffix.OBJECTIVE | Suffix.PROBLEM),
    stage(Suffix.VARIABLE, true, true, Types.NUMERIC),

    robustness(Suffix.CONSTRAINT, true, false, Types.NUMERIC);

    private Type type;
    /**
     * Combination of the VARIABLE, OBJECTIVE, CONSTRAINT and PROBLEM bits naming the entities this
     * suffix may follow.
     */
    private int targets;
    private boolean assignable;
    private boolean internal;

    /**
     * Distinct powers of two, so any combination fits in one int mask; all four together give 15.
     */
    public static final int VARIABLE = 1;
    public static final int OBJECTIVE = 2;
    public static final int CONSTRAINT = 4;
    public static final int PROBLEM = 8;

    Suffix(int targets, boolean assignable, boolean internal, Type t) {
        this.type = t;
        this.targets = targets;
        this.assignable = assignable;
        this.internal = internal;
    }

    Suffix(int targets) {
        this(targets, false, false, Types.NUMERIC);
    }

    /**
     * Leaves assignable false and marks the suffix internal; astatus and status use this form with
     * a string type.
     */
    Suffix(int targets, Type t) {
        this.type = t;
        this.targets = targets;
        this.internal = true;
    }

    /**
     * Used by constants with no arguments, such as init and rc: numeric, variables only, neither
     * assignable nor internal.
     */
    Suffix() {
        this(VARIABLE, false, false, Types.NUMERIC);
    }

    /**
     * Returns true if the suffix supports a referable named entity, e.g. variable or constraint.
     */
    public final boolean supports(Referable decl) {
        // Nonzero when the masks share a bit: dual has mask 1|4 = 5, a variable declaration
        // reports 1, and 5 & 1 = 1, so the test passes, while a target of 2 gives 5 & 2 = 0.
        return (targets & decl.getSuffixTarget()) != 0;
    }

    /**
     * Checks whether the suffix is assignable.
     */
    public boolean isAssignable() {
        return assignable;
    }

    /**
     * Checks whether the suffix is internal.
     */
    public boolean isInternal() {
        return internal;
    }

    @Override
    public String getName() {
        // The enum constant's name, so SuffixExpr prints x.lb for the lb constant.
        return toString();
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public Indexing getIndexing() {
        return null;
    }

    @Override
    public int getSuffixTarget() {
        // Zero matches no mask, so a suffix never supports itself.
        return 0;
    }
}
