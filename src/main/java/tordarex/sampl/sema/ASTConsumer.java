/*
 * Interface for receiving parsed declarations, top-level statements and source switches, and for
 * receiving data events: a data section's start, keys, values, defaults and indexed values.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Source;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;

public interface ASTConsumer {
    void onSourceSwitch(Source source);
    void onDecl(Decl decl);
    void onTopLevelStmt(Stmt stmt);
    void onSourcesEnd();

    void onDataStart(SetDecl setDecl, Object scenarioKey);
    void onDataStart(ParameterDecl[] parameters);
    void onKey(Object key);
    void onData(Object data);
    void onDefaultData(Object key);
    void onData(Object key, Object data, int index);
}
