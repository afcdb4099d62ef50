/*
 * Mounts the app's OBB file from the external storage root and copies chosen top-level folders out
 * of it. mount records the destination and asks StorageManager to mount the file or, when the file
 * is missing or empty, starts a download with this object as its OnCompleteListener, so onDone
 * calls mount again once the file arrives. Mounting completes asynchronously: mEventListener
 * receives the state, and on MOUNTED files() lists the mount root and listFiles passes each
 * directory named in mFoldersToCopy to copyFolder.
 */
package com.mk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ObbInfo;
import android.content.res.ObbScanner;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OBBMount implements OnCompleteListener
{
  private boolean DEBUG = true;
  private static final String TAG = "OBBMount";
  private Activity mAct = null;
  private StorageManager mSM = null;
 
  /**
   * Static, so the path set by the newest constructor is the one every instance and the listener
   * use.
   */
  private static String mObbFilePath = null;
  private static final String mObbFileName = "drivelinq.obb";
  private static final String mObbKey = "OBB_KEY_PLACEHOLDER";
  private String mDestStorage = null;
  /**
   * Compared by exact, case-sensitive name against each top-level directory of the mount, so a
   * directory named "images" would not be copied.
   */
  private String[] mFoldersToCopy = new String[]{"Images", "css","en","fonts","Scripts"};
  /**
   * Filled in by files() once mounted; copyFolder refuses to copy while mMountedStorage is null or
   * mNumOfFiles is zero.
   */
  private String mMountedStorage = null;
  private File[] mfiles = null;
  private int mNumOfFiles = 0;
  private int mIdx = 0;
  private ObbInfo mObbInfo = null;
  
  OnObbStateChangeListener mEventListener = new OnObbStateChangeListener()
  {
    @Override
    public void onObbStateChange(String path, int state)
    {
      Log.d(TAG, "Path:" + path + " state:" + state + " " + getStatusDescription(state));
      // An already-mounted file is force-unmounted; no copy is made for this state, since only
      // MOUNTED leads to files().
      if (state == ERROR_ALREADY_MOUNTED)
      {
        Log.e(TAG, "Already Mounted Error");
        mSM.unmountObb(mObbFilePath, true, mEventListener);
      }

      if (state == MOUNTED)
        files();

      else if (state == UNMOUNTED)
      {
      }
      else if (state == ERROR_COULD_NOT_MOUNT)
        Log.e(TAG,"COULD NOT BE MOUNTED Error");
    }

  };

  public OBBMount(Activity act)
  {
    mAct = act;

    mSM = (StorageManager) mAct.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

    mObbFilePath = new File(Environment.getExternalStorageDirectory(), mObbFileName).getPath();
  }

  /**
   * Reads the mount's top-level entries and starts the copy; any exception is printed and
   * swallowed, leaving the copy undone.
   */
  private void files()
  {
    try
    {
      Log.v(TAG,  mObbFilePath + " is mounted:" + mSM.isObbMounted(mObbFilePath));


      File dir = new File(mSM.getMountedObbPath(mObbFilePath));
      if (dir.isDirectory())
      {
        if(DEBUG)
          Log.v(TAG, dir + " is a folder");

        mMountedStorage = dir.getAbsolutePath();
        mfiles = dir.listFiles();
        mNumOfFiles = mfiles.length;

        if(mNumOfFiles > 0)
          listFiles();
      }

      Log.v(TAG, mObbFilePath + " Number of Files:" + mNumOfFiles);
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns only whether StorageManager accepted the mount request; the mounted state arrives
   * later through mEventListener. It returns false when a download is started or the mount call
   * throws.
   */
  public boolean mount(String destStorage)
  {
    boolean rc = false;

    mDestStorage = destStorage;

    File myFile = new File(mObbFilePath);
    if (!myFile.exists() || !myFile.isFile() || myFile.length() <= 0)
    {
      // A missing or zero-length file triggers a download into the external storage root under
      // mObbFileName, which is exactly mObbFilePath, so onDone can mount it.
      if(!myFile.exists() || myFile.length() == 0)
      {
        Log.e(TAG,"The specified file does not exist!!!");
        FileDownloader fileDownloader = new FileDownloader();
        fileDownloader.download(mkc.drivelinq.config.Settings.onService(mAct.getSharedPreferences(mAct.getPackageName(), Context.MODE_PRIVATE), Constants.getServiceURL() + "firmware/drivelinq.obb"), mObbFileName, Environment.getExternalStorageDirectory().getAbsolutePath(), this); 
      }
      else if (myFile.isDirectory())
        Log.e(TAG,"The specified path is a Folder!!!");
    }
    else
    {
      try
      {
        try
        {
          // The OBB info is read only for logging; a failure here is logged and the mount is still
          // attempted.
          mObbInfo = ObbScanner.getObbInfo(mObbFilePath);
          if(mObbInfo != null)
          {
            Log.d(TAG, "OBB Info File:" + mObbInfo.filename);
            Log.d(TAG, "OBB Info " + mObbInfo.toString());
          }
        }
        catch (IllegalArgumentException e)
        {
          Log.d(TAG, "The OBB file could not be found");
        }
        catch (IOException e)
        {
          e.printStackTrace();
          Log.d(TAG, "The OBB file could not be read");
        }

        rc = mSM.mountObb(mObbFilePath, mObbKey, mEventListener);

        if (rc)
          Log.d(TAG, "OBB mounted " + mObbFilePath);
        else
          Log.d(TAG, "OBB NOT mounted " + mObbFilePath);

      }
      catch (IllegalArgumentException e)
      {
        // mountObb throwing IllegalArgumentException is reported as already mounted, and rc stays
        // false.
        Log.d(TAG, "OBB already mounted " + mObbFilePath);
      }
    }
    System.gc();

    return rc;
  }
  
  /**
   * Matching is by substring: each top-level entry whose name contains folder has its contents
   * copied into toDeviceFolder/folder, so several entries can merge into one destination.
   */
  public void copyFolder (String folder, String toDeviceFolder)
  {
    try
    {
      if ((mMountedStorage != null) && (mNumOfFiles != 0))
      {
        File dest = new File (toDeviceFolder + "/" + folder);
        if (!dest.exists())
        {
          // The folder itself is made, so its files do not land in the destination root.
          dest.mkdirs();
        }
        int idx = 0;
        for (File src : mfiles){
          Log.v(TAG, "File-" + idx + " : " + src.getName());
          idx++;
          if (src.getName().contains(folder))
            FileSystemUtils.copyDirectoryContents(dest, src.getAbsoluteFile());
        }
      }
      else
      {
        Log.v(TAG, "Nothing Mounted... Failed Copying " + folder);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Requests a non-forced unmount; the listener's UNMOUNTED branch takes no action, and an
   * IllegalArgumentException is logged as not mounted.
   */
  public void unmount()
  {
    boolean rc = false;

    try
    {
      rc = mSM.unmountObb(mObbFilePath, false, mEventListener);
      if (rc)
        Log.d(TAG, "OBB unmounted");
      else
        Log.d(TAG, "OBB not unmounted");
    }
    catch (IllegalArgumentException e)
    {
      Log.d(TAG, "OBB not mounted");
    }
  }

  private void listFiles()
  {
    int idx = 1;

    for (File src : mfiles)
    {
      Log.v(TAG, "File-" + idx + " : " + src.getName());
      idx++;

      if(src.isDirectory())
      {
        for (String folder : mFoldersToCopy)
        {
            // Each directory is compared against every configured name, so a directory named
            // Scripts leads to one copyFolder call for Scripts.
            if (folder.contentEquals(src.getName())) // copy only these folders
              copyFolder(folder, mDestStorage);
        }
      }
    }
  }

  @Override
  public void onDone(String filePath)
  {
    // Runs when FileDownloader finishes; it remounts with the mDestStorage saved by the first
    // mount call, so that call must come first.
    if(filePath != null && new File(filePath).length() > 0) // a failed download leaves an empty file
    {
      Log.d(TAG,"Finish Downloading " + filePath);
      mount(mDestStorage);
    }
  }

  private String getStatusDescription (int state)
  {
    switch(state)
    {
      case -1: return " The OBB file wanted to be mounted is Not Assigned yet!!!";
      case OnObbStateChangeListener.ERROR_INTERNAL: return " Internal Error!";
      case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT: return " Could Not Mount current OBB file!";
      case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT: return " Could Not Unmount current OBB file!";
      case OnObbStateChangeListener.ERROR_NOT_MOUNTED: return " The OBB file is not mounted, so it can not unmount!";
      case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED: return " Error! The OBB file is already mounted!";
      case OnObbStateChangeListener.ERROR_PERMISSION_DENIED: return " Error! Your Application has no permission to access current OBB file";
      case OnObbStateChangeListener.MOUNTED:  return " The OBB file is Mounted successfully";
      case OnObbStateChangeListener.UNMOUNTED:  return " The OBB file is Unmounted successfully";
      default: return  " Unknown Error!";
    }
  }
  
  private static class ObbState
  {
    public CharSequence path;
    public CharSequence status;
    public StorageManager storageManager;
    
    ObbState(StorageManager sm, CharSequence st, CharSequence p)
    {
      storageManager = sm;
      status = st;
      path = p;
    }
  }
}
