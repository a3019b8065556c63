/*
 * Turns input text into LExpr trees, either plain expressions or substitution forms.
 */
package mypkg.lambda;

public interface LExprFactory {
	public LExpr create(String text);
	
	public LExpr parseSubstitution(String text);
	
}
