package tordarex;

import tordarex.TextServices.DocumentSymbolService;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.VariableDecl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentDiagnosticParams;
import org.eclipse.lsp4j.DocumentDiagnosticReport;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.DocumentHighlightParams;
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FullDocumentDiagnosticReport;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.MarkedString;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.RelatedFullDocumentDiagnosticReport;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.SignatureInformation;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.UnchangedDocumentDiagnosticReport;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.TextDocumentService;

/**
 * Tracks a single current document: each didOpen replaces doc. All requests are answered against
 * that document and the shared SimpleAMPLProcessor.
 */
public class AMPLTextDocumentService implements TextDocumentService
{
    SimpleAMPLProcessor sap;
    AMPLLanguageServer server;
    DocumentSymbolService dss;
    AMPLDoc doc;
    List<String> filelist;
    public AMPLDoc doc() {return doc;}


    public AMPLTextDocumentService(AMPLLanguageServer s)
    {
        server = s;
        dss = new DocumentSymbolService(this);
        sap = new SimpleAMPLProcessor();
        filelist = new ArrayList<>();
    }

    public SimpleAMPLProcessor parser()
    {
        return sap;
    }

    @Override
    public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params)
    {
        return CompletableFuture.supplyAsync(() -> {
            // Runs on another thread and reads doc at that moment, so a concurrent edit may be
            // reflected.
            return new SemanticTokens(sap.getAllVSTokens(doc));
        });
    }

    /**
     * Maps each proposal's declaration kind to a completion icon. Anything other than the listed
     * declaration types is shown as Reference.
     */
    private List<CompletionItem> ToLSP(List<SimpleAMPLProcessor.MyCompletionProposal> src)
    {
        ArrayList<CompletionItem> props = new ArrayList<>(src.size());
        for (SimpleAMPLProcessor.MyCompletionProposal e: src)
        {
            var completionItem = new CompletionItem();
            completionItem.setInsertText(e.replacementString);
            completionItem.setLabel(e.displayString);

            if(e.entity instanceof VariableDecl)
                completionItem.setKind(CompletionItemKind.Variable);
            else if(e.entity instanceof ParameterDecl)
                completionItem.setKind(CompletionItemKind.Value);
            else if(e.entity instanceof SetDecl)
                completionItem.setKind(CompletionItemKind.Value);
            else if(e.entity instanceof ObjectiveDecl)
                completionItem.setKind(CompletionItemKind.Function);
            else if(e.entity instanceof ConstraintDecl)
                completionItem.setKind(CompletionItemKind.Function);
			else completionItem.setKind(CompletionItemKind.Reference);

            props.add(completionItem);
        }
        return props;
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(
            CompletionParams completionParams)
    {
        return CompletableFuture.supplyAsync(() -> {
            // getWordStarted returns null when the cursor is not right after an identifier. The
            // processor then receives an empty prefix, which matches every name.
            String prefix = doc.getWordStarted(completionParams.getPosition());
            List<CompletionItem> completionItems = ToLSP(sap.getCompletionProposals(prefix == null ? "" : prefix, 0));
            return Either.forLeft(completionItems);
        });
    }

    @Override
    public CompletableFuture<CompletionItem> resolveCompletionItem(CompletionItem completionItem) {
        Util.log("resolveCompletionItem: " + completionItem.toString());
        return null;
    }

    @Override
    public CompletableFuture<Hover> hover(HoverParams params)
    {
        // Any failure while building the hover is printed and turned into a null result, so the
        // client gets no hover instead of an error.
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                // this will return a list (of optionally many). We have just 1:
                List<Either<String, MarkedString>> l = new ArrayList<>();
                Position pos = params.getPosition();
                List<SimpleAMPLProcessor.MyHoverProposal> props = sap.getHoverProposals(doc.getWordAround(pos, 0));

                // not filling in any of the statement "category" info, but we could put
                // this object into the list
                for (SimpleAMPLProcessor.MyHoverProposal p: props)
                {
                    l.add(Either.forLeft(p.text));
                }
                return new Hover(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<SignatureHelp> signatureHelp(SignatureHelpParams params) {
        AMPLDoc.SignatureHelper sh = doc.getWordBefore(params.getPosition());
        SimpleAMPLProcessor.MySymbol s = sap.getSymbol(sh.word);
        // Outside an index bracket, or on a name that is not declared, there is nothing to show,
        // so the request answers null.
        if (sh.indexLevel == -1 || s == null) return CompletableFuture.completedFuture(null);
        Indexing ind = s.declaration.getIndexing();
        if (ind == null) return CompletableFuture.completedFuture(null);
        List<Expr> parts = ind.getParts();
        ArrayList<SignatureInformation> signatures = new ArrayList<>(1);
        SignatureInformation si = new SignatureInformation();
        ArrayList<ParameterInformation> parameters = new ArrayList<>(parts.size());
        // Each part of the symbol's indexing becomes one parameter, so the comma count from
        // getWordBefore selects the active one.
        for (Expr e : parts) {
            StringBuilder part = new StringBuilder();
            e.format(part);
            parameters.add(new ParameterInformation(part.toString()));
        }
        StringBuilder sb = new StringBuilder();
        ind.format(sb);
        si.setLabel(sb.toString());
        si.setParameters(parameters);
        signatures.add(si);
        // One signature only, so the active signature is 0 and the active parameter is the comma
        // count.
        return CompletableFuture.completedFuture(new SignatureHelp(signatures, 0, sh.indexLevel));
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params)
    {
        String symbol = doc.getWordAround(params.getPosition(), 0);
        SimpleAMPLProcessor.MyDefinitionLocation md = sap.getDefinitionLocation(symbol);
        if (md == null)
            return CompletableFuture.completedFuture(null);
        // The definition offsets are turned into positions in the document that declares the name
        // and reported under its URI.
        Location location = new Location(md.doc.uri(), md.doc.toRange(md.start, md.end));
        return CompletableFuture.completedFuture(Either.forLeft(Arrays.asList(location)));
    }

    @Override
    public CompletableFuture<List<? extends Location>> references(ReferenceParams referenceParams)
    {
        // To implement: return a list of ranges for the given symbol
        // Search pool: all files within the current project
        return null;
    }

    @Override
    public CompletableFuture<List<? extends DocumentHighlight>> documentHighlight(DocumentHighlightParams params)
    {
        // To implement: return a list of ranges for the given symbol
        // Search pool: the current file
        return null;
    }

    @Override
    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(
            DocumentSymbolParams params)
    {
        return dss.documentSymbol(params);
    }

    @Override
    public CompletableFuture<DocumentDiagnosticReport> diagnostic(DocumentDiagnosticParams params) {

        // Pull diagnostics report the asked document's diagnostics as the report's items, and every
        // source the processor has errors for as related documents, each with a full report.
        HashMap<String, List<Diagnostic>> d = toLSPDiag(sap.getErrorsBySource());
        Map<String, Either<FullDocumentDiagnosticReport, UnchangedDocumentDiagnosticReport>> map = new HashMap<>();
        for(Map.Entry<String, List<Diagnostic>> entry: d.entrySet()) {
            FullDocumentDiagnosticReport relatedReport = new FullDocumentDiagnosticReport();
            relatedReport.setItems(entry.getValue());
            map.put(entry.getKey(), Either.forLeft(relatedReport));
        }

        RelatedFullDocumentDiagnosticReport report = new RelatedFullDocumentDiagnosticReport();
        report.setItems(d.getOrDefault(params.getTextDocument().getUri(), new ArrayList<>()));
        report.setRelatedDocuments(map);

        return CompletableFuture.completedFuture(new DocumentDiagnosticReport(report));
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        return null;
    }

    @Override
    public CompletableFuture<List<? extends CodeLens>> codeLens(CodeLensParams codeLensParams)
    {
        return null;
    }

    @Override
    public CompletableFuture<CodeLens> resolveCodeLens(CodeLens codeLens)
    {
        // To implement: Code Lens (currently N/A)
        return null;
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> formatting(DocumentFormattingParams params)
    {
        return sap.fm.formatting(params);
    }

    @Override
    public CompletableFuture<List<? extends TextEdit>> rangeFormatting(DocumentRangeFormattingParams documentRangeFormattingParams)
    {
        // To implement: standard feature
        return null;
    }


    @Override
    public CompletableFuture<List<? extends TextEdit>> onTypeFormatting(DocumentOnTypeFormattingParams documentOnTypeFormattingParams)
    {
        // To implement: standard feature
        return null;
    }


    @Override
    public CompletableFuture<WorkspaceEdit> rename(RenameParams renameParams)
    {
        // To implement: global refactoring, for symbols
        return null;
    }

    void parseAll()
    {
        // Settings may arrive before any document is open; they are then used at the first parse.
        if (doc == null)
            return;
        // The listed files in their order: the open document's own text for its URI, the others
        // as saved, leaving out those that can't be read.
        final List<AMPLDoc> docs = new ArrayList<>();
        for (String uri : filelist) {
            AMPLDoc listed = uri.equals(doc.uri) ? doc : AMPLDoc.fromURI(uri);
            if (listed != null)
                docs.add(listed);
        }
        // Parses the current document, then publishes diagnostics per source URI. Other sources
        // without errors get no publish from here; the current document always gets its list,
        // empty when it has no errors, so that fixed errors lose their markers.
        sap.Parse(doc, docs);
        HashMap<String, List<Diagnostic>> d = toLSPDiag(sap.getErrorsBySource());
        d.putIfAbsent(doc.uri, new ArrayList<>());
        for(Map.Entry<String, List<Diagnostic>> entry: d.entrySet()) {
            server.PublishDiagnostics(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params)
    {
        Util.log("didOpen Called");
        // Whole file opened in editor:
        // * Create the AMPLDoc instance associated with this URI
        // * parse the given file
        TextDocumentItem tdi = params.getTextDocument();
        doc = new AMPLDoc(tdi.getText(), tdi.getUri());
        Util.log("didOpen: about to call parseAll");
        parseAll();
    }


    @Override
    public void didChange(DidChangeTextDocumentParams didChangeTextDocumentParams)
    {
        // changes to the contents of a document are sent here
        // (it is a list of changes, we also can define some as incremental only).
        // At the risk of not supporting changes in the future, and not allowing for
        // finer-grained levels of change support, we simply restore the entire
        // contents of the AMPLDoc and reparse all (in-scope) files.
        //
        // For a more efficient implementation we would need to:
        // * update the appropriate document's contents via TextDocumentSyncKind.Incremental
        // * reparse just that file's info
        StringBuilder sb = new StringBuilder();
        List<TextDocumentContentChangeEvent> ct = didChangeTextDocumentParams.getContentChanges();
        // With Full sync each event holds the complete text. Appending them therefore yields the
        // new document when a single event is sent.
        for(var ce: ct)
            sb.append(ce.getText());

        doc.text(sb.toString());

        // With no explicit file list, the edited document itself becomes the only entry.
        if (filelist.size() == 0)
            filelist.add(doc.uri);

        parseAll();
    }

    public void didChangeFileList(List<String> list) {
        // The list is stored and reparsing happens immediately, using the current doc, if one is
        // open.
        filelist = list;
        for (var s: list) {
            Util.log(s);
        }
        parseAll();
    }

    private HashMap<String, List<Diagnostic>> toLSPDiag(Map<String, List<tordarex.sampl.Diagnostic>> samplDiag) {
        HashMap<String, List<Diagnostic>> dmap = new HashMap<>();
        for (Map.Entry<String, List<tordarex.sampl.Diagnostic>> entry: samplDiag.entrySet()) {
            List<Diagnostic> newList = new ArrayList<>(entry.getValue().size());
            for (tordarex.sampl.Diagnostic d : entry.getValue()) {
                // Line 0 has no place in the document, so such diagnostics are dropped.
                if (d.getLineNumber() == 0)
                    continue;
                    //LSP to VSCode indexing starts at 0, SAMPL starts at 1
                    Position start = new Position(d.getLineNumber() - 1, d.getColumnNumber() - 1);
                    //TODO: possibly keep an end point for diagnostics in case it is relevant to return in the future
                    // Until then the range ends at the start of the next line.
                    Position end = new Position(d.getLineNumber(), 0);
                    Diagnostic newd = new Diagnostic(new Range(start, end), d.getMessage());
                    newList.add(newd);
                }
                // A source whose diagnostics were all dropped still gets an empty list, which
                // clears its markers when published.
                dmap.put(entry.getKey(), newList);
            }

        return dmap;
    }

    @Override
    public void didClose(DidCloseTextDocumentParams didCloseTextDocumentParams) {
    }

    @Override
    public void didSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
    }


}
