/*
 * Connects text input to lambda evaluation. The constructor builds the converter and factory from
 * system properties, then reads the step limit, the macro flag and the format. Text is parsed by
 * the factory. normalize, step and convert reset the TraceInfo singleton and run the reduce and
 * reduceAll wrappers, which record trace frames in verbose mode. Results print through the
 * converter's macro reshaping or through LExpr.getString. Macro definitions go through define,
 * then converter.initMacros. The fields format, useMacro and maxSteps, plus the trace that
 * normalize leaves, are shared state that printing reads later.
 */
package mypkg.lambda;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ラムダ式の基本機能クラス。
 */
public class ExpressionHandler implements LExprHandler {

  private LExprFactory factory;
  private LExprConverter converter;
  /**
   * Upper bound on reductions in normalize; defaults to 1000 and can be changed by the maxsteps
   * property or setMaxSteps.
   */
  private int maxSteps;
  /**
   * Current output format name; always set through initFormat so the converter holds the same
   * value.
   */
  private String format;
  /**
   * When true, results for inputs containing macroStart are rebuilt through the converter's macro
   * reshaping instead of getString.
   */
  private boolean useMacro;
  private final String macroStart;
  private final String macroEnd;
  /**
   * False, True and Zero are the macro spellings wrapped in macroStart and macroEnd; printLExpr
   * swaps False and Zero in output to match the input.
   */
  private final String False;
  private final String True;
  private final String Zero;
  /**
   * Regex that a whole input matches when it contains macroStart, one or more digits, then
   * macroEnd anywhere.
   */
  private final String Number;

  
  // プロパティキーなど
  private static final String PREFIX = LExpr.PREFIX; // lambdacalc.
  /**
   * Full format names against which setFormat matches user prefixes.
   */
  private static final String FORMATLIST[] = {
    LExpr.ABBREVFORMAT, LExpr.MATHFORMAT, LExpr.PROPERFORMAT
  };
  private static final String FORMATDESC[] = {
    LExpr.ABBREVFORMAT +" 最も簡潔な数学的表現   [例] λxy.xyz",
    LExpr.MATHFORMAT   +"   簡潔な通常の数学的表現 [例] λx.λy.xyz",
    LExpr.PROPERFORMAT +" 括弧の多い数学的表現   [例] λx.(λy.((xy)z))"
  };

  // メッセージ
  private static final String INVALID =
	  "invalid syntax";
  private static final String NULLNAME = 
	  "macro name is null";
  private static final String EMPTYNAME = 
	  "macro name is empty";
  private static final String AMBIGUOUS = 
	  "ambiguous arg";
  private static final String INVALARG = 
	  "invalid arg";
  private static final String INVALNAME = 
	  "invalid macro name";

  
  /** 
   * コンストラクタ。
   * @param mstart マクロ開始文字列
   * @param mend マクロ終了文字列
   * @param writer 出力先
   */
  public ExpressionHandler(String mstart, String mend, PrintWriter writer) 
      throws IOException {
	  macroStart = mstart;
	  macroEnd = mend;
	  False = macroStart +"false"+ macroEnd;
	  True = macroStart +"true"+ macroEnd;
	  Zero = macroStart +"0"+ macroEnd;
	  Number = ".*"+macroStart+"[0-9]+"+macroEnd+".*";
	  // The converter must exist before the factory, whose constructor takes it, and before
	  // initFormat, which forwards the format to it.
	  this.converter = createConverter(macroStart, macroEnd);
	  this.factory = createFactory(converter, writer);
	  String smax  = System.getProperty(PREFIX +"maxsteps");
	  // A missing or empty maxsteps property yields 1000; a non-numeric value makes
	  // Integer.parseInt throw NumberFormatException out of the constructor.
	  this.maxSteps = (smax != null && smax.length() > 0) 
	    ? Integer.parseInt(smax) : 1000;
	  // Macro reshaping stays on unless the nomacro property is exactly "true".
	  this.useMacro = ! "true".equals(System.getProperty(PREFIX +"nomacro"));
	  this.initFormat(System.getProperty(LExpr.DEFFORMATKEY, LExpr.ABBREVFORMAT));
  }
  
  
  /**
   * システムプロパティで指定された LExprFactory の実装クラスを生成する。
   */
  private LExprFactory createFactory(
	      LExprConverter converter, PrintWriter out) {
		  // The class name comes from the property named after the interface plus ".class"; that
		  // class needs a public (LExprConverter, PrintWriter) constructor.
		  String key = LExprFactory.class.getName() +".class";
		  String className = System.getProperty(key);
		  if (className != null && className.length() > 0) {
			  try {
				  Class c = Class.forName(className);
				  
				  Constructor con = c.getConstructor(new Class[] { 
						  LExprConverter.class, PrintWriter.class
				  });
				  return (LExprFactory) con.newInstance(new Object[] {
						  converter, out });
			  }
			  
			  catch (Exception e) {
				  // Reflection failures are printed and fall through, so a missing property and a
				  // bad class both end in the same IllegalStateException.
				  e.printStackTrace();
			  }
		  }
		  throw new IllegalStateException("check env");
	  }
  
  /**
   * システムプロパティで指定された LExprConverter の実装クラスを生成する。
   */
  private  LExprConverter createConverter(String macroStart, String macroEnd) {
	  String key = LExprConverter.class.getName() +".class";
	  String className = System.getProperty(key);
	  if (className != null && className.length() > 0) {
		  try {
			  Class c = Class.forName(className);
			  
			  // The converter class needs a public (String, String) constructor that receives the
			  // macro delimiters.
			  Constructor con = c.getConstructor(new Class[] { 
					  String.class, String.class
			  });
			  return (LExprConverter) con.newInstance(new Object[] {
					  macroStart, macroEnd });
		  }
		  
		  catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
	  throw new IllegalStateException("check env");
  }
  
  
  /** 
   * 文字列からラムダ式を生成する。
   * '[' を含む場合は置換式として解析する。
   * @param text 文字列
   * @exception IllegalArgumentException 構文不正のときスロー。
   */
  private LExpr toLExpr(String text) {
	  LExpr expr=null;
	  
	  try{
		  // Any '[' sends the text to substitution parsing. Every parse failure becomes an
		  // IllegalArgumentException whose message ends with the quoted input.
		  expr= text.indexOf('[') >= 0
			  ? factory.parseSubstitution(text)
			  : factory.create(text);
	  }catch(Exception ex){
		  throw new IllegalArgumentException(ex.getMessage() + arg(text));
	  }
	  
	  return expr;
  }
  
  /**
   * ラムダ式の変換結果をテキストとして出力する。
   * 入力に合わせて、マクロの 0 と false の表示を置き換える。
   *
   * @param out 出力
   * @param expr 式
   * @param text 入力文字列
   */
  private  void printLExpr(PrintWriter out, LExpr expr, String text) {
	  // The result uses λ only if the input did.
	  boolean uselambda = this.usingLambda(text);
	  String sval =
		  useMacro && text.indexOf(this.macroStart) >= 0
		  ? converter.reshape(expr, uselambda)
				  : expr.getString(this.format, uselambda)
		  ;
	  // The output spelling of false and zero follows the input. If the output has False and the
	  // input holds a numeric macro, every False becomes Zero. Otherwise, if the output has Zero
	  // and the input mentions True or False, every Zero becomes False.
	  if(sval.indexOf(this.False)>= 0){
	  	if(text.matches(this.Number)){
	  		sval=sval.replaceAll(this.False, this.Zero);
	  	}
	  }else{
	   	if(sval.indexOf(this.Zero) >= 0){
	  		if(text.indexOf(this.True) >= 0 
	  		||text.indexOf(this.False) >= 0 ){
	  			sval=sval.replaceAll(this.Zero, this.False);
	  		}	  
	  	}
	  }
	  out.println(sval);
  }
  
  /**
   * 式の操作トレース情報をテキストとして出力する。
   * @param text 入力文字列
   * @param out 出力
   */
  private  void printTraceInfo(String text, PrintWriter out) {
	  boolean uselambda = usingLambda(text);
	  // Makes the same macro-or-format choice as printLExpr but without the false/zero swap. The
	  // list comes from whatever the last reduction run recorded in the TraceInfo singleton.
	  boolean convert = useMacro && text.indexOf(macroStart) >= 0;
	  TraceInfo trinf = TraceInfo.getInstance();
	  List list = trinf.getExprList();
	  String[] array = new String[list.size()];
	  for(int n=0; n<list.size(); n++) {
		  // Each traced expression is reshaped so fresh $ variables print as letters.
		  LExpr expr = ((LExpr) list.get(n)).reshape();
		  array[n] = convert
		  ? converter.reshape(expr, uselambda)
				  : expr.getString(this.format, uselambda)
		  ;
	  }
	  trinf.print(out, array);
	  out.flush();
  }
  
  /**
   * フォーマット形式を初期化する。
   * @param fmt   形式
   */
  private void initFormat(String fmt) {
	  this.format = fmt;
	  converter.setFormat(fmt);
  }
  
  private  boolean usingLambda(String text) {
	  // A lambda sign in the input picks lambda output over the backslash.
	  return text.indexOf(LExpr.LAMBDA) >= 0;
  }

  /**
   * マクロ定義の追加
   */  
  private  void define(String name, String value) {
    // After trimming, names must consist of ASCII letters or digits; null, empty or any other
    // character throws IllegalArgumentException.
    if (name == null) {
      throw new IllegalArgumentException(NULLNAME); 
    }
    name = name.trim();
    if (name.length() <= 0) {
      throw new IllegalArgumentException(EMPTYNAME); 
    }
    if (! isIdStart(name.charAt(0))) {
      throw new IllegalArgumentException(INVALNAME+arg(name)); 
    }
    for(int n=1; n<name.length(); n++) {
      if (! isIdPart(name.charAt(n))) {
        throw new IllegalArgumentException(INVALNAME+arg(name)); 
      }
    }

    // Macros in the value are expanded before parsing, but the converter stores the unexpanded
    // value text beside the parsed expression.
    String xvalue = converter.expandMacros(value);
    LExpr expr = toLExpr(xvalue);
    converter.appendMacro(name, value, expr);
  }
  
  private boolean isIdStart(int c) {
    return ('a' <= c && c <= 'z')
      || ('A' <= c && c <= 'Z')
      || ('0' <= c && c <= '9')  // for simple name
      ;
  }

  private boolean isIdPart(int c) {
    return ('a' <= c && c <= 'z')
      || ('A' <= c && c <= 'Z')
      || ('0' <= c && c <= '9')
      ;
  }

  /** 
   * 引数付きのエラーメッセージを作成する。
   * @param arg エラー引数
   * @return メッセージに付加する文字列
   */
  private String arg(String arg) {
	  // Example: arg("xy") returns a colon, a space and "xy" in double quotes, to be appended to a
	  // message.
	  return ": \""+arg+"\"";
  }


  //---- 外部IFメソッド -----

  /** @see LExprHandler#createLExpr */
  public  LExpr createLExpr(String text) {
	  return toLExpr(text);
  }

  /** @see LExprHandler#print */
  public  void print(PrintWriter out, LExpr expr, String text, boolean verbose) {
	  // Trace lines, when requested, print before the final result.
	  if (verbose) printTraceInfo(text, out);
	  printLExpr(out, expr, text);
  }

  /** @see LExprHandler#normalize */
  public  ResultValue normalize(LExpr expr, boolean verbose) {
	  if (expr == null) return null;
	  // Resets trace recording and the fresh-variable counter, so each normalization numbers its $
	  // variables from $01 again.
	  TraceInfo.getInstance().init(verbose);
	  LExpr.init();
	  long t = System.nanoTime() / 1000;
	  int nsteps = 0;
	  // Each pass applies one reduction until reduce returns null, meaning normal form. Example
	  // with maxSteps 2: two reductions raise nsteps to 2, and if a third is still possible the
	  // limit check fires.
	  while (true) {
		  LExpr newexpr = reduce(expr);
		  if (newexpr == null) break;
		  // When the step limit is hit before normal form the result expression is null, and nsteps
		  // equals maxSteps.
		  if (nsteps >= maxSteps) {
			  expr = null;
			  break;
		  }
		  expr = newexpr;
		  nsteps++;
	  }
	  // Elapsed time in microseconds, from nanoTime divided by 1000.
	  long time = System.nanoTime() / 1000 - t;
	  // Only a finished normal form is reshaped; a null result stays null.
	  if (expr != null) expr = expr.reshape();
	  return new ResultValue(expr, nsteps, time);
  }

  /** @see LExprHandler#step */
  public  LExpr[] step(LExpr expr) {
	  // Tracing is switched off for single steps.
	  final boolean verbose = false;
	  TraceInfo.getInstance().init(verbose);
	  // reduceAll returns the reducts from every path; each is reshaped for display.
	  LExpr[] array = reduceAll(expr);
	  for(int n=0; n<array.length; n++) {
		  array[n] = array[n].reshape();
	  }
	  return array;
  }

  /** @see LExprHandler#convert */
  public LExpr convert(LExpr expr) {
	  final boolean verbose = false;
	  TraceInfo.getInstance().init(verbose);
	  // One reduction; null means expr was already in normal form.
	  LExpr newexpr = reduce(expr);
	  return newexpr != null ? newexpr.reshape() : null;
  }

  /** @see LExprHandler#substitute */
  public  LExpr substitute(String text) {
	  // Empty text yields null. Any parse or substitution failure becomes an
	  // IllegalArgumentException with the invalid syntax message and the quoted text.
	  if(text.length()<=0){
		  return null;
	  }
	  try{
		  LExpr redex = factory.parseSubstitution(text);
		  LExpr body = redex.getBodyOfRedex();
		  String param = redex.getParamOfRedex();
		  LExpr arg = redex.getArgOfRedex();
		  return body.substitute(param, arg).reshape();
	  }catch(Exception e){
		  throw new IllegalArgumentException(INVALID +arg(text));
	  }
  }

  /** @see LExprHandler#freeVariables */
  public  Set freeVariables(LExpr expr) {
	  return expr.freeVariables();
  }

  /** @see LExprHandler#defineMacro */
  public void defineMacro(String name, String value) {
	  this.define(name, value);
	  // The converter's macro tables are rebuilt after each single definition.
	  converter.initMacros();
  }

  /** @see LExprHandler#defineMacros */
  public void defineMacros(Map map) {
	  // Every entry is defined first and initMacros runs once at the end. A failing entry throws
	  // and skips initMacros, leaving earlier entries appended.
	  for(Iterator i=map.keySet().iterator(); i.hasNext(); ) {
		  String name = (String) i.next();
		  String value = (String) map.get(name);		  
		  this.define(name, value);  
	  }
	  converter.initMacros();
  }

  /** @see LExprHandler#printMacros */
  public  void printMacros(PrintWriter out, String prefix) {
	  converter.printMacros(out, prefix);
  }

  /** @see LExprHandler#setMaxSteps */
  public void setMaxSteps(int n) {
	  this.maxSteps = n;
  }

  /** @see LExprHandler#getMaxSteps */
  public int getMaxSteps() {
	  return this.maxSteps;
  }

  /** @see LExprHandler#setFormat */
  public  void setFormat(String fmt) {
    // The argument matches as a prefix of the full names: "m" selects math, "p" proper. One match
    // is applied, several throw the ambiguous message, and none, null or empty throw the invalid
    // arg message.
    if (fmt != null && fmt.length() > 0) {
      List list = new ArrayList();
      for(int n=0; n<FORMATLIST.length; n++) {
        if (FORMATLIST[n].startsWith(fmt)) {
          list.add(FORMATLIST[n]);
        }
      }
      if (list.size() == 1) {
        initFormat((String)list.get(0));
        return;
      }
      else if (list.size() >= 2) {
        throw new IllegalArgumentException(AMBIGUOUS+arg(fmt));
      }
    }
    throw new IllegalArgumentException(INVALARG+arg(fmt));
  }

  /** @see LExprHandler#getFormatCaption */
  public String getFormatCaption(String pre) {
	  // Each caption line is prefixed with pre, and lines are joined by the platform line
	  // separator with none after the last.
	  String eol = System.getProperty("line.separator");
	  StringBuffer sb = new StringBuffer();
	  for(int n=0; n<FORMATDESC.length; n++) {
		  sb.append(pre).append(FORMATDESC[n]);
		  if (n < FORMATDESC.length-1) sb.append(eol);
	  }
	  return sb.toString();
  }

  /** @see LExprHandler#setReshape */
  public void setReshape(boolean b) {
	  // Sets useMacro, which decides whether printed results go through the converter's macro
	  // reshaping.
	  this.useMacro = b;
  }

  /** @see LExprHandler#suppressEtaConversion */
  public void suppressEtaConversion(boolean b) {
	  // Stored in a static LExpr field, so it affects every expression and every handler.
	  LExpr.suppressEtaConversion(b);
  }
  
  
  //---- 内部メソッド -----

  /** 
   * 式の簡約操作のラッパー。
   */
  private LExpr reduce(LExpr expr) {
	  // In verbose mode a new trace frame wraps the reduction. A bare variable is not recorded as
	  // a target, and the frame pops with whether a reduction happened.
	  TraceInfo trinf = TraceInfo.getInstance();
	  if (trinf.isVerbose()) {
		  trinf = TraceInfo.push();
		  if (expr.variableName() == null) {
			  trinf.appendTarget(expr, 0, "");
		  }
	  }
	  LExpr newexpr = expr.reduce();
	  if (trinf.isVerbose()) {
		  trinf.appendResult(newexpr, 0, "");
		  TraceInfo.pop(newexpr != null);
	  }
	  return newexpr;
  }

  /** 
   * 式の簡約操作を全てのパスで行うラッパー。
   */
  private LExpr[] reduceAll(LExpr expr) {
	  // Same trace framing as reduce, but records the whole result array and reports success when
	  // at least one reduct exists.
	  TraceInfo trinf = TraceInfo.getInstance();
	  if (trinf.isVerbose()) {
		  trinf = TraceInfo.push();
		  if (expr.variableName() == null) {
			  trinf.appendTarget(expr, 0, "");
		  }
	  }
      LExpr[] array = expr.reduceAll();
	  if (trinf.isVerbose()) {
		  trinf.appendArray(array, 0, "");
		  TraceInfo.pop(array.length > 0);
	  }
      return array;
  }
}
