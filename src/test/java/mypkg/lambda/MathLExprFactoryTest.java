/*
 * Runs MathLExprFactory.main as a line-by-line parser tool. setUp redirects System.out and
 * System.err into buffers, run puts the input on System.in, and tearDown restores all three
 * standard streams. The last argument names the output format, and -v adds a token trace.
 */
package mypkg.lambda;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the parser tool through MathLExprFactory.main with System.in and System.out set here.
 */
public class MathLExprFactoryTest {

  private InputStream in;
  private PrintStream out;
  private PrintStream err;
  private ByteArrayOutputStream outBuffer;
  private ByteArrayOutputStream errBuffer;

  @Before
  public void setUp() {
    in = System.in;
    out = System.out;
    err = System.err;
    outBuffer = new ByteArrayOutputStream();
    errBuffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(outBuffer, true));
    System.setErr(new PrintStream(errBuffer, true));
  }

  @After
  public void tearDown() {
    System.setIn(in);
    System.setOut(out);
    System.setErr(err);
  }

  private String run(String input, String[] argv) {
    // getBytes uses the platform charset; the inputs here are plain ASCII, so this does not affect
    // them.
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    MathLExprFactory.main(argv);
    return outBuffer.toString().replace("\r\n", "\n");
  }

  private String err() {
    return errBuffer.toString().replace("\r\n", "\n");
  }

  @Test
  public void parsesAndPrintsInFormatGoingOnAfterAnError() {
    // Each line is parsed on its own, and spaces between variables are allowed. The unclosed (\x.x
    // line is reported on System.err and skipped, and ab is still parsed.
    assertEquals("(xy)z\n\\x.(\\y.((xy)z))\nab\n",
        run("x y z\n\\xy.xyz\n(\\x.x\nab\n", new String[] { "proper" }));
    assertEquals("invalid syntax -- \")\" expected\n", err());
  }

  @Test
  public void verboseTracesTokensBeforeResult() {
    // The tokens, ending with two null tokens, are printed before the result.
    assertEquals("#token: x\n#token: y\n#token: null\n#token: null\nxy\n",
        run("x y\n", new String[] { "-v", "abbrev" }));
  }

  @Test
  public void badOptionPrintsUsage() {
    // An unknown option produces no output, only the usage text on System.err.
    assertEquals("", run("x\n", new String[] { "-q" }));
    assertEquals("[Usage] java mypkg.lambda.MathLExprFactory [-v] format\n  format: math proper\n",
        err());
  }
}
