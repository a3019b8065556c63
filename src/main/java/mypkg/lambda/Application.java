/*
 * Represents an application M N as a node that holds a function part and an argument part. reduce
 * takes one leftmost step: if the function is an abstraction it performs the beta step, otherwise
 * it tries the function and then the argument. reduceAll instead collects every one-step reduct,
 * in this order: the top beta step, then reducts of the left, then reducts of the right. Printing
 * adds parentheses only where application's left associativity or an abstraction's body would
 * change the reading. getChurchNumeral counts successor applications along the right spine.
 */
package mypkg.lambda;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application extends LExpr {
	private LExpr left;
	private LExpr right;

	protected static final String E1_STEP = "MP\u2192NP if M\u2192N";
	protected static final String E2_STEP = "PM\u2192PN if M\u2192N";

	public Application(LExpr left, LExpr right) {
		this.left  = left;
		this.right = right;
	}

	public Object clone() {
		Application newexpr = null;
		try {
			newexpr = (Application) super.clone();
		}
		catch (Exception e) {
		}
		newexpr.left = (LExpr) left.clone();
		newexpr.right = (LExpr) right.clone();
		return newexpr;
	}

	/**
	 * The code in these files tests getFunction() != null to tell whether a node is an
	 * application.
	 */
	protected LExpr getFunction() {
		return left;
	}
	protected LExpr getArgument() {
		return right;
	}

	protected void gatherFreeVars(Set set) {
		left.gatherFreeVars(set);
		right.gatherFreeVars(set);
	}

	/**
	 * An application binds nothing, so both sides are substituted independently with no capture
	 * check.
	 */
	protected LExpr substitute(String param, LExpr arg, int level) {
		LExpr lexpr = left.substitute(param, arg, level + 1);
		LExpr rexpr = right.substitute(param, arg, level + 1);
		return new Application(lexpr, rexpr);
	}

	protected boolean isEquivalent(LExpr expr, LinkedList stack, int level) {
		if (!(expr instanceof Application)) return false;
		Application app = (Application) expr;
		// Only the structure is compared here; the binding stack is passed down unchanged.
		return left.isEquivalent(app.left, stack, level) &&
			right.isEquivalent(app.right, stack, level);
	}

	/**
	 * Called by an abstraction with its own parameter. λx.fx gives f, while λx.xx gives null
	 * because x is free on the left.
	 */
	protected LExpr etaConversion(String param) {
		if (param.equals(right.variableName()) &&
			!left.freeVariables().contains(param)) {
			return left; // etaReduce(lx.M x) -> M for x which is not free in M.
		}
		return null;
	}

	protected LExpr reduce(int level) {
		// When the left side is an abstraction, the beta step is taken and no reduction inside
		// either side is tried.
		if (left.getBody() != null) {
			// betaRedex(abst = (lx.Z)N) -> Z[x:=N].
			return left.reduceRedex(right, level + 1);
		}
		else {
			TraceInfo trinf = TraceInfo.getInstance(); // used if verbose
			boolean verbose = trinf.isVerbose();

			// Reduces MP
			if (verbose) {
				trinf = trinf.push();
				if (left.variableName() == null) {
					trinf.appendTarget(left, level + 1, E1_STEP);
				}
			}
			LExpr expr1 = left.reduce(level + 1);
			if (verbose) {
				trinf.appendResult(expr1, level + 1, E1_STEP);
				trinf.pop(expr1 != null);
			}
			// The argument is reduced only if the function part has no step.
			if (expr1 != null)
				return new Application(expr1, right);

			// Reduces PM
			if (verbose) {
				trinf = trinf.push();
				if (right.variableName() == null) {
					trinf.appendTarget(right, level + 1, E2_STEP);
				}
			}
			LExpr expr2 = right.reduce(level + 1);
			if (verbose) {
				trinf.appendResult(expr2, level + 1, E2_STEP);
				trinf.pop(expr2 != null);
			}
			if (expr2 != null)
				return new Application(left, expr2);

			return null;
		}
	}

	/**
	 * Unlike reduce, this also explores inside an abstraction on the left. For example, (λx.M)N
	 * yields the beta result, then each reduct within λx.M applied to N, then each reduct within
	 * N.
	 */
	protected List reduceAll(int level) {
		List list = new ArrayList();

		if (left.getBody() != null) {
			appendLExpr(list, left.reduceRedex(right, level + 1));
		}
		TraceInfo trinf = TraceInfo.getInstance(); // used if verbose
		boolean verbose = trinf.isVerbose();

		if (verbose)
			if (left.variableName() == null)
				trinf.appendTarget(left, level + 1, E1_STEP);

		List list1 = left.reduceAll(level + 1);

		if (verbose) trinf.appendList(list1, level + 1, E1_STEP);

		for (int n = 0; n < list1.size(); n++)
			appendLExpr(list, new Application((LExpr) list1.get(n), right));

		if (verbose)
			if (right.variableName() == null)
				trinf.appendTarget(right, level + 1, E2_STEP);

		List list2 = right.reduceAll(level + 1);

		if (verbose) trinf.appendList(list2, level + 1, E2_STEP);

		for (int n = 0; n < list2.size(); n++)
			appendLExpr(list, new Application(left, (LExpr) list2.get(n)));

		return list;
	}

	protected int getChurchNumeral(String succ, String zero) {
		// Both names come from the enclosing λs.λz, so reaching here without them means the
		// expression is not a numeral.
		if (succ == null || zero == null) throw new IllegalStateException();
		int number = 0;
		LExpr e = this;
		// Walks the right spine, where each left must be the successor variable; for example,
		// f(f(x)) with succ f and zero x gives 2, and the final right must be the zero variable.
		while (e.getFunction() != null) {
			LExpr left = ((Application)e).left;
			if (!succ.equals(left.variableName())) throw new IllegalStateException();
			number++;
			e = ((Application)e).right;
		}
		if (!zero.equals(e.variableName())) throw new IllegalStateException();
		return number;
	}

	protected String toAbbrevString(boolean uselambda) {
		String ls = left.toAbbrevString(uselambda);
		String rs = right.toAbbrevString(uselambda);
		String s1 = mustParenthesizeLeft() ? parenthesize(ls) : ls;
		String s2 = mustParenthesizeRight() ? parenthesize(rs) : rs;
		return s1 + s2;
	}

	protected String toMathString(boolean uselambda) {
		String ls = left.toMathString(uselambda);
		String rs = right.toMathString(uselambda);
		String s1 = mustParenthesizeLeft() ? parenthesize(ls) : ls;
		String s2 = mustParenthesizeRight() ? parenthesize(rs) : rs;
		return s1 + s2;
	}

	protected String toProperString(boolean uselambda) {
		String ls = left.toProperString(uselambda);
		String rs = right.toProperString(uselambda);
		return parenthesize(ls) + parenthesize(rs);
	}

	/**
	 * An abstraction on the left, such as (λx.x)y, needs parentheses, or its body would swallow
	 * the argument. So does an application whose right side is an abstraction: without them,
	 * (Mλx.x)N would read N as part of that λ's body.
	 */
	private boolean mustParenthesizeLeft() {
		if (left.getBody() != null) return true;
		if (left.getFunction() != null &&
			((Application)left).right.getBody() != null)
			return true;
		return false;
	}

	private boolean mustParenthesizeRight() {
		// Application associates left, so an application in argument position keeps its
		// parentheses, as in x(yz).
		if (right.getFunction() != null) return true;
		return false;
	}

	protected void gatherVars(Set set) {
		left.gatherVars(set);
		right.gatherVars(set);
	}

	protected void replaceVars(Map map) {
		left.replaceVars(map);
		right.replaceVars(map);
	}

}
