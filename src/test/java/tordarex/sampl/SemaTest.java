/*
 * Builds Parser and Sema directly and collects each diagnostic as line:column message and each
 * declaration by name. The identifier table is created with false, the setup the class comment
 * calls SAMPL keywords on. Under it, scenarioset declares S.
 */
package tordarex.sampl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tordarex.sampl.ast.Decl;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.sema.EmptyASTConsumer;
import tordarex.sampl.sema.Sema;

/** Subscripts in declarations, through the library's Parser and Sema with SAMPL keywords on. */
class SemaTest {
    final List<String> messages = new ArrayList<>();
    final Map<String, Decl> decls = new HashMap<>();

    void parse(String text) throws SAMPLException {
        IdentifierTable ids = new IdentifierTable(false);
        DiagnosticHandler handler = d -> messages.add(d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage());
        Sema sema = new Sema(handler, new EmptyASTConsumer() {
            @Override public void onDecl(Decl decl) { decls.put(decl.getName(), decl); }
        }, ids, null);
        new Parser(sema, ids, handler).parse(Source.newStringSource("m.mod", text), false);
    }

    @Test
    void subscriptsAreCountedAndRecordedAsDependencies() throws Exception {
        parse("scenarioset S;\nset I;\nvar x {I, S};\ns.t. c {i in I, s in S}: x[i] >= 0;\n"
                + "param p {I};\nparam q = p['a'] + 1;\n");
        assertEquals(List.of("4:29 Too few subscripts"), messages);
        // The expression for q uses p once, so p is its only recorded reference.
        assertEquals(List.of(decls.get("p")), decls.get("q").getReferences());
    }
}
