package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.sticker.Sticker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Where the library keeps its files, under the running app's own storage. Ordinary files go to
 * the app's external files folder (its internal one when no external storage is mounted); files
 * of secure conversations always go to the internal folder, which other apps cannot read. Every
 * directory path ends in "/" and is created when asked for.
 */
public class StoragePaths
{
	private static final String TAG = StoragePaths.class.getName();

	/** Downloaded GIFs kept; the oldest beyond this are removed after each download. */
	private static final int MaxCachedGifs = 200;

	/** Call recordings: one folder per call, holding record_player.pcm and record_mic.pcm. */
	public static final String recordingsPath = getRecordingDir();
	public static final String recordingsDirectory = recordingsPath;
	public static final String recordingsDir = recordingsPath;
	public static final String recordingDirectory = recordingsPath;

	private static File base(boolean secure)
	{
		Context context = Session.getContext();
		File dir = secure ? null : context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	private static String dir(String name, boolean secure)
	{
		File dir = new File(base(secure), name);
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	public static String getRootPath(boolean secure)
	{
		File dir = base(secure);
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	public static String getRootPath()
	{
		return getRootPath(false);
	}

	public static String getPath(boolean secure)
	{
		return getRootPath(secure);
	}

	public static String getStoragePath(boolean secure)
	{
		return getRootPath(secure);
	}

	public static String getStorageDirectory()
	{
		return getRootPath(false);
	}

	public static String getDataDir()
	{
		return getRootPath(false);
	}

	/** The user's own profile picture lives here. */
	public static String getProfileDirectory()
	{
		return getRootPath(false);
	}

	/** Received profile pictures and logos. */
	public static String getImageDir()
	{
		return dir("images", false);
	}

	/** Ringback and advert sounds. */
	public static String getMediaDir(boolean secure)
	{
		return dir("media", secure);
	}

	public static String getMediaDirectory(boolean secure)
	{
		return getMediaDir(secure);
	}

	public static String getTempDir()
	{
		return dir("temp", false);
	}

	public static String getRecordingDir()
	{
		return dir("recordings", false);
	}

	/** Voicemails recorded here before they are sent. */
	public static String getVoicemailPath()
	{
		return dir("voicemail", false);
	}

	public static String getVoicemailDir()
	{
		return getVoicemailPath();
	}

	/** Files received in messages. */
	public static String getInboundPath(boolean secure)
	{
		return dir("inbox", secure);
	}

	public static String getInboxPath(boolean secure)
	{
		return getInboundPath(secure);
	}

	public static String getIncomingPath()
	{
		return getInboundPath(false);
	}

	/** Copies of files sent in messages. */
	public static String getOutgoingPath(boolean secure)
	{
		return dir("outbox", secure);
	}

	public static String getOutboundPath()
	{
		return getOutgoingPath(false);
	}

	public static String getOutboxPath()
	{
		return getOutgoingPath(false);
	}

	/**
	 * Sticker images are kept flat in one folder, named by lower-case set id followed by the
	 * sticker's own name, so this is a name prefix rather than a folder.
	 */
	public static String getSetPath(String setId)
	{
		return dir("stickers", false) + setId.toLowerCase();
	}

	public static String getStickerPath(String setId, String stickerName)
	{
		return getSetPath(setId) + stickerName;
	}

	public static String getFilePath(String setId, String fileName)
	{
		return getStickerPath(setId, fileName);
	}

	public static boolean saveStickerImage(Activity activity, Sticker sticker, String setId, String suffix)
	{
		byte[] image = sticker.getImageBytes();
		if (image == null || image.length == 0)
			return false;
		return writeFile(dir("stickers", false), setId.toLowerCase() + suffix, image);
	}

	public static Uri getGifUri(String gifId)
	{
		return Uri.fromFile(new File(dir("gifs", false), gifId + ".gif"));
	}

	public static boolean gifExists(String gifId)
	{
		File file = new File(getGifUri(gifId).getPath());
		return file.exists() && file.length() > 0;
	}

	/** Saves a downloaded GIF unless the download fell short of the length the server announced. */
	public static boolean saveGif(Activity activity, byte[] data, String gifId, int expectedLength)
	{
		if (expectedLength > 0 && data.length < expectedLength)
		{
			Session.logDebug(TAG, "GIF " + gifId + " incomplete: " + data.length + " of " + expectedLength + " bytes");
			return false;
		}
		return writeFile(dir("gifs", false), gifId + ".gif", data);
	}

	/** Keeps the GIF cache to MaxCachedGifs files, removing the least recently written. */
	public static void onDownloadFinished()
	{
		File[] gifs = new File(dir("gifs", false)).listFiles();
		if (gifs == null || gifs.length <= MaxCachedGifs)
			return;
		Arrays.sort(gifs, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < gifs.length - MaxCachedGifs; i++)
		{
			gifs[i].delete();
		}
	}

	public static boolean writeFile(String directory, String fileName, byte[] data)
	{
		return writeFile(directory, fileName, data, data.length);
	}

	/** Writes the first length bytes of data. */
	public static boolean writeFile(String directory, String fileName, byte[] data, int length)
	{
		new File(directory).mkdirs();
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(new File(directory, fileName));
			out.write(data, 0, length);
			return true;
		}
		catch (IOException e)
		{
			Session.logError(TAG, "Cannot write " + directory + fileName, e);
			return false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					Session.logError(TAG, "Cannot close " + directory + fileName, e);
				}
			}
		}
	}

	/** Makes the directory and removes an old file of that name, so a new one can be written there. */
	public static void prepareFile(String directory, String fileName) throws IOException
	{
		if (!new File(directory).mkdirs() && !new File(directory).isDirectory())
			throw new IOException("Cannot make " + directory);
		new File(directory, fileName).delete();
	}

	public static boolean deleteFile(String directory, String fileName)
	{
		return new File(directory, fileName).delete();
	}

	/** Writes the lines, one per line, to a file of that name among the exports. */
	public static boolean saveTextFile(String fileName, String[] lines)
	{
		StringBuilder text = new StringBuilder();
		for (String line : lines)
		{
			if (line != null)
				text.append(line).append('\n');
		}
		return writeFile(dir("exports", false), fileName, text.toString().getBytes());
	}

	/** The saved GIFs of these GIF ids (the GIF grid's trending or search results). */
	public static Uri[] toUris(String[] gifIds)
	{
		Uri[] uris = new Uri[gifIds.length];
		for (int i = 0; i < gifIds.length; i++)
		{
			uris[i] = getGifUri(gifIds[i]);
		}
		return uris;
	}

	/** A file name for a conversation's files: its id with every character but letters, digits, '.', '_' and '-' made '_'. */
	public static String getContactKey(String conversationId)
	{
		return conversationId.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Whether the named file can be written in the directory: it can be made, and an existing file is writable. */
	public static boolean isWritable(String directory, String fileName)
	{
		File dir = new File(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			return false;
		File file = new File(dir, fileName);
		return file.exists() ? file.canWrite() : dir.canWrite();
	}
}
