/*
 * Outcome of one handler execution: a success flag plus its output.
 */
package za.co.pelvito.fsm;

public interface IResult<T> {
	public boolean success();
	public T output();
}
