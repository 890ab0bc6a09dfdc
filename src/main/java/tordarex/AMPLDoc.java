package tordarex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Offers access to the textual content of an AMPL document.
 */
public class AMPLDoc {
  String contents;
  String[] lines;
  int[] beginnings;
  String uri;

  /**
   * @return the full text of this AMPLDoc
   */
  public String text() {
    return contents;
  }

  /**
   * replaces the textual contents of this AMPLDoc
   */
  public void text(String src) {
    init(src);
  }

  public String uri() {
    return uri;
  }

  /**
   * Recomputes lines and beginnings from scratch, so every edit replaces all offset data at once.
   */
  private void init(String src) {
    contents = src;
    // \R matches \r\n, \n and \r, so "ab\r\ncd\nef" splits into three lines; a trailing line break
    // leaves an empty final line, where the cursor of an editor can stand. Even an empty text
    // gives one line.
    lines = contents.split("\\R", -1);
    beginnings = new int[lines.length];
    beginnings[0] = 0;
    for (int i = 1; i < lines.length; i++) {
      // The separator after line i-1 is found by looking at what follows that line's text:
      // "\r\n" is counted as two characters, a lone "\r" or "\n" as one.
      int newlineLength = contents.startsWith("\r\n", beginnings[i-1]+lines[i-1].length()) ? 2 : 1;
      // beginnings holds each line's start offset in contents and is sorted in increasing order,
      // which findLine relies on. Example: "ab\r\ncd\nef" gives 0, 4, 7.
      beginnings[i] = beginnings[i-1] + lines[i-1].length() +newlineLength;
    }
  }

  public AMPLDoc(String src, String uri) {
    init(src);
    this.uri = uri;
  }

  boolean isAMPLID(char c) {
    return Character.isDigit(c) || Character.isAlphabetic(c) || c == '_';
  }

  /**
   * Return data structure used by signatureHelp
   */
  public class SignatureHelper {
    public String word;
    public int indexLevel;
  }

  /**
   * Returns the word before or at the given position
   * @param pos
   * @return
   */
  SignatureHelper getWordBefore(Position pos) {
    int cc = pos.getCharacter();
    String currentLine = lines[pos.getLine()];
    boolean inWord = false;
    int lastBeginning = -1;
    int lastEnd = -1;
    int indexingLevel = -1;
    for (int current = 0; current < cc; current++) {
      char c = currentLine.charAt(current);
      if (c == '[') {
        // An opening bracket ends the name being indexed, so its position becomes the end of the
        // word.
        indexingLevel = 0;
        lastEnd = current;
      } else if (c == ']') {
        indexingLevel = -1;
      } else if (indexingLevel >= 0) {
        if (c == ',') {
          indexingLevel++;
        }
      } else if (isAMPLID(c)) {
        if (!inWord) {
          lastBeginning = current;
          lastEnd = -1;
        }
        inWord = true;
      } else {
        if (inWord) {
          lastEnd = current;
        }
        inWord = false;
      }
    }
    // No end seen means the cursor is still inside the word, which then ends at the cursor.
    if (lastEnd < 0) {
      lastEnd = cc;
    }
    SignatureHelper sh = new SignatureHelper();
    // With no identifier before the cursor there is no word.
    sh.word = lastBeginning < 0 ? null : currentLine.substring(lastBeginning, lastEnd);
    sh.indexLevel = indexingLevel;
    return sh;
  }

  /**
   * Find a partial word starting at the given position.
   * For completion assistance
   * @param pos the position inside the word
   * @return a partial word terminating at (but not including) pos or null if not inside a word
   */
  String getWordStarted(Position pos) {
    int c = pos.getCharacter();
    String currentLine = lines[pos.getLine()];
    boolean inWord = false;
    int lastBeginning = -1;
    for (int current = 0; current < c; current++) {
      boolean isId = isAMPLID(currentLine.charAt(current));
      if (!inWord && isId) {
        lastBeginning = current;
        inWord = true;
      }
      if (!isId) {
        inWord = false;
      }
    }
    if (!inWord) return null;
    return currentLine.substring(lastBeginning, c);
  }

  /**
   * @return the entire word touching the given position, or immediately to the left of the
   *    position if it's at a word boundary. Return null if not built off a word
   */
  String getWordAround(Position pos, int lineOffset) {
      int c = pos.getCharacter() + lineOffset;
      String currentLine = lines[pos.getLine()];
      boolean inWord = false;
      int lastBeginning = -1;
      // If the position is at or past the line end, or not on an identifier character, the scan
      // stops one character earlier, at the word to the left of the position.
      int endLoops = currentLine.length() > c && isAMPLID(currentLine.charAt(c)) ? c : c-1;
      for (int current = 0; current <= endLoops; current++) {
          boolean isId = isAMPLID(currentLine.charAt(current));
          if (!inWord && isId) {
              lastBeginning = current;
              inWord = true;
          }
          if (!isId) {
              inWord = false;
          }
      }
      if (!inWord)
      	  return null;

      if (currentLine.length() > c ) {
    	  // Extends the word to the right until the first non-identifier character from the
    	  // position on, or to the line end when none is found.
    	  for (int current = c; current < currentLine.length(); current++) {
    	      if (!isAMPLID(currentLine.charAt(current))) {
    	          return currentLine.substring(lastBeginning, current);
    	      }
    	  }
      }
      return currentLine.substring(lastBeginning);
  }

  /**
   * Turn an offset start-end pair into an LSP Range
   * @param startOffset
   * @param endOffset
   * @return
   */
  public Range toRange(int startOffset, int endOffset) {
      return new Range(toPosition(startOffset), toPosition(endOffset));
  }

  int findLine(int offset) {
    int lineIndex = Arrays.binarySearch(beginnings, offset);
    // binarySearch returns -(insertion point)-1 for an offset inside a line. Subtracting 2 from
    // its negation gives the preceding line start. Example: with beginnings 0, 4, 7, offset 5
    // gives -3, so the result is line 1.
    return lineIndex >= 0 ? lineIndex : (-(lineIndex) - 2);
  }

  public Position toPosition(int offset) {
    // Offset 0 is answered directly without consulting beginnings.
    if (offset == 0) return new Position(0, 0);
    int cl = findLine(offset);
    return new Position(cl, offset - beginnings[cl]);
  }

  /**
   * Only "file:" URIs are read. Any other scheme, a malformed URI or an I/O error is logged and
   * yields null instead of being thrown.
   */
  public static AMPLDoc fromURI(String uri) {
    Util.log("AMPLDoc.fromURI: " + uri);
    if (!uri.startsWith("file:"))
      return null;
    try {
      URI u = new URI(uri);
      Path path = Paths.get(u);
      String txt = Files.readString(path);
      return new AMPLDoc(txt, uri);
    }
    catch (URISyntaxException | IOException |IllegalArgumentException e) {
      Util.log("fromURI error: " + e);
      return null;
    }
  }
}
