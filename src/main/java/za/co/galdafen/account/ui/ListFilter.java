/*
 * A predicate over list items. Operator wraps another filter as its operand, and Not accepts
 * exactly the items that operand rejects.
 */
package za.co.galdafen.account.ui;

public interface ListFilter<T> {
	boolean accept(T dataItem);
	
	static abstract class Operator<T> implements ListFilter<T> {
		protected ListFilter<T> operand;
		public Operator(ListFilter<T> operand) {
			this.operand = operand;
		}
	}
	static class Not<T> extends Operator<T> {
		public Not(ListFilter<T> operand) {
			super(operand);
		}

		@Override
		public boolean accept(T dataItem) {
			return !operand.accept(dataItem);
		}
	}
}
