/*
 * Drives the language server the way an editor would and checks the diagnostics it reports. Each
 * test gets a fresh server connected to a RecordingClient and opens a document. It then reads the
 * newest diagnostics published for the document's URI, pulls a report, or changes the settings.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DocumentDiagnosticParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/** Published and pulled diagnostics and their settings, through AMPLLanguageServer. */
class DiagnosticsTest {
    static final String URI = "file:///w/faulty.mod";
    static final String FAULTY = "set T;\nparam p {S};\n";

    AMPLLanguageServer server;
    RecordingClient client;

    @BeforeEach
    void start() {
        server = new AMPLLanguageServer();
        client = new RecordingClient();
        server.connect(client);
    }

    /**
     * The diagnostic settings are static fields of Util, so they are put back to enabled and
     * warning after every test; otherwise a test that turns them off would change the ones that
     * follow.
     */
    @AfterEach
    void restoreSettings() {
        Util.diagnosticsEnabled = true;
        Util.diagnosticSeverity = DiagnosticSeverity.Warning;
    }

    void open(String text) {
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "ampl", 1, text)));
    }

    /**
     * Returns the diagnostics of the newest publication for URI; if nothing was published for it
     * yet, lastFor gives null and this throws NullPointerException.
     */
    List<Diagnostic> published() {
        return client.lastFor(URI).getDiagnostics();
    }

    void configure(String json) {
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(JsonParser.parseString(json)));
    }

    @Test
    void markersArePublishedAndClearedWhenFixed() {
        open(FAULTY);
        Diagnostic d = published().get(0);
        assertEquals("'S' is not declared", d.getMessage());
        assertEquals(1, d.getRange().getStart().getLine());
        assertEquals(9, d.getRange().getStart().getCharacter());

        // The full-text change declares S instead of T, so the next publication must be an empty
        // list, which clears the old marker.
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(URI, 2), List.of(new TextDocumentContentChangeEvent("set S;\nparam p {S};\n"))));
        assertEquals(List.of(), published());
    }

    @Test
    void pullReportHoldsTheDocumentsDiagnosticsAsItems() throws Exception {
        open(FAULTY);
        var report = server.getTextDocumentService().diagnostic(new DocumentDiagnosticParams(new TextDocumentIdentifier(URI))).get();
        assertEquals("'S' is not declared", report.getLeft().getItems().get(0).getMessage());
    }

    @Test
    void diagnosticsSettingsTakeEffectAtOnce() {
        open(FAULTY);
        // Turning diagnostics off is expected to republish the open document with no items, not
        // only to stop later reports.
        configure("{\"diagnosticsEnabled\": false}");
        assertEquals(List.of(), published());

        // The settings are accepted both at top level and nested under vsampl, and the string
        // error is expected to become DiagnosticSeverity.Error on the republished marker.
        configure("{\"vsampl\": {\"diagnosticsEnabled\": true, \"diagnosticSeverity\": \"error\"}}");
        assertEquals(DiagnosticSeverity.Error, published().get(0).getSeverity());
    }

    @Test
    void undeclaredIndexedNameIsReportedAsNotDeclared() {
        // x is used with a subscript but never declared; the first message must name it as
        // undeclared.
        open("set S;\nvar y {S};\ns.t. c: x[1] >= 0;\n");
        assertEquals("'x' is not declared", published().get(0).getMessage());
    }
}
