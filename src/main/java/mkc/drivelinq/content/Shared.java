/*
 * Read-only ContentProvider that opens files under Settings.SHARED_PREFIX. openFile rejects paths
 * containing a '..' segment, builds a file URI from the prefix and the re-encoded path, and opens
 * it read-only. Every other operation, including getType, throws UnsupportedOperationException.
 */
package mkc.drivelinq.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import mkc.drivelinq.config.Settings;

public class Shared extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		if (hasParentSegment(uri.getPath()))
			throw new FileNotFoundException(uri.toString());

		// Same layout as LocalWeb, but rooted at SHARED_PREFIX. The decoded path is encoded again
		// (keeping '/') so that a space or '%' does not make URI.create throw.
		URI contentURI = URI.create(Settings.SHARED_PREFIX + Uri.encode(uri.getPath(), "/"));
		File file = new File(contentURI.getPath());
		// The requested mode is ignored, so callers always get a read-only descriptor.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);		
	}

	private static boolean hasParentSegment(String path)
	{
		if (path == null) return false;
		// Uri.decode runs again on the already decoded path, so a '..' behind one more level of
		// encoding is caught; null counts as having no parent segment.
		for (String segment : Uri.decode(path).split("/"))
		{
			if ("..".equals(segment)) return true;
		}
		return false;
	}

	@Override
	public int delete(Uri uri, String s, String[] as)
	{
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri)
	{
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues)
	{
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String s, String[] as, String s1)
	{
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as)
	{
		throw new UnsupportedOperationException("Not supported by this provider");
	}	
}
