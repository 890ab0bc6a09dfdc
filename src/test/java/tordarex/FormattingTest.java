package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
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
    void formattingChangesOnlyTheIndentation(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("f.mod"),
                "  set A;\n"
                + "var x {A};\n"
                + "   s.t. C {a in A: a >= 1}:\n"
                + "x[a] >= 0;\n"
                + "      param p;\n");
        AMPLLanguageServer server = new AMPLLanguageServer();
        server.connect(new RecordingClient());

        List<? extends TextEdit> edits = server.getTextDocumentService().formatting(new DocumentFormattingParams(
                new TextDocumentIdentifier(file.toUri().toString()), new FormattingOptions(4, true))).get();

        String[] lines = Files.readString(file).split("\n");
        for (TextEdit e : edits) {
            int line = e.getRange().getStart().getLine();
            assertEquals(line, e.getRange().getEnd().getLine());
            lines[line] = e.getNewText() + lines[line].substring(e.getRange().getEnd().getCharacter());
        }
        assertEquals(List.of("set A;", "var x {A};", "s.t. C {a in A: a >= 1}:", "    x[a] >= 0;", "param p;"),
                List.of(lines));
    }
}
