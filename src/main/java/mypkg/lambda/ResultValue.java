/*
 * Holds the outcome of a normalization: the resulting expression, the number of steps taken and
 * the elapsed time. observedData formats the step count and the time as milliseconds for display.
 */
package mypkg.lambda;

public class ResultValue {

  private LExpr value;
  private int stepCount;
  private long time;

  public ResultValue(LExpr value, int stepCount, long time) {
    this.value = value;
    this.stepCount = stepCount;
    this.time = time;
  }

  public ResultValue(LExpr value) {
    this(value, 0, 0L);
  }

  public ResultValue() {
    this(null, 0, 0L);
  }

  /**
   * A null value, as produced by the no-argument constructor, reports not halted.
   */
  public boolean halted() {
    return (value != null);
  }

  public LExpr getValue() {
    return value;
  }

  public int getStepCount() {
    return stepCount;
  }

  public long getTime() {
    return time;
  }

  public String observedData() {
    StringBuffer sb = new StringBuffer();
    sb.append(stepCount).append(" step(s) [");
    sb.append(getTimeMillis()).append("ms]");
    return sb.toString();
  }

  /**
   * Treats time as thousandths of a millisecond and pads it to three decimals: 5 gives "0.005", 42
   * gives "0.042", and 12345 gives "12.345".
   */
  private String getTimeMillis() {
    StringBuffer sb = new StringBuffer();
    sb.append(time);
    switch (sb.length()) {
    case 1:
      sb.insert(0, "0.00");
      break;
    case 2:
      sb.insert(0, "0.0");
      break;
    case 3:
      sb.insert(0, "0.");
      break;
    default:
      // put the decimal point before the last three digits.
      sb.insert(sb.length() - 3, ".");
    }
    return sb.toString();
  }
}
