package tordarex.sampl;

/** A class to represent an exception with optional diagnostic information.
 * This includes a source name and line number. Optionally, a more precise
 * column number can be included where available.
 */
public class DiagnosticException extends SAMPLException implements Diagnostic {
	private static final long serialVersionUID = 0L;

	private String sourceName;

	private int lineNumber;

	private int columnNumber;

	/** Construct a new exception with the given text message, source and
	 * character offset within it. */
	public DiagnosticException(String message, Source source, int offset) {
		// Without a source, the name stays null and line and column stay 0. With a negative offset
		// only the name is set.
		super(message);
		if (source == null)
			return;
		sourceName = source.getName();
		if (offset < 0)
			return;
		// Source gives one-based numbers, so 0 can still mean an unknown position.
		lineNumber = source.getLineNumber(offset);
		columnNumber = source.getColumnNumber(offset, lineNumber);
		assert (lineNumber >= 0 && columnNumber >= 0);
	}

	/** Construct a new exception with the given text message, source,
	 * line number and, optionally, column number, for example if objects
	 * used do not contain character offset information.
	 *
	 * @param message A text message for the exception.
	 * @param source The source where a problem has been
	 *               encountered, or null.
	 * @param lineNumber The line number of the problem, or a non-positive
	 *                   number if not available.
	 * @param columnNumber The column number for greater precision of the
	 *                     problem location, or a non-positive number if
	 *                     not available.
	 */
	public DiagnosticException(String message, Source source,
			int lineNumber, int columnNumber) {
		// Values are stored unchecked, so non-positive numbers pass through to mark an unknown
		// position.
		super(message);
		if (source != null)
			sourceName = source.getName();
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int getColumnNumber() {
		return columnNumber;
	}
}
