/*
 * Answers the document-symbol request for one AMPL document by turning each declaration the parser
 * knows into an LSP DocumentSymbol. documentSymbol takes all symbols from the parent's parser and
 * keeps those located in the parent's own document. Each entry gets its name, a kind from
 * getKindType, two ranges and a detail string from getDescription. If anything throws along the
 * way, the message is logged at INFO level and the request is answered with an empty list.
 */
package tordarex.TextServices;

import tordarex.AMPLTextDocumentService;
import tordarex.SimpleAMPLProcessor;
import tordarex.Util;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DocumentSymbolService extends TextService {

    public DocumentSymbolService(AMPLTextDocumentService parent) {
        super(parent);
    }

    /**
     * Tests run in order and the first match wins. Constraints and objectives share Function, and
     * parameters and sets share Array. Tables and anything unrecognised, including null, fall
     * through to String.
     */
    private SymbolKind getKindType(Referable decl) {
        if (decl instanceof VariableDecl)
            return SymbolKind.Variable;
        else if (decl instanceof ConstraintDecl)
            return SymbolKind.Function;
        else if (decl instanceof ObjectiveDecl)
            return SymbolKind.Function;
        else if (decl instanceof TableDecl)
            return SymbolKind.String;
        else if (decl instanceof ParameterDecl)
            return SymbolKind.Array;
        else if (decl instanceof SetDecl)
            return SymbolKind.Array;
        else if (decl instanceof SuffixDecl)
            return SymbolKind.Property;
        else
            return SymbolKind.String;
    }

    /**
     * The detail is the kind word from Util.getType, then a space and the formatted indexing when
     * one exists. For example, an unindexed parameter gives just "parameter".
     */
    private String getDescription(Decl decl) {
        StringBuilder sb = new StringBuilder();
        sb.append(Util.getType(decl));
        Indexing i = decl.getIndexing();
        if (i != null) {
            sb.append(" ");
            i.format(sb);
        }
        return sb.toString();
    }


    public CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> documentSymbol(DocumentSymbolParams params) {
        try {
            List<SimpleAMPLProcessor.MySymbol> symbols = parent().parser().getAllSymbols();
            // Presized to the total symbol count, which is an upper bound because symbols of other
            // documents are skipped.
            List<Either<SymbolInformation, DocumentSymbol>> documentSymbols = new ArrayList<>(symbols.size());
            for (SimpleAMPLProcessor.MySymbol symbol : symbols) {
                // Declarations of the other parsed files belong to their own documents.
                if (!symbol.location.doc.uri().equals(parent().doc().uri()))
                    continue;
                // The full range spans the declaration from its start to its end offset. The
                // selection range covers only the name's length from the start offset, so a start
                // of 40 with the name "cost" selects offsets 40 to 44.
                DocumentSymbol documentSymbol = new DocumentSymbol(symbol.name, getKindType(symbol.declaration),
                        parent().doc().toRange(symbol.location.start, symbol.location.end),
                        parent().doc().toRange(symbol.location.start, symbol.location.start + symbol.name.length()),
                        getDescription(symbol.declaration));
                // Wrapped as the right alternative, so the client gets DocumentSymbol entries
                // rather than flat SymbolInformation.
                documentSymbols.add(Either.forRight(documentSymbol));
            }
            return CompletableFuture.completedFuture(documentSymbols);
        } catch (Exception e) {
            // Only the exception's message is logged, not its stack trace.
            Util.logMessage.accept(Util.LogLevel.INFO, "Error retrieving symbols: " + e.getMessage());
            return CompletableFuture.completedFuture(new ArrayList<>());
        }
    }
}
