/*
 * Drives LambdaCalculus.main end to end. run writes the input to in.txt in a temporary folder,
 * passes it with -i and an out.txt with -o, adds any extra options, and returns what main wrote to
 * out.txt. System.err goes to a buffer that keeps growing across all runs within one test. setUp
 * saves the system properties, the static eta flag and System.err, and tearDown restores all three
 * so that one test's settings do not carry into the next. The bad-option test starts a separate
 * JVM and checks that the process exits with status 1.
 */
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
  private boolean noEta;
  private PrintStream err;
  private ByteArrayOutputStream errBuffer;

  @Before
  public void setUp() {
    saved = (Properties) System.getProperties().clone();
    noEta = LExpr.noEtaConversion;
    err = System.err;
    errBuffer = new ByteArrayOutputStream();
    // Autoflush is on, so error text reaches the buffer as soon as it is written.
    System.setErr(new PrintStream(errBuffer, true));
  }

  @After
  public void tearDown() {
    System.setErr(err);
    System.setProperties(saved);
    LExpr.suppressEtaConversion(noEta);
  }

  /** Writes text into a new file of the temporary folder. */
  File write(String name, String text) throws IOException {
    File f = new File(tmp.getRoot(), name);
    FileOutputStream out = new FileOutputStream(f);
    // The input is written as UTF-8, so the file does not depend on the platform default encoding.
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
    // Windows line endings are turned into \n, so expectations hold on every platform.
    return buf.toString("UTF-8").replace("\r\n", "\n");
  }

  /** Runs main on the input with the extra options and returns what it wrote to -o. */
  String run(String input, String[] options) throws IOException {
    File in = write("in.txt", input);
    File out = new File(tmp.getRoot(), "out.txt");
    // The first four slots hold -i and -o with their paths, and the extra options are copied in
    // from index 4.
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
    // Each ; ends one expression. The self-application reaches the step limit and is reported in
    // the output as infinite loop(?), with nothing written to System.err.
    assertEquals("y\n\\x.xy\ninfinite loop(?)\n",
        run("(\\x.x)y;\n(\\xy.yx)y;\n(\\x.xx)(\\x.xx);\n"));
    assertEquals("", err());
  }

  @Test
  public void helpFillsMarkersAndCommandList() throws IOException {
    run(":?\n");
    String help = err();
    // Help goes to System.err. These checks look for the end, step and conversion markers and the
    // command entries in the help text.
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
    // The child runs java from java.home with the tests' own class path. redirectErrorStream
    // merges its error output, where the usage may go, into the stream read below.
    Process p = new ProcessBuilder(Arrays.asList(new String[] {
        java, "-cp", System.getProperty("java.class.path"), "mypkg.lambda.LambdaCalculus", "-x"
    })).redirectErrorStream(true).start();
    // Closing the child's stdin gives it end of input in case it waits for any.
    p.getOutputStream().close();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    int c;
    while ((c = in.read()) >= 0) buf.write(c);
    // waitFor is called only after all output has been read, so a full pipe cannot stall the
    // child.
    assertEquals(1, p.waitFor());
    String usage = buf.toString();
    assertTrue(usage, usage.contains("mypkg.lambda.LambdaCalculus [option]"));
    assertTrue(usage, usage.contains("-i file"));
    assertTrue(usage, usage.contains("-V"));
  }

  @Test
  public void examplesWrittenToFileRunBack() throws IOException {
    File ex = new File(tmp.getRoot(), "ex.txt");
    // :example writes sample input to the given file and nothing to -o. The file is then run as
    // input, and it must produce no errors.
    assertEquals("", run(":example " + ex.getPath() + "\n"));
    String out = run(read(ex));
    assertEquals("", err());
    assertTrue(out, out.startsWith("y\n\\x.xy\ninfinite loop(?)\n"));
  }

  @Test
  public void stepChoosesAmongReductsAndAsksAgainOnBadAnswer() throws IOException {
    // -> lists the reducts as [1] and [2]. The answers x and 5 are rejected with errors on
    // System.err and the question is asked again. 2 picks (\x.xx)z, whose only reduct zz is listed
    // next, and q stops.
    assertEquals("    [1] (\\y.y)z((\\y.y)z)\n    [2] (\\x.xx)z\n    [1] zz\n",
        run("(\\x.xx)((\\y.y)z)->\nx\n5\n2\nq\n"));
    assertTrue(err(), err().contains("    Error: invalid number\n"));
    assertTrue(err(), err().contains("    Error: out of bounds\n"));
  }

  @Test
  public void leftmostConversionContinuouslyOrStepwise() throws IOException {
    // With c, => runs to normal form at once and prefixes each step with ->. With empty answers it
    // shows one indented step per answer until q.
    assertEquals("-> (\\y.y)z\n-> z\n    (\\y.y)z\n    z\n",
        run("(\\x.x)((\\y.y)z)=>\nc\n(\\x.x)((\\y.y)z)=>\n\n\nq\n"));
  }

  @Test
  public void macrosDefinedUsedAndShownByName() throws IOException {
    // Results are shown by name: <X> stays <X>, 2+3 shows as <5>, not true as <false> and 0×3 as
    // <0>. The undefined <foo> gives only an error.
    assertEquals("aa\n<X>\n<5>\n<false>\n<0>\n",
        run("X = \\x.xx;\n<X>a;\n<X>;\n<plus><2><3>;\n<not><true>;\n<mult><0><3>;\n<foo>;\n"));
    assertTrue(err(), err().startsWith("Error: undefined macro: \"foo\""));
  }

  @Test
  public void substitutionAndComments() throws IOException {
    // Both substitution notations give zy, and the line and block comments are ignored.
    assertEquals("zy\nzy\ny\n",
        run("(xy)[x:=z];\n[z/x](xy); -- line comment\n{- block\n comment -} (\\x.x)y;\n"));
    assertEquals("", err());
  }

  @Test
  public void freeVariables() throws IOException {
    // :print FV prints the free variables in braces, e.g. {y, z} for (xy)[x:=z]. An argument not
    // of the form FV(...) is a syntax error.
    assertEquals("{a, b}\n{y, z}\n{x}\n",
        run(":print FV(\\x.abx)\n:print FV((xy)[x:=z])\n:print FV(x(\\x.x))\n:print x\n"));
    assertEquals("Error: invalid syntax: \"x\"\n", err());
  }

  @Test
  public void stepLimitAndCommandHandling() throws IOException {
    // :step alone prints the current limit, 1000. With the limit at 5, 2+3 runs out of steps, and
    // :s then prints 5. :quit ends the run, so x; is never evaluated.
    assertEquals("1000\ninfinite loop(?)\n5\n",
        run(":step\n:s 5\n<plus><2><3>;\n:s\n:foo\n:quit\nx;\n"));
    assertEquals("Error: unknown command: \"foo\"\n", err());
  }

  @Test
  public void etaOnAndOff() throws IOException {
    // After :Eta off, \x.fx stays as written; :Eta alone turns conversion back on.
    assertEquals("f\n\\x.fx\nf\n", run("\\x.fx;\n:Eta off\n\\x.fx;\n:Eta\n\\x.fx;\n"));
  }

  @Test
  public void loadMacrosByCommandAndOption() throws IOException {
    File defs = write("my-macros.txt", "-- mine\nY = \\xy.yx;\n");
    // :load adds the file's macros to the bundled ones, since <plus> still works in this run.
    assertEquals("ba\n<5>\n", run(":load " + defs.getPath() + "\n<Y>ab;\n<plus><2><3>;\n"));
    // With -l, <plus> is undefined in this run. The error buffer had been empty until now, so the
    // undefined-macro message starts it.
    assertEquals("ba\n", run("<Y>ab;\n<plus><2><3>;\n", new String[] { "-l", defs.getPath() }));
    assertTrue(err(), err().startsWith("Error: undefined macro: \"plus\""));
  }

  @Test
  public void listMacros() throws IOException {
    String out = run(":macro\n");
    // The listing opens with an empty line and a heading, then gives tab-separated name and value
    // lines. The numerals run up to 5, followed by an ellipsis line and an entry for n.
    assertTrue(out, out.startsWith("\n定義済みのマクロ\n\ttrue\t\\xy.x\n\tfalse\t\\xy.y\n"));
    assertTrue(out, out.contains("\tplus\t\\mnfx.mf(nfx)\n"));
    assertTrue(out, out.contains("\t0\t\\sz.z\n\t1\t\\sz.sz\n"));
    assertTrue(out, out.contains("\t5\t\\sz.s(s(s(s(sz))))\n\t  ・・・・\n\tn\t"));
  }

  @Test
  public void outputFormat() throws IOException {
    // proper and the single letters m and a select formats. q is rejected with an invalid-arg
    // error.
    assertEquals("\\x.(\\y.(xz))\n\\x.\\y.xz\n\\xy.xz\n",
        run(":format proper\n\\xy.xz;\n:format m\n\\xy.xz;\n:format q\n:format a\n\\xy.xz;\n"));
    assertEquals("Error: invalid arg: \"q\"\n", err());
  }

  @Test
  public void reshapeOffShowsPlainTerms() throws IOException {
    // With reshaping off, <K><I> prints as the plain term \yx.x; turned back on, the same term is
    // shown as <false>.
    assertEquals("\\yx.x\n<false>\n", run(":reshape off\n<K><I>;\n:reshape\n<K><I>;\n"));
  }

  @Test
  public void traceByCommandAndOption() throws IOException {
    // Each step shows the term, then the substitution with the rule it applies, then the result
    // after ->.
    String traced = "(\\x.x)((\\y.y)z)\n  x[x:=(\\y.y)z]  -- (λx.M)N→M[x:=N]\n-> (\\y.y)z\n"
        + "(\\y.y)z\n  y[y:=z]  -- (λx.M)N→M[x:=N]\n-> z\nz\n";
    assertEquals(traced + "y\n",
        run(":trace\n(\\x.x)((\\y.y)z);\n:trace off\n(\\x.x)y;\n"));
    // The -v option turns the same trace on from the start.
    assertEquals(traced, run("(\\x.x)((\\y.y)z);\n", new String[] { "-v" }));
  }

  @Test
  public void userPropertiesOverrideBundled() throws IOException {
    File p = write("user.properties", "lambdacalc.endofexp = !\n");
    // The user file given with -p sets the end-of-expression marker to !, in place of the bundled
    // ;.
    assertEquals("y\n", run("(\\x.x)y!\n", new String[] { "-p", p.getPath() }));
  }

  @Test
  public void writeTemplates() throws IOException {
    File p = new File(tmp.getRoot(), "new.properties");
    File m = new File(tmp.getRoot(), "new-macros.txt");
    // -c writes a properties template and -m writes a macro template. In the template each
    // property line is commented out with #, and each created file is reported on System.err.
    LambdaCalculus.main(new String[] { "-c", p.getPath(), "-m", m.getPath() });
    String props = read(p);
    assertTrue(props, props.startsWith("# ラムダ計算のプロパティ\n"));
    assertTrue(props, props.contains("\n#lambdacalc.maxsteps = 1000\n"));
    assertTrue(props, props.contains("\n#mypkg.lambda.LExprHandler.class = mypkg.lambda.ExpressionHandler\n"));
    String defs = read(m);
    assertTrue(defs, defs.contains("\ntrue  = \\xy.x;\n"));
    assertTrue(err(), err().contains(p.getPath() + " が作成されました."));
    assertTrue(err(), err().contains(m.getPath() + " が作成されました."));
  }

  @Test
  public void parserTrace() throws IOException {
    String out = run("xy;\n", new String[] { "-V" });
    // -V writes a token trace, ending with two null tokens, into the output ahead of the result.
    assertTrue(out, out.endsWith("#token: x\n#token: y\n#token: null\n#token: null\nxy\n"));
  }
}
