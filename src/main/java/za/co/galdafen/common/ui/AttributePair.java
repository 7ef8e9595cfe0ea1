/*
 * Pair of two values of one type, equal when both sides are equal.
 */
package za.co.galdafen.common.ui;

public class AttributePair<T> {
	protected T left;
	protected T right;
	
	public AttributePair(T left, T right) {
		// Checked only when assertions are enabled; otherwise a null side fails later in equals or
		// hashCode.
		assert(left != null && right != null);
		this.left = left;
		this.right = right;
	}
	
	public boolean equals(Object other) {
		if(other == this) return true;
		if(other == null || !(other instanceof AttributePair<?>)) return false;
		AttributePair<?> pair = (AttributePair<?>)other;
		return pair.left.equals(left) && pair.right.equals(right);
	}
	
	public int hashCode() {
		// Halving the left hash makes swapped pairs differ: left 10 and right 3 give 8, while left
		// 3 and right 10 give 11.
		return (left.hashCode() >> 1) + right.hashCode();
	}
	
	@Override
	public String toString() {
		return "AttributePair(" + left + "," + right + ")";
	}
	
	/**
	 * 
	 * @return the left part
	 */
	public final T getLeft() { return left; }
	
	/**
	 * 
	 * @return the right part
	 */
	public final T getRight() { return right; }	
}
