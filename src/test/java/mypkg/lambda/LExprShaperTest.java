/*
 * Exercises LExprShaper with "<" and ">" as macro brackets. It checks that macro references and
 * numerals in text are expanded, and that parsed terms are reshaped back into macro names. define
 * stores each macro with both its source text and the term parsed by the factory built on this
 * shaper. The reshape test calls initMacros after all definitions and before any reshape.
 */
package mypkg.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

/**
 * Macro expansion and reshaping by LExprShaper.
 */
public class LExprShaperTest {

  private LExprShaper shaper;
  private MathLExprFactory factory;

  @Before
  public void setUp() {
    shaper = new LExprShaper("<", ">");
    shaper.setFormat(LExpr.ABBREVFORMAT);
    factory = new MathLExprFactory(shaper, null);
  }

  private void define(String name, String value) {
    // The value is parsed by the factory tied to this shaper, so the stored term and the stored
    // text describe the same expression.
    shaper.appendMacro(name, value, factory.create(value));
  }

  @Test
  public void expandsNestedMacrosAndNumerals() {
    define("I", "\\x.x");
    define("II", "<I><I>");
    // Each macro expansion is wrapped in parentheses, so <II> becomes ((\x.x)(\x.x)), while <2>
    // becomes the bare numeral \sz.s(sz).
    assertEquals("((\\x.x)(\\x.x))a(\\sz.s(sz))", shaper.expandMacros("<II>a<2>"));
    assertEquals("\\sz.z", shaper.expandMacros("\\sz.z"));
    String[][] bad = { { "<J>", "undefined macro: \"J\"" }, { "<I", "\">\" expected" } };
    for (int n = 0; n < bad.length; n++) {
      try {
        shaper.expandMacros(bad[n][0]);
        fail(bad[n][0]);
      } catch (IllegalArgumentException e) {
        assertEquals(bad[n][1], e.getMessage());
      }
    }
  }

  @Test
  public void reshapeNamesLargestMatchingSubterms() {
    define("T", "\\xy.x");
    define("K", "\\ab.a");
    define("F", "\\xy.y");
    define("FF", "\\ab.(b)");
    define("I", "\\x.x");
    shaper.initMacros();
    // among equal terms the longer value wins, then the one defined first
    assertEquals("<T>", shaper.reshape(factory.create("\\pq.p"), false));
    assertEquals("<FF>", shaper.reshape(factory.create("\\pq.q"), false));
    // Subterms are matched too: \y.y becomes <I>, and \zw.z becomes <T> inside an application.
    assertEquals("a<I>(<T>b)", shaper.reshape(factory.create("a(\\y.y)((\\zw.z)b)"), false));
    // A numeral nested in an abstraction is named <2>, and a whole numeral with other variable
    // names is named <3>.
    assertEquals("\\f.<2>f", shaper.reshape(factory.create("\\f.(\\sz.s(sz))f"), false));
    assertEquals("<3>", shaper.reshape(factory.create("\\fx.f(f(fx))"), false));
    // \p.pp matches no macro or numeral, so it is left unchanged.
    assertEquals("\\p.pp", shaper.reshape(factory.create("\\p.pp"), false));
  }

  @Test
  public void printsNothingWithoutMacros() {
    StringWriter sw = new StringWriter();
    shaper.printMacros(new PrintWriter(sw), "macros");
    assertEquals("", sw.toString());
  }
}
