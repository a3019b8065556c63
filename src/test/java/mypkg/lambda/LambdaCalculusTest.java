package mypkg.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the calculator through LambdaCalculus.main with -i/-o files, as a user does.
 */
public class LambdaCalculusTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Properties saved;
  private PrintStream err;
  private ByteArrayOutputStream errBuffer;

  @Before
  public void setUp() {
    saved = (Properties) System.getProperties().clone();
    err = System.err;
    errBuffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errBuffer, true));
  }

  @After
  public void tearDown() {
    System.setErr(err);
    System.setProperties(saved);
  }

  /** Writes text into a new file of the temporary folder. */
  File write(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f;
  }

  static String read(File f) throws IOException {
    InputStream in = new FileInputStream(f);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0) buf.write(c);
    in.close();
    return buf.toString("UTF-8").replace("\r\n", "\n");
  }

  /** Runs main on the input with the extra options and returns what it wrote to -o. */
  String run(String input, String[] options) throws IOException {
    File in = write("in.txt", input);
    File out = new File(tmp.getRoot(), "out.txt");
    String[] argv = new String[options.length + 4];
    argv[0] = "-i";
    argv[1] = in.getPath();
    argv[2] = "-o";
    argv[3] = out.getPath();
    System.arraycopy(options, 0, argv, 4, options.length);
    LambdaCalculus.main(argv);
    return read(out);
  }

  String run(String input) throws IOException {
    return run(input, new String[0]);
  }

  String err() throws IOException {
    return errBuffer.toString("UTF-8").replace("\r\n", "\n");
  }

  @Test
  public void normalFormAndStepLimit() throws IOException {
    assertEquals("y\n\\x.xy\ninfinite loop(?)\n",
        run("(\\x.x)y;\n(\\xy.yx)y;\n(\\x.xx)(\\x.xx);\n"));
    assertEquals("", err());
  }

  @Test
  public void helpFillsMarkersAndCommandList() throws IOException {
    run(":?\n");
    String help = err();
    assertTrue(help, help.contains("  M;  "));
    assertTrue(help, help.contains("  M->  "));
    assertTrue(help, help.contains("  M=>  "));
    assertTrue(help, help.contains("name = M;"));
    assertTrue(help, help.contains("<n>"));
    assertTrue(help, help.contains("{- ... -}"));
    assertTrue(help, help.contains("    :print FV(expr) "));
    assertTrue(help, help.contains("    :quit "));
    assertTrue(help, help.contains("proper "));
  }

  @Test
  public void badOptionPrintsUsageAndExits() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(Arrays.asList(new String[] {
        java, "-cp", System.getProperty("java.class.path"), "mypkg.lambda.LambdaCalculus", "-x"
    })).redirectErrorStream(true).start();
    p.getOutputStream().close();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    int c;
    while ((c = in.read()) >= 0) buf.write(c);
    assertEquals(1, p.waitFor());
    String usage = buf.toString();
    assertTrue(usage, usage.contains("mypkg.lambda.LambdaCalculus [option]"));
    assertTrue(usage, usage.contains("-i file"));
    assertTrue(usage, usage.contains("-V"));
  }

  @Test
  public void examplesWrittenToFileRunBack() throws IOException {
    File ex = new File(tmp.getRoot(), "ex.txt");
    assertEquals("", run(":example " + ex.getPath() + "\n"));
    String out = run(read(ex));
    assertEquals("", err());
    assertTrue(out, out.startsWith("y\n\\x.xy\ninfinite loop(?)\n"));
  }
}
