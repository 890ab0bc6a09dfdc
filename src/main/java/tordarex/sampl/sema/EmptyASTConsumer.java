/*
 * Implements every ASTConsumer callback as a no-op. A consumer can extend it and override only the
 * events it needs, or pass it where all declaration, statement and data events should be ignored.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Source;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;

public class EmptyASTConsumer implements ASTConsumer {
    @Override public void onSourceSwitch(Source source) {
    }

    @Override public void onDecl(Decl decl) {
    }

    @Override public void onTopLevelStmt(Stmt stmt) {
    }

    @Override public void onSourcesEnd() {
    }

    @Override public void onDataStart(SetDecl setDecl, Object scenarioKey) {
    }

    @Override public void onDataStart(ParameterDecl[] parameters) {
    }

    @Override public void onKey(Object key) {
    }

    @Override public void onData(Object data) {
    }

    @Override public void onDefaultData(Object key) {
    }

    @Override public void onData(Object key, Object data, int index) {
    }
}
