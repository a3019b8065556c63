/*
 * Abstract base of the lambda-term tree. Public operations such as reduce, reduceAll, substitute
 * and isAlphaEquivalent delegate to protected level-taking methods; their base versions return
 * null, false or nothing, and subclasses override them. The getInstance overloads go through
 * createObject, which picks a class by id from a system property or the default table and caches
 * its constructor. Fresh variables come from a static counter as $-prefixed names, and reshape
 * renames them to unused letters on a clone. Text output has three formats, with simplify and
 * parenthesize as shared helpers; the counter, eta flag and constructor cache are static and
 * shared by all expressions.
 */
package mypkg.lambda;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * ラムダ式クラス。各サブクラスはこのクラスを継承する。
 * 既定では次の4種類のサブクラスが存在する。
 *   Variable        変数
 *   Abstraction     抽象
 *   Application     作用
 *   BetaRedex       β簡約式
 * また、サブクラスのオブジェクト生成のために、簡易ファクトリメソッドを定義する。
 */
public abstract class LExpr implements Cloneable {

  /**
   * Static, so suppressEtaConversion sets it for every expression at once; subclasses read it.
   */
  protected static boolean noEtaConversion;

  // 制御関連の文字列定数
  public static final String LAMBDA = "λ";
  public static final String PREFIX = "lambdacalc.";
  public static final String DEFFORMATKEY = PREFIX +"format";
  public static final String ABBREVFORMAT = "abbrev";
  public static final String MATHFORMAT = "math";
  public static final String PROPERFORMAT = "proper";

  // 内部処理用の文字列定数
  private static final String VARPREFIX = "$";
  /**
   * Counter behind uniqueVariable, shared by all expressions and reset by init.
   */
  private static int serialno;
  /**
   * Replacement letters that reshapeThis hands out in this order, lowercase before uppercase;
   * there are 52, which is also the most names reshapeThis will rename.
   */
  private static final String Vchars =
    "xyzuvwpqrstabcdefghijklmnoXYZUVWPQRSTABCDEFGHIJKLMNO";
  private static final int Vcount = Vchars.length();
  /**
   * Two-character sequences that simplify deletes to merge nested abstractions in abbrev output.
   */
  private static final String Waste1 = ".\\";
  private static final String Waste2 = ".\u03bb"; // .λ

  
  //---- ファクトリメソッドで使う情報 -----
  
  private static final String VAR_ID = "var";
  private static final String ABS_ID = "abs";
  private static final String APP_ID = "app";
  private static final String REDEX_ID ="redex";
  /**
   * Default implementation class for each factory id, used when no system property overrides it.
   */
  private static final String[][] DEFCLASS = {
    { VAR_ID, "mypkg.lambda.Variable"    },
    { ABS_ID, "mypkg.lambda.Abstraction" },
    { APP_ID, "mypkg.lambda.Application" },
    { REDEX_ID, "mypkg.lambda.BetaRedex"  },
  };
  /**
   * Cache from id to constructor, filled on first use of each id and shared by all instances.
   */
  private static Map constructorMap = new HashMap();
  /**
   * Scratch stack for the equivalence checks in appendLExpr, created lazily and reused per
   * instance.
   */
  private LinkedList workstack;


  //---- public なメソッド定義 -----

  /** 
   * 式の簡約操作を行う。
   * @return 簡約後の式、簡約できない場合は null
   */
  public LExpr reduce() {
    return this.reduce(0);
  }

  /** 
   * 式の簡約操作を全てのパスで行う。
   */
  public LExpr[] reduceAll() {
    List list = this.reduceAll(0);
    return (LExpr[]) list.toArray(new LExpr[list.size()]);
  }

  /** 
   * 仮引数 param を実引数 arg で置き換える。
   */
  public LExpr substitute(String param, LExpr arg) {
    return this.substitute(param, arg, 0);
  }


  /** 
   * 自由変数の一覧を得る．
   */
  public Set freeVariables() {
    // A TreeSet keeps the free variable names sorted and unique.
    Set set = new TreeSet();
    this.gatherFreeVars(set);
    return set;
  }

  /** 
   * α同値かどうかを判定する。
   */
  public boolean isAlphaEquivalent(LExpr expr) {
    // Starts the comparison with an empty binding stack at level zero.
    return isEquivalent(expr, new LinkedList(), 0);
  }

  /** 
   * 書式の整形
   */
  public LExpr reshape() {
    return this.reshapeThis();
  }

  /** 
   * テキスト化。
   * @param modeId 出力モード
   * @param lambda ラムダ文字 λ を使うかどうか。
   * @return 文字列
   */
  public String getString(String modeId, boolean lambda) {
    // Only abbrev output goes through simplify; for example, λx.λy.xyz becomes λxy.xyz.
    if (this.ABBREVFORMAT.equals(modeId)) {
      return this.simplify(this.toAbbrevString(lambda));
    }
    else if (this.MATHFORMAT.equals(modeId)) {
      return this.toMathString(lambda);
    }
    else if (this.PROPERFORMAT.equals(modeId)) {
      return this.toProperString(lambda);
    }
    throw new IllegalArgumentException("unknown format: "+modeId);
  }

  /** 
   * 変換結果の文字出力。
   * @return 文字列(書式はシステムプロパティ DEFFORMATKEY、既定は ABBREVFORMAT。lambdaは使わない)
   */
  public  String toString() {
    // The format is read from the system property on every call, not from any handler setting, and
    // λ is never used.
    String fmt = System.getProperty(DEFFORMATKEY, ABBREVFORMAT);
    return this.getString(fmt, false);
  }


  //---- サブクラス生成のためのファクトリ・メソッド -----

  public static LExpr getInstance(String varname) {
	  return createObject(VAR_ID, 
			  new Class[]{String.class},
			  new Object[]{varname});
  }

  public static LExpr getInstance(String param, LExpr body) {
    return createObject(ABS_ID, 
    		new Class[]{String.class, LExpr.class},
    		new Object[]{param, body});
  }
  
  public static LExpr getInstance(LExpr func, LExpr arg) {
	  return createObject(APP_ID, 
			  new Class[]{LExpr.class, LExpr.class},
			  new Object[]{func, arg});
  }
  
  public static LExpr getInstance(LExpr body, String param, LExpr arg) {
    return createObject(REDEX_ID, 
    		new Class[]{LExpr.class, String.class, LExpr.class},
    		new Object[]{body, param, arg});
  }

  /** 
   * 複製を返す。
   */
  public Object clone() {
    // The exception only arises without Cloneable, which this class implements.
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException();
    }
  }

  /** 
   * η変換抑止の設定。
   */
  public static void suppressEtaConversion(boolean b) {
	  noEtaConversion = b;
  }


  //---- サブクラスで定義すべきメソッド -----

  /**
   * 式の簡約操作の本体を実現する。
   * @return 簡約後の式、簡約できない場合は null
   */
  protected LExpr reduce(int level) {
    // The base versions of these hooks return null, false or nothing; subclasses override the ones
    // that apply to them.
    return null;
  }

  /**
   * 式の簡約操作を全てのパスで行う本体。
   * @return 簡約結果の式の一覧
   */
  protected List reduceAll(int level) {
    return null;
  }
  
  /**
   * β簡約の本体を実現する。
   * @param arg 実引数
   */
  protected LExpr reduceRedex(LExpr arg, int level) {
    return null;
  }

  /**
   * 仮引数の置換操作の本体を実現する。
   * @param param 仮引数名
   * @param arg 実引数
   * @return 仮引数→実引数の置換操作を施した式
   */
  protected LExpr substitute(String param, LExpr arg, int level) {
    return null;
  }

  /**
   * 式の同値性を判定する。
   */
  protected boolean isEquivalent(LExpr expr, LinkedList stack, int level) {
    return false;
  }

  /**
   * 自由変数一覧の本体を実現する。
   */
  protected void gatherFreeVars(Set set) {
  }

  /**
   * 式中の変数一覧の本体を実現する。
   */
  protected void gatherVars(Set set) {
  }

  /**
   * 式の変数総置換の本体を実現する。
   * @param sub 置換文字列マップ
   */
  protected void replaceVars(Map sub) {
  }

  /**
   * このオブジェクトが変数型である場合、その変数名を返す。
   * それ以外は、null を返す。
   */
  protected String variableName() {
    return null;
  }

  /**
   * このオブジェクトが抽象である場合、そのパラメタ名を返す。
   * それ以外は、null を返す。
   */
  protected String parameterName() {
    return null;
  }

  /**
   * このオブジェクトが抽象である場合、そのbody式を返す。
   * それ以外は、null を返す。
   */
  protected LExpr getBody() {
    return null;
  }

  /**
   * このオブジェクトが作用である場合、その関数部の式を返す。
   */
  protected LExpr getFunction() {
    return null;
  }

  /**
   * このオブジェクトが作用である場合、その引数部の式を返す。
   */
  protected LExpr getArgument() {
    return null;
  }

  /**
   * このオブジェクトがβ簡約式である場合、そのbody式を返す。
   */
  protected LExpr getBodyOfRedex() {
    return null;
  }

  /**
   * このオブジェクトがβ簡約式である場合、そのパラメタ名を返す。
   */
  protected String getParamOfRedex() {
    return null;
  }

  /**
   * このオブジェクトがβ簡約式である場合、その実引数式を返す。
   */
  protected LExpr getArgOfRedex() {
    return null;
  }

  /** 
   * Church数値を戻す。
   */
  protected int getChurchNumeral(String sname, String zname) {
	  // Any class that does not override this throws IllegalStateException.
	  throw new IllegalStateException();
  }

  /**    
   * abbrevFormatでのテキスト化の本体を実現する。
   */
  protected abstract String toAbbrevString(boolean useLambda);

  /**    
   * mathFormatでのテキスト化の本体を実現する。
   */
  protected abstract String toMathString(boolean useLambda);

  /**    
   * properFormatでのテキスト化の本体を実現する。
   */
  protected abstract String toProperString(boolean useLambda);

  /** 
   * η変換を行う。
   */
  protected LExpr etaConversion(String param) {
	  return null;
  }


  //---- protected なメソッド定義 -----

  /** 
   * 変数の管理を初期化する。
   */
  protected static void init() {
    serialno = 0;
  }
  
  /**
   * 新しい変数を戻す。
   * 変数名は接頭語 "$" + 2桁以上の数字からなる。
   */
  protected static LExpr uniqueVariable() {
    // Pre-increment makes the first name $01. One-digit numbers get a leading zero, so $09 is
    // followed by $10, and numbers past 99 just grow, as in $100.
    String ns = String.valueOf(++serialno);
    if (ns.length() == 1) ns = "0"+ns;
    return createObject(VAR_ID, 
    		new Class[]{String.class},
    		new Object[]{VARPREFIX+ns});
  }

  /**
   * 識別子の先頭文字が変数として使える文字かどうかを戻す。
   */
  protected static boolean isVariableStart(int c) {
    return isVarStart(c);
  }

  /**
   * 変数として使える文字列かどうかチェック。
   * 変数には、次の2種類がある。
   * 1. 半角英字と数字(２文字目以降のみ)
   * 2. 接頭語「＄」＋半角数字
   */
  protected final boolean checkVariable(String name) {
	  // Accepts "$" followed only by digits, or one ASCII letter followed only by digits. So x, x1
	  // and $05 pass, xy and 1x fail, and null or empty fails.
	  if (name != null && name.length() > 0) {
		  int off = 0;
		  if (name.startsWith(VARPREFIX)) {
			  off = VARPREFIX.length();
		  }
		  else {
			  if (! isVarStart(name.charAt(0))) return false;
			  off = 1;
		  }
		  for(; off<name.length(); off++) {
			  if (! Character.isDigit(name.charAt(off))) return false;
		  }
		  return true;
	  }
	  return false;
  }

  
  //---- private なメソッド定義 -----

  private static boolean isVarStart(int c) {
    return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
  }

  /**
   * "$" で始まる変数名を英字の変数名に置き換える。
   * @return 式自身、または置換を施した複製
   */
  private LExpr reshapeThis() {
    // "$" で始まる変数の数 vcount を数える
    Set set = new TreeSet();
    // TreeSet order decides which $ name gets which letter, since names are mapped in iteration
    // order.
    this.gatherVars(set);
    int vcount = 0;
    for(Iterator i=set.iterator(); i.hasNext(); ) {
      if (((String)i.next()).startsWith(VARPREFIX)) vcount++;
    }
    
    if (vcount <= 0) {
      return this;
    }
    // More names than the 52 letters leaves the expression unrenamed.
    if (set.size() > Vcount || vcount > Vcount) {
      return this;
    }

    // 変数置換後の変数名テーブル構築
    //   既に使われている変数名は除く
    Map map = new HashMap();
    int index = 0;
    for(Iterator i=set.iterator(); i.hasNext(); ) {
      String name = (String)i.next();
      if (! name.startsWith(VARPREFIX)) continue;
      String newname = null;
      // Takes the next letter not already in use. Example: names {$01, $02, x} give $01→y and
      // $02→z, because x is taken.
      while (index < Vcount) {
        newname = String.valueOf(Vchars.charAt(index++));
        if (!set.contains(newname)) break;
      }
      // Null means the letters ran out before this name; a letter still in the set means the scan
      // ended on a taken one. Either way the original is returned.
      if (newname == null || set.contains(newname)) {
        return this;
      }
      map.put(name, newname);
    }

    // Renaming is applied to a clone, and the clone is what is returned.
    LExpr newexpr = (LExpr)this.clone();

    // 複製上の変数名の置換を行う
    newexpr.replaceVars(map);
    return newexpr;
  }

  /** 
   * ".\" と ".λ" を取り除いて簡略化する
   */
  protected final String simplify(String str) {
    if (str.indexOf(Waste1) < 0 && str.indexOf(Waste2) < 0) return str;
    StringBuffer sb = new StringBuffer(str);
    // Deletes the first ".\" while one exists, otherwise the first ".λ", two characters at a time
    // until neither remains.
    while(true) {
      int off = sb.indexOf(Waste1);
      if (off < 0) off = sb.indexOf(Waste2);
      if (off < 0) break;
      sb.delete(off, off+2);
    }
    return sb.toString();
  }

  /** 
   * 変数の場合、または全体が"()"で囲まれている場合を除き、括弧を付記する。
   */
  protected final String parenthesize(String es) {
    // Variables and single characters stay bare. For a string in outer parentheses, a depth scan
    // decides whether they enclose all of it: (xy) stays as is, while (x)(y) drops to depth 0
    // early and is wrapped to ((x)(y)).
    if (es.length() >= 2 && !checkVariable(es)) {
      if (es.charAt(0)=='(' && es.charAt(es.length()-1)==')') {
        int level = 1;
        int end = es.length()-1;
        for(int off=1; level>0 && off<end; off++) {
          int c = es.charAt(off);
          if (c == '(') level++;
          if (c == ')') level--;
        }
        if (level > 0) return es;
      }
      return "("+es+")";
    }
    return es;
  }
  
  
  //---- オブジェクト生成処理 -----

  protected static  LExpr createObject(String id, Class[] paramCls, Object[] args) {
	  // The cache is keyed by id alone, so paramCls is consulted only the first time an id is
	  // created.
	  Constructor constructor = (Constructor)constructorMap.get(id);
	  try {
		  if (constructor == null) {
			  Class c = Class.forName(getSubclassName(id));
			  constructor = c.getDeclaredConstructor(paramCls);
			  constructorMap.put(id, constructor);
		  }
		  return (LExpr)constructor.newInstance(args);
	  }
	  catch (Exception e) {
		  // Any reflective or constructor failure is printed and turned into
		  // IllegalStateException.
		  e.printStackTrace();
		  throw new IllegalStateException("check env");
	  }
  }
  
  private static String getSubclassName(String id) {
    // The key is the full LExpr class name plus the id, for example mypkg.lambda.LExpr.var.class.
    String propkey = LExpr.class.getName() +"."+ id +".class";
    String className = System.getProperty(propkey);
    if (className != null && className.length() > 0) {
      return className; // override class
    }
    for(int n=0; n<DEFCLASS.length; n++) {
      if (id.equals(DEFCLASS[n][0])) {
        return DEFCLASS[n][1];
      }
    }
    // Only ids missing from both the property and the table reach this point.
    throw new IllegalStateException("invalid subclass ID: "+id);
  }

  
  //---- その他 -----

  /** 
   * 同値な式が重複しないようにリストに追加する
   */
  protected final void appendLExpr(List list, LExpr child) {
    // The child is compared with each existing element on a cleared stack and added only if none
    // is alpha-equivalent, so expressions differing only by renaming are dropped.
    if (workstack == null) workstack = new LinkedList();
    for(int n=0; n<list.size(); n++) {
      workstack.clear();
      if (child.isEquivalent((LExpr)list.get(n), workstack, 0)) return;
    }
    list.add(child);
  }
}
