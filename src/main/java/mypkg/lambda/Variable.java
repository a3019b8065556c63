/*
 * A leaf expression holding a variable name. It counts itself as free, is replaced by the argument
 * when substitution targets its name, never reduces, and compares against another Variable by
 * using the stack of paired binders supplied by the caller.
 */
package mypkg.lambda;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A Variable instance represents a variable.
public class Variable extends LExpr {

  private String name;

  public Variable(String name) {
    // A name that checkVariable rejects throws, so every instance has a name that passed it.
    if (!checkVariable(name)) {
      throw new IllegalArgumentException("invalid variable: " + name);
    }
    this.name = name;
  }

  public Object clone() {
    Variable newexpr = null;
    try {
      newexpr = (Variable)super.clone();
    } catch (Exception e) {}
    newexpr.name = name;
    return newexpr;
  }

  protected void gatherFreeVars(Set set) {
    set.add(name);
  }

  protected String variableName() {
    return name;
  }

  protected LExpr substitute(String param, LExpr arg, int level) {
    // A matching name returns arg itself rather than a copy, so the result shares that subtree.
    return param.equals(name) ? arg : this;
  }

  /**
   * Pairs are scanned from index 0, and the first pair that binds either name decides: both bound
   * by it gives true, while only one bound gives false. For λx.x against λy.y the pair {x,y} gives
   * true; for λx.y against λy.y, y matches only the right side and gives false. Names bound by no
   * pair compare by spelling.
   */
  protected boolean isEquivalent(LExpr expr, LinkedList stack, int level) {
    if (!(expr instanceof Variable)) {
      return false;
    }
    String exprname = ((Variable)expr).name;
    for (int n = 0; n < stack.size(); n++) {
      String[] param = (String[])stack.get(n);
      boolean eqx = param[0].equals(name);
      boolean eqy = param[1].equals(exprname);
      if (eqx && eqy) {
        return true;
      }
      if (eqx != eqy) {
        return false;
      }
    }
    if (name.equals(exprname)) {
      return true;
    }
    return false;
  }

  protected LExpr reduce(int level) {
    return null;
  }

  protected List reduceAll(int level) {
    return new ArrayList();
  }

  /**
   * The zero of a Church numeral: the body of λs.λz.z is the zero name itself.
   */
  protected int getChurchNumeral(String succ, String zero) {
    // Any name other than zero throws, including when zero is null, as in LExprShaper's top-level
    // call.
    if (!name.equals(zero)) {
      throw new IllegalStateException();
    }
    return 0;
  }

  protected String toAbbrevString(boolean uselambda) {
    return name;
  }

  protected String toMathString(boolean uselambda) {
    return name;
  }

  protected String toProperString(boolean uselambda) {
    return name;
  }

  protected void gatherVars(Set set) {
    set.add(name);
  }

  /**
   * The name is changed in place, and names absent from the map are left as they are.
   */
  protected void replaceVars(Map map) {
    String newname = (String)map.get(name);
    if (newname != null) {
      name = newname;
    }
  }
}
