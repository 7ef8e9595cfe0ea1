/*
 * Static shortcuts that send messages and throwables to one replaceable java.util.logging Logger
 * at a fixed level per method, plus direct writes to standard error and standard output that
 * bypass the logger.
 */
package za.co.pelvito.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log
{
	public static Logger Logger = java.util.logging.Logger.getLogger("za.co.pelvito");

	public static void SetLogger(Logger logger)
	{
		// All later static calls log through the given logger.
		Logger = logger;
	}

	public static void Error(Throwable t)
	{
		// A null message is passed, so only the throwable and its stack trace carry the content.
		Logger.log(Level.SEVERE, null, t);
	}

	public static void Error(String message)
	{
		Logger.log(Level.SEVERE, message);
	}

	public static void Warning(String message)
	{
		Logger.log(Level.WARNING, message);
	}

	public static void Warning(Throwable e)
	{
		Logger.log(Level.WARNING, null, e);
	}
	
	public static void Info(String message)
	{
		Logger.log(Level.INFO, message);
	}
	
	/**
	 * Trace and Fine both log at FINE, and both Devout overloads and Finer log at FINER.
	 */
	public static void Trace(String message)
	{
		Logger.log(Level.FINE, message);		
	}

	public static void Fine(String message)
	{
		Logger.log(Level.FINE, message);		
	}

	public static void Devout(String message)
	{
		Logger.log(Level.FINER, message);		
	}

	public static void Finer(String message)
	{
		Logger.log(Level.FINER, message);		
	}
	
	public static void Finest(String message)
	{
		Logger.log(Level.FINEST, message);		
	}

	public static void Devout(Throwable t)
	{
		Logger.log(Level.FINER, null, t);
	}

	public static void _HandleException(Exception t)
	{
		Error(t);
	}

	public static void Stderr(String string)
	{
		// Flushes at once so the line appears before any later output on the stream.
		System.err.println("Error:\t" + string);
		System.err.flush();
	}

	public static void Stderr(Throwable t)
	{
		t.printStackTrace(System.err);
		System.err.flush();
	}

	public static void Stdout(String msg)
	{
		System.out.println(msg);		
	}
}
