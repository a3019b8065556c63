/*
 * Declares the operations a lambda-calculus front end calls on a handler: building an LExpr from
 * text, printing, normalizing or single-stepping it, converting it, parsing substitutions, finding
 * its free variables, defining and listing macros, and setting the step limit, output format,
 * reshaping and eta-conversion suppression.
 */
package mypkg.lambda;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

public interface LExprHandler {

  static final String PREFIX = "lambdacalc.";

  LExpr createLExpr(String s);

  void print(PrintWriter out, LExpr expr, String text, boolean verbose);

  ResultValue normalize(LExpr expr, boolean trace);

  LExpr[] step(LExpr expr);

  LExpr convert(LExpr expr);

  LExpr substitute(String s);

  Set freeVariables(LExpr expr);

  void defineMacro(String name, String exprstr);

  void defineMacros(Map symbols);

  void printMacros(PrintWriter out, String msg);

  void setMaxSteps(int max);

  int getMaxSteps();

  void setFormat(String format);

  String getFormatCaption(String format);

  void setReshape(boolean value);

  void suppressEtaConversion(boolean flag);
}
