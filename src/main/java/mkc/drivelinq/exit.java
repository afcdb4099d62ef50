/*
 * Activity shown on exit: it disables the package's .launcher component, dims its window, closes
 * itself after about one second and then ends the whole process in onDestroy.
 */
package mkc.drivelinq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;

public class exit extends Activity {
	
 private CountDownTimer countDownTimer;
 private ImageView img;
 
 @Override
 public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   Log.d("DriveLinQ", "Exiting...");
    setContentView(R.layout.exit);
    
    removeFromHome();    
    getWindow().getAttributes().dimAmount = 0.5f;
    getWindow().setFlags(0x00680402, 0x00680402);
 }    
 
 @Override
 protected void onDestroy()
 {	
    super.onDestroy();
    
    // Runs after finish() and ends this process, so no other component of the app stays alive.
    Process.killProcess(Process.myPid());

 }
 
 @Override
 protected void onResume()
 {
   super.onResume();
   // Single one-second interval: onTick does nothing and onFinish calls finish, which leads to
   // onDestroy.
   countDownTimer = new CountDownTimer(1000,1000) {
       public void onTick(long millisUntilFinished) {
       }

       public void onFinish() {
           finish();
       }
    }.start();         
 }  
 
 private void removeFromHome() {
	 try {
	 PackageManager packageManager = getApplicationContext().getPackageManager();
	 
	 // ComponentName does not expand a leading dot: the alias is named in full.
	 ComponentName componentName = new ComponentName(getApplicationContext(), getPackageName() + ".launcher");
	 // DONT_KILL_APP keeps the process running while the component is disabled; any failure is
	 // ignored.
	 packageManager.setComponentEnabledSetting (componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	 } catch (Exception ex) {
	 }
 }  
 
}
