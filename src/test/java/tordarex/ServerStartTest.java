/*
 * Checks the answer to initialize: the server name, the hover, definition, document symbol and
 * formatting capabilities, the first semantic token type, the first signature help trigger, and
 * the start message logged to the client.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.junit.jupiter.api.Test;

class ServerStartTest {
    @Test
    void initializeAnswersCapabilitiesAndServerInfo() throws Exception {
        AMPLLanguageServer server = new AMPLLanguageServer();
        RecordingClient client = new RecordingClient();
        server.connect(client);

        InitializeResult result = server.initialize(new InitializeParams()).get();

        ServerCapabilities caps = result.getCapabilities();
        assertEquals("AMPL LSP", result.getServerInfo().getName());
        // getLeft reads the boolean form of each capability, which lsp4j holds as an Either.
        assertTrue(caps.getHoverProvider().getLeft());
        assertTrue(caps.getDefinitionProvider().getLeft());
        assertTrue(caps.getDocumentSymbolProvider().getLeft());
        assertTrue(caps.getDocumentFormattingProvider().getLeft());
        // Index 0 of the legend is variable, so type 0 in semantic token data means a variable, as
        // TextDocumentServiceTest relies on.
        assertEquals("variable", caps.getSemanticTokensProvider().getLegend().getTokenTypes().get(0));
        // The bracket trigger matches where signature help is asked for, just inside the subscript
        // of Buy[j].
        assertEquals("[", caps.getSignatureHelpProvider().getTriggerCharacters().get(0));
        assertTrue(client.logs.contains("AMPL Language Server started successfully."));
    }
}
