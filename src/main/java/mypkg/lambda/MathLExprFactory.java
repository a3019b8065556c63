/*
 * Parses lambda-expression text into LExpr trees with a small tokenizer and recursive descent.
 * create and parseSubstitution first pass the text through the optional converter's macro
 * expansion. Tokenizer then yields "(", ")", ".", λ (a backslash is also read as λ) and variable
 * names made of one start character plus digits. readLExpr folds terms into left-associated
 * applications, and getAbstraction reads binders, including several parameters before one dot.
 * Every syntax error is raised as IllegalArgumentException, and main runs a line-by-line reader
 * over standard input.
 */
package mypkg.lambda;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class MathLExprFactory implements LExprFactory {

  /**
   * May be null, in which case no macro expansion happens; main passes null.
   */
  private LExprConverter converter;
  /**
   * When non-null, every token read or pushed back is logged here.
   */
  private PrintWriter out;

  //
  // Error messages.
  //
  private static final String INVAL_CHAR = "invalid char";
  private static final String INVAL_ABS  = "invalid abstraction";
  private static final String WRONG      = "invalid syntax";
  private static final String EXP_RPAREN = "invalid syntax -- \")\" expected";
  private static final String UNEXP_EOF  = "unexpected EOF";

  public MathLExprFactory(LExprConverter converter, PrintWriter out) {
    this.converter = converter;
    this.out = out;
  }

  /**
   * Null or empty input returns null instead of throwing.
   */
  public LExpr create(String s) {
    if (s != null && s.length() > 0) {
      return createLExpr(s, out);
    }
    return null;
  }

  /**
   * Accepts M[x:=N] or [N/x]M. For "(\x.x y)[y:=z]" the trailing ] selects the first form, giving
   * ms="(\x.x y)", param="y" and ns="z", and the result is a redex node with body M, parameter x
   * and argument N.
   */
  public LExpr parseSubstitution(String s) {
    String ms = null;
    String ns = null;
    String param = null;
    // case: [M/x]N
    // case: M[x:=N]
    if (s != null && s.length() > 0) {
      if (s.charAt(s.length() - 1) == ']') {
        int open = s.indexOf('[');
        if (open >= 0) {
          int assign = s.indexOf(":=");
          if (assign >= 0) {
            ms = s.substring(0, open).trim();
            param = s.substring(open + 1, assign).trim();
            ns = s.substring(assign + 2, s.length() - 1).trim();
          }
        }
      } else if (s.charAt(0) == '[') {
        int slash = s.indexOf('/');
        if (slash >= 0) {
          int close = s.indexOf(']');
          if (close >= 0) {
            ns = s.substring(1, slash).trim();
            param = s.substring(slash + 1, close).trim();
            ms = s.substring(close + 1).trim();
          }
        }
      }
    }
    // Any input that fits neither form leaves a part null and ends up here, raising an exception
    // with no message.
    if (ms == null || ns == null || param == null
        || ms.length() == 0 || ns.length() == 0) {
      throw new IllegalArgumentException();
    }
    LExpr body = createLExpr(ms, out);
    LExpr arg  = createLExpr(ns, out);
    return LExpr.getInstance(body, param, arg);
  }

  /**
   * Creates and returns a lambda expression from a string.
   * @param s a string to be created as a lambda expression
   * @param out an output stream to log tracing information
   * @return a new lambda expression
   */
  private LExpr createLExpr(String s, PrintWriter out) {
    if (converter != null) {
      // Expand macros.
      s = converter.expandMacros(s);
    }
    Tokenizer t = new Tokenizer(s, out);
    LExpr expr = readLExpr(t);
    // A token left over after readLExpr can only be an unmatched ")" that was pushed back, so
    // input like "x)" is rejected here.
    String token = t.getToken();
    if (token != null) {
      invalid(WRONG + ": " + token);
    }
    return expr;
  }

  /**
   * Reads terms until end of input or a ")" and combines them left to right, so "x y z" becomes
   * ((x y) z). It returns null when no term is read, which makes "()" an error at its caller.
   */
  private LExpr readLExpr(Tokenizer t) {
    LExpr expr = null;
    String token = null;
    while ((token = t.getToken()) != null) {
      LExpr e = null;
      if (token.equals("(")) {
        if ((e = readLExpr(t)) == null) {
          invalid(WRONG);
        }
        if (!")".equals(t.getToken())) {
          invalid(EXP_RPAREN);
        }
      } else if (token.equals(")")) {
        // The ")" is pushed back so that the caller expecting the close paren, or createLExpr's
        // leftover check, can see it.
        t.pushback(token);
        return expr;
      } else if (token.equals("\u03bb")) {
        // The body reaches as far as readLExpr goes, so "λx.x y" parses as λx.(x y).
        e = getAbstraction(t);
      } else if (isVarString(token)) {
        e = LExpr.getInstance(token);
      } else {
        invalid(WRONG + ": " + token);
      }
      expr = (expr == null) ? e : LExpr.getInstance(expr, e);
    }
    return expr;
  }

  private LExpr getAbstraction(Tokenizer t) {
    String param = t.getToken();
    if (param == null) {
      invalid(UNEXP_EOF);
    }
    if (!isVarString(param)) {
      invalid(INVAL_ABS);
    }
    // A second variable before the dot is pushed back and read by recursion, so "λx y.M" becomes
    // λx.λy.M; end of input here falls through to INVAL_ABS.
    String token = t.getToken();
    if (!".".equals(token)) {
      if (isVarString(token)) {
        t.pushback(token);
        return LExpr.getInstance(param, getAbstraction(t));
      }
      invalid(INVAL_ABS);
    }
    // gets the body of the abstraction.
    LExpr expr = readLExpr(t);
    if (expr == null) {
      invalid(INVAL_ABS);
    }
    return LExpr.getInstance(param, expr);
  }

  private boolean isVarString(String token) {
    if (token != null && token.length() > 0) {
      return LExpr.isVariableStart(token.charAt(0));
    }
    return false;
  }

  private void invalid(String msg) {
    throw new IllegalArgumentException(msg);
  }

  // inner class

  private class Tokenizer {

    private String string;
    private int offset;
    private int length;
    private String unget_token;
    private PrintWriter trout;

    Tokenizer(String s, PrintWriter out) {
      string = s;
      offset = 0;
      length = s.length();
      unget_token = null;
      trout = out;
    }

    String getToken() {
      String token = separate();
      if (trout != null) {
        trout.println("#token: " + token);
      }
      return token;
    }

    void pushback(String token) {
      if (trout != null) {
        trout.println("#pushback: " + token);
      }
      unget_token = token;
    }

    /**
     * Only one token can be pushed back, so a second pushback before a read overwrites the first.
     */
    private String separate() {
      if (unget_token != null) {
        String token = unget_token;
        unget_token = null;
        return token;
      }
      int c = -1;
      while ((c = getChar()) >= 0 && isBlank(c))
        ;
      if (c < 0) {
        return null;
      }
      if (c == "\u03bb".charAt(0)
       || "().".indexOf(c) >= 0) {
        return String.valueOf((char)c);
      }
      // A backslash is returned as the λ token, so both spellings parse the same.
      if (c == '\\') {
        return "\u03bb";
      }
      // variable
      if (!LExpr.isVariableStart(c)) {
        invalid(INVAL_CHAR + ": " + String.valueOf((char)c));
      }
      // A name is one start character followed only by digits, so "x12y" splits into x12 and y,
      // and "xy" is two variables.
      StringBuffer sb = new StringBuffer(String.valueOf((char)c));
      while ((c = getChar()) >= 0 && Character.isDigit((char)c)) {
        sb.append((char)c);
      }
      if (c >= 0) {
        // The character that ended the name is stepped back so that the next call reads it again.
        ungetChar(c);
      }
      return sb.toString();
    }

    private boolean isBlank(int c) {
      return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    // return: character code or -1(EOF)
    private int getChar() {
      if (offset >= length) {
        return -1;
      }
      return string.charAt(offset++);
    }

    private void ungetChar(int c) {
      if (c >= 0 && offset > 0) {
        offset--;
      }
    }
  }

  public static void main(String[] argv) {
    // * command line arguments
    // java MathLExprFactory [-v] [format]
    // format: "math" or "proper"

    String format = System.getProperty(LExpr.DEFFORMATKEY);

    boolean verbose = false;
    for (int n = 0; n < argv.length; n++) {
      String s = argv[n];
      if (s.equals("-v")) {
        verbose = true;
      } else if (s.charAt(0) != '-') {
        // format
        format = s;
      } else {
        // Any other argument beginning with '-' prints usage and exits without reading input.
        String name = MathLExprFactory.class.getName();
        System.err.println("[Usage] java " + name + " [-v] format");
        System.err.print("  format:");
        System.err.print(" math");
        System.err.print(" proper");
        System.err.println();
        return;
      }
    }

    PrintWriter out = new PrintWriter(System.out, true);
    MathLExprFactory factory = new MathLExprFactory(null, verbose ? out : null);
    BufferedReader in =
      new BufferedReader(new InputStreamReader(System.in));
    boolean prompt = false;
    try {
      // If no input is already buffered at start, the session is treated as interactive and
      // prompts are written to standard error.
      prompt = !in.ready();
    } catch (Exception e) {
      return;
    }
    if (prompt) {
      System.err.println("# format=" + format);
    }
    String endMark = ";";
    while (true) {
      try {
        if (prompt) {
          System.err.print("? ");
        }
        String s = in.readLine();
        if (s == null) {
          break;
        }
        s = s.trim();
        if (s.length() <= 0) {
          continue;
        }
        // A single trailing ";" is dropped before parsing.
        if (s.endsWith(endMark)) {
          // remove end-mark
          s = s.substring(0, s.length() - endMark.length());
        }
        LExpr expr = factory.create(s);
        if (expr == null) {
          continue;
        }
        // The lambda sign is used in output only when the input line contained it.
        out.println(expr.getString(format, s.indexOf(LExpr.LAMBDA) >= 0));
      } catch (Exception e) {
        // A parse error is reported and the loop continues with the next line.
        System.err.println(e.getMessage());
        continue;
      }
    }
    if (prompt) {
      System.err.println();
    }
  }
}
