/*
 * Sends editor requests to a server that holds one small model and checks each answer. Every test
 * starts a fresh server and opens MODEL under URI. Positions are zero-based line and character
 * counted on the lines of MODEL, whose last line is empty.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor requests, through AMPLLanguageServer and its text document service. */
class TextDocumentServiceTest {
    static final String URI = "file:///w/small.mod";
    static final String MODEL = "set FOOD;\n"
            + "var Buy {j in FOOD} >= 0;\n"
            + "minimize Total: sum {j in FOOD} Buy[j];\n"
            + "check: card(FOOD) >= 1;\n"
            + "\n";
    static final TextDocumentIdentifier ID = new TextDocumentIdentifier(URI);

    AMPLLanguageServer server;
    TextDocumentService docs;

    @BeforeEach
    void open() {
        server = new AMPLLanguageServer();
        server.connect(new RecordingClient());
        docs = server.getTextDocumentService();
        docs.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "ampl", 1, MODEL)));
    }

    List<String> completions(int line, int character) throws Exception {
        List<String> res = new ArrayList<>();
        for (CompletionItem item : docs.completion(new CompletionParams(ID, new Position(line, character))).get().getLeft())
            res.add(item.getInsertText());
        return res;
    }

    @Test
    void completionListsNamesStartingWithThePrefix() throws Exception {
        assertEquals(List.of("Buy[]"), completions(2, 34));
    }

    @Test
    void completionOnAnEmptyLineListsEveryName() throws Exception {
        List<String> all = completions(4, 0);
        assertTrue(all.containsAll(List.of("FOOD", "Buy[]", "Total", "param")), all.toString());
    }

    @Test
    void hoverDescribesADeclaredName() throws Exception {
        // Character 33 is inside Buy, and the hover text repeats its declaration after the name.
        var hover = docs.hover(new HoverParams(ID, new Position(2, 33))).get();
        assertEquals("Buy: variable Buy{j in FOOD};", hover.getContents().getLeft().get(0).getLeft());
    }

    @Test
    void signatureHelpShowsTheIndexingInsideBrackets() throws Exception {
        // Character 36 is inside the brackets of Buy[j], so help shows Buy's indexing with its
        // first and only subscript active. Inside Total at character 13, or on the empty line,
        // there is no help.
        SignatureHelp help = docs.signatureHelp(new SignatureHelpParams(ID, new Position(2, 36))).get();
        assertEquals("{j in FOOD}", help.getSignatures().get(0).getLabel());
        assertEquals(0, help.getActiveParameter());
        assertNull(docs.signatureHelp(new SignatureHelpParams(ID, new Position(2, 13))).get());
        assertNull(docs.signatureHelp(new SignatureHelpParams(ID, new Position(4, 0))).get());
    }

    @Test
    void definitionLocatesTheDeclaration() throws Exception {
        Location loc = docs.definition(new DefinitionParams(ID, new Position(2, 33))).get().getLeft().get(0);
        assertEquals(URI, loc.getUri());
        assertEquals(new Position(1, 0), loc.getRange().getStart());
        assertNull(docs.definition(new DefinitionParams(ID, new Position(2, 2))).get());
    }

    @Test
    void documentSymbolsListNamedDeclarationsBesideACheck() throws Exception {
        List<String> names = new ArrayList<>();
        for (var symbol : docs.documentSymbol(new DocumentSymbolParams(ID)).get()) {
            DocumentSymbol s = symbol.getRight();
            names.add(s.getName() + "@" + s.getRange().getStart().getLine());
        }
        names.sort(null);
        assertEquals(List.of("Buy@1", "FOOD@0", "Total@2"), names);
    }

    @Test
    void semanticTokensTypeVariablesOfTheOpenDocumentAndLeaveOutOthers(@TempDir Path dir) throws Exception {
        List<Integer> data = docs.semanticTokensFull(new SemanticTokensParams(ID)).get().getData();
        assertEquals(List.of(1, 4, 3, 0, 0, 1, 32, 3, 0, 0), data);

        Path other = Files.writeString(dir.resolve("other.mod"), "set A;\nvar x {A};\ns.t. c {a in A}: x[a] >= 0;\n");
        // Formatting another file makes the server read it; its variable x must not enter this
        // document's tokens, so the data must stay the same.
        docs.formatting(new DocumentFormattingParams(new TextDocumentIdentifier(other.toUri().toString()),
                new FormattingOptions(4, true))).get();
        assertEquals(data, docs.semanticTokensFull(new SemanticTokensParams(ID)).get().getData());
    }

    @Test
    void shutdownAnswers() throws Exception {
        // The five-second limit makes a reply that never comes fail with TimeoutException rather
        // than hang the test.
        assertNull(server.shutdown().get(5, TimeUnit.SECONDS));
    }
}
