package mypkg.lambda.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Properties;

public class PropertiesHandler {

  /**
   * reads up properties.
   */
  public Properties getProperties(String bundledfile, String userfile) throws IOException {
    Properties p = new Properties();
    // A missing bundled resource is not an error here: the result then holds only user keys, or is
    // empty.
    InputStream is = getClass().getResourceAsStream(bundledfile);
    if (is != null) {
      try {
        p.load(is);
      } finally {
        is.close();
      }
    }
    if (userfile != null) {
      InputStream fis = new NativeToAscii(userfile);
      try {
        p.load(fis);
      } finally {
        fis.close();
      }
    }
    return p;
  }

  /**
   * writes the bundled resource to a user file with every non-comment line commented out.
   */
  public void createFile(String bundledfile, String userfile, String[] msg) throws IOException {
    InputStream is = getClass().getResourceAsStream(bundledfile);
    if (is == null) {
      throw new FileNotFoundException("resource: " + bundledfile);
    }
    BufferedReader in = null;
    PrintWriter out = null;
    try {
      in = new BufferedReader(new ResourceReader(is));
      // The writer uses the platform default encoding, which matches how NativeToAscii reads the
      // file back when file.encoding is honoured.
      out = new PrintWriter(new FileWriter(userfile));
      if (msg != null) {
        for (int n = 0; n < msg.length; n++) {
          out.print("# ");
          out.println(msg[n]);
        }
        out.println();
      }
      while (true) {
        String line = in.readLine();
        if (line == null)
          break;
        // Empty lines and lines already starting with '#' are copied unchanged, so "a=1" becomes
        // "#a=1" and "# note" stays as it is.
        if (line.length() > 0 && line.charAt(0) != '#') {
          out.print("#");
        }
        out.println(line);
      }
      out.flush();
    } finally {
      if (out != null)
        out.close();
      if (in != null)
        in.close();
      is.close();
    }
  }

  /**
   * converts native encoded files into escaped strings.
   */
  private static class NativeToAscii extends InputStream {
    private byte[] buf;
    private int offset;

    NativeToAscii(String file) throws IOException {
      // The whole file is read and converted in the constructor; the second argument is only an
      // initial capacity hint.
      this(new FileInputStream(file), file.length() * 3);
    }

    NativeToAscii(InputStream is, int bufsize) throws IOException {
      String enc = null;
      try {
        try {
          enc = System.getProperty("file.encoding");
          this.buf = toEscape(new InputStreamReader(is, enc), bufsize);
        } catch (Exception e) {
          // If the platform encoding cannot be used, decoding is retried with JISAutoDetect.
          enc = "JISAutoDetect";
          this.buf = toEscape(new InputStreamReader(is, enc), bufsize);
        }
      } finally {
        is.close();
      }
      this.offset = 0;
    }

    public int read() throws IOException {
      // Every byte in buf is below 0x80, so the returned value is never negative before the end of
      // the data.
      return (this.offset < this.buf.length) ? this.buf[this.offset++] : -1;
    }

    private byte[] toEscape(Reader r, int bufsize) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream((bufsize > 0) ? bufsize : 4096);
      BufferedReader in = (r instanceof BufferedReader) ? (BufferedReader) r : new BufferedReader(
          r);
      int c = -1;
      while ((c = in.read()) != -1) {
        if (c < 0x80) { // in case of ASCII
          baos.write(c);
        } else { // escaped if need
          baos.write('\\');
          baos.write('u');
          baos.write(toHex((c >> 12) & 0x0F));
          baos.write(toHex((c >> 8) & 0x0F));
          baos.write(toHex((c >> 4) & 0x0F));
          baos.write(toHex(c & 0x0F));
        }
      }
      return baos.toByteArray();
    }

    private int toHex(int c) {
      // Maps 0..9 to '0'..'9' and 10..15 to 'a'..'f', so 11 gives 'b'.
      return (c <= 9) ? (c + '0') : ((c - 10) + 'a');
    }
  }
}
