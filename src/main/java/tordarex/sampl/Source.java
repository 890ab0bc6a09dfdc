package tordarex.sampl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contains a source (such as a file) and its location.
 *
 * The location includes a name used in diagnostic messages
 * as well as line numbers and, optionally, column numbers
 * for each line.
 */
public final class Source {

	private String name;

	private Reader reader;

	private List<Integer> lineStarts = new ArrayList<Integer>();

	/** Construct a source from a name and reader. */
	public Source(String name, Reader reader) {
		this.name = name;
		this.reader = reader;
		lineStarts.add(0);
	}

	/** Create a source from a string. */
	public static Source newStringSource(String name, String contents) {
		return new Source(name, new StringReader(contents));
	}

	/** Create a source from a file. */
	public static Source newFileSource(String fileName) throws IOException {
        return new Source(fileName,
                new InputStreamReader(new FileInputStream(fileName)));
	}

	/** Get the name of the source.
	 * @return The name.*/
	public String getName() {
		return name;
	}

	/** Get the reader for the source. */
	public Reader getReader() {
		return reader;
	}

	/** Gets the line number from an offset in the source.
	 *
	 * @param offset The offset, measured in characters from the start of
	 *               the source.
	 * @return The one-based line number.
	 */
	public int getLineNumber(int offset) {
		int lineNumber = Collections.binarySearch(lineStarts, offset);
		if (lineNumber >= 0)
			return lineNumber + 1;
		return -lineNumber - 1;
	}

	/** Gets the column number from an offset in the source.
	 *
	 * @param offset The offset, measured in characters from the start of
	 *               the source.
	 * @param lineNumber The line number.
	 * @return The one-based column number.
	 */
	public int getColumnNumber(int offset, int lineNumber) {
		return offset - lineStarts.get(lineNumber - 1) + 1;
	}

	/** Records the end of each line in a source. */
	public void endLine(int length) {
		// Lengths are summed to get the next line start, so they must include the line terminator
		// for offsets to line up.
		if (length < 0)
			throw new IllegalArgumentException("Negative line length");
		lineStarts.add(lineStarts.get(lineStarts.size() - 1) + length);
	}
}
