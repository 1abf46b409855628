package com.peltadex.android.horizoncalllibrary.feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A segment holding a file: written into its directory when the message is made. */
public abstract class MediaPayload extends Payload
{
	protected final String directory;
	protected final String extension;
	protected final boolean isLocal;

	protected MediaPayload(byte[] data, String directory, String extension, boolean isLocal)
	{
		super(data);
		this.directory = directory;
		this.extension = extension;
		this.isLocal = isLocal;
	}

	/** Writes the data as name plus the extension and gives the file's path. */
	public String write(String name) throws IOException
	{
		new File(directory).mkdirs();
		File file = new File(directory, name + extension);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
		return file.getPath();
	}
}
