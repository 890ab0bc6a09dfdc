package tordarex.sampl;

/** Specifies the integrality of a variable. */
public enum Integrality {
	/** Continuous variable. */
	CONTINUOUS,

	/** Binary variable. */
	BINARY,

	/** General integer variable. */
	INTEGER;
}
