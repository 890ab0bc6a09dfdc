/*
 * Callback taking a token's kind, start position and length only.
 */
package tordarex.sampl.parser;

public interface TokenHandler {
	void token(TokenKind kind, int position, int length);
}
