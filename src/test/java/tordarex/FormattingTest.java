/*
 * Formats a model saved in a temporary directory, applies the returned edits to its lines by hand
 * and compares the result with the expected text. The file is never opened, so the server has to
 * read it from disk. Applying edits line by line works only because each edit is asserted to start
 * and end on the same line.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextEdit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Formatting of a saved model, through AMPLLanguageServer. */
class FormattingTest {
    @Test
    void formattingIndentsAndSpacesAfterCommasAndSemicolons(@TempDir Path dir) throws Exception {
        // The input has stray leading blanks, no blank after the comma in {A,A}, two blanks and
        // then no blank between statements, and a constraint body on its own line.
        Path file = Files.writeString(dir.resolve("f.mod"),
                "  set A;\n"
                + "var x {A,A};  param q;param r;\n"
                + "   s.t. C {a in A: a >= 1}:\n"
                + "x[a] >= 0;\n"
                + "      param p;\n");
        AMPLLanguageServer server = new AMPLLanguageServer();
        server.connect(new RecordingClient());

        // Tab size 4 with spaces is the indent that the continued constraint body is expected to
        // get.
        List<? extends TextEdit> edits = server.getTextDocumentService().formatting(new DocumentFormattingParams(
                new TextDocumentIdentifier(file.toUri().toString()), new FormattingOptions(4, true))).get();

        // Edits on one line are applied from its end, so the earlier ones keep their positions.
        List<TextEdit> sorted = new ArrayList<>(edits);
        sorted.sort(Comparator.comparing((TextEdit e) -> e.getRange().getStart().getCharacter()).reversed());
        // String.split drops the trailing empty string after the last newline, so the array holds
        // exactly the five lines compared below.
        String[] lines = Files.readString(file).split("\n");
        for (TextEdit e : sorted) {
            int line = e.getRange().getStart().getLine();
            assertEquals(line, e.getRange().getEnd().getLine());
            // Splices the new text over the edit's character range; the range is counted on the
            // unedited line, which holds because the edits further right on the line were applied
            // first.
            lines[line] = lines[line].substring(0, e.getRange().getStart().getCharacter()) + e.getNewText()
                    + lines[line].substring(e.getRange().getEnd().getCharacter());
        }
        assertEquals(List.of("set A;", "var x {A, A}; param q; param r;", "s.t. C {a in A: a >= 1}:", "    x[a] >= 0;",
                "param p;"), List.of(lines));
    }
}
