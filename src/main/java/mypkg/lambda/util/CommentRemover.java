package mypkg.lambda.util;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that replaces line and block comments with blanks, leaving quoted strings untouched.
 */
public class CommentRemover extends FilterReader {
  /**
   * Underlying reader; set to null by close(), after which read() and fillbuf() cannot be used.
   */
  private BufferedReader  in;
  private char[]          buffer;
  private int             rptr;
  private int             endptr;
  private boolean         verbose;
  private final String    blockComment1, blockComment2, lineComment;

  public CommentRemover(Reader in, String blockComment1, String blockComment2, String lineComment,
      boolean verbose) {
    super(in);
    // Each delimiter is matched as exactly two characters, the first char then the second, so any
    // other length is rejected here.
    if (blockComment1.length() != 2 || blockComment2.length() != 2 || lineComment.length() != 2) {
      throw new IllegalArgumentException("Sorry, length must be 2.");
    }
    this.blockComment1 = blockComment1;
    this.blockComment2 = blockComment2;
    this.lineComment = lineComment;
    // Reuses a reader that is already buffered, so it is not wrapped twice.
    this.in = (in instanceof BufferedReader) ? (BufferedReader) in : new BufferedReader(in);
    this.buffer = new char[2048];
    this.endptr = 0;
    this.rptr = 0;
    this.verbose = verbose;
  }

  /** @see java.io.FilterReader#close() */
  public void close() throws IOException {
    if (this.in != null) {
      this.in.close();
      this.in = null;
      this.buffer = null;
      if (verbose)
        System.out.println("# " + this.getClass().getName() + ".close()");
    }
  }

  /** @see java.io.FilterReader#read() */
  public int read() throws IOException {
    // The buffer is refilled only when fully consumed; fillbuf() returning 0 means end of input.
    if (this.rptr < this.endptr || fillbuf() > 0) {
      return this.buffer[this.rptr++] & 0xFFFF;
    } else {
      return -1;
    }
  }

  /** @see java.io.FilterReader#read(char[], int, int) */
  public int read(char[] cbuf, int off, int len) throws IOException {
    int start = off;
    int end = off + len;
    while (off < end) {
      int c = read();
      if (c < 0)
        break;
      cbuf[off++] = (char) c;

      // to see when there are no more characters (except a new line), don't try to read too
      // much of the input stream.
      if (c == '\n' && !this.in.ready())
        break;
    }
    return (off > start) ? off - start : -1;
  }

  /**
   * fills up buffer.
   */
  private int fillbuf() throws IOException {
    // fillbuf() is only called once every buffered char has been read, so both pointers restart at
    // zero.
    this.endptr = 0; // see read()
    this.rptr = 0;
    // Eight chars are kept spare because one step may add two chars (an unmatched delimiter pair)
    // after the bound check.
    int end = this.buffer.length - 8;
    while (this.endptr < end) {
      int c = this.in.read();
      if (c < 0) {
        break;
      }
      if (c == '\n') {
        this.buffer[this.endptr++] = (char) c;
        break;
      } else if (c == '\'' || c == '"') {
        // On false the line ended inside the quote; the newline is already buffered, so the fill
        // stops there.
        if (handleQuote(c)) // should be short processing.
          continue;
        else
          break; // exit the loop when handleQuote() returns false. (line ended before closing quote)
      } else if (c == this.lineComment.charAt(0) || c == this.blockComment1.charAt(0)) {
        int c2 = this.in.read();
        // A delimiter first char at end of input is kept as plain text.
        if (c2 < 0) {
          this.buffer[this.endptr++] = (char) c;
          break;
        }
        if (isLineComment(c, c2))
          singleLineComment();
        else if (isBlockCommentStart(c, c2))
          multiLineComment();
        else {
          // Not a comment: both chars are kept, so the second char is not checked again as a
          // delimiter or quote start.
          this.buffer[this.endptr++] = (char) c;
          this.buffer[this.endptr++] = (char) c2;
        }
      } else {
        this.buffer[this.endptr++] = (char) c;
      }
    }
    return this.endptr;
  }

  /**
   * replaces a block comment with spaces, keeping its line breaks.
   */
  private void multiLineComment() throws IOException {
    // Two blanks replace the opening delimiter, so columns after the comment stay in place.
    if (this.endptr >= this.buffer.length - 1) // extend buffer array, if needed.
      expand();
    this.buffer[this.endptr++] = ' ';
    this.buffer[this.endptr++] = ' ';
    int c1 = -1, c2 = -1;
    while (true) {
      c2 = this.in.read();
      if (c2 < 0) {
        // End of input before the closing delimiter is an error, not a silent end of text.
        throw new IOException("invalid comment");
      }
      // Up to two chars may be written per step, so growth is needed when fewer than two slots
      // remain.
      if (this.endptr >= this.buffer.length - 1)
        expand();
      // Line breaks are kept so the output has the same line count as the input.
      if (c2 == '\n' || c2 == '\r') {
        this.buffer[this.endptr++] = (char) c2;
      } else {
        this.buffer[this.endptr++] = ' ';
        // A wide char gets two blanks so later text keeps its display column.
        if (fullWidth(c2))
          this.buffer[this.endptr++] = ' ';
      }
      // The closing delimiter's chars are blanked before this check, so the whole comment becomes
      // blanks.
      if (isBlockCommentEnd(c1, c2))
        break;
      // c1 starts at -1, so the closing delimiter cannot share a char with the opening one.
      c1 = c2;
    }
  }

  /**
   * skips the rest of the line after a line comment, keeping the line break.
   */
  private void singleLineComment() throws IOException {
    int c = -1;
    while ((c = this.in.read()) >= 0 && !(c == '\r' || c == '\n'))
      ;
    // The terminating CR or LF is kept; at end of input nothing is written.
    if (c >= 0)
      this.buffer[this.endptr++] = (char) c;
  }

  /**
   * - seek ending quote. - quickly finish wthin a same line.
   */
  private boolean handleQuote(int qc) throws IOException {
    this.buffer[this.endptr++] = (char) qc;
    boolean escape = false;
    while (true) {
      int c = this.in.read();
      if (c < 0) {
        throw new IOException("invalid quotation");
      }
      // Only one char is written per step, so growth is needed only when the buffer is full.
      if (this.endptr >= this.buffer.length) { // should not be '-1'.
        expand();
      }
      this.buffer[this.endptr++] = (char) c;
      // An escaped char, including an escaped quote or backslash, never ends the string.
      if (escape) {
        escape = false;
      } else if (c == '\\') {
        escape = true;
      } else if (c == qc) {
        return true; // found ending quote.
      } else if (c == '\n') {
        return false; // error
      }
    }
  }

  /**
   * extend buffer.
   */
  private void expand() {
    // Grows by 256 chars at a time; only the filled part, up to endptr, is copied.
    char[] newbuf = new char[this.buffer.length + 256];
    System.arraycopy(this.buffer, 0, newbuf, 0, this.endptr);
    this.buffer = newbuf;
  }

  /**
   * whether the character takes two columns (non-ASCII except half-width katakana).
   */
  private boolean fullWidth(int c) {
    // Half-width katakana, 0xFF61 to 0xFF9F, count as one column.
    return c >= 0x80 && (0xFF61 > c || c > 0xFF9F);
  }

  private boolean isLineComment(int c1, int c2) {
    return c1 == this.lineComment.charAt(0) && c2 == this.lineComment.charAt(1);
  }

  private boolean isBlockCommentStart(int c1, int c2) {
    return c1 == this.blockComment1.charAt(0) && c2 == this.blockComment1.charAt(1);
  }

  private boolean isBlockCommentEnd(int c1, int c2) {
    return c1 == this.blockComment2.charAt(0) && c2 == this.blockComment2.charAt(1);
  }
}
