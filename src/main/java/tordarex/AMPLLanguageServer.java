/*
 * Starts an AMPL language server and links it to an LSP client. The constructor creates the
 * text-document and workspace services and points the Util logging and diagnostics hooks at this
 * server's own methods. Until connect stores a client, all log messages and diagnostics sent
 * through those hooks are dropped. initialize reads the diagnosticsEnabled option and declares the
 * features the services answer. shutdown must come before exit for the process to end with status
 * 0.
 */
package tordarex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CompletionOptions;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticRegistrationOptions;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.SignatureHelpOptions;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.WorkspaceFoldersOptions;
import org.eclipse.lsp4j.WorkspaceServerCapabilities;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

public class AMPLLanguageServer implements LanguageServer, LanguageClientAware {

  private AMPLTextDocumentService textDocumentService;
  private WorkspaceService workspaceService;
  private LanguageClient client;

  /**
   * Starts at 1 and becomes 0 only in shutdown, so an exit without a prior shutdown ends the
   * process with status 1.
   */
  private int errorCode = 1;

  private List<String> filesToParse = new ArrayList<>();

  /**
   * The new list replaces the old one and is passed on at once, so the text document service
   * reparses with it right away.
   */
  public void updateFilesToParse(List<String> newFiles) {
    filesToParse = newFiles;
    textDocumentService.didChangeFileList(newFiles);
  }

  public List<String> getFilesToParse() {
    return filesToParse;
  }

  public AMPLLanguageServer() {
    this.textDocumentService = new AMPLTextDocumentService(this);
    this.workspaceService = new AMPLWorkspaceService(this);
    Util.logMessage = this::logMessage;
    Util.publishDiagnostics = this::PublishDiagnostics;
    Util.doLog = (String msg) -> logMessage(Util.LogLevel.INFO, msg);
    Util.showLog();
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams initializeParams) {
    final InitializeResult initializeResult = new InitializeResult(new ServerCapabilities());

    /*
     * Read the initialization parameters
     */
    ServerCapabilities capabilities = initializeResult.getCapabilities();

    Object initOptions = initializeParams.getInitializationOptions();
    // Only a JSON object whose diagnosticsEnabled is a JSON boolean changes
    // Util.diagnosticsEnabled; any other shape leaves the current value.
    if(initOptions instanceof JsonObject) {
      JsonObject options = (JsonObject)initOptions;
      if(options.has("diagnosticsEnabled")) {
        JsonElement val = options.get("diagnosticsEnabled");
        if(val.isJsonPrimitive() && val.getAsJsonPrimitive().isBoolean()) {
          Util.diagnosticsEnabled = val.getAsBoolean();
        }
      }
    }

    if(initOptions != null) {
      logMessage(Util.LogLevel.INFO, "Initialization options: " + initOptions.toString());
    }

    capabilities.setDocumentFormattingProvider(true);
    // With full sync each change event carries the whole text, which didChange relies on when it
    // replaces the document with the joined change texts.
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
    capabilities.setCompletionProvider(new CompletionOptions());
    capabilities.setHoverProvider(Boolean.TRUE);
    capabilities.setDefinitionProvider(Boolean.TRUE);
    capabilities.setDocumentSymbolProvider(Boolean.TRUE);
    // Semantic token data refers to types and modifiers by their index in these lists, so
    // reordering them changes the meaning of every token sent; the final true offers full-document
    // tokens.
    capabilities.setSemanticTokensProvider(
            new SemanticTokensWithRegistrationOptions(
                    new SemanticTokensLegend(
                            Arrays.asList("variable", "function", "label", "string", "keyword", "method"),
                            Arrays.asList("declaration", "readonly")),true));

    /*
     * Pull Diagnostics
     */
    capabilities.setDiagnosticProvider(new DiagnosticRegistrationOptions());

    // Typing "[" asks for signature help, which is answered from the indexing of the name just
    // before the bracket.
    capabilities.setSignatureHelpProvider(new SignatureHelpOptions(Arrays.asList("[")));

    WorkspaceServerCapabilities workspaceCapabilities = new WorkspaceServerCapabilities();

    WorkspaceFoldersOptions workspaceFoldersOptions = new WorkspaceFoldersOptions();
    workspaceFoldersOptions.setSupported(true);
    workspaceCapabilities.setWorkspaceFolders(workspaceFoldersOptions);

    capabilities.setWorkspace(workspaceCapabilities);

    initializeResult.setServerInfo(new ServerInfo("AMPL LSP", "1.0"));

    logMessage(Util.LogLevel.INFO, "Language server initialization completed.");

    return CompletableFuture.completedFuture(initializeResult);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    errorCode = 0;
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void exit() {
    System.exit(errorCode);
  }

  @Override
  public TextDocumentService getTextDocumentService() {
    return textDocumentService;
  }

  @Override
  public WorkspaceService getWorkspaceService() {
    return workspaceService;
  }

  @Override
  public void connect(LanguageClient languageClient) {
    // Until this runs, client is null, and logMessage and PublishDiagnostics send nothing.
    this.client = languageClient;
    logMessage(Util.LogLevel.INFO, "AMPL Language Server started successfully.");
  }

  public void logMessage(Util.LogLevel level, String message) {
    if (client != null) {
      client.logMessage(new MessageParams(level.getMessageType(), message));
    }
  }

  /**
   * Changes the given list in place: with diagnostics enabled each item gets
   * Util.diagnosticSeverity; otherwise the list is emptied, and the client receives an empty list
   * for that URI, which clears its markers.
   */
  public void PublishDiagnostics(String uri, List<Diagnostic> diagnostics) {
    if (client != null) {
      if(Util.diagnosticsEnabled) {
        diagnostics.forEach(diagnostic -> diagnostic.setSeverity(Util.diagnosticSeverity));
      } else {
        diagnostics.clear();
      }
      client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }
  }
}
