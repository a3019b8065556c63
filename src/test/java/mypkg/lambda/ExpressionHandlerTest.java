/*
 * Checks three parts of ExpressionHandler: which macro names it accepts, how a normalized result
 * is shown as false or 0 depending on the input, and the message for bad substitution syntax.
 * setUp sets the converter and factory class properties before it builds the handler. tearDown
 * restores a clone of the properties taken first, so every test starts from the same settings.
 */
package mypkg.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Macro names and the false/0 display of ExpressionHandler.
 */
public class ExpressionHandlerTest {

  private Properties saved;
  private ExpressionHandler handler;

  @Before
  public void setUp() throws IOException {
    // The clone is taken before any property is set, so that tearDown can put back exactly the
    // earlier set and the class properties do not leak into other tests.
    saved = (Properties) System.getProperties().clone();
    System.setProperty("mypkg.lambda.LExprConverter.class", "mypkg.lambda.LExprShaper");
    System.setProperty("mypkg.lambda.LExprFactory.class", "mypkg.lambda.MathLExprFactory");
    // The class properties are set first, so they are already in place when the handler is built.
    handler = new ExpressionHandler("<", ">", null);
  }

  @After
  public void tearDown() {
    System.setProperties(saved);
  }

  private String result(String text) {
    StringWriter sw = new StringWriter();
    // Parses and normalizes the text, takes the final term with getValue and prints it. The source
    // text is passed to print as well, and the false/0 test depends on that.
    LExpr value = handler.normalize(handler.createLExpr(text), false).getValue();
    handler.print(new PrintWriter(sw), value, text, false);
    // trim drops surrounding whitespace, such as a trailing line break, so the result compares as
    // a bare string.
    return sw.toString().trim();
  }

  @Test
  public void macroNames() {
    handler.defineMacro("a1", "x");
    handler.defineMacro("2b", "y");
    // Each row pairs a rejected name with its exact message. The names a1 and 2b above show that
    // mixed letters and digits are accepted, even with a leading digit.
    String[][] bad = {
      { "", "macro name is empty" }, { "a-b", "invalid macro name: \"a-b\"" },
      { "_x", "invalid macro name: \"_x\"" },
    };
    for (int n = 0; n < bad.length; n++) {
      try {
        handler.defineMacro(bad[n][0], "x");
        fail(bad[n][0]);
      } catch (IllegalArgumentException e) {
        assertEquals(bad[n][1], e.getMessage());
      }
    }
  }

  @Test
  public void falseAndZeroFollowTheInput() {
    handler.defineMacro("true", "\\xy.x");
    // without a false macro the result is read as numeral 0, shown as false for boolean input
    assertEquals("<0>", result("(\\x.x)<0>"));
    assertEquals("<false>", result("<true>(\\x.x)"));
    handler.defineMacro("false", "\\xy.y");
    assertEquals("<false>", result("<true>(\\x.x)"));
    // This result equals the numeral 0. Because the input uses a numeral, it is shown as <0>, even
    // though false is now defined.
    assertEquals("<0>", result("<true><0>a"));
    // With no macro or numeral in the input, the normal form is printed as a plain term.
    assertEquals("\\yx.x", result("(\\py.p)(\\x.x)"));
  }

  @Test
  public void substitutionErrors() {
    try {
      handler.substitute("(xy)[x=z]");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("invalid syntax: \"(xy)[x=z]\"", e.getMessage());
    }
  }
}
