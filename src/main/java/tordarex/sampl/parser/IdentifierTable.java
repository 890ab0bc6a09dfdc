/*
 * Maps spellings to Identifier objects so each name is shared: reset preloads the keyword kinds,
 * and get creates plain IDENTIFIER entries on first use.
 */
package tordarex.sampl.parser;

import java.util.HashMap;

public final class IdentifierTable {
	private HashMap<String, Identifier> map;
	private boolean amplOnly;

	public IdentifierTable(boolean parseAMPLOnly) {
		amplOnly = parseAMPLOnly;
		reset();
	}

	public Identifier get(String name) {
		Identifier id = map.get(name);
		if(id != null)
			return id;

		id = new Identifier(name, TokenKind.IDENTIFIER, null);
		map.put(name, id);

		return id;
	}

	/**
	 * Keywords are the kinds after IDENTIFIER; in AMPL-only mode SAMPL-only ones are skipped, so
	 * "random" becomes an ordinary identifier. Rebuilding the map also drops names added by get.
	 */
	public void reset() {
		TokenKind[] kinds = TokenKind.values();
		int firstKeywordIndex = TokenKind.IDENTIFIER.ordinal() + 1;
		map = new HashMap<>(kinds.length - firstKeywordIndex);
		for(int i = firstKeywordIndex; i < kinds.length; ++i) {
			if(!amplOnly || !kinds[i].isSAMPLOnly()) {
				TokenKind kind = kinds[i];
				String name = kind.toString();
				Identifier id = new Identifier(name, kind, null);
				map.put(name, id);
			}
		}
	}

	public HashMap<String, Identifier> getMap() { return map; }
}
