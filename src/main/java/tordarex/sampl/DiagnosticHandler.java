package tordarex.sampl;

/** An interface implemented by listeners that receive diagnostic messages. */
public interface DiagnosticHandler {
	/** The method called to report a diagnostic message. */
	void diagnostic(Diagnostic diagnostic);
}
