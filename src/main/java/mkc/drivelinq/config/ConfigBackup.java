/*
 * Backs up and restores the app's shared preferences through the Android backup framework.
 * onCreate registers one SharedPreferencesBackupHelper that covers three preference files under a
 * single key. onBackup and onRestore run the inherited helper logic while holding main.sDataLock,
 * so the files are not copied or replaced while other code synchronized on that lock is using
 * them.
 */
package mkc.drivelinq.config;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import mkc.drivelinq.main;

public class ConfigBackup extends BackupAgentHelper
{
	static final String PREFS_1 = "mkc.drivelinq";
	static final String PREFS_2 = "Peripherals";
	
	static final String PREFS_BACKUP_KEY = "DriveLinQ";
	
    @Override
    public void onCreate()
    {
    	// Name of the default shared preferences file
    	String prefs1 = getPackageName() + "_preferences";

    	// All three files share the single key PREFS_BACKUP_KEY, so they are backed up and
    	// restored as one unit.
    	SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_1, PREFS_2, prefs1);
        
        addHelper(PREFS_BACKUP_KEY, helper);
    }
    
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState)  throws IOException
    {
        // Hold the lock while the backup helpers run
        synchronized (main.sDataLock)
        {
            super.onBackup(oldState, data, newState);
        }
    }
    
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)  throws IOException
    {
        // Restoring rewrites the preference files, so it takes the same lock as backup.
        synchronized (main.sDataLock)
        {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
