/*
 * Fixed scalar-like types, each reporting dimension 1 and a JVM descriptor; several distinct
 * constants share one descriptor, so the descriptor alone does not identify the constant.
 */
package tordarex.sampl.types;

public enum Types implements Type {
	UNKNOWN,
	NUMERIC("D"),
	RANDOM("Lsampl/lang/Expr;"),
	STRING("Ljava/lang/String;"),
	SYMBOLIC,
	VARIABLE("Lsampl/lang/Variable;"),
	EXPR("Lsampl/lang/Expr;"),
	LOGICAL("Z"),
	LOGICAL_EXPR("Lsampl/lang/Expr;"),
	OBJECTIVE("Lsampl/lang/Objective;"),
	CONSTRAINT("Lsampl/lang/Constraint;"),
	PROBLEM("Lsampl/lang/Problem;"),
	ENVIRONMENT,
	FUNCTION,
	SCENARIO,
	TABLE("Lsampl/lang/Table;"),
	SUFFIX;

	private final String descriptor;

	/**
	 * Constants listed without an argument fall back to the generic Object descriptor.
	 */
	private Types() { descriptor = "Ljava/lang/Object;"; }
	private Types(String descriptor) { this.descriptor = descriptor; }

	@Override
	public int getDimension() {
		return 1;
	}

	@Override
	public String getDescriptor() {
		return descriptor;
	}
}
