/*
 * Read-only ContentProvider that serves files under Settings.CONTENT_PREFIX. openFile refuses a
 * path with a '..' segment, appends the re-encoded URI path to the prefix, resolves it to a File
 * and opens it read-only. getType derives a MIME type from the extension that
 * getFileExtensionFromUrl extracts, and queries, inserts, updates and deletes all throw.
 */
package mkc.drivelinq.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.regex.Pattern;

import mkc.drivelinq.config.Settings;

public class LocalWeb extends ContentProvider
{
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
  {
    if (hasParentSegment(uri.getPath()))
      throw new FileNotFoundException(uri.toString());

    // The path from uri.getPath() is already decoded, so it is encoded again (keeping '/') before
    // URI.create parses it; otherwise a space or '%' would make URI.create throw.
    URI contentURI = URI.create(Settings.CONTENT_PREFIX + Uri.encode(uri.getPath(), "/"));

    File file = new File(contentURI.getPath());
    // The mode argument is never consulted, so the descriptor is always read-only; a missing file
    // surfaces as FileNotFoundException from open.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static boolean hasParentSegment(String path)
  {
    if (path == null) return false;
    // Decodes once more before splitting, so a segment that reads '..' only after an extra decode
    // is also rejected; a null path passes.
    for (String segment : Uri.decode(path).split("/"))
    {
      if ("..".equals(segment)) return true;
    }
    return false;
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public int delete(Uri uri, String s, String[] as)
  {
    throw new UnsupportedOperationException("Not supported by this provider");
  }

  @Override
  public String getType(Uri uri)
  {
	  String type=getFileExtensionFromUrl(uri.toString());
	  // The substring checks run in this order and the first match wins, so 'html' hits 'htm', and
	  // 'appcache' reaches 'cache' only after the earlier tests fail. An empty extension matches
	  // none, is logged and yields 'unknown'.
	  if(type.contains("htm")) 
		  return "text/html";
	  else if(type.contains("css")) 
		  return "text/css";	  
	  else if(type.contains("js"))
		  return "application/javascript";
	  else if(type.contains("png"))
		  return "image/png";
	  else if(type.contains("cache"))
		  return "text/cache-manifest";
	  Log.i("WebKit", uri.toString()+" --- "+type);		  
	  return "unknown";
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentvalues)
  {
    throw new UnsupportedOperationException("Not supported by this provider");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    throw new UnsupportedOperationException("Not supported by this provider");
  }

  @Override
  public int update(Uri uri, ContentValues contentvalues, String s, String[] as)
  {
    throw new UnsupportedOperationException("Not supported by this provider");
  }
  /**
   * Returns the text after the last dot of the final path segment, cutting off any '?' query
   * first; 'a/b.min.js?v=2' gives 'js'. It returns an empty string, not null, for null or empty
   * input, a name without a dot, or a name with characters other than letters, digits, '_', '.',
   * '-', '(' and ')'.
   */
  public static String getFileExtensionFromUrl(String url) {
	    if (url != null && url.length() > 0) {
	        int query = url.lastIndexOf('?');

	        if (query > 0) {
	            url = url.substring(0, query);
	        }

	        int filenamePos = url.lastIndexOf('/');
	        String filename =
	            0 <= filenamePos ? url.substring(filenamePos + 1) : url;

	        // if the filename contains special characters, we don't
	        // consider it valid for our matching purposes:
	        if (filename.length() > 0 && 
	            Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)]+", filename)) {
	            int dotPos = filename.lastIndexOf('.');

	            if (0 <= dotPos) {
	                return filename.substring(dotPos + 1);
	            }
	        }
	    }

	    return "";
	}
}
