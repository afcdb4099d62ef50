package mkc.drivelinq.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Recursive file and folder delete and copy, used to mirror app data to shared storage.
 */
public class Files
{
	private Files()
	{
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing path is not an error. Links to
	 * folders are removed without following them, so nothing outside the tree is touched.
	 */
	public static void delete(File file) throws IOException
	{
		if (!file.exists() && !isLink(file))
			return;

		if (file.isDirectory() && !isLink(file))
		{
			File[] children = file.listFiles();
			if (children == null)
				throw new IOException("Cannot list " + file);
			for (File child : children)
				delete(child);
		}

		if (!file.delete())
			throw new IOException("Cannot delete " + file);
	}

	/**
	 * Copies a file to dst, or a folder's contents into the folder dst (created if needed), keeping
	 * the modification times. Existing files in dst are overwritten; other files there stay.
	 */
	public static void copy(File src, File dst) throws IOException
	{
		if (!src.exists())
			throw new FileNotFoundException(src.getPath());

		if (src.isDirectory())
		{
			String from = src.getCanonicalPath() + File.separator;
			if ((dst.getCanonicalPath() + File.separator).startsWith(from))
				throw new IOException("Cannot copy " + src + " into itself: " + dst);

			if (!dst.isDirectory() && !dst.mkdirs())
				throw new IOException("Cannot create " + dst);

			File[] children = src.listFiles();
			if (children == null)
				throw new IOException("Cannot list " + src);
			for (File child : children)
				copy(child, new File(dst, child.getName()));
		}
		else
		{
			File parent = dst.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Cannot create " + parent);

			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		dst.setLastModified(src.lastModified());
	}

	/**
	 * A link resolves to a different canonical path than its own name inside its (resolved)
	 * parent.
	 */
	private static boolean isLink(File file) throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		File inParent = (parent == null) ? file.getAbsoluteFile()
				: new File(parent.getCanonicalFile(), file.getName());
		return !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
	}
}
