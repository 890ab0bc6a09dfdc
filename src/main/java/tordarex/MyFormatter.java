package tordarex;

import tordarex.sampl.parser.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Builds LSP text edits for a whole document: indentation driven by colons and semicolons, and
 * single-space replacements.
 */
public class MyFormatter {
	private final SimpleAMPLProcessor sap;
			
	public MyFormatter(SimpleAMPLProcessor sap) {
		this.sap = sap;
	}
	
	   public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
	        List<TextEdit> edits = new ArrayList<>();
	        AMPLDoc doc = AMPLDoc.fromURI(params.getTextDocument().getUri());
	        // Reparsing refills the tokenizer with this document's tokens before getAllTokens
	        // reads them.
	        sap.Parse(doc, null); 
	        
	        int indentSize = 4;
	        String indentUnit = " ".repeat(indentSize);
	        int currentIndentLevel = 0;
	        
	        List<MyTokenizer.Token> tokens = sap.getAllTokens(doc);

	        for (MyTokenizer.Token token : tokens) {
	            Position tokenPosition = doc.toPosition(token.getPosition());

	            // A colon opens a block. The colon's own line keeps the current level, and later
	            // lines go one level deeper.
	            if (isBlockStart(token)) {
		            edits.add(createIndentEdit(tokenPosition, currentIndentLevel, indentUnit));
	                currentIndentLevel++;
	            } else if (isBlockEnd(token)) {
	                // Clamped at zero because String.repeat throws on a negative count, which an
	                // unmatched semicolon would otherwise cause.
	                currentIndentLevel = Math.max(0, currentIndentLevel - 1);
		            edits.add(createIndentEdit(tokenPosition, currentIndentLevel, indentUnit));
	            }

	            if (shouldApplyWhitespace(token)) {
	                edits.add(createWhitespaceEdit(token, doc));
	            }
	        }

	        return CompletableFuture.completedFuture(edits);
	    }
	    
	    private boolean isBlockStart(MyTokenizer.Token token) {
	    	return token.getKind() == TokenKind.COLON;
	    }

	    private boolean isBlockEnd(MyTokenizer.Token token) {
	    	return token.getKind() == TokenKind.SEMI;
	    }

	    private boolean shouldApplyWhitespace(MyTokenizer.Token token) {
	        return token.getSymbol() == ',' || token.getSymbol() == ';';
	    }

	    private TextEdit createIndentEdit(Position position, int indentLevel, String indentUnit) {
	        String correctIndent = indentUnit.repeat(indentLevel);
	        // The range runs from column 0 up to the token, so all text before the token on that
	        // line is replaced, not only whitespace.
	        Range range = new Range(new Position(position.getLine(), 0), position);
	        return new TextEdit(range, correctIndent);
	    }

	    /**
	     * The range spans the token's own characters, from its offset to offset plus length.
	     */
	    private TextEdit createWhitespaceEdit(MyTokenizer.Token token, AMPLDoc doc) {
	        Position start = doc.toPosition(token.getPosition());
	        Position end = doc.toPosition(token.getPosition() + token.getLength());
	        Range range = new Range(start, end);
	        return new TextEdit(range, " ");
	    }
}
