/*
 * Runs an interactive or batch lambda-calculus session: input is split into chunks at configurable
 * terminators, comments are stripped, and each chunk is treated as a lambda expression, a macro
 * definition or a colon-prefixed command, all passed to an LExprHandler. main parses options,
 * copies property files into system properties through prepare, then constructs the session and
 * calls interpret; prepare must run first because the constructor reads the delimiter properties
 * and the handler class name from system properties. The terminator ending an expression selects
 * full normalization, branch-choosing stepping or single-path conversion. Results go to the output
 * writer, while prompts, help and errors go to System.err.
 */
package mypkg.lambda;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import mypkg.lambda.util.CommentRemover;
import mypkg.lambda.util.PropertiesHandler;
import mypkg.lambda.util.ResourceReader;

/* ラムダ計算のユーザインタフェースを実現するクラス.
 */
public class LambdaCalculus {
    /**
     * Created once in the constructor by createHandler; every expression, macro and command
     * setting is delegated to it.
     */
    private LExprHandler handler;
    /**
     * Wraps the source in a CommentRemover, so {- -} block comments and -- line comments are
     * removed before input() sees any characters.
     */
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * Trace flag passed to normalize and print; set from -v and changed later by :trace.
     */
    private boolean verbose;
    /**
     * True when the source had no input ready at construction, which is taken as interactive use;
     * it enables prompts, help, flushing before reads and discarding the rest of a typed line.
     */
    private boolean prompt;
    // 外部から属性で指定できるもの
    private final String endMark = System.getProperty(PREFIX + "endofexp", ";");
    /**
     * Ending an expression with this mark lets the user pick among all one-step reducts
     * repeatedly.
     */
    private final String stepMark;
    /**
     * Ending an expression with this mark runs handler.convert one step at a time, either stepwise
     * or continuously.
     */
    private final String lmstepMark;
    /**
     * The first occurrence in a line splits it into macro name (left) and body (right).
     */
    private final String macroDef;
    private final String macroStart;
    private final String macroEnd;
    // コメント記号,コマンド記号
    private static final String cmdMark = ":";
    private static final String blockComment1 = "{-";
    private static final String blockComment2 = "-}";
    private static final String lineComment = "--";
    // コマンド名 (略記可能)
    private static final String PRVAL = "print";
    private static final String MAXSTEPS = "step";
    private static final String ETACNV = "Eta";
    private static final String LOAD = "load";
    private static final String PRMACRO = "macro";
    private static final String FORMAT = "format";
    private static final String RESHAPE = "reshape";
    private static final String TRACE = "trace";
    private static final String PRXMPLS = "example";
    private static final String PRHELP = "?";
    private static final String QUIT = "quit";
    // コマンド引数のキーワード
    private static final String FREEVARS = "FV";
    // 属性名の接頭辞
    private static final String PREFIX = "lambdacalc.";
    // リソースファイル名
    private static final String PropFile = "/lambda.properties";
    private static final String MACRODEFS = "/definitions.txt";
    private static final String EXAMPLES = "/examples.txt";
    private static final String USAGE = "/usage.txt";
    private static final String HELPRSRC = "/help.txt";
    // 標準エラー出力の出力メッセージ
    private static final String INFINITELOOP = "infinite loop(?)";
    private static final String INVALID = "invalid syntax";
    private static final String INVALCMD = "unknown command";
    private static final String INVALNUM = "invalid number";
    private static final String INVALARG = "invalid arg";
    private static final String OUTOFBOUNDS = "out of bounds";
    private static final String AMBIGUOUS = "ambiguous command";
    private static final String HELP = "<注意> 入力可能なのはラムダ式, マクロ定義, コマンドのいずれか. (:? で詳細説明)";
    private static final String STEPHELP = "<注意> 入力可能なのは番号または q(終了) であり改行のみは 1 と解釈する.";
    private static final String STEPINDENT = "    ";
    private static final String PROMPTMSG = "lambda> ";
    private static final String STEPMSG = "number or quit? ";
    private static final String STEPMSG2 = "ENTER or quit? ";
    private static final String STEPMSG3 = "stepwise or continuously? ";

    /* コマンド記号と引数,説明文の組.
     */
    private static final String PRVAL_ARG = "FV(expr)";
    private static final String PRVAL_DESC = "ラムダ式の自由変数を出力 [例] :print FV(\\x.abx)";
    private static final String MAXSTEPS_DESC = "簡約回数上限値の設定・参照 [注1]";
    private static final String ETACNV_DESC = "イータ変換 (\u03BBx.Mx\u2192M)";
    private static final String LOAD_DESC = "マクロ定義をロード";
    private static final String PRMACRO_DESC = "定義済みマクロ表示";
    private static final String FORMAT_DESC = "ラムダ式の出力形式 [注2]";
    private static final String RESHAPE_DESC = "ラムダ式の出力をマクロ名に修正";
    private static final String TRACE_DESC = "トレース表示 (引数offを指定するとトレース抑制)";
    private static final String PRXMPLS_DESC = "使い方の例を出力 (引数を指定するとファイルへ出力)";
    private static final String PRHELP_DESC = "ヘルプ表示";
    private static final String QUIT_DESC = "終了";

    /**
     * Row order must match the case numbers in processCommand's switch, because getCommandNumber
     * returns the row index; names are matched by prefix and case-sensitively.
     */
    private static final String[][] CmdArgs = { // {cmdname, args, desc}
	{ PRVAL,    PRVAL_ARG,  PRVAL_DESC   }, // 引数はkeyword("(", expr, ")")
	{ MAXSTEPS, "[number]", MAXSTEPS_DESC}, // [number]またはnull(参照)
	{ ETACNV,   "[off]",    ETACNV_DESC  },
	{ LOAD,     "macrofile",LOAD_DESC    },
	{ PRMACRO,  "",         PRMACRO_DESC },
	{ FORMAT,   "arg",      FORMAT_DESC  },
	{ RESHAPE,  "[off]",    RESHAPE_DESC },
	{ TRACE,    "[off]",    TRACE_DESC   }, // trace表示設定
	{ PRXMPLS,  "[file]",   PRXMPLS_DESC },
	{ PRHELP,   "",         PRHELP_DESC  },
	{ QUIT,     "",         QUIT_DESC    },
    };
    /**
     * Aligned command table built once in the static block and substituted into the help text.
     */
    private static final String CmdList;

    static { // CmdArgsの項目name,args,descの長さを整えてCmdListにセット
	String eol = System.getProperty("line.separator");
	// 各行 "    :{cmdname} {args} {desc}" の {cmdname} と {args} の
	// 長さの和の最大値を求める
	int max = 0;
	// Pads on the longest name+args pair; with these rows the maximum is 13 (for example
	// "print"+"FV(expr)" = 5+8), so the "step" row (4+8 = 12) gets one extra space and the
	// descriptions line up.
	for (int n = 0; n < CmdArgs.length; n++) {
	    int len = CmdArgs[n][0].length() + CmdArgs[n][1].length();
	    if (max < len) max = len;
	}
	StringBuffer csb = new StringBuffer();
	for (int n = 0; n < CmdArgs.length; n++) {
	    csb.append(STEPINDENT).append(cmdMark).append(CmdArgs[n][0]);
	    csb.append(" ").append(CmdArgs[n][1]).append(" ");
	    for (int i = max-CmdArgs[n][0].length()-CmdArgs[n][1].length();i>0;i--)
		csb.append(" ");
	    csb.append(CmdArgs[n][2]);
	    // No line separator after the last row, so the help template decides what follows the
	    // table.
	    if (n < CmdArgs.length-1) csb.append(eol);
	}
	CmdList = csb.toString();
    }

    /* ラムダ計算機のインタフェースの生成.
     */
    public LambdaCalculus(Reader source, Writer output, String file,
    boolean verbose, boolean rverbose) throws IOException {
	// 属性の正当性チェック
	if (endMark.length() <= 0)
	    throw new IllegalStateException("end mark is empty");
	// Each delimiter used to detect a chunk's end must be non-empty, since input() compares
	// against its first character.
	stepMark = System.getProperty(PREFIX+"endofexp2", "->");
	if (stepMark.length() <= 0)
	    throw new IllegalStateException("step mark is empty");
	lmstepMark = System.getProperty(PREFIX+"endofexp3", "=>");
	if (lmstepMark.length() <= 0)
	    throw new IllegalStateException("leftmost step mark is empty");
	macroDef = System.getProperty(PREFIX+"macrodef", "=");
	macroStart = System.getProperty(PREFIX+"macro1", "<");
	macroEnd = System.getProperty(PREFIX+"macro2", ">");
	// 処理に必要なパラメタの設定
	this.verbose = verbose;
	// Comment removal is set up before the BufferedReader, so every later read, including step
	// prompts, sees uncommented text.
	Reader cr = new CommentRemover(source,blockComment1, blockComment2,
						lineComment, false);
	reader = new BufferedReader(cr);
	writer = new PrintWriter(output);
	try { // 入力が準備済みでなければ対話モードとする
	    // If ready() fails, prompt stays false and the session runs as batch.
	    prompt = !reader.ready();
	} catch (IOException e) { }
	// ラムダ式ハンドラの生成
	handler = createHandler(macroStart, macroEnd, rverbose ? writer : null);
	// マクロのロード
	handler.defineMacros(file != null ? load(file) : load());
    }

    /**
     * The implementation class name comes from the system property "<LExprHandler class
     * name>.class" and needs a public (String, String, PrintWriter) constructor; a missing
     * property or any reflection failure (after printing its stack trace) ends in
     * IllegalStateException.
     */
    private LExprHandler createHandler(String mstart, String mend, PrintWriter w) {
	String key = LExprHandler.class.getName()+".class";
	String className = System.getProperty(key);
	if (className != null && className.length() > 0) {
	    try {
		Class c = Class.forName(className);
		Constructor con = c.getConstructor(
		  String.class, String.class, PrintWriter.class
		);
		return (LExprHandler)con.newInstance(mstart,mend,w);
	    } catch (Exception e) { e.printStackTrace(); }
	}
	throw new IllegalStateException("check env");
    }

    /* インタプリタ処理.
     * 入力中でのエラーはスローされず、標準エラー出力にメッセージ出力するだけ。
     * ラムダ式の処理中でのエラーも標準エラー出力に出力して処理を続ける。
     */
    public void interpret() {
	// Help is shown once at startup only in interactive mode.
	if (prompt) printHelp();
	while (true) {
	    String s = null;
	    String end = null;
	    try {
		s = input(reader, PROMPTMSG, prompt);
		// A null or empty chunk means the input is exhausted and ends the session.
		if (s == null || s.length() <= 0) break;
		// The matching terminator is remembered and stripped; a chunk with none (a command line or
		// text cut off at end of input) gets "" as its end.
		end = s.endsWith(endMark) ? endMark :
		      s.endsWith(stepMark) ? stepMark :
		      s.endsWith(lmstepMark) ? lmstepMark : "";
		s = s.substring(0, s.length()-end.length());
	    } catch (IOException e) {
		System.err.println("Error: "+e.getMessage());
		continue;
	    } catch (UnsupportedOperationException e) {
		System.err.println(HELP);
		continue;
	    }
	    try {
		if (! s.startsWith(cmdMark)) { // ラムダ式またはマクロ定義
		    // Any '[' sends the whole chunk to macro substitution, even if it also contains the
		    // definition mark.
		    if (s.indexOf('[') >= 0) { // マクロ展開
			LExpr expr = handler.substitute(s);
			if (expr != null)
			    handler.print(writer, expr, s, false);
			continue;
		    }
		    int pos = s.indexOf(macroDef);
		    if (pos < 0) { // ラムダ式の処理
			// With end "" none of processExpression's branches apply, so the expression is only
			// parsed.
			processExpression(s, end);
			continue;
		    }
		    // マクロ定義
		    String name = s.substring(0,pos).trim();
		    String value = s.substring(pos+macroDef.length()).trim();
		    handler.defineMacro(name, value);
		    continue;
		}
		// コマンド処理
		if (processCommand(s.substring(cmdMark.length()).trim()))
		    continue;
		break;
	    } catch (EOFException e) {
		break;
	    } catch (Exception e) {
		System.err.println("Error: "+e.getMessage());
		// Handler and parse errors are reported and the loop goes on; a stack trace is added only
		// when the exception has no message.
		if (e.getMessage() == null) e.printStackTrace();
	    }

	}
	try { // 出力ストリームを閉じないと出力されない(フラッシュされない)ことがある
	    writer.close();
	    reader.close();
	} catch (IOException e) { }
	if (prompt) System.err.println();
    }

    // ラムダ式の処理.
    private void processExpression(String s, String end) throws IOException {
	LExpr expr = handler.createLExpr(s);
	if (expr == null) return;
	// A null result prints nothing; a non-halted result means the step limit was hit, and
	// statistics from observedData are shown only interactively.
	if (end.equals(endMark)) {
	    ResultValue result = handler.normalize(expr, verbose);
	    if (result != null) {
		if (! result.halted()) writer.println(INFINITELOOP);
		else {
		    LExpr e = result.getValue();
		    handler.print(writer, e, s, verbose);
		}
		if (prompt) writer.println(result.observedData());
	    }
	} else if (end.equals(stepMark)) { // 分岐の選択(歩進の繰り返し)
	    while (true) {
		// Each element is one possible next expression; an empty array means no redex remains and
		// stepping stops.
		LExpr[] array = handler.step(expr);
		if (array.length <= 0) break;
		for (int n = 0; n < array.length; n++) {
		    writer.print(STEPINDENT+"["+(n+1)+"] ");
		    handler.print(writer, array[n], s, false);
		}
		// Choices are shown from 1 but returned 0-based; an empty line picks the first, and q
		// returns Integer.MAX_VALUE, which is always at least array.length and stops stepping.
		int index = inputIndex(reader, STEPMSG, array.length);
		if (index >= array.length) break; // 中断
		expr = array[index]; // ユーザの指定した式を次の歩進に使う
	    }
	} else if (end.equals(lmstepMark)) {
	    String resp = inputString(reader, STEPMSG3);
	    // Only an answer beginning with 'c' selects continuous mode; an empty line or anything
	    // else is stepwise.
	    boolean stepwise = resp.length() <= 0 || resp.charAt(0) != 'c';
	    while (true) {
		// null means no further conversion applies, which ends both modes.
		LExpr newexpr = handler.convert(expr);
		if (newexpr == null) break;
		writer.print(stepwise ? STEPINDENT : stepMark+" ");
		handler.print(writer, newexpr, s, false);
		if (stepwise) {
		    // With max 1 only an empty line or "1" continues; q returns Integer.MAX_VALUE and
		    // stops.
		    int index = inputIndex(reader, STEPMSG2, 1);
		    if (index >= 1) break; // 中断
		}
		expr = newexpr; // 変換結果を次の歩進に使う
	    }
	}
    }

    // コマンド処理.
    // コマンドを解析し対応する処理メソッドを呼び出す.
    private boolean processCommand(String s) throws IOException {
	// sはcmdMark を取り除いた後の文字列
	int pos = s.indexOf(' ');
	// A space is searched first, so a tab separates only when the line has no space; for "step
	// 100" cmd is "step" and arg is "100".
	if (pos < 0) pos = s.indexOf('\t');
	String cmd = s;
	String arg = "";
	if (pos >= 0) {
	    cmd = s.substring(0,pos).trim();
	    arg = s.substring(pos+1).trim();
	}
	// The returned row index of CmdArgs selects the case, so each case number must equal its row
	// position.
	switch (getCommandNumber(cmd)) { // 見つからない場合はIllegalArgExの例外を投げる
	  case 0: // PRVAL
	    printFreeVariables(arg);
	    break;
	  case 1: // MAXSTEPS
	    if (arg.length() > 0)
		handler.setMaxSteps(Integer.parseInt(arg));
	    else
		writer.println(handler.getMaxSteps());
	    break;
	  case 2: // ETACNV
	    // No argument enables eta conversion; "off" or its prefix suppresses it.
	    handler.suppressEtaConversion(! boolArg(arg));
	    break;
	  case 3: // LOAD
	    handler.defineMacros(load(arg));
	    break;
	  case 4: // PRMACRO
	    handler.printMacros(writer, "定義済みのマクロ");
	    break;
	  case 5: // FORMAT
	    handler.setFormat(arg);
	    break;
	  case 6: // RESHAPE
	    handler.setReshape(boolArg(arg));
	    break;
	  case 7: // TRACE
	    setTrace(arg);
	    break;
	  case 8: // PRXMPLS
	    printExamples(arg);
	    break;
	  case 9: // PRHELP
	    printHelp();
	    break;
	  case 10: // QUIT
	    return false;
	}
	return true;
    }

    // コマンド(PRVAL)の処理. :print FV(expr) の形で指定.
    // "FV"は変更できない.
    private void printFreeVariables(String s) {
	// An empty argument is silently ignored; any other form than FV(...) throws.
	if (s.length() <= 0) return;
	int p1 = s.indexOf('(');
	if (p1 >= 0) {
	    // The last ')' is used so nested parentheses stay in the expression; "FV(\x.abx)" gives
	    // keyword "FV" and body "\x.abx".
	    int p2 = s.lastIndexOf(')');
	    if (p2 >= 0) {
		String keywd = s.substring(0,p1).trim();
		if (keywd.equals(FREEVARS)) {
		    String exprstr = s.substring(p1+1,p2).trim();
		    LExpr expr = handler.createLExpr(exprstr);
		    Set set = handler.freeVariables(expr);
		    String val = set.toString(); // "[...]"
		    // The set's "[a, b]" form is printed with braces as "{a, b}".
		    writer.println(val.replace('[', '{').replace(']', '}'));
		    return;
		}
	    }
	}
	throw new IllegalArgumentException(INVALID+arg(s));
    }

    // 引数がなければ true, off (またはその先頭部分) なら false
    private boolean boolArg(String s) {
	if (s.length() <= 0) return true;
	// "o", "of" and "off" all give false; something like "on" throws.
	if ("off".startsWith(s)) return false;
	throw new IllegalArgumentException(INVALARG+arg(s));
    }

    // cmdnameに対応する配列の位置を返す.
    private int getCommandNumber(String s) {
	// Every command name starting with the typed prefix is collected and index keeps the last
	// match; "e" matches only "example" (row 8) because "Eta" is capitalized, while an empty name
	// matches all rows and is ambiguous.
	List list = new ArrayList();
	int index = -1;
	for (int n = 0; n < CmdArgs.length; n++)
	    if (CmdArgs[n][0].startsWith(s)) list.add(CmdArgs[index=n][0]);
	if (list.size() == 1) return index;
	if (list.size() >= 2)
	    throw new IllegalArgumentException(AMBIGUOUS+arg(s));
	throw new IllegalArgumentException(INVALCMD+arg(s));
    }

    // ヘルプの出力. コマンドは CmdArgs[] を使う.
    private void printHelp() {
	// The format caption is fetched once and cached in fmtArgList for later help calls.
	if (fmtArgList == null)
	    fmtArgList = handler.getFormatCaption("             ");
	try {
	    // The array order fixes which values fill the help template's placeholders; a missing
	    // resource is silently skipped.
	    copy(System.err, HELPRSRC, new Object[] {
	      endMark, stepMark, lmstepMark, macroDef,
	      macroStart, macroEnd, CmdList, fmtArgList });
	} catch (IOException e) {
	    // リソースファイルがなかったら何もしない
	}
    }
    /**
     * Lazily filled by printHelp.
     */
    private String fmtArgList = null;

    // コマンド(PRXMPLS)の処理. 例をファイルから出力する.
    private void printExamples(String outfile) throws IOException {
	// Examples go to the session writer unless a file name is given; only a writer opened here is
	// closed, because closing the session writer would end its output.
	PrintWriter out = writer;
	try {
	    if (outfile.length() > 0)
		out = new PrintWriter(new FileWriter(outfile));
	    copy(out, EXAMPLES, null);
	    out.println(); // 末尾に空行入れる
	    out.flush();
	} finally {
	    if (out != writer) out.close();
	}
    }

    // コマンド(TRACE)の処理. 引数なしでトレース有効, off で無効.
    private void setTrace(String s) {
	// Same argument rule as boolArg: nothing enables tracing, "off" or a prefix of it disables it.
	if (s.length() <= 0) verbose = true;
	else if ("off".startsWith(s)) verbose = false;
	else throw new IllegalArgumentException(INVALARG+arg(s));
    }

    // リソースのマクロ定義のロード
    private Map load() throws IOException {
	// The bundled definitions are copied to a string so they are parsed by the same code as a user
	// file.
	StringWriter sw = new StringWriter();
	PrintWriter out = new PrintWriter(sw);
	copy(out, MACRODEFS, null);
	out.flush();
	return load(new StringReader(sw.toString()));
    }

    // マクロ定義のロード
    private Map load(String file) throws IOException {
	return load(new FileReader(file));
    }

    // マクロ定義のロード
    private Map load(Reader in) throws IOException {
	// LinkedHashMap keeps file order; a repeated name replaces the earlier value but keeps the
	// first position.
	Map map = new LinkedHashMap();
	Reader rdr = new CommentRemover(in, blockComment1, blockComment2,
						lineComment, false);
	BufferedReader r = new BufferedReader(rdr);
	try {
	    while (true) {
		String s = input(r, null, false);
		if (s == null) break;
		int pos = s.indexOf(macroDef);
		// Only chunks containing the definition mark and ending with endMark count; expressions,
		// commands and step-terminated chunks in the file are ignored.
		if (pos >= 0 && s.endsWith(endMark)) { // マクロ定義
		    s = s.substring(0, s.length()-endMark.length());
		    String name = s.substring(0,pos).trim();
		    String value = s.substring(pos+macroDef.length()).trim();
		    map.put(name, value);
		}
	    }
	} finally {
	    r.close();
	}
	return map;
    }

    // リソースの出力. 書式指定文字列は引数データで置き換える.
    private static void copy(PrintWriter out, String name, Object[] args)
    throws IOException {
	// Each resource line is copied with the args substituted as ResourceReader supplies them; the
	// PrintStream overload below does the same for System.err.
	BufferedReader in = new BufferedReader(new ResourceReader(name,args));
	String s = null;
	while ((s = in.readLine()) != null)
	    out.println(s);
	out.flush();
    }

    // リソースの出力. 書式指定文字列は引数データで置き換える.
    private static void copy(PrintStream out, String name, Object[] args)
    throws IOException {
	BufferedReader in = new BufferedReader(new ResourceReader(name,args));
	String s = null;
	while ((s = in.readLine()) != null)
	    out.println(s);
	out.flush();
    }

    private String arg(String s) {
	// Formats the offending text for messages, e.g. INVALCMD+arg("xyz") gives unknown command:
	// "xyz".
	return ": \""+s+"\"";
    }

    // 入力処理. 終了記号で終わる式またはコマンド行を読み込む.
    // endMark や stepMark など属性が変化すれば対応が変わるので、
    // 実際に使用される値と対応づけて処理.
    // 入力文字ストリームの末尾 → null
    private String input(BufferedReader in, String msg, boolean prompt)
    throws IOException {
	// Pending results are flushed so they appear before the prompt.
	if (prompt) writer.flush();
	if (prompt && msg != null && msg.length()>0) System.err.print(msg);
	StringBuffer sb = new StringBuffer();
	while (true) {
	    int c;
	    if ((c = in.read()) < 0) { // 入力終了
		// End of input with nothing read returns null; with partial text the text is returned
		// without a terminator.
		if (sb.length() <= 0) return null;
		break;
	    }
	    if (c == '\n') {
		String s = sb.toString().trim();
		// A newline after text starting with ':' finishes a command; otherwise the newline is kept
		// and an expression may continue on further lines.
		if (s.length()>0 && s.startsWith(cmdMark)) break; // command
		else if (s.length()>0 && s.charAt(0) == '?') {
		    throw new UnsupportedOperationException();
		}
	    }
	    sb.append((char)c);
	    // When a character could start a terminator, the rest of the non-whitespace token is read
	    // and the trimmed text is tested; "a-b c;" does not end at "-b", but "\x.x ->" ends at
	    // "->".
	    if (c == endMark.charAt(0)||c == stepMark.charAt(0)||c == lmstepMark.charAt(0)) {
		while ((c = in.read()) >= 0 && c != ' ' && c != '\t' && c != '\n')
		    sb.append((char)c);
		String s = sb.toString().trim();
		if (s.endsWith(endMark) || s.endsWith(stepMark) || s.endsWith(lmstepMark)
		    || (c == '\n' && s.startsWith(cmdMark)))
		    break;
	    }
	}
	// Interactively, whatever was typed after the terminator is discarded, so "x; y;" on one line
	// processes only "x".
	if (prompt) while (in.ready() && in.read() >= 0) ; // 残りの入力を読み捨てる
	return sb.toString().trim();
    }

    // ユーザへの番号入力要求.
    // 下限0 - 上限 max-1 の数値を返す. q で中断すると Integer.MAX_VALUE を返す.
    // 入力ストリーム終了は EOFException, 空行は 0 と解釈.
    private int inputIndex(BufferedReader in, String msg, int max)
    throws IOException {
	if (prompt) writer.flush();
	while (true) {
	    String ns = null;
	    try {
		if (prompt && msg != null && msg.length()>0)
		    System.err.print(STEPINDENT+msg);
		// A read failure leaves ns null and is treated as end of input.
		ns = in.readLine();
	    } catch (IOException e) { }
	    if (ns == null) throw new EOFException();
	    ns = ns.trim();
	    // Any answer starting with 'q' aborts.
	    if (ns.length() > 0 && ns.charAt(0) == 'q') return Integer.MAX_VALUE;
	    try {
		// An empty line means index 0 and "2" means 1; with max 3 an answer of "4" gives index 3,
		// prints out of bounds and asks again.
		int index = ns.length() <= 0 ? 0 : Integer.parseInt(ns)-1;
		if (0 > index || index >= max) {
		    System.err.println(STEPINDENT+"Error: "+OUTOFBOUNDS);
		    continue;
		}
		return index;
	    } catch (NumberFormatException e) {
		System.err.println(STEPINDENT+"Error: "+INVALNUM);
		System.err.println(STEPINDENT+STEPHELP);
	    } catch (Exception e) {
		System.err.println(STEPINDENT+"Error: "+e.toString());
		return Integer.MAX_VALUE;
	    }
	}
    }

    // 1行読み込み
    private String inputString(BufferedReader in, String msg)
    throws IOException {
	if (prompt) writer.flush();
	if (prompt && msg != null && msg.length()>0)
	    System.err.print(msg);
	String s = null;
	try { s = in.readLine(); } catch (IOException e) { }
	// End of input raises EOFException so interpret ends the session.
	if (s == null) throw new EOFException();
	return s.trim();
    }

    // java -cp {class path} mypkg.lambda.LambdaCalculus [{arg}..]
    // {arg} := {-i infile | -o outfile | -l macrofile |
    //           -c initfile | -p userfile | -m initfile | -v | -V }...
    // 新規プロパティファイル作成 : -c {propfile.name}
    // 新規マクロ定義ファイル作成 : -m {macrofile.name}
    // -v でトレース表示, -V でラムダ式ハンドラの詳細出力を有効にする.
    public static void main(String[] argv) throws IOException {
	String infile = null;
	String outfile = null;
	String macrofile = null;
	String userpropfile = null;
	String newpropfile = null;
	String newmacrofile = null;
	boolean everbose = false;
	boolean rverbose = false;
	for (int n = 0; n < argv.length; n++) {
	    String s = argv[n];
	    // Each option must be '-' plus a letter; the value may be attached ("-ifile") or be the
	    // next argument ("-i file").
	    if (s.length() < 2 || s.charAt(0) != '-') error();
	    if (s.equals("-v")) everbose = true;
	    else if (s.equals("-V")) rverbose = true;
	    else {
		String val = s.substring(2);
		if (val.length() <= 0) {
		    // An option letter with no following value prints usage and exits.
		    if (n+1 >= argv.length) error();
		    val = argv[++n];
		}
		switch (s.charAt(1)) {
		  case 'i' : infile = val; break;
		  case 'o' : outfile = val; break;
		  case 'l' : macrofile = val; break;
		  case 'p' : userpropfile = val; break;
		  case 'c' : newpropfile = val; break;
		  case 'm' : newmacrofile = val; break;
		  default  : error();
		}
	    }
	}
	// When -c or -m is given, only those files are created (both may be) and no session is run.
	if (newpropfile == null && newmacrofile == null) {
	    Reader r = infile != null ? new FileReader(infile)
				      : new InputStreamReader(System.in);
	    Writer w = outfile != null ? new FileWriter(outfile)
				       : new OutputStreamWriter(System.out);
	    // Must come before the constructor, whose delimiter fields and handler lookup read system
	    // properties.
	    prepare(userpropfile); // システムプロパティの取り込み
	    LambdaCalculus lambda = new LambdaCalculus(r,w,macrofile,everbose,rverbose);
	    lambda.interpret();
	} else {
	    if (newpropfile != null) initPropFile(newpropfile);
	    if (newmacrofile != null) createMacroFile(newmacrofile);
	}
    }

    // 基本的なプロパティの設定＆システムプロパティの設定更新
    private static void prepare(String file) throws IOException {
	// Properties come from the bundled resource and the optional -p file; every entry is copied
	// into system properties.
	Properties p = new PropertiesHandler().getProperties(PropFile, file);
	Enumeration e = p.propertyNames();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    System.setProperty(key, p.getProperty(key));
	}
    }

    // 新規プロパティファイルの作成
    private static void initPropFile(String file) throws IOException {
	String[] PropComment = {
	  "ラムダ計算のプロパティ",
	  "", "カスタマイズ方法",
	  "  プロパティは name = value の形式で指定される. それ以外はコメントである.",
	  "  カスタマイズする場合はコメント記号(#)を削除しプロパティ値を変更する."
	};
	// The given header lines are written as comments at the top of the new property file.
	new PropertiesHandler().createFile(PropFile, file, PropComment);
	System.err.println("[注意] "+file+" が作成されました.");
	System.err.println("  変更したいプロパティのコメントを削除して適当に編集してください.");
	System.err.println("  このファイル名を指定するオプションは -p です.");
    }

    // 初期マクロ定義ファイルの作成
    private static void createMacroFile(String file) throws IOException {
	// An IOException while copying skips the notice messages, but the file is still closed.
	PrintWriter out = new PrintWriter(new FileWriter(file));
	try {
	    copy(out,MACRODEFS,null);
	    System.err.println("[注意] "+file+" が作成されました.");
	    System.err.println("  このファイル名を指定するオプションは -l です.");
	    System.err.println("  実行中にコマンド :load で読み込むこともできます.");
	} catch (IOException e) {
	} finally {
	    out.close();
	}
    }

    /**
     * Prints the usage resource with this class name filled in, then exits with status 1.
     */
    private static void error() {
	String name = LambdaCalculus.class.getName();
	try {
	    copy(System.err, USAGE, new Object[] { name });
	} catch (IOException e) { }
	System.exit(1);
    }
}
