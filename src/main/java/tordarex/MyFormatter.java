/*
 * Builds LSP formatting edits for one document from the colon, semicolon and comma tokens the
 * tokenizer kept during a fresh parse. A colon indents its own line at the current level and then
 * raises the level; a semicolon lowers the level first and then indents its line. Commas and
 * semicolons also get the blanks after them normalized. The indent level is carried across the
 * whole token walk, so the tokens must arrive in document order.
 */
package tordarex;

import tordarex.sampl.parser.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

public class MyFormatter {
	private final SimpleAMPLProcessor sap;
			
	public MyFormatter(SimpleAMPLProcessor sap) {
		this.sap = sap;
	}
	
	   public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params) {
	        List<TextEdit> edits = new ArrayList<>();
	        AMPLDoc doc = AMPLDoc.fromURI(params.getTextDocument().getUri());
	        // The parse refills the tokenizer's token list for this document, and getAllTokens
	        // below reads that list; without it the edits would come from whatever document was
	        // parsed last.
	        sap.Parse(doc, null); 
	        
	        int indentSize = 4;
	        String indentUnit = " ".repeat(indentSize);
	        int currentIndentLevel = 0;
	        
	        List<MyTokenizer.Token> tokens = sap.getAllTokens(doc);
	        // A line gets at most one indentation edit, from its first colon or semicolon, so that
	        // no two edits overlap.
	        int lastIndentedLine = -1;

	        for (MyTokenizer.Token token : tokens) {
	            Position tokenPosition = doc.toPosition(token.getPosition());
	            // Example: "var x : >= 0;" on one line at level 1 gives one edit of four spaces
	            // from the colon; the level goes to 2, and the semicolon brings it back to 1 but
	            // adds no second indent edit for the same line.
	            boolean indentLine = tokenPosition.getLine() != lastIndentedLine;

	            if (isBlockStart(token)) {
		            if (indentLine)
		                edits.add(createIndentEdit(doc, tokenPosition, currentIndentLevel, indentUnit));
	                currentIndentLevel++;
	                lastIndentedLine = tokenPosition.getLine();
	            } else if (isBlockEnd(token)) {
	                // Clamped at zero so that a semicolon with no open colon can't make the level
	                // negative, which would make repeat throw.
	                currentIndentLevel = Math.max(0, currentIndentLevel - 1);
		            if (indentLine)
		                edits.add(createIndentEdit(doc, tokenPosition, currentIndentLevel, indentUnit));
	                lastIndentedLine = tokenPosition.getLine();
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
	        return token.getKind() == TokenKind.COMMA || token.getKind() == TokenKind.SEMI;
	    }

	    private TextEdit createIndentEdit(AMPLDoc doc, Position position, int indentLevel, String indentUnit) {
	        String correctIndent = indentUnit.repeat(indentLevel);
	        // The range covers only the blanks that start the line, so no text is replaced.
	        String line = doc.lines[position.getLine()];
	        // Counts the leading whitespace characters, so a line starting with a tab and two
	        // spaces gives 3, and the edit replaces just those three.
	        int blanks = line.length() - line.stripLeading().length();
	        Range range = new Range(new Position(position.getLine(), 0), new Position(position.getLine(), blanks));
	        return new TextEdit(range, correctIndent);
	    }

	    /**
	     * The range spans the blanks after the token on its line, which become a single space, or
	     * none at the line end.
	     */
	    private TextEdit createWhitespaceEdit(MyTokenizer.Token token, AMPLDoc doc) {
	        Position start = doc.toPosition(token.getPosition() + token.getLength());
	        // Example: for "a,   b" the comma ends at column 2 and rest is "   b", so the range
	        // covers columns 2 to 5 and becomes one space.
	        String rest = doc.lines[start.getLine()].substring(start.getCharacter());
	        String after = rest.stripLeading();
	        Position end = new Position(start.getLine(), start.getCharacter() + rest.length() - after.length());
	        Range range = new Range(start, end);
	        return new TextEdit(range, after.isEmpty() ? "" : " ");
	    }
}
