package mypkg.lambda;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The class to handle tracing information.
 */
public class TraceInfo {

  private List infoList;
  private List exprList;
  private boolean verbose;

  /**
   * Stack of tracing environments; the first element is current. Static, so it is shared across
   * all threads.
   */
  private static LinkedList stack;

  /**
   * Returns the current TraceInfo instance, creating a default one
   * if none exists.
   * @return a TraceInfo instance.
   */
  public static TraceInfo getInstance() {
    if (stack.size() <= 0) {
      // default instance.
      stack.addFirst(new TraceInfo());
    }
    // Returns the current instance.
    return (TraceInfo)stack.getFirst();
  }

  private TraceInfo() {
    infoList = new ArrayList();
    exprList = new ArrayList();
    verbose = false;
  }

  /**
   * Initializes this TraceInfo.
   * @param verbose true for the verbose mode.
   */
  public void init(boolean verbose) {
    this.verbose = verbose;
    infoList.clear();
    exprList.clear();
  }

  /**
   * Returns true if this TraceInfo is verbose.
   * @return true if this TraceInfo is verbose.
   */
  public boolean isVerbose() {
    return verbose;
  }

  /**
   * Returns the stored List containing the target expressions.
   * @return the stored List containing the target expressions.
   */
  public List getExprList() {
    return exprList;
  }

  /**
   * Prints trace information to a specified PrintWriter.
   * @param out a PrintWriter
   * @param exprArray a String[] array which holds expressions converted in text format.
   */
  public void print(PrintWriter out, String[] exprArray) {
    int index = 0;
    for (int n = 0; n < infoList.size(); n++) {
      Printer pr = (Printer)infoList.get(n);
      index = pr.print(out, exprArray, index);
    }
  }

  /**
   * Pushes up a new internal tracing environment.
   * @return empty tracing information.
   */
  public static TraceInfo push() {
    TraceInfo newtrinf = new TraceInfo();
    newtrinf.verbose = true;
    stack.addFirst(newtrinf);
    return newtrinf;
  }

  /**
   * Pops up the newest internal tracing environment and returns
   * the former one. If copy is true, the tracing information of the
   * popped environment is moved into the former one.
   * @param copy true if the tracing information of the newer environment
   * is to be copied into the older.
   */
  public static TraceInfo pop(boolean copy) {
    TraceInfo newtrinf = (TraceInfo)stack.removeFirst();
    TraceInfo orgtrinf = (TraceInfo)stack.getFirst();
    if (copy) {
      orgtrinf.infoList.addAll(newtrinf.infoList);
      orgtrinf.exprList.addAll(newtrinf.exprList);
      newtrinf.infoList.clear();
      newtrinf.exprList.clear();
    }
    return orgtrinf;
  }

  /**
   * Appends an target expression to this list.
   * @param expr the target expression.
   * @param level the level value of the expression.
   * @param msg the message of the target.
   */
  public void appendTarget(Object expr, int level, String msg) {
    exprList.add(expr);
    infoList.add(new ArgInfo(level, msg));
  }

  /**
   * Appends an Object[] of result values to this list.
   * @param array an Object[] of result values.
   * @param level the level value of the expressions.
   * @param msg the message of the array.
   */
  public void appendArray(Object[] array, int level, String msg) {
    if (array.length <= 0) {
      return;
    }
    for (int n = 0; n < array.length; n++) {
      exprList.add(array[n]);
    }
    infoList.add(new ValueInfo(array, level, msg));
  }

  /**
   * Appends an List of result values to this list.
   * @param list a List of result values.
   * @param level the level value of the expressions.
   * @param msg the message of the list.
   */
  public void appendList(List list, int level, String msg) {
    if (list.size() <= 0) {
      return;
    }
    for (int n = 0; n < list.size(); n++) {
      exprList.add(list.get(n));
    }
    infoList.add(new ValueInfo(list, level, msg));
  }

  /**
   * Appends a single result value to this list.
   * @param expr the result value.
   * @param level the level value of the expression.
   * @param msg the message of the result.
   */
  public void appendResult(Object expr, int level, String msg) {
    if (expr == null) {
      return;
    }
    exprList.add(expr);
    // A null list with a null array makes ValueInfo print exactly one entry.
    infoList.add(new ValueInfo((List)null, level, msg));
  }

  /**
   * Appends a redex to this list.
   * @param redex a redex expression.
   * @param level the level value of the redex.
   * @param msg the message of the redex.
   */
  public void appendRedex(Object redex, int level, String msg) {
    exprList.add(redex);
    infoList.add(new SubstInfo(level, msg));
  }

  // inner class

  private class ArgInfo implements Printer {

    private int level;
    private String msg;

    ArgInfo(int level, String msg) {
      this.level = level;
      this.msg = msg;
    }

    public int print(PrintWriter out, String[] exprArray, int index) {
      for (int n = 0; n < level; n++) {
        out.print("  ");
      }
      out.print(exprArray[index++]);
      if (msg != null && msg.length() > 0) {
        out.print("  -- " + msg);
      }
      out.println();
      return index;
    }
  }

  private class ValueInfo implements Printer {

    private Object[] array;
    private List list;
    private int level;
    private String msg;

    ValueInfo(Object[] array, int level, String msg) {
      this.array = array;
      this.level = level;
      this.msg = msg;
    }

    ValueInfo(List list, int level, String msg) {
      this.list = list;
      this.level = level;
      this.msg = msg;
    }

    /**
     * Returns the index after the entries used, which becomes the start for the next Printer.
     */
    public int print(PrintWriter out, String[] exprArray, int index) {
      for (int n = 0; n < level; n++) {
        out.print("  ");
      }
      out.print("-> ");
      if (array == null && list == null) {
        out.print(exprArray[index++]);
      } else if (list != null) {
        for (int n = 0; n < list.size(); n++) {
          if (n > 0) {
            out.print("; ");
          }
          out.print(exprArray[index++]);
        }
      } else {
        for (int n = 0; n < array.length; n++) {
          if (n > 0) {
            out.print("; ");
          }
          out.print(exprArray[index++]);
        }
      }
      if (msg != null && msg.length() > 0) {
        out.print("  -- " + msg);
      }
      out.println();
      return index;
    }
  }

  private class SubstInfo implements Printer {

    private int level;
    private String msg;

    SubstInfo(int level, String msg) {
      this.level = level;
      this.msg = msg;
    }

    public int print(PrintWriter out, String[] exprArray, int index) {
      for (int n = 0; n < level; n++) {
        out.print("  ");
      }
      out.print(exprArray[index++]);
      if (msg != null && msg.length() > 0) {
        out.print("  -- " + msg);
      }
      out.println();
      return index;
    }
  }

  private interface Printer {
    int print(PrintWriter out, String[] exprArray, int index);
  }

  // initialization.
  static {
    stack = new LinkedList();
  }
}
