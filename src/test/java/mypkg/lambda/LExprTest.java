/*
 * Tests the term classes directly, on terms parsed by a MathLExprFactory with no shaper. It covers
 * alpha-equivalence, capture-avoiding substitution, eta and leftmost beta steps, the list of all
 * one-step reducts, reading Church numerals, renaming generated variables, the print formats and
 * parser errors. Most checks compare abbreviated-format strings. The eta switch is static, so it
 * is restored in a finally block, and init is called before uniqueVariable so that the first fresh
 * name is predictable.
 */
package mypkg.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Rules of LExpr and its subclasses, on terms read by the project's parser.
 */
public class LExprTest {

  private static LExpr parse(String s) {
    // A new factory is made on each call with null arguments, so no macros take part in parsing.
    return new MathLExprFactory(null, null).create(s);
  }

  private static String abbrev(LExpr e) {
    return e.getString(LExpr.ABBREVFORMAT, false);
  }

  @Test
  public void alphaEquivalence() {
    assertTrue(parse("\\x.x").isAlphaEquivalent(parse("\\y.y")));
    assertTrue(parse("\\xy.xy").isAlphaEquivalent(parse("\\yx.yx")));
    // In \x.\x.x the body refers to the inner binder, so it matches \y.\z.z but not \y.\z.y.
    assertTrue(parse("\\x.\\x.x").isAlphaEquivalent(parse("\\y.\\z.z")));
    assertFalse(parse("\\x.\\x.x").isAlphaEquivalent(parse("\\y.\\z.y")));
    assertFalse(parse("\\xy.x").isAlphaEquivalent(parse("\\xy.y")));
    // Free variables must agree by name, so \x.y differs from \y.y even though their shapes match.
    assertFalse(parse("\\x.y").isAlphaEquivalent(parse("\\y.y")));
    assertFalse(parse("\\x.xz").isAlphaEquivalent(parse("\\x.xw")));
    assertFalse(parse("xy").isAlphaEquivalent(parse("\\x.xy")));
  }

  @Test
  public void substitutionAvoidsCapture() {
    LExpr y = parse("y");
    LExpr renamed = parse("\\y.xy").substitute("x", y);
    // Substituting y for x under \y would capture y, so the binder is renamed. Only
    // alpha-equivalence to \z.yz is checked, because the fresh name is not fixed.
    assertTrue(abbrev(renamed), renamed.isAlphaEquivalent(parse("\\z.yz")));
    // x is bound here, so nothing is replaced.
    assertEquals("\\x.x", abbrev(parse("\\x.x").substitute("x", y)));
    // Only the free x at the head is replaced; the x bound inside \x.y is untouched.
    assertEquals("y\\x.y", abbrev(parse("x(\\x.y)").substitute("x", y)));
  }

  @Test
  public void etaConversion() {
    assertEquals("f", abbrev(parse("\\x.fx").reduce()));
    // \y.fxy reduces to fx, because y does not occur in fx.
    assertEquals("fx", abbrev(parse("\\y.fxy").reduce()));
    // No eta step applies when the bound variable also occurs in the function part, as x does in x
    // and in fx. reduce then returns null.
    assertNull(parse("\\x.xx").reduce());
    assertNull(parse("\\x.fxx").reduce());
    LExpr.suppressEtaConversion(true);
    try {
      assertNull(parse("\\x.fx").reduce());
    } finally {
      LExpr.suppressEtaConversion(false);
    }
  }

  @Test
  public void oneStepIsLeftmostOutermost() {
    // Leftmost outermost order drops the looping argument in one step instead of reducing it.
    assertEquals("y", abbrev(parse("(\\x.y)((\\x.xx)(\\x.xx))").reduce()));
    assertEquals("a((\\y.y)b)", abbrev(parse("(\\x.x)a((\\y.y)b)").reduce()));
    // The head a cannot reduce, so the step happens in its argument.
    assertEquals("a\\z.z", abbrev(parse("a((\\y.y)(\\z.z))").reduce()));
    // A term in normal form yields null.
    assertNull(parse("x(\\y.yz)").reduce());
  }

  @Test
  public void allStepsInOrderWithoutDuplicates() {
    // Each redex is contracted once: the outer one gives the first result and the inner one the
    // second.
    LExpr[] all = parse("(\\x.xx)((\\y.y)z)").reduceAll();
    assertEquals(2, all.length);
    assertEquals("(\\y.y)z((\\y.y)z)", abbrev(all[0]));
    assertEquals("(\\x.xx)z", abbrev(all[1]));
    // The outer step gives (\y.y)a and the inner step gives (\x.x)a. These are alpha-equivalent,
    // so only one reduct is listed.
    assertEquals(1, parse("(\\x.x)((\\y.y)a)").reduceAll().length);
    assertEquals(0, parse("\\x.xy").reduceAll().length);
  }

  @Test
  public void churchNumeralReading() {
    // The count is the number of times the first binder is applied around the second; the names do
    // not matter, so \fx.x reads as 0.
    assertEquals(3, parse("\\sz.s(s(sz))").getChurchNumeral(null, null));
    assertEquals(0, parse("\\fx.x").getChurchNumeral(null, null));
    // Each is rejected with IllegalStateException: wrong nesting, a foreign function, a body
    // without the second binder, a single binder, a variable, and no binders at all.
    String[] others = { "\\sz.s(zs)", "\\sz.f(sz)", "\\sz.s", "\\x.x", "x", "s(sz)" };
    for (int n = 0; n < others.length; n++) {
      try {
        parse(others[n]).getChurchNumeral(null, null);
        fail(others[n]);
      } catch (IllegalStateException e) {
      }
    }
  }

  @Test
  public void reshapeRenamesFreshVariablesAvoidingUsedNames() {
    LExpr.init();
    String fresh = LExpr.uniqueVariable().variableName();
    assertEquals("$01", fresh);
    // The getInstance overloads build an abstraction from a name and a body, an application from
    // two terms, and a variable from a name, giving \$01.x$01.
    LExpr e = LExpr.getInstance(fresh, LExpr.getInstance(parse("x"), LExpr.getInstance(fresh)));
    // reshape replaces the generated name with one not already used, here y since x is taken. The
    // term e itself keeps $01.
    assertEquals("\\y.xy", abbrev(e.reshape()));
    assertEquals("\\$01.x$01", abbrev(e));
  }

  @Test
  public void threeFormats() {
    LExpr e = parse("\\xy.xyz");
    assertEquals("\\xy.xyz", e.getString(LExpr.ABBREVFORMAT, false));
    assertEquals("\u03bbx.\u03bby.xyz", e.getString(LExpr.MATHFORMAT, true));
    // The proper format parenthesizes every abstraction body and every application.
    assertEquals("\\x.(\\y.((xy)z))", e.getString(LExpr.PROPERFORMAT, false));
    assertEquals("(\\x.x)(ab)", abbrev(parse("(\\x.x)(ab)")));
    // a(\x.x) needs parentheses before b; without them b would be read as part of the abstraction
    // body.
    assertEquals("(a\\x.x)b", abbrev(parse("a(\\x.x)b")));
    // The prefix form [z/x] is read and printed in the postfix form [x:=z].
    assertEquals("(xy)[x:=z]", abbrev(new MathLExprFactory(null, null).parseSubstitution("[z/x]xy")));
    try {
      e.getString("abbr", false);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("unknown format: abbr", ex.getMessage());
    }
  }

  @Test
  public void parserErrors() {
    // Each input comes with its exact message. The input is also passed as the assertion message,
    // so a failing case names itself.
    String[][] cases = {
      { "\\.x", "invalid abstraction" }, { "\\x", "invalid abstraction" },
      { "\\", "unexpected EOF" }, { "()", "invalid syntax" }, { "x)", "invalid syntax: )" },
      { "x#", "invalid char: #" }, { "(x", "invalid syntax -- \")\" expected" },
    };
    for (int n = 0; n < cases.length; n++) {
      try {
        parse(cases[n][0]);
        fail(cases[n][0]);
      } catch (IllegalArgumentException e) {
        assertEquals(cases[n][0], cases[n][1], e.getMessage());
      }
    }
  }
}
