package za.co.pelvito.util;

import java.util.ArrayList;

/**
 * Last-in-first-out stack built on ArrayList, with the end of the list as the top.
 */
public class Stack<T> extends ArrayList<T>
{
	// FIXME: The methods below are not synchronised
	public void push(T value)
	{
		this.add(value);
	}
	
	public T peek()
	{
		// An empty stack gives null here, while pop on an empty stack throws.
		return this.size() > 0 ? this.get(this.size()-1) : null;
	}
	
	public T pop()
	{
		return this.remove(this.size() - 1);
	}
}
