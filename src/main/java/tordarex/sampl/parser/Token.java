/*
 * Token holding a kind, a start position and an untyped payload; no setters exist.
 */
package tordarex.sampl.parser;

public final class Token {
	private TokenKind kind;
	private int startPosition;
	private Object data;

	public Token(TokenKind kind, int startPosition, Object data) {
		this.kind = kind;
		this.startPosition = startPosition;
		this.data = data;
	}

	public TokenKind getKind() { return kind; }

	public boolean is(TokenKind k) { return kind == k; }

	public boolean isKeywordOrIdentifier() { return kind.isKeywordOrIdentifier(); }

	public int getStartPosition() { return startPosition; }

	public Object getData() { return data; }

	/**
	 * Casts the payload, throwing ClassCastException unless the data is an Identifier.
	 */
	public Identifier getIdentifier() { return (Identifier) data; }
}
