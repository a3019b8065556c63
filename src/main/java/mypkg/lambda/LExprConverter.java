package mypkg.lambda;

import java.io.PrintWriter;

/**
 * ラムダ式の自動マクロ展開のインタフェース。
 */
public interface LExprConverter {

  /** 
   * 自動マクロを初期化する。
   */
  public void initMacros();

  /** 
   * マクロの定義を追加する。
   */
  public void appendMacro(String name, String sval, LExpr expr);

  /** 
   * マクロ文字列を、定義式文字列に変換する。
   */
  public String expandMacros(String sval);

  /** 
   * マクロの定義一覧を出力する。
   * @param out 出力
   * @param prefix 付加する文字列
   */
  public void printMacros(PrintWriter out, String prefix);

  /** 
   * マクロの定義に該当する式を復元する。
   * @param uselambda ラムダ文字 λ を使うかどうか
   */
  public String reshape(LExpr expr, boolean uselambda);

  /**
   * フォーマット形式を設定する。
   * @param fmt   形式
   */
  public void setFormat(String fmt);

}
