/*
 * Downloads url on its own thread into /sdcard under the last path segment of name, resuming from
 * bytesWritten with an HTTP Range request when contentLength is already non-zero. run() clears
 * Sharable's shouldLook while it works, and each finish, failure or interrupt sets it again so
 * Scheduler can start another task. errCode holds "OK" or the latest error text for getStatus;
 * readiness is false while running, and the thread sets it back to true only after an interrupt.
 */
package com.mk.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class Task extends Thread
{

  private String url = null;
  private String name = null;
  /**
   * Atomic because the download thread updates these counters while other threads read them
   * through getProgress.
   */
  private AtomicLong contentLength = null;
  private AtomicLong bytesWritten = null;
  private boolean isReady = true;
  private String errCode = new String("OK");

  public Task(String name, String url, long contentLength, long bytesWritten)
  {
    this.name = name;
    this.url = url;
    this.contentLength = new AtomicLong(contentLength);
    this.bytesWritten = new AtomicLong(bytesWritten);
  }

  @Override
  public void run()
  {
    setReadiness(false);
    Sharable.setShouldLook(false);
    try
    {
      File file = null;
      RandomAccessFile handle = null;
      try
      {
        // Keeps the last segment, so a name of "dir/sub/file.bin" becomes "file.bin"; the length
        // check covers a name such as "/" that splits into no parts.
        String[] split = name.split("/");
        if (split.length != 0)
          name = split[split.length - 1]; // Get the name of the file
        Log.v("Task", "/sdcard/" + name);
        file = new File("/sdcard/", name);
        handle = new RandomAccessFile(file, "rw");
        writeToFile(handle);
      }
      catch (FileNotFoundException fnfEx)
      {
        Log.v("Task", fnfEx.getLocalizedMessage());

        // A non-zero contentLength means a partial file was expected, so its absence ends the task
        // with an error instead of restarting from zero.
        if (contentLength.get() != 0)
        {
          errCode = "Created file has been deleted";

          Log.v("Task", "FILE DELETED");
          Sharable.setShouldLook(true);
          return;
        }
        file.createNewFile();
        handle = new RandomAccessFile(file, "rw");
        writeToFile(handle);
      }
      finally
      {
        if (handle != null)
          handle.close();
      }

    }
    catch (IOException ioEx)
    {
      errCode = ioEx.getMessage();
      Log.v("Task", "FILE DELETED");
      Sharable.setShouldLook(true);
    }
    catch (Exception ex)
    {
      errCode = ex.getLocalizedMessage();
      Sharable.setShouldLook(true);
      Log.v("Task", ex.getLocalizedMessage());
    }
  }

  private void writeToFile(RandomAccessFile handle)
  {
    BufferedInputStream in = null;
    HttpURLConnection httpUrlConn = null;
    try
    {
      // 2048-byte buffer (64 * 32).
      byte[] buffer = new byte[64 * 32];
      long count;

      // Zero length marks a fresh download: the file is written from offset 0 and the length comes
      // from the response.
      if (contentLength.get() == 0)
      {
        httpUrlConn = (HttpURLConnection) new URL(url).openConnection();
        httpUrlConn.setDoInput(true);
        httpUrlConn.connect();
        in = new BufferedInputStream(httpUrlConn.getInputStream());
        // getContentLength returns -1 when the server sends no length, so contentLength becomes -1
        // and getProgress reports -1 for the whole download.
        int retrievedSize = httpUrlConn.getContentLength();
        contentLength.addAndGet(retrievedSize);
        while (true)
        {
          count = in.read(buffer);
          if (count != -1)
          {
            Log.v("Task", "Writing at location " + bytesWritten.get());
            handle.write(buffer, 0, (int) count);
            bytesWritten.addAndGet(count);

            // An empty Runnable is posted after every chunk, so Sharable.handler must be set
            // before the task runs.
            Sharable.handler.post(new Runnable()
            {

              @Override
              public void run()
              {
              }
            });

            // Interrupts are checked once per chunk; the task marks itself ready so Scheduler can
            // pick it up again.
            if (isInterrupted())
            {
              setReadiness(true);
              Sharable.setShouldLook(true);
              break;
            }
          }
          else
          {
            Sharable.setShouldLook(true);
            break;
          }
        }
      }// download not already saved as file
      else
      {
        // Resumes after the saved bytes: with bytesWritten 4096 the file position moves to 4096
        // and the request asks for "bytes=4096-".
        handle.seek(bytesWritten.get());

        httpUrlConn = (HttpURLConnection) new URL(url).openConnection();
        httpUrlConn.setDoInput(true);

        httpUrlConn.setRequestProperty("Range",
          "bytes=" + bytesWritten.get() + "-");
        httpUrlConn.connect();

        // Only 206 Partial Content shows the range was honoured; any other code ends the task with
        // readiness false, so Scheduler will not retry it.
        if (httpUrlConn.getResponseCode() != 206) // Server does not support 206
        {
          errCode = "206 Not Supported";
          setReadiness(false);
          Sharable.setShouldLook(true);
          return;
        }

        in = new BufferedInputStream(httpUrlConn.getInputStream());

        while (true)
        {
          count = in.read(buffer);
          if (count != -1)
          {
            Log.v("Task", "Writing at location " + bytesWritten.get());
            handle.write(buffer, 0, (int) count);
            bytesWritten.addAndGet(count);

            Sharable.handler.post(new Runnable()
            {

              @Override
              public void run()
              {
              }

            });
            if (isInterrupted())
            {
              setReadiness(true);
              Sharable.setShouldLook(true);
              break;
            }
          }
          else
          {
            Sharable.setShouldLook(true);
            break;
          }
        }
      }
    }
    catch (MalformedURLException mfEx)
    {
      errCode = mfEx.getMessage();
      Sharable.setShouldLook(true);
      Log.v("Task", mfEx.getLocalizedMessage());
    }
    catch (IOException iEx)
    {
      errCode = iEx.getLocalizedMessage();
      Sharable.setShouldLook(true);
      Log.v("Task", iEx.getLocalizedMessage());
    }
    catch(Exception ex)
    {
      errCode = ex.getLocalizedMessage();
      Sharable.setShouldLook(true);
      Log.v("Task", ex.getLocalizedMessage());
    }
    finally
    {
      // Runs on every exit path, including interrupts and errors, closing the stream and dropping
      // the connection.
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException closeEx)
      {
      }
      if (httpUrlConn != null)
        httpUrlConn.disconnect();
    }
  }

  /**
   * Whole-number percent computed with long arithmetic: 1500 of 4000 bytes gives 150000 / 4000 =
   * 37, the .5 being truncated before conversion to float.
   */
  public synchronized float getProgress()
  {
    if (contentLength.get() == -1 || contentLength.get() == 0)
      return -1;

    return (bytesWritten.get() * 100) / contentLength.get();
  }

  public synchronized boolean getReadiness()
  {
    return this.isReady;
  }

  public synchronized void setReadiness(boolean readiness)
  {
    this.isReady = readiness;
  }

  public synchronized String getStatus()
  {
    return this.errCode;
  }

  public synchronized String getTaskName()
  {
    return this.name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
