package mypkg.lambda.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Escapes and message arguments of ResourceReader.
 */
public class ResourceReaderTest {

  private static final String EOL = System.getProperty("line.separator");

  static String read(String latin1, Object[] args) throws IOException {
    return CommentRemoverTest.readAll(
        new ResourceReader(new ByteArrayInputStream(latin1.getBytes("8859_1")), args));
  }

  @Test
  public void decodesUnicodeEscapesOnly() throws IOException {
    assertEquals("\u3042\u00e9 x" + EOL + "\\n\\uZZZZ \\u30" + EOL,
        read("\\u3042\\u00E9 x\n\\n\\uZZZZ \\u30", null));
  }

  @Test
  public void formatsOnlyLinesWithBraces() throws IOException {
    // The quote rules apply only on the first line; the second has no brace, so its doubled quote
    // is kept.
    assertEquals("A it's '{'" + EOL + "it''s" + EOL,
        read("{0} it''s '''{'''\nit''s", new Object[] { "A" }));
    // With no argument to fill it, {0} stays as written.
    assertEquals("{0}" + EOL, read("{0}", new Object[0]));
  }
}
