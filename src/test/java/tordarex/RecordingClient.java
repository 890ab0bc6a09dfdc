/*
 * Plays the editor side of the connection for the tests. Every diagnostics publication and the
 * text of every log message are kept in order of arrival. Telemetry and shown messages are
 * dropped, and message requests are answered with no choice.
 */
package tordarex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;

/** A client that records what the server publishes and logs. */
class RecordingClient implements LanguageClient {
    final List<PublishDiagnosticsParams> published = new ArrayList<>();
    final List<String> logs = new ArrayList<>();

    /**
     * Scans from the start and keeps the latest match, so it returns the newest publication for
     * the URI, or null if there was none.
     */
    PublishDiagnosticsParams lastFor(String uri) {
        PublishDiagnosticsParams last = null;
        for (PublishDiagnosticsParams p : published)
            if (p.getUri().equals(uri))
                last = p;
        return last;
    }

    @Override public void telemetryEvent(Object object) { }

    @Override public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
        published.add(diagnostics);
    }

    @Override public void showMessage(MessageParams messageParams) { }

    /**
     * Completes at once with null, meaning no action was chosen, so a caller waiting on the answer
     * gets it immediately.
     */
    @Override public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
        return CompletableFuture.completedFuture(null);
    }

    @Override public void logMessage(MessageParams message) {
        logs.add(message.getMessage());
    }
}
