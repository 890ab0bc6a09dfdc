/*
 * Checks that a model listed in the filesToParse setting is read from disk and used when a data
 * file is opened, so the data's names resolve to the model's declarations. The model is written to
 * a temporary directory, while the data file is only opened with its text and never saved.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

/** The filesToParse setting, through AMPLLanguageServer. */
class FilesToParseTest {
    @Test
    void listedModelIsParsedBeforeTheOpenData(@TempDir Path dir) throws Exception {
        Path model = Files.writeString(dir.resolve("diet.mod"), LexerTest.MODEL);
        String modelUri = model.toUri().toString();
        String dataUri = dir.resolve("diet.dat").toUri().toString();
        // Putting a word where a cost value stood is expected to give exactly one diagnostic,
        // Expected number, for the data document.
        String data = LexerTest.DATA.replace("CHK 2.59", "CHK abc");

        AMPLLanguageServer server = new AMPLLanguageServer();
        RecordingClient client = new RecordingClient();
        server.connect(client);
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(
                JsonParser.parseString("{\"filesToParse\": [\"" + modelUri + "\", \"" + dataUri + "\"]}")));
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(dataUri, "ampl", 1, data)));

        List<String> messages = new ArrayList<>();
        client.lastFor(dataUri).getDiagnostics().forEach(d -> messages.add(d.getMessage()));
        assertEquals(List.of("Expected number"), messages);

        Location loc = server.getTextDocumentService().definition(
                new DefinitionParams(new TextDocumentIdentifier(dataUri), new Position(2, 7))).get().getLeft().get(0);
        assertEquals(modelUri, loc.getUri());
        assertEquals(1, loc.getRange().getStart().getLine());
    }
}
