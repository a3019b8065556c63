package mypkg.lambda.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.MessageFormat;

/**
 * Reader over a Latin-1 resource with \\uXXXX escapes decoded and optional message arguments
 * applied.
 */
public class ResourceReader extends Reader {

  private char[] buffer;
  private int pointer;

  public ResourceReader(String resource, Object[] args) throws IOException {
    InputStream is = getClass().getResourceAsStream(resource);
    if (is == null) {
      throw new FileNotFoundException("resource: " + resource);
    }
    try {
      // An empty argument array is treated like null, so no MessageFormat step runs and braces
      // stay literal.
      if (args != null && args.length <= 0)
        args = null;
      this.buffer = toUnicode(new InputStreamReader(is, "8859_1"), args);
      this.pointer = 0;
    } finally {
      is.close();
    }
  }

  public ResourceReader(String resource) throws IOException {
    this(resource, null);
  }

  public ResourceReader(InputStream is, Object[] args) throws IOException {
    if (args != null && args.length <= 0)
      args = null;
    this.buffer = toUnicode(new InputStreamReader(is, "8859_1"), args);
    this.pointer = 0;
  }

  public ResourceReader(InputStream is) throws IOException {
    this(is, null);
  }

  public void close() throws IOException {
    this.buffer = null;
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    int rest = this.buffer.length - this.pointer;
    if (rest <= 0)
      return -1;
    // Copies at most the remaining characters; once pointer reaches the end every call returns -1.
    int size = (rest < len) ? rest : len;
    System.arraycopy(this.buffer, this.pointer, cbuf, off, size);
    this.pointer += size;
    return size;
  }

  public int read() throws IOException {
    return (this.pointer < this.buffer.length) ? this.buffer[this.pointer++] : -1;
  }

  private char[] toUnicode(Reader r, Object[] args) throws IOException {
    StringBuffer sb = new StringBuffer();
    String eol = System.getProperty("line.separator");
    BufferedReader in = (r instanceof BufferedReader) ? (BufferedReader) r : new BufferedReader(r);
    String line = null;
    while ((line = in.readLine()) != null) {
      String s = toUnicode(line);
      if (args != null && line.indexOf('{') >= 0) { // may be a message
        s = MessageFormat.format(s, args);
      }
      sb.append(s).append(eol);
    }
    return sb.toString().toCharArray();
  }

  /**
   * decodes \\uXXXX escapes; other escapes are kept as they are.
   */
  private String toUnicode(String s) {
    StringBuffer sb = new StringBuffer();
    final int len = s.length();
    for (int n = 0; n < len; n++) {
      char c1 = s.charAt(n);
      if (c1 == '\\' && n + 5 < len) {
        char c2 = s.charAt(++n);
        if (c2 != 'u') {
          sb.append(c1).append(c2);
        } else {
          int value = getValue(s, n + 1);
          if (value < 0) {
            sb.append(c1).append(c2);
          } else {
            sb.append((char) value);
            n += 4;
          }
        }
      } else {
        sb.append(c1);
      }
    }
    return sb.toString();
  }

  /**
   * parses four hex digits at off, or returns -1.
   */
  private int getValue(String s, int off) {
    // Accumulates four hex digits, for example "00e9" gives 0xE9; any non-hex digit returns -1.
    int value = 0;
    for (int end = off + 4; off < end; off++) {
      char c = s.charAt(off);
      if ('0' <= c && c <= '9') {
        value = (value << 4) + c - '0';
      } else if ('a' <= c && c <= 'f') {
        value = (value << 4) + c - 'a' + 10;
      } else if ('A' <= c && c <= 'F') {
        value = (value << 4) + c - 'A' + 10;
      } else {
        return -1;
      }
    }
    return value;
  }
}
