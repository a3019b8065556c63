/*
 * Holds a pending substitution M[x:=N] without performing it: the body M, the parameter x and the
 * argument N are kept as separate parts. Each printed form puts the body through parenthesize and
 * then appends [x:=N]. Free variables are found by actually performing the substitution.
 */
package mypkg.lambda;

import java.util.Set;

public class BetaRedex extends LExpr {
	private LExpr body;
	private String param;
	private LExpr arg;

	public BetaRedex (LExpr body, String param, LExpr arg) {
		this.body = body; // the expression M of the function lx.M
		this.param = param; // the parameter x of the function lx.M
		this.arg = arg; //the argument N for the function.
	}

	public Object clone() {
		BetaRedex newexpr = null;
		try {
			newexpr = (BetaRedex) super.clone();
		}
		catch (Exception e) {
		}
		// Body and argument are cloned, so the copy shares no subtree with the original.
		newexpr.body = (LExpr) body.clone();
		newexpr.param = param;
		newexpr.arg = (LExpr) arg.clone();
		return newexpr;
	}


	public LExpr getBodyOfRedex() {
		return body;
	}
	public String getParamOfRedex() {
		return param;
	}
	public LExpr getArgOfRedex() {
		return arg;
	}

	protected void gatherFreeVars(Set set) {
		// The free variables are those of the substituted result, not of the three parts taken
		// separately.
		body.substitute(param, arg).gatherFreeVars(set);
	}

	/**
	 * Rebuilds (λx.M)N, reshapes that application and then splits it back into body, parameter and
	 * argument. It requires the reshaped application to still have an abstraction as its function.
	 */
	public LExpr reshape() {
		// reshapes the redex as an application and converts it back.

		LExpr abs = LExpr.getInstance(param, body);
		LExpr app = LExpr.getInstance( abs, arg);
		LExpr newapp = app.reshape();
		LExpr newabs = newapp.getFunction();
		return LExpr.getInstance(newabs.getBody(),
				newabs.parameterName(), newapp.getArgument());
	}

	protected String toAbbrevString(boolean uselambda) {
		String bs = body.toAbbrevString(uselambda);
		String as = arg.toAbbrevString(uselambda);
		return substString(bs, param, as);
	}

	protected String toMathString(boolean uselambda) {
		String bs = body.toMathString(uselambda);
		String as = arg.toMathString(uselambda);
		return substString(bs, param, as);
	}

	protected String toProperString(boolean uselambda) {
		String bs = body.toProperString(uselambda);
		String as = arg.toProperString(uselambda);
		return substString(bs, param, as);
	}

	private String substString(String bs, String param, String as) {
		// The body is always put through parenthesize before the substitution suffix.
		StringBuffer sb = new StringBuffer(parenthesize(bs));
		sb.append("[").append(param).append(":=").append(as).append("]");
		return sb.toString();
	}

}
