/*
 * Collects tokens that the parser reports through the TokenHandler callback, then turns them into
 * semantic-token data. After a parse, updateAllTokens gives each identifier a legend index by
 * looking its text up in the declared symbols, which needs the text passed to setSource.
 * generateVscodeTokens then encodes the typed tokens as the relative five-integer groups of the
 * LSP semantic tokens format. The same list also serves the formatter, and clear has to run before
 * each parse or tokens from earlier parses pile up.
 */
package tordarex;

import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.parser.TokenKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Position;

public class MyTokenizer implements TokenHandler {

    /**
     * Only "variable" through "method" are keys here, so the "set" and "other" lookups below fall
     * back to -1.
     */
    private final Map<String, Integer> symbolMap = new HashMap<>();
    private final Map<String, Integer> modifierMap = new HashMap<>();
    private final List<Token> tokens = new ArrayList<>();
    private String src;

    public MyTokenizer() {
        initializeSymbolMap();
        initializeModifierMap();
    }

    public void setSource(String src) {
        this.src = src;
    }
    
    public void clear() {
    	this.tokens.clear();
    }

    @Override
    public void token(TokenKind kind, int position, int length) {
        // Identifiers are kept for semantic tokens, colons, semicolons and commas for the
        // formatter; every other token kind the parser reports is dropped.
        if (kind.isIdentifier() || kind == TokenKind.COLON || kind == TokenKind.SEMI || kind == TokenKind.COMMA) {
            tokens.add(new Token(kind, position, length));
        }
    }

    public List<Token> updateAllTokens(Map<String, SimpleParser.MyDecl> declaredSymbols) {
        for (Token t : tokens) {
            if (t.kind.isIdentifier()) {
                // Token positions are offsets into src, so setSource must have been given the same
                // text the parser read.
                String data = src.substring(t.position, t.position + t.length);

                SimpleParser.MyDecl decl = declaredSymbols.get(data);
                if (decl == null) {
    				Util.log("Warning: No declaration found for identifier: " + data);
                	t.symbol = symbolMap.getOrDefault("other", -1);
                    continue;
                }

				if (decl.decl == null) {
					Util.log("Warning: Declaration is null for identifier: " + data);
					t.symbol = symbolMap.getOrDefault("other", -1);
					continue;
				}

				if (decl.decl instanceof VariableDecl) {
                	t.symbol = symbolMap.getOrDefault("variable", -1);
				} else if (decl.decl instanceof SetDecl) {
					// With no "set" key this yields -1, so set names get no semantic token.
					t.symbol = symbolMap.getOrDefault("set", -1);
				} else {
					t.symbol = symbolMap.getOrDefault("other", -1);
				}
                
            }
        }
        return tokens;
    }

    public List<Integer> generateVscodeTokens(AMPLDoc doc) {
        // Five integers per token: line delta, column delta, length, type index and modifier bits.
        List<Integer> vscodeTokens = new ArrayList<>(tokens.size() * 5);
        int lastLine = 0, lastChar = 0;

        for (Token t : tokens) {
            // A type that is not in the legend can't be sent, so the token is left out.
            if (t.getSymbol() < 0)
                continue;
            Position position = doc.toPosition(t.getPosition());
            int line = position.getLine(), charPos = position.getCharacter();
            int deltaLine = line - lastLine;
            int deltaChar = deltaLine == 0 ? charPos - lastChar : charPos;

            vscodeTokens.add(deltaLine);
            vscodeTokens.add(deltaChar);
            vscodeTokens.add(t.getLength());
            vscodeTokens.add(t.getSymbol());
            vscodeTokens.add(t.getModifier());

            // Updated only for emitted tokens, because each delta is relative to the previous
            // token actually sent.
            lastLine = line;
            lastChar = charPos;
        }

        return vscodeTokens;
    }

    private void initializeSymbolMap() {
        // Indexes into the token types of the legend that AMPLLanguageServer.initialize declares.
        symbolMap.put("variable", 0);
        symbolMap.put("function", 1);
        symbolMap.put("label", 2);
        symbolMap.put("string", 3);
        symbolMap.put("keyword", 4);
        symbolMap.put("method", 5);
    }

    private void initializeModifierMap() {
        modifierMap.put("declaration", 0);
        modifierMap.put("readonly", 1);
    }

    public class Token {
        private final int position;
        private final TokenKind kind;
        private final int length;
        /**
         * -1 marks a token with no legend type; colon, semicolon and comma tokens keep it and are
         * skipped when encoding.
         */
        private int symbol = -1;
        private int modifier = 0;

        public Token(TokenKind kind, int position, int length) {
            this.kind = kind;
            this.position = position;
            this.length = length;
        }

        public TokenKind getKind() { return kind; }
        public int getPosition() { return position; }
        public int getLength() { return length; }
        public int getSymbol() { return symbol; }
        public int getModifier() { return modifier; }
    }
}
