/*
 * Name record that IdentifierTable hands out once per spelling, holding its token kind and a
 * declaration that can be attached after creation.
 */
package tordarex.sampl.parser;

import tordarex.sampl.ast.Referable;

public final class Identifier {
	private String name;
	private TokenKind kind;
	private Referable decl;

	Identifier(String s, TokenKind kw, Referable ref) {
		// Checked only when assertions are enabled.
		assert kw.isKeywordOrIdentifier();
		name = s;
		kind = kw;
		decl = ref;
	}

	public String getName() { return name; }
	public TokenKind getKind() { return kind; }

	public Referable getDecl() { return decl; }
	public void setDecl(Referable r) { decl = r; }

	public int length() { return name.length(); }
	public String toString() { return name; }
}
