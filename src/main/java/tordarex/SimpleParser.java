/*
 * Runs the language parser over a document and the files listed before it, collecting declarations
 * by name and diagnostics from all of them. Each parse starts clean: the maps are cleared and a
 * fresh identifier table, Sema and Parser are built, so nothing carries over between parses. The
 * consumer records each named declaration with the document held in the parsing field, which must
 * be set before each file is parsed. The token handler is attached only for the current file, so
 * tokens never come from pre-files.
 */
package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.Source;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.parser.TokenHandler;
import tordarex.sampl.sema.ASTConsumer;
import tordarex.sampl.sema.Sema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimpleParser {
	IdentifierTable idTable;

	public class MyASTConsumer implements ASTConsumer {
		Source current;
		SimpleParser p;

		@Override
		public void onSourceSwitch(Source s) {
			current = s;
		}

		@Override
		public void onDecl(Decl d) {
			// A check has no name, so there is nothing to look it up by.
			if (d.getName() == null)
				return;
			MyDecl md = new MyDecl();
			md.doc = parsing;
			md.decl = d;
			// A later declaration with the same name replaces an earlier one, so the current file
			// wins over pre-files.
			declaredSymbols.put(d.getName(), md);
            Util.log("declared symbol: " + d.getName() + " in " + current.getName());
		}

		@Override
		public void onTopLevelStmt(Stmt s) {
		}

		@Override
		public void onSourcesEnd() {
		}

		@Override
		public void onDataStart(SetDecl decl, Object key) {
		}

		@Override
		public void onDataStart(ParameterDecl[] decls) {
		}

		@Override
		public void onKey(Object key) {
		}

		@Override
		public void onData(Object value) {
		}

		@Override
		public void onDefaultData(Object value) {
		}

		@Override
		public void onData(Object key, Object value, int index) {
		}

		public MyASTConsumer(SimpleParser p) {
			this.p = p;
		}
	}

	class MyDecl {
		public Decl decl;
		public AMPLDoc doc;
	}

	public IdentifierTable getIdTable() {
		return this.idTable;
	}

	public Map<String, MyDecl> getDeclaredSymbols() {
		return declaredSymbols;
	}

	public List<Diagnostic> getErrors() {
		return errors;
	}

	public Map<String, List<Diagnostic>> getErrorsBySource() {
		Map<String, List<Diagnostic>> res = new HashMap<String, List<Diagnostic>>();
		// Diagnostics keep their report order within each source's list.
		for (Diagnostic d : errors) {
			String src = d.getSourceName();
			if (res.containsKey(src)) {
				res.get(src).add(d);
			} else {
				List<Diagnostic> newList = new ArrayList<Diagnostic>();
				newList.add(d);
				res.put(src, newList);
			}
		}
		return res;
	}

	public void parse(AMPLDoc current, List<AMPLDoc> docs, TokenHandler tokenHandler) {
		// State is cleared, then components are rebuilt, then pre-files are parsed so their
		// declarations exist before the current file refers to them.
		clearState();
		initializeComponents();
		parsePreFiles(current, docs);
		parseCurrentFile(current, tokenHandler);
	}

	private void clearState() {
		declaredSymbols.clear();
		errors.clear();
	}

	private void initializeComponents() {
		ASTConsumer consumer = new MyASTConsumer(this);
		DiagnosticHandler diagHandler = errors::add;
		idTable = new IdentifierTable(true);
		sema = new Sema(diagHandler, consumer, idTable, null);
		parser = new Parser(sema, idTable, diagHandler);
	}

	private void parsePreFiles(AMPLDoc current, List<AMPLDoc> docs) {
		for (AMPLDoc doc : getPreFiles(current, docs)) {
			try {
				parsing = doc;
				parser.parse(Source.newStringSource(doc.uri, doc.contents), isDatFile(doc));
			} catch (Exception e) {
				Util.log("Error parsing pre-file: " + doc.uri);
			}
		}
	}

	private void parseCurrentFile(AMPLDoc current, TokenHandler tokenHandler) {
		try {
			if (tokenHandler != null) {
				// A handler that is not a MyTokenizer throws here; the catch below logs it, and
				// the current file is then not parsed.
				MyTokenizer tokenizer = (MyTokenizer) tokenHandler;
				tokenizer.setSource(current.contents);
				parser.setTokenHandler(tokenHandler);
			}
			parsing = current;
			parser.parse(Source.newStringSource(current.uri, current.contents), isDatFile(current));
		} catch (Exception e) {
			Util.log("Error parsing current file: " + current.uri);
		}
	}

	// Files listed before the current one; they are parsed first
	private List<AMPLDoc> getPreFiles(AMPLDoc current, List<AMPLDoc> docs) {
		List<AMPLDoc> preFiles = new ArrayList<>();
		if (docs != null && !docs.isEmpty()) {
			// Example: for docs [a, b, c] and current b, only a is parsed first; if current is not
			// in the list, every doc is.
			for (AMPLDoc doc : docs) {
				if (current.uri().equals(doc.uri())) {
					break;
				}
				preFiles.add(doc);
			}
		}
		return preFiles;
	}

	private boolean isDatFile(AMPLDoc doc) {
		// Case is ignored, so "MODEL.DAT" also passes true to the parser.
		return doc.uri.toLowerCase().endsWith(".dat");
	}

	/** The document being parsed, where the declarations found now are located. */
	AMPLDoc parsing;
	HashMap<String, MyDecl> declaredSymbols = new HashMap<String, MyDecl>();
	ArrayList<Diagnostic> errors = new ArrayList<Diagnostic>();
	Sema sema;
	Parser parser;

}
