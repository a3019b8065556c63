/*
 * Represents a lambda abstraction λx.M as a node that holds a parameter name and a body
 * expression. Substitution goes under the binder directly when paramAvailable allows it. Otherwise
 * it first renames the parameter to a fresh variable, so free variables of the argument are not
 * captured. Reduction tries eta conversion first unless noEtaConversion is set, then reduces
 * inside the body and wraps each result in a new abstraction. reduceRedex performs the beta step
 * when this abstraction is the function of an application, and while TraceInfo is verbose each
 * step is logged under one of the rule labels.
 */
package mypkg.lambda;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Abstraction extends LExpr {
	private String parameter;
	private LExpr expression;

	protected static final String REDEX    = "(\u03bbx.M)N\u2192M[x:=N]";
	protected static final String ABS_STEP = "\u03bbx.M\u2192\u03bbx.N if M\u2192N";
	protected static final String ETA_STEP = "\u03bbx.Mx\u2192M (eta)";

	public Abstraction(String parameter, LExpr expression) {
		// Rejects any parameter name that checkVariable does not accept, so every abstraction
		// binds a valid variable name.
		if (!checkVariable(parameter))
			throw new IllegalArgumentException("invalid param: " + parameter);
		this.parameter = parameter;
		this.expression = expression;
	}

	public Object clone() {
		Abstraction newexpr = null;
		try {
			newexpr = (Abstraction) super.clone();
		}
		catch (Exception e) {
		}
		newexpr.parameter = parameter;
		// The body is cloned rather than shared, because replaceVars later changes parameter
		// fields in place.
		newexpr.expression = (LExpr) expression.clone();
		return newexpr;
	}

	protected String parameterName() {
		return parameter;
	}

	protected LExpr getBody() {
		return expression;
	}

	/**
	 * Removes x from a fresh set taken from the body rather than from set, so an x that is free
	 * elsewhere and already gathered into set is kept; for example, λx.xy contributes only {y}.
	 */
	protected void gatherFreeVars(Set set) {
		Set inner = expression.freeVariables();
		inner.remove(parameter);
		set.addAll(inner);
	}

	protected LExpr substitute(String param, LExpr arg, int level) {
		LExpr value = null;
		if (param.equals(parameter)) {
			// param is bound here, so nothing is substituted
			value = new Abstraction(parameter, expression);
		} else if (paramAvailable(this, param, arg)) {
			LExpr expr = expression.substitute(param, arg, level + 1);
			value = new Abstraction(parameter, expr);
		} else {
			// transforms: lx.xy[y:=x] -> lz.xy[x/z][y:=x]
			LExpr var = LExpr.uniqueVariable();
			LExpr expr = expression.substitute(parameter, var, level + 1);
			LExpr nexpr = expr.substitute(param, arg, level + 1);
			value = new Abstraction(var.variableName(), nexpr);
		}
		return value;
	}

	/**
	 * The beta step is just substitution of arg for the parameter in the body; the redex object
	 * built below is used only for the trace.
	 */
	protected LExpr reduceRedex(LExpr arg, int level) {
		// betaRedex((lx.Z)N) -> Z[x:=N]
		LExpr value = expression.substitute(parameter, arg, level);

		TraceInfo trinf = TraceInfo.getInstance();
		if (trinf.isVerbose()) {
			LExpr redex  = getInstance(expression, parameter, arg);
			trinf.appendRedex(redex, level, REDEX);
		}

		return value;
	}

	/**
	 * Returns the one-step reduct, or null when neither an eta step nor a step inside the body is
	 * possible.
	 */
	protected LExpr reduce(int level) {
		TraceInfo trinf = TraceInfo.getInstance(); // used if verbose
		boolean verbose = trinf.isVerbose();

		if (!noEtaConversion) {
			// etaReduce(lx.M x) -> M if x is not a free var in M.
			LExpr value = etaConversion(null);
			if (value != null) {
				if (verbose) trinf.appendTarget(this, level + 1, ETA_STEP);
				return value;
			}
		}
		if (verbose) {
			// The pushed trace frame is popped after the body is tried, and pop is told whether a
			// step actually happened.
			trinf = trinf.push();
			// A bare variable body is not logged as a target.
			if (expression.variableName() == null) {
				trinf.appendTarget(expression, level + 1, ABS_STEP);
			}
		}
		LExpr expr = expression.reduce(level + 1);
		if (verbose) {
			trinf.appendResult(expr, level + 1, ABS_STEP);
			trinf.pop(expr != null);
		}
		if (expr != null) {
			return new Abstraction(parameter, expr);
		}
		return null;
	}

	/**
	 * If eta applies, the list holds only the eta result, and reducts inside the body are not
	 * collected.
	 */
	protected List reduceAll(int level) {
		TraceInfo trinf = TraceInfo.getInstance(); // used if verbose
		boolean verbose = trinf.isVerbose();

		if (!noEtaConversion) {
			// etaReduce(lx.M x) -> M if x is not a free var in M.
			LExpr value = etaConversion(null);
			if (value != null) {
				List list = new ArrayList();
				appendLExpr(list, value);

				if (verbose) trinf.appendTarget(this, level + 1, ETA_STEP);

				return list;
			}
		}

		if (verbose)
			if (expression.variableName() == null)
				trinf.appendTarget(expression, level + 1, ABS_STEP);

		List list = expression.reduceAll(level + 1);

		if (verbose)
			trinf.appendList(list, level + 1, ABS_STEP);

		// The body's reduct list is reused, and each entry is replaced in place by an abstraction
		// over the same parameter.
		for (int n = 0; n < list.size(); n++) {
			list.set(n, new Abstraction(parameter, (LExpr) list.get(n)));
		}
		return list;
	}

	/**
	 * True when the substitution can go under this binder without renaming. It fails when the
	 * bound name is free in arg. It also fails when the body is exactly the variable being
	 * replaced and arg is a chain of abstractions, one of which binds the same name; for example,
	 * (λy.x)[x:=λy.y] returns false.
	 */
	private boolean paramAvailable(Abstraction body, String param, LExpr arg) {
		String bodyparam = body.parameter;
		LExpr bodyexpr = body.expression;
		if (param.equals(bodyexpr.variableName())) {
			for (LExpr e = arg; e instanceof Abstraction;
			e = ((Abstraction)e).expression) {
				if (bodyparam.equals(((Abstraction)e).parameter)) return false;
			}
		}
		return !arg.freeVariables().contains(bodyparam); // free var in N
	}

	protected boolean isEquivalent(LExpr expr, LinkedList stack, int level) {
		if (!(expr instanceof Abstraction)) return false;
		Abstraction abs = (Abstraction) expr;
		LExpr body = abs.expression;
		if (expression.getClass() != body.getClass()) return false;
		// Pairs the two bound names so variables deeper in the bodies can be matched by binding.
		// The pair is removed afterwards, which leaves the stack as the caller passed it.
		stack.addFirst(new String[]{parameter, abs.parameter});
		boolean result = expression.isEquivalent(body, stack, level);
		stack.removeFirst();
		return result;
	}

	/**
	 * Eta applies only when the body is an application, and the check is made against this
	 * abstraction's own parameter. The param argument is ignored.
	 */
	protected LExpr etaConversion(String param) {
		if (expression.getFunction() != null)
			return expression.etaConversion(parameter);
		else
			return null;
	}

	/**
	 * Expects the shape λs.λz.body; the incoming succ and zero are replaced by these two
	 * parameters. For example, λf.λx.f(fx) yields 2, and any body that is not an abstraction
	 * throws.
	 */
	protected int getChurchNumeral(String succ, String zero) {
		if (!(expression instanceof Abstraction)) throw new IllegalStateException();
		Abstraction body = (Abstraction)expression;
		succ = parameter;
		zero = body.parameter;
		return body.expression.getChurchNumeral(succ, zero);
	}

	protected String toAbbrevString(boolean uselambda) {
		String lambda = uselambda ? "\u03bb" : "\\";
		String body = expression.toAbbrevString(uselambda);
		StringBuffer sb = new StringBuffer();
		sb.append(lambda).append(parameter).append(".").append(body);
		return sb.toString();
	}

	protected String toMathString(boolean uselambda) {
		String lambda = uselambda ? "\u03bb" : "\\";
		String body = expression.toMathString(uselambda);
		StringBuffer sb = new StringBuffer();
		sb.append(lambda).append(parameter).append(".").append(body);
		return sb.toString();
	}

	protected String toProperString(boolean uselambda) {
		String lambda = uselambda ? "\u03bb" : "\\";
		StringBuffer sb = new StringBuffer();
		sb.append(lambda).append(parameter).append(".");
		// The body is always parenthesized in this form.
		sb.append(parenthesize(expression.toProperString(uselambda)));
		return sb.toString();
	}

	protected void gatherVars(Set set) {
		set.add(parameter);
		expression.gatherVars(set);
	}

	/**
	 * Renames in place; a parameter that has no entry in the map keeps its name.
	 */
	protected void replaceVars(Map map) {
		String newparam = (String) map.get(parameter);
		if (newparam != null) parameter = newparam;
		expression.replaceVars(map);
	}

}
