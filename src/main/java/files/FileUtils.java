package files;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.StreamUtils;

/** File helpers of the notes folder: copy, move, delete, unique names. */
public class FileUtils
{
	/** Moves a file, falling back to copy and delete where a rename is not possible; a missing file is left alone. */
	public static void moveFile(File from, File to) throws IOException
	{
		if (!from.exists())
			return;
		if (!from.renameTo(to))
		{
			copyFile(from, to);
			deleteFile(from);
		}
	}

	public static void copyFile(File from, File to) throws IOException
	{
		writeStream(new FileInputStream(from), to);
	}

	/** Copies a folder with everything in it. */
	public static void copyFolder(File from, File to) throws IOException
	{
		if (!to.isDirectory() && !to.mkdirs())
			throw new IOException("Cannot create " + to);
		File[] children = from.listFiles();
		if (children == null)
			throw new IOException("Cannot read " + from);
		for (File child : children)
		{
			File target = new File(to, child.getName());
			if (child.isDirectory())
				copyFolder(child, target);
			else
				copyFile(child, target);
		}
	}

	/** Deletes a file, or a folder with everything in it; throws at the first that stays. */
	public static void deleteFile(File file) throws IOException
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFile(child);
		if (file.exists() && !file.delete())
			throw new IOException("Cannot delete " + file);
	}

	/** Deletes a file, or a folder with everything in it, as far as it can; true when all went. */
	public static boolean delete(File file)
	{
		try
		{
			deleteFile(file);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * A child of parent that does not exist yet, named after name ("" gives a time stamp), not
	 * created: "Work" gives Work, then Work-1, Work-2...
	 */
	public static File uniqueChild(String name, File parent)
	{
		if (name.isEmpty())
			name = String.valueOf(System.currentTimeMillis());
		File file = new File(parent, name);
		for (int i = 1; file.exists(); i++)
			file = new File(parent, name + "-" + i);
		return file;
	}

	/** A new file in folder: name + "." + extension, then name-1.extension... */
	public static File createUniqueFile(String name, File folder, String extension)
	{
		String ending = extension.isEmpty() || extension.startsWith(".") ? extension : "." + extension;
		File file = new File(folder, name + ending);
		for (int i = 1; file.exists(); i++)
			file = new File(folder, name + "-" + i + ending);
		return file;
	}

	/** A new file in folder: prefix + number + "." + extension, counting from first. */
	public static File createUniqueFile(String prefix, String extension, int first, File folder)
	{
		folder.mkdirs();
		File file = new File(folder, prefix + first + "." + extension);
		for (int i = first + 1; file.exists(); i++)
			file = new File(folder, prefix + i + "." + extension);
		return file;
	}

	/** A new empty file in folder, named from prefix. */
	public static File createTempFile(String prefix, File folder)
	{
		folder.mkdirs();
		File file = uniqueChild(prefix + "temp", folder);
		try
		{
			file.createNewFile();
		}
		catch (IOException e) { }
		return file;
	}

	/** The title as a file name: characters that a file system refuses become "_". */
	public static String toFileName(String title)
	{
		return title.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/** Writes the stream into file and closes the stream. */
	public static void writeStream(InputStream in, File file) throws IOException
	{
		try (in; OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			StreamUtils.copy(in, out);
		}
	}

	/** Copies the app's asset name to path; false when that failed. */
	public static boolean copyAsset(AssetManager assets, String name, String path)
	{
		try
		{
			writeStream(assets.open(name), new File(path));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Copies exactly length bytes; both streams stay open. */
	public static void copy(InputStream in, OutputStream out, long length) throws IOException
	{
		byte[] buffer = new byte[8192];
		while (length > 0)
		{
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (n < 0)
				throw new IOException("Unexpected end of stream");
			out.write(buffer, 0, n);
			length -= n;
		}
	}

	/** The suffix of an image file by its content: ".png", ".jpg"... */
	public static String suffixFor(File file) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outMimeType == null)
			throw new IOException("Not an image: " + file);
		String type = options.outMimeType.substring(options.outMimeType.indexOf('/') + 1);
		return "." + (type.equals("jpeg") ? "jpg" : type);
	}

	/** Sets up the field where a file's title is typed: one line, closed by the done key. */
	public static void setupEditText(android.widget.EditText field)
	{
		field.setSingleLine(true);
		field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}
}
