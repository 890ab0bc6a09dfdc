package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.Util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits AMPL text into tokens. Parser chooses the mode of each token, because the same text
 * means different things in a model, in data, after a command that takes a filename and after an
 * option name.
 */
public final class Lexer {
	public enum Mode {
		/** Model and script text. */
		DEFAULT,
		/** Values inside a data statement: bare words are strings. */
		DATA,
		/** A filename: everything up to a blank or ";" is one string. */
		FILENAME,
		/** The value after an option name: as DEFAULT, but a bare word is a string. */
		OPTION,
	}

	/**
	 * A data word is a number only when all of it matches, so "fish-2" stays a string while "2d-1"
	 * and "-1.5e0" are numbers; "d" and "D" mark an exponent as "e" does.
	 */
	private static final Pattern DATA_NUMBER =
			Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][+-]?\\d+)?");

	/** Operators and punctuation, longest text first so that the longest match wins. */
	private static final List<TokenKind> OPERATORS = new ArrayList<>();

	static {
		// Operators are the kinds whose ordinals lie from PLUS through SEMI, so TokenKind has to
		// keep them together in that span.
		for (TokenKind kind : TokenKind.values()) {
			if (kind.ordinal() >= TokenKind.PLUS.ordinal() && kind.ordinal() <= TokenKind.SEMI.ordinal())
				OPERATORS.add(kind);
		}
		// A longer operator is tried before any shorter operator that begins it; otherwise "<="
		// would come out as "<" followed by "=".
		OPERATORS.sort(Comparator.comparingInt((TokenKind k) -> k.toString().length()).reversed());
	}

	private IdentifierTable identifiers;
	private TokenHandler tokenHandler;
	private Source source;
	/**
	 * Empty until setSource, so lex then returns EOF at once.
	 */
	private String text = "";
	private int pos;

	private TokenKind kind;
	private int tokenPosition;
	private Object tokenData;

	public Lexer(IdentifierTable identifiers) {
		this.identifiers = identifiers;
	}

	public void setTokenHandler(TokenHandler tokenHandler) {
		this.tokenHandler = tokenHandler;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * Reads the whole text of the source and records the length of each of its lines, so that
	 * diagnostics get their line and column.
	 */
	public void setSource(Source source) throws SAMPLException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			Reader reader = source.getReader();
			for (int n; (n = reader.read(buffer)) != -1;)
				sb.append(buffer, 0, n);
		} catch (IOException e) {
			throw new SAMPLException(e);
		}
		// Source and text change only after the whole read succeeds, so an IOException leaves the
		// previous source in place.
		this.source = source;
		text = sb.toString();
		pos = 0;
		// Each reported length includes its '\n': "ab\ncd" reports one line of 3, and the text
		// after the last line break is never reported.
		for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1)
			source.endLine(end + 1 - start);
	}

	public int getTokenPosition() {
		return tokenPosition;
	}

	public Object getTokenData() {
		return tokenData;
	}

	/**
	 * The identifier of the current keyword or name token.
	 */
	public Identifier getIdentifier() {
		return (Identifier) tokenData;
	}

	public Token createToken() {
		return new Token(kind, tokenPosition, tokenData);
	}

	/**
	 * Reads the next token in the given mode and returns its kind. A character that starts no
	 * token, an unterminated string or an unterminated comment is thrown as a diagnostic after the
	 * lexer has moved past it.
	 */
	public TokenKind lex(Mode mode) throws SAMPLException {
		skipBlanksAndComments();
		// Taken after blanks and comments, so a token starts at its first visible character.
		tokenPosition = pos;
		if (pos >= text.length()) {
			tokenData = null;
			return found(TokenKind.EOF);
		}
		char c = text.charAt(pos);
		switch (mode) {
		case DATA:
			return lexData(c);
		case FILENAME:
			return lexFilename(c);
		default:
			return lexDefault(c, mode == Mode.OPTION);
		}
	}

	private TokenKind found(TokenKind k) {
		kind = k;
		// The length is measured after pos has moved past the token.
		if (tokenHandler != null)
			tokenHandler.token(k, tokenPosition, pos - tokenPosition);
		return k;
	}

	private DiagnosticException error(int offset, String message) {
		return new DiagnosticException(message, source, offset);
	}

	private void skipBlanksAndComments() throws SAMPLException {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				++pos;
			} else if (c == '#') {
				int end = text.indexOf('\n', pos);
				// Stops on the '\n' itself; the next pass skips it as whitespace.
				pos = end == -1 ? text.length() : end;
			} else if (text.startsWith("/*", pos)) {
				int start = pos;
				int end = text.indexOf("*/", pos + 2);
				// Moves to the end before throwing, so the next lex returns EOF instead of the
				// same error again.
				pos = end == -1 ? text.length() : end + 2;
				if (end == -1)
					throw error(start, "Unterminated comment");
			} else {
				return;
			}
		}
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static boolean isDataChar(char c) {
		return isNameChar(c) || c == '.' || c == '+' || c == '-';
	}

	private boolean isDigitAt(int i) {
		return i < text.length() && Character.isDigit(text.charAt(i));
	}

	private TokenKind lexDefault(char c, boolean bareWordIsString) throws SAMPLException {
		if (isNameStart(c)) {
			while (pos < text.length() && isNameChar(text.charAt(pos)))
				++pos;
			String name = text.substring(tokenPosition, pos);
			// "s.t." is one token only when "s" is a whole word followed directly by ".t.".
			if (name.equals("s") && text.startsWith(".t.", pos)) {
				pos += 3;
				tokenData = "s.t.";
				return found(TokenKind.S_DOT_T_DOT);
			}
			// Any word becomes a string here, keywords included.
			if (bareWordIsString) {
				tokenData = name;
				return found(TokenKind.STRING);
			}
			Identifier id = identifiers.get(name);
			tokenData = id;
			return found(id.getKind());
		}
		// ".5" is a number; a "." followed by anything but a digit is tried as an operator.
		if (Character.isDigit(c) || (c == '.' && isDigitAt(pos + 1)))
			return lexNumber();
		if (c == '\'' || c == '"') {
			lexString(c);
			// In DEFAULT mode the string keeps its quotes and doubled quotes; only lexData
			// unquotes.
			tokenData = text.substring(tokenPosition, pos);
			return found(TokenKind.STRING);
		}
		for (TokenKind op : OPERATORS) {
			if (text.startsWith(op.toString(), pos)) {
				pos += op.toString().length();
				tokenData = op.toString();
				return found(op);
			}
		}
		// Steps past the bad character before throwing so that lexing can go on after it.
		++pos;
		throw error(tokenPosition, String.format("Invalid character '%c'", c));
	}

	private TokenKind lexNumber() {
		while (isDigitAt(pos))
			++pos;
		// A dot that starts ".." belongs to a range, not to the number.
		if (pos < text.length() && text.charAt(pos) == '.' && !text.startsWith("..", pos)) {
			++pos;
			while (isDigitAt(pos))
				++pos;
		}
		// An exponent letter with no digits after it is left out: "2e" gives the number "2", and
		// "e" starts the next token.
		if (pos < text.length() && "eEdD".indexOf(text.charAt(pos)) >= 0) {
			int exp = pos + 1;
			if (exp < text.length() && (text.charAt(exp) == '+' || text.charAt(exp) == '-'))
				++exp;
			if (isDigitAt(exp)) {
				pos = exp;
				while (isDigitAt(pos))
					++pos;
			}
		}
		tokenData = text.substring(tokenPosition, pos);
		return found(TokenKind.NUMBER);
	}

	/**
	 * Moves past a string that starts with the given quote. A doubled quote stands for one, and a
	 * backslash before a line break continues the string on the next line; any other line break
	 * leaves it unterminated.
	 */
	private void lexString(char quote) throws SAMPLException {
		for (++pos; pos < text.length(); ++pos) {
			char c = text.charAt(pos);
			if (c == quote) {
				// "'it''s'" stays one string token.
				if (pos + 1 < text.length() && text.charAt(pos + 1) == quote) {
					++pos;
					continue;
				}
				++pos;
				return;
			}
			// Only a '\n' directly after the backslash continues the string; with "\r\n" the '\r'
			// still ends it.
			if (c == '\\' && pos + 1 < text.length() && text.charAt(pos + 1) == '\n') {
				++pos;
				continue;
			}
			if (c == '\n' || c == '\r')
				break;
		}
		// Reported at the opening quote; pos stays on the line break or at the end, so lexing
		// resumes there.
		throw error(tokenPosition, "Unterminated string");
	}

	private TokenKind lexData(char c) throws SAMPLException {
		if (c == '\'' || c == '"') {
			lexString(c);
			tokenData = Util.unquote(text.substring(tokenPosition, pos));
			return found(TokenKind.STRING);
		}
		// Matched before '(' can be taken as a left parenthesis.
		if (text.startsWith("(tr)", pos)) {
			pos += 4;
			tokenData = identifiers.get("(tr)");
			return found(TokenKind.KW_tr);
		}
		// Only punctuation such as ":=", ":" and ";" gets here, since letters, digits and '.' are
		// data characters.
		if (!isDataChar(c))
			return lexDefault(c, false);
		// A lone "." does not match DATA_NUMBER and comes back as a STRING.
		while (pos < text.length() && isDataChar(text.charAt(pos)))
			++pos;
		String word = text.substring(tokenPosition, pos);
		tokenData = word;
		return found(DATA_NUMBER.matcher(word).matches() ? TokenKind.NUMBER : TokenKind.STRING);
	}

	private TokenKind lexFilename(char c) throws SAMPLException {
		// A quoted filename keeps its quotes, as in DEFAULT mode.
		if (c == '\'' || c == '"')
			return lexDefault(c, false);
		// "(" opens an expression that computes the filename, as in write ('out' & 'file').
		if (c == '(' || c == ';') {
			++pos;
			tokenData = String.valueOf(c);
			return found(c == '(' ? TokenKind.LPAREN : TokenKind.SEMI);
		}
		// Only a blank or ';' ends a filename, so dots and slashes stay inside it.
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ';')
			++pos;
		tokenData = text.substring(tokenPosition, pos);
		return found(TokenKind.STRING);
	}
}
