package tordarex.sampl;

/** A SAMPL exception. */
public class SAMPLException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Construct a new exception with the given text message. */
	public SAMPLException(String message) {
		super(message);
	}

	/** Construct a new exception from the given cause. */
	public SAMPLException(Throwable cause) {
		// The message becomes the cause's toString(), as with Exception(Throwable).
		super(cause);
	}

	/** Construct a new exception with the given text message and cause. */
	public SAMPLException(String message, Throwable cause) {
		super(message, cause);
	}
}
