package tordarex.sampl;

/** A utility class used to format model elements such as numbers and strings. */
public final class Util {

	private Util() {
	}

	/** The system-dependent line separator.  */
	public static final String NEWLINE =
			System.getProperty("line.separator");

	/** Formats a double precision number as a string. */
	public static String format(double d) {
		String s = Double.toString(d);
		int length = s.length();
		// "42.0" becomes "42". The range guard keeps exponent forms such as 1.0E10 whole, since
		// their final zero belongs to the exponent.
		if (s.charAt(length - 1) == '0') {
			if (s.charAt(length - 2) == '.') {
				// Remove .0 from integers.
				return s.substring(0, length - 2);
			}
			double abs = Math.abs(d);
			if (abs >= 1e-3 && abs < 1e8) {
				// Remove trailing zeros for numbers of standard size.
				return s.substring(0, length - 1);
			}
		}
		return s;
	}

	/** Formats an object as a string. */
	public static String format(Object obj) {
		if (obj instanceof Double)
			return format((double) obj);
		return String.valueOf(obj);
	}

	/** Quotes an AMPL string.  */
	public static String quote(String s) {
		int length = s.length();
		StringBuilder sb = new StringBuilder(length + 2);
		char QUOTE = '\'';
		sb.append(QUOTE);
		for (int i = 0; i < length; ++i) {
			char c = s.charAt(i);
			// A quote is written twice and a newline is preceded by a backslash, so it's becomes
			// 'it''s'.
			if (c == QUOTE)
				sb.append(QUOTE);
			else if (c == '\n')
				sb.append('\\');
			sb.append(c);
		}
		sb.append(QUOTE);
		return sb.toString();
	}

	/** Unquotes an AMPL string. */
	public static String unquote(String s) {
		String MESSAGE= "Argument is not a valid AMPL string";
		int length = s.length();
		if (length < 2)
			throw new IllegalArgumentException(MESSAGE);
		char quote = s.charAt(0);
		if ((quote != '\'' && quote != '"') || s.charAt(length - 1) != quote)
			throw new IllegalArgumentException(MESSAGE);
		StringBuilder sb = new StringBuilder(length - 2);
		for (int i = 1; i < length - 1; ++i) {
			// Reverses quote(): a doubled quote, or a backslash before a newline, keeps only the
			// second character. i + 1 stays in range because the loop stops before the closing
			// quote.
			if (s.charAt(i) == quote ||
					s.charAt(i) == '\\' && s.charAt(i + 1) == '\n')
				++i;
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	// A flag to avoid the cost of a replace in the common case where
	// the system-dependent line separator is the newline character.
	private final static boolean replaceLineSep = !NEWLINE.equals("\n");

	/** Replaces newline characters with the system-dependent line separator. */
	public static String toSystemNewlines(String s) {
		return replaceLineSep ? s.replace("\n", NEWLINE) : s;
	}

    /** Divide two numbers and truncate the value towards zero. */
    public static double intdiv(double a, double b) {
        a = a / b;
        // Rounds toward zero, so intdiv(-7, 2) gives -3, not -4. Division by zero gives an
        // infinity, or NaN for 0/0.
        return a >= 0 ? Math.floor(a) : Math.ceil(a);
    }
}
