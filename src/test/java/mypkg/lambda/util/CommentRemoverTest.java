/*
 * Checks CommentRemover, a Reader filter built here with {- -} block markers and -- line markers.
 * Block comments become spaces with their line breaks kept, line comments are dropped, and quoted
 * text passes through unchanged. An unclosed comment or a quote open at end of input fails with an
 * IOException. readAll drains and closes any Reader and is also used by ResourceReaderTest.
 */
package mypkg.lambda.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

/**
 * Comments, quotes and errors of CommentRemover.
 */
public class CommentRemoverTest {

  static String strip(String text) throws IOException {
    return readAll(new CommentRemover(new StringReader(text), "{-", "-}", "--", false));
  }

  /** Reads the reader to its end and closes it. */
  static String readAll(Reader r) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = r.read()) >= 0) sb.append((char) c);
    r.close();
    return sb.toString();
  }

  @Test
  public void commentsBecomeBlanksKeepingLineBreaks() throws IOException {
    // The line comment is dropped up to the line break, while each character of a block comment
    // becomes a space, so columns after it are kept.
    assertEquals("a \nb", strip("a -- c\nb"));
    assertEquals("a     \n    b", strip("a {- c\nd -}b"));
    // The five-character comment becomes six spaces, because the non-ASCII character is blanked
    // with two.
    assertEquals("x      y", strip("x{-\u3042-}y"));
    // A lone - or -{ is not a marker and is copied as is.
    assertEquals("a->b-{c-", strip("a->b-{c-"));
    // A line comment at end of input leaves nothing behind.
    assertEquals("a", strip("a--"));
  }

  @Test
  public void quotesKeepTheirText() throws IOException {
    // Markers inside double or single quotes are kept, and \" does not close a double quote.
    assertEquals("\"a--b\" 'c{-d' \"e\\\"--\"", strip("\"a--b\" 'c{-d' \"e\\\"--\""));
    // A quote left open at a line break passes without error, unlike one still open at end of
    // input.
    assertEquals("'a\nb", strip("'a\nb"));
  }

  @Test
  public void unclosedCommentOrQuoteIsAnError() {
    String[][] cases = { { "a {- b", "invalid comment" }, { "a 'b", "invalid quotation" } };
    for (int n = 0; n < cases.length; n++) {
      try {
        strip(cases[n][0]);
        fail(cases[n][0]);
      } catch (IOException e) {
        assertEquals(cases[n][1], e.getMessage());
      }
    }
  }
}
