package com.peltadex.android.horizoncall.support;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Writes the stack trace of an uncaught exception to a file "crash_<millis>.txt" in the given
 * folder, then hands the exception on to the handler that was the default before this one. Reports
 * stay on the device: the url, null at the only caller, is not used.
 */
public class ExceptionHandler implements UncaughtExceptionHandler
{
	protected final UncaughtExceptionHandler defaultHandler;
	protected final String localPath;

	public ExceptionHandler(String localPath, String url)
	{
		this.localPath = localPath;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		if (localPath != null)
		{
			WriteToFile(ex, "crash_" + System.currentTimeMillis() + ".txt");
		}

		if (defaultHandler != null)
		{
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	protected void WriteToFile(Throwable ex, String fileName)
	{
		try
		{
			new File(localPath).mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(new File(localPath, fileName)));
			try
			{
				ex.printStackTrace(writer);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			// Nothing else can be done while the process is going down.
		}
	}
}
