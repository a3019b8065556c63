/*
 * Rewrites a lambda expression for display by replacing each subterm that matches a defined macro,
 * or that is a Church numeral, with a Macro leaf printed as macroStart + name + macroEnd.
 * Definitions arrive through appendMacro, which stores the source text in symtab and the parsed
 * expression in exprtab. initMacros must run after the last appendMacro and before reshape,
 * because searchMacro reads only the sorted infoList it builds. Separately, expandMacros rewrites
 * macro references inside input text into their parenthesized definitions, and it also accepts
 * decimal names as Church numerals.
 */
package mypkg.lambda;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LExprShaper implements LExprConverter {

  /**
   * Name to definition text; the LinkedHashMap keeps definition order, so printMacros lists macros
   * in the order they were added.
   */
  private Map symtab;
  /**
   * Name to parsed expression; this is what MacroInfo compares against by alpha-equivalence.
   */
  private Map exprtab;
  /**
   * Built by initMacros and sorted so that the macro with the longest expanded text comes first,
   * which makes it win in searchMacro when several macros match.
   */
  private List infoList;
  private String format;
  private final String macroStart;
  private final String macroEnd;
  private static final String Lambda = "\\";
  private static final String Succ = "s";
  private static final String Zero = "z";

  public LExprShaper(String macroStart, String macroEnd) {
    this.macroStart = macroStart;
    this.macroEnd = macroEnd;
    symtab = new LinkedHashMap();
    exprtab = new HashMap();
    // The system property selects the output format, and the abbreviated format is used when the
    // property is unset.
    setFormat(System.getProperty(LExpr.DEFFORMATKEY, LExpr.ABBREVFORMAT));
  }

  public void setFormat(String s) {
    format = s;
  }

  public void initMacros() {
    infoList = new ArrayList();
    Iterator i = symtab.keySet().iterator();
    while (i.hasNext()) {
      // Initialize MacroInfo instances.
      String name = (String) i.next();
      String value = (String) symtab.get(name);
      LExpr expr = (LExpr) exprtab.get(name);
      // The value is fully expanded first, so nested macro references count toward the length that
      // is used for sorting.
      infoList.add(new MacroInfo(name, expand(value), expr));
    }
    // Sort MacroInfo instances in descending order of
    // the length of value string.
    Collections.sort(infoList);
  }

  public void appendMacro(String name, String value, LExpr expr) {
    symtab.put(name, value);
    exprtab.put(name, expr);
  }

  public String expandMacros(String s) {
    return expand(s);
  }

  public void printMacros(PrintWriter out, String msg) {
    if (symtab.size() <= 0) {
      return;
    }
    out.println();
    if (msg != null && msg.length() > 0) {
      out.println(msg);
    }
    Iterator i = symtab.keySet().iterator();
    while (i.hasNext()) {
      String name = (String) i.next();
      String value = (String) symtab.get(name);
      out.println("\t" + name + "\t" + value);
    }
    // Numerals 0 to 5 are shown as samples, for example 2 prints as \sz.s(sz), followed by a
    // generic line for n.
    for (int number = 0; number <= 5; number++) {
      String name = String.valueOf(number);
      String value = numberMacro(number);
      out.println("\t" + name + "\t" + value);
    }
    out.println("\t  ・・・・");
    StringBuffer sb = new StringBuffer();
    sb.append(Lambda).append(Succ).append(Zero).append(".");
    sb.append(Succ).append("(").append(Succ);
    sb.append("(・・・(").append(Succ).append(Zero).append(")・・・))");
    out.println("\tn\t" + sb.toString());
    out.println("\t  ・・・・");
    out.println();
  }

  public String reshape(LExpr expr, boolean uselambda) {
    LExpr newexpr = convert(expr);
    return newexpr.getString(format, uselambda);
  }

  /**
   * A match of the whole node is tried first; otherwise the node is rebuilt by kind (variable,
   * abstraction, redex, and finally application), converting its children recursively.
   */
  private LExpr convert(LExpr expr) {
    String mname = searchMacro(expr);
    if (mname != null) {
      // macro
      return new Macro(mname);
    } else if (expr.variableName() != null) {
      // variable
      return (LExpr) expr.clone();
    } else if (expr.parameterName() != null) {
      // abstraction
      String param = expr.parameterName();
      LExpr e = expr.getBody();
      String macro = searchMacro(e);
      LExpr newexpr = (macro != null) ? new Macro(macro) : convert(e);
      return LExpr.getInstance(param, newexpr);
    } else if (expr.getBodyOfRedex() != null) {
      // redex
      LExpr body = convert(expr.getBodyOfRedex());
      String param = expr.getParamOfRedex();
      LExpr arg = convert(expr.getArgOfRedex());
      return LExpr.getInstance(body, param, arg);
    }
    // application
    LExpr left = expr.getFunction();
    String lmacro = searchMacro(left);
    LExpr newleft = (lmacro != null) ? new Macro(lmacro) : convert(left);
    LExpr right = expr.getArgument();
    String rmacro = searchMacro(right);
    LExpr newright = (rmacro != null) ? new Macro(rmacro) : convert(right);
    return LExpr.getInstance(newleft, newright);
  }

  private String expand(String s) {
    int start = s.indexOf(macroStart);
    if (start < 0) {
      return s;
    }
    // The search for the closing delimiter starts after the opening one, so the two delimiters may
    // be the same string.
    int end = s.indexOf(macroEnd, start + macroStart.length());
    if (end < 0) {
      String msg = "\"" + macroEnd + "\" expected";
      throw new IllegalArgumentException(msg);
    }
    String name = s.substring(start + macroStart.length(), end);
    String value = (String) symtab.get(name);
    // An undefined name is still accepted when it parses as an integer, so a reference to 3
    // expands to \sz.s(s(sz)).
    if (value == null && (value = numberMacro(name)) == null) {
      String msg = "undefined macro: \"" + name + "\"";
      throw new IllegalArgumentException(msg);
    }
    StringBuffer sb = new StringBuffer();
    sb.append(s.substring(0, start)).append("(").append(value).append(")");
    sb.append(s.substring(end + macroEnd.length()));
    return expand(sb.toString());
  }

  /**
   * Named macros are checked in infoList order and win over the numeral check; null means that
   * neither matched.
   */
  private String searchMacro(LExpr expr) {
    // macro name
    for (int n = 0; n < infoList.size(); n++) {
      MacroInfo info = (MacroInfo) infoList.get(n);
      if (info.match(expr)) {
        // matched.
        return info.getName();
      }
    }
    // macro number
    int number = getNumber(expr);
    if (number >= 0) {
      // church numeral.
      return String.valueOf(number);
    }
    return null;
  }

  /**
   * A name that is not numeric yields null; a negative number parses and, because neither loop
   * runs, it gives the same text as zero.
   */
  private String numberMacro(String s) {
    int number = 0;
    try {
      number = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return null;
    }
    return numberMacro(number);
  }

  /**
   * Builds \sz. followed by nested successor applications. For number=3, the first loop emits
   * s(s(s, then z is added, then the second loop emits )), giving \sz.s(s(sz)); 0 gives \sz.z and
   * 1 gives \sz.sz.
   */
  private String numberMacro(int number) {
    StringBuffer sb = new StringBuffer();
    sb.append(Lambda).append(Succ).append(Zero).append(".");
    for (int n = 0; n < number; n++) {
      if (n >= 1) {
        sb.append("(");
      }
      sb.append(Succ);
    }
    sb.append(Zero);
    for (int n = 1; n < number; n++) {
      sb.append(")");
    }
    return sb.toString();
  }

  /**
   * getChurchNumeral signals a non-numeral by throwing IllegalStateException, which is mapped here
   * to -1.
   */
  private int getNumber(LExpr expr) {
    try {
      return expr.getChurchNumeral(null, null);
    } catch (IllegalStateException e) {
      return -1;
    }
  }

  // inner class

  private class MacroInfo implements Comparable {

    private String name;
    private String value;
    private LExpr expr;

    MacroInfo(String name, String value, LExpr expr) {
      this.name = name;
      this.value = value;
      this.expr = expr;
    }

    boolean match(LExpr e) {
      return expr.isAlphaEquivalent(e);
    }

    String getName() {
      return name;
    }

    /**
     * Orders by descending value length: with lengths 10 and 4, comparing the 10 entry to the 4
     * entry gives 4 - 10 = -6, so the longer one sorts first.
     */
    public int compareTo(Object obj) {
      MacroInfo arg = (MacroInfo) obj;
      return (arg.value.length() - value.length());
    }
  }

  /**
   * A leaf that prints only its delimited name in every format, so the reshaped output shows the
   * macro reference instead of the subterm.
   */
  private class Macro extends LExpr {

    private String name;

    Macro(String name) {
      this.name = name;
    }

    public Object clone() {
      Macro newexpr = null;
      try {
        newexpr = (Macro) super.clone();
      } catch (Exception e) {}
      newexpr.name = name;
      return newexpr;
    }

    protected String toAbbrevString(boolean uselambda) {
      return (LExprShaper.this.macroStart + name + LExprShaper.this.macroEnd);
    }

    protected String toMathString(boolean uselambda) {
      return (LExprShaper.this.macroStart + name + LExprShaper.this.macroEnd);
    }

    protected String toProperString(boolean uselambda) {
      return (LExprShaper.this.macroStart + name + LExprShaper.this.macroEnd);
    }
  }
}
