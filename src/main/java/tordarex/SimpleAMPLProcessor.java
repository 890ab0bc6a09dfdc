/*
 * Serves the editor features: it owns one parser, one tokenizer and one formatter, and every query
 * reads the state left by the latest Parse. Parse clears the tokenizer and hands it to the parser,
 * so tokens cover only the current document, while declarations also come from files listed before
 * it. Completions and hovers are built from the parser's identifier table plus a list of extra
 * names. Definitions and symbols come from the declaration map, and semantic tokens from the
 * tokenizer after identifiers are typed against that map.
 */
package tordarex;

import tordarex.sampl.Diagnostic;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.parser.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAMPLProcessor {
	MyTokenizer th;
	MyFormatter fm;
	SimpleParser parser;
	/**
	 * Length of the prefix in the latest completion request; populateWithStartString sets it and
	 * getProposal reads it, so the two must run in that order.
	 */
	int lastWordLength;

	/**
	 * Extra names offered alongside identifiers; they have no Identifier, and getProposal shows
	 * them quoted, as files.
	 */
	Collection<String> additionalProposals = new ArrayList<String>();

	public class MyCompletionProposal {
		public String replacementString;
		public int replacementOffset;
		public int replacementLength;
		public int cursorPosition;
		public String displayString;
		public String additionalProposalInfo;
		public Referable entity;

		public MyCompletionProposal(String replacementString, int replacementOffset, int replacementLength,
				int cursorPosition, String displayString, String additionalProposalInfo, Referable entity) {
			this.replacementString = replacementString;
			this.replacementOffset = replacementOffset;
			this.replacementLength = replacementLength;
			this.cursorPosition = cursorPosition;
			this.displayString = displayString;
			this.additionalProposalInfo = additionalProposalInfo;
			this.entity = entity;
		}
	}

	public class MyHoverProposal {
		public String text;

		public MyHoverProposal(String t) {
			this.text = t;
		}
	}

	public class MyDefinitionLocation {
		public AMPLDoc doc;
		public int start;
		public int end;

		public MyDefinitionLocation(AMPLDoc doc, int start, int end) {
			this.doc = doc;
			this.start = start;
			this.end = end;
		}

		public MyDefinitionLocation(AMPLDoc doc, Decl dec) {
			this.doc = doc;
			this.start = dec.getStart();
			this.end = dec.getEnd();
		}
	}

	public class MySymbol {
		public String name;
		public String dec;
		public MyDefinitionLocation location;
		public Decl declaration;

		public MySymbol(String name, MyDefinitionLocation loc) {
			this.name = name;
			this.location = loc;
		}

		public MySymbol(Decl dec, AMPLDoc doc) {
			this.name = dec.getName();
			this.location = new MyDefinitionLocation(doc, dec);
			this.declaration = dec;
			this.dec = dec.toString();
		}
	}

	SimpleAMPLProcessor() {
		this.parser = new SimpleParser();
		this.th = new MyTokenizer();
		// The formatter gets this processor back so it can parse and read tokens through it.
		this.fm = new MyFormatter(this);
	}

	public List<Diagnostic> getErrors() {
		if (this.parser != null) {
			return this.parser.getErrors();
		}
		return new ArrayList<Diagnostic>();
	}

	public Map<String, List<Diagnostic>> getErrorsBySource() {
		if (this.parser != null) {
			return this.parser.getErrorsBySource();
		}
		return new HashMap<String, List<Diagnostic>>();
	}

	public void Parse(AMPLDoc current) {
		Parse(current, null);
	}

	public void Parse(AMPLDoc current, List<AMPLDoc> src) {
		Util.log("Parsing: " + current.uri());
		// Clearing first keeps tokens of an earlier parse from mixing into the new list.
		th.clear();
		parser.parse(current, src, th);
		Util.log("Done Parsing: " + current.uri());
	}

	public void setAdditionalProposals(Collection<String> additionalProposals) {
		this.additionalProposals = additionalProposals;
	}

	public List<MyCompletionProposal> getCompletionProposals(String beginningWith, int offset) {
		Map<String, Identifier> map = populateWithStartString(beginningWith, false);
		return getProposals(offset, map);
	}

	public MySymbol getSymbol(String name) {
		// Lookup is by exact name; when several files declare the same name, the map holds the
		// last one parsed.
		SimpleParser.MyDecl e = parser.getDeclaredSymbols().get(name);
		if (e == null) {
			return null;
		}
		return new MySymbol(e.decl, e.doc);
	}

	public List<MySymbol> getAllSymbols() {
		ArrayList<MySymbol> l = new ArrayList<MySymbol>();
		for (SimpleParser.MyDecl e : parser.getDeclaredSymbols().values()) {
			l.add(new MySymbol(e.decl, e.doc));
		}
		return l;
	}

	public MyDefinitionLocation getDefinitionLocation(String word) {
		SimpleParser.MyDecl dec = parser.getDeclaredSymbols().get(word);
		if (dec == null) {
			return null;
		}
		return new MyDefinitionLocation(dec.doc, dec.decl.getStart(), dec.decl.getEnd());
	}

	public List<MyHoverProposal> getHoverProposals(String word) {
		Map<String, Identifier> map = new HashMap<String, Identifier>();

		// Only an exact match counts, so the map ends with at most one entry per name.
		Identifier id = parser.idTable.getMap().get(word);
		if (id != null) {
			map.put(id.toString(), id);
		}
		for (String name : additionalProposals) {
			if (name.equals(word)) {
				// A name that is also an identifier is overwritten with null here and shown as
				// plain text.
				map.put(name, null);
			}
		}
		ArrayList<MyHoverProposal> hovers = new ArrayList<MyHoverProposal>(map.size());
		for (Map.Entry<String, Identifier> e : map.entrySet()) {
			if ((e.getValue() == null) || (e.getValue().getDecl() == null)) {
				hovers.add(new MyHoverProposal(e.getKey()));
			} else {
				hovers.add(new MyHoverProposal(getDisplayString(e.getValue())));
			}
		}
		return hovers;
	}

	private List<MyCompletionProposal> getProposals(int offset, Map<String, Identifier> map) {
		ArrayList<MyCompletionProposal> completions = new ArrayList<MyCompletionProposal>(map.size());
		for (Map.Entry<String, Identifier> e : map.entrySet()) {
			completions.add(getProposal(e.getKey(), e.getValue(), offset));
		}
		return completions;
	}

	private Map<String, Identifier> populateWithStartString(String beginningWith, boolean includeCurrentWord) {
		Map<String, Identifier> map = new HashMap<String, Identifier>();
		// Example: typing "ab" at offset 10 stores 2, so proposals replace offsets 8 to 10.
		lastWordLength = beginningWith.length();
		for (Identifier id : parser.idTable.getMap().values()) {
			// Names equal to the prefix are left out unless includeCurrentWord is set; completion
			// passes false, so "abc" is not offered for "abc".
			if (id.toString().startsWith(beginningWith)
					&& (includeCurrentWord || !id.toString().equals(beginningWith)))
				map.put(id.toString(), id);
		}
		for (String name : additionalProposals) {
			// A name found in both sources ends up with a null value, so it is offered as a quoted
			// file name, not as an identifier.
			if (name.startsWith(beginningWith) && (includeCurrentWord || !name.equals(beginningWith))) {
				map.put(name, null);
			}
		}
		return map;
	}

	private MyCompletionProposal getProposal(String name, Identifier id, int offset) {
		if (id != null) {
			StringBuilder s = new StringBuilder(id.toString());
			int length = s.length();
			if (id.getDecl() != null && id.getDecl().getIndexing() != null) {
				s.append("[");
				// Example: an indexing with 3 parts gives "x[,,]"; length was 1 and becomes 2,
				// putting the cursor just after "[".
				for (int i = 1; i < id.getDecl().getIndexing().getNumParts(); i++) {
					s.append(",");
				}
				s.append("]");
				// place the cursor inside the brackets
				++length;
			}

			return new MyCompletionProposal(s.toString(), offset - lastWordLength, // todo: this is not a perfect
																					// region.
					lastWordLength, length, getDisplayString(id), null, id.getDecl());
		}

		// Example: "data.dat" becomes "'data.dat'", with the cursor at 10, after the closing
		// quote.
		String nameWithQuotes = String.format("'%s'", name);
		int length = nameWithQuotes.length();

		return new MyCompletionProposal(nameWithQuotes, offset - lastWordLength, // todo: this is not a perfect
																				// region.
				lastWordLength, length, "(file) " + name, null, null);
	}

	private String getDisplayString(Identifier id) {
		String description = null;
		if (id.getDecl() != null) {
			StringBuilder sb = new StringBuilder();
			if (id.getDecl().getIndexing() != null) {
				id.getDecl().getIndexing().format(sb);
			}
			String index = sb.toString();
			// Gives "<type> <name><indexing>;", with the type from Util.getType and the indexing
			// as its format writes it; the name is then prefixed again below.
			description = String.format("%s %s%s;", Util.getType(id.getDecl()), id.toString(), index);
		} else {
			// Keywords have no declaration, so a few get a fixed description; any other undeclared
			// name shows as itself.
			if (id.toString().equals("var")) {
				description = "Declare an AMPL variable";
			}
			if (id.toString().equals("param")) {
				description = "Declare an AMPL parameter";
			}
			if (id.toString().equals("set")) {
				description = "Declare an AMPL set";
			}
			if (id.toString().equals("maximize")) {
				description = "Maximization objective";
			}
			if (id.toString().equals("minimize")) {
				description = "Minimization objective";
			}
			if (id.toString().equals("sum")) {
				description = "Sum block";
			}
		}

		if (description != null) {
			return String.format("%s: %s", id.toString(), description);
		}
		return id.toString();
	}

	public List<Integer> getAllVSTokens(AMPLDoc doc) {
		// Parses when nothing is declared yet or when the last parse was of another document;
		// otherwise the result of the last parse is reused.
		if (parser.getDeclaredSymbols().isEmpty() || parser.parsing != doc) {
			Parse(doc);
		}
		// Types are reassigned on every call from the current declaration map, so repeated calls
		// on the same parse give the same data.
		th.updateAllTokens(parser.getDeclaredSymbols());

		return th.generateVscodeTokens(doc);
	}
	
	public List<MyTokenizer.Token> getAllTokens(AMPLDoc doc) {
		// Reads the tokens of the last parse without parsing, so the caller has to parse first, as
		// formatting does.
		return th.updateAllTokens(parser.getDeclaredSymbols());
	}
	
}
