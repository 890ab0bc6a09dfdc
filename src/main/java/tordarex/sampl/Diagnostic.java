package tordarex.sampl;

/** Interface implemented by objects containing diagnostic information.
 * A diagnostic includes a text message, source name and line number,
 * with optional column number information.*/
public interface Diagnostic {
	String getMessage();
	String getSourceName();
	/**
	 * Line and column are one-based. Zero or a negative number means the position is unknown.
	 */
	int getLineNumber();
	int getColumnNumber();
}
