/*
 * Holds process-wide hooks and helpers for the language server: static callbacks for diagnostics
 * and logging, the mapping from AMPL declarations to kind words, and a buffered log. Callers
 * install the callbacks by assigning the public static fields, and log and showLog skip any hook
 * that is still null. Text passed to appendToLog accumulates in a thread-safe list until showLog
 * sends it out as diagnostics and, line by line, to doLog.
 */
package tordarex;

import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.VariableDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class Util {

    /**
     * Takes a document URI and its diagnostics; showLog passes null as the URI.
     */
    public static BiConsumer<String, List<Diagnostic>> publishDiagnostics;

    public static BiConsumer<LogLevel, String> logMessage;

    public static Consumer<String> doLog;

    /**
     * Each level pairs with the LSP MessageType of the same severity, read through getMessageType.
     */
    public enum LogLevel {
        INFO(MessageType.Info),
        WARNING(MessageType.Warning),
        ERROR(MessageType.Error);

        private final MessageType messageType;

        LogLevel(MessageType mt) {
            this.messageType = mt;
        }

        public MessageType getMessageType() {
            return this.messageType;
        }
    }

    public static boolean diagnosticsEnabled = true;
    public static DiagnosticSeverity diagnosticSeverity = DiagnosticSeverity.Warning;

    /**
     * Objectives are split by their maximization flag into "maximize" or "minimize". The table
     * word keeps a trailing space, and an unrecognised or null declaration gets no word at all.
     */
    public static String getType(Referable decl) {
        if (decl instanceof VariableDecl)
            return "variable";
        else if (decl instanceof  ConstraintDecl)
            return "constraint";
        else if (decl instanceof TableDecl)
            return "table ";
        else if (decl instanceof ObjectiveDecl)
            if (((ObjectiveDecl) decl).isMaximization())
                return "maximize";
            else
                return "minimize";
        else if (decl instanceof ParameterDecl)
            return "parameter";
        else if (decl instanceof SetDecl)
            return "set";
        else if (decl instanceof SuffixDecl)
            return "suffix";
        else
            return "";
    }

    /** Create a diagnostic from a string.
     * For now, the diagnostic is at the beginning of the document
     */
    private static ArrayList<Diagnostic> ToDiagList(List<String> list) {
        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        // The counter starts at 1 and advances once per message, so messages get the Position
        // pairs (0,1)-(0,2), then (0,2)-(0,3), and so on.
        int line = 1;
        for (String str : list) {
            Range range = new Range(new Position(0,line++), new Position(0,line));
            diagnostics.add(new Diagnostic(range,str));
        }
        return diagnostics;
    }

    /**
     * A CopyOnWriteArrayList lets appendToLog run on other threads while showLog copies and trims
     * the list.
     */
    private static final List<String> toLog = new CopyOnWriteArrayList<String>();

    public static void appendToLog(String str) {
        toLog.add(str);
    }

    public static void showLog() {
        // Only the entries shown are removed, so one appended meanwhile waits for the next call.
        List<String> shown = new ArrayList<>(toLog);
        if (publishDiagnostics != null)
            publishDiagnostics.accept(null,ToDiagList(shown));
        if (doLog != null)
            shown.forEach(doLog);
        // This works because appendToLog only adds at the end, so the first shown.size() entries
        // are exactly the ones copied.
        toLog.subList(0, shown.size()).clear();
    }

    public static void log(String str) {
        // Messages are dropped silently until logMessage is installed.
        if (logMessage != null) {
            logMessage.accept(LogLevel.INFO, str);
        }
    }

}
