/*
 * Abstract unit of work returning an ICube, with start, commit and rollback defined by subclasses.
 */
package za.co.pelvito.base;

import java.util.concurrent.Callable;

public abstract class Task implements Callable<ICube>
{
public abstract void start();
public abstract void commit();
public abstract void rollback();

}
