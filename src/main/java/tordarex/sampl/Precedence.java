package tordarex.sampl;

/** Constants used for determining operator precedence. */
public class Precedence {

	/** Unknown precedence (zero). */
	public static final int UNKNOWN = 0;

	/** The logical OR precedence. */
	public static final int LOGICAL_OR = 1;

	/** The quantifier precedence. */
	public static final int QUANTIFIER = 2;

	/** The logical AND precedence. */
	public static final int LOGICAL_AND = 3;

	/** The relational precedence. */
	public static final int RELATIONAL = 4;

	/** The membership precedence. */
	public static final int MEMBERSHIP = 5;

	/** The conditional operator precedence. */
	public static final int CONDITIONAL = 6;

	/** The concatenation precedence. */
	public static final int CONCATENATION = 7;

	/** The union/difference precedence. */
	public static final int UNION = 8;

	/** The cross product precedence. */
	public static final int CROSS = 9;

	/** The range precedence. */
	public static final int RANGE = 10;

	/** The plus/minus precedence. */
	public static final int ADDITIVE = 11;

    /** The iterated expressions and indexing precedence. */
    public static final int ITERATED = 12;

	/** The multiply/divide precedence. */
	public static final int MULTIPLICATIVE = 13;

	/** The exponentiation operator precedence. */
	public static final int EXPONENTIATION = 14;
}
