/*
 * Speaks a text passed in the launch extras through the TextToSpeech engine while showing a
 * push-to-talk toggle, and routes audio to the speaker or earpiece and to Bluetooth SCO. onCreate
 * reads the extras, starts the engine and sets the audio routing; the engine's asynchronous init
 * callback then speaks the text. Releasing the toggle finishes the activity, and onDestroy shuts
 * the engine down and undoes the routing. A bit mask in shared preferences decides whether the
 * window is fullscreen.
 */
package com.mk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ToggleButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import mkc.drivelinq.R;

@SuppressWarnings("deprecation")
public class TTSActivity extends Activity implements View.OnTouchListener {
	private Boolean Secret = false;
	private String Text = "";
	private int TimeOut = 0;
	TextToSpeech tts;

	public final static String TAG_SECRET = "TagSecret";
	public final static String TAG_TEXT = "TagText";
	public final static String TAG_TIMEOUT = "TagTimeOut";
	public final static String TAG_CLOSE = "TagClose";

	/**
	 * Tests the config bits against the "SetItems" mask in the package's private preferences. With
	 * SetItems 8200 (8192 + 8), config 8192 gives 8192 & 8200 = 8192, which is not 0, so the
	 * result is true. A missing mask defaults to 0, so every flag reads as off.
	 */
	public boolean isEnabled(long config) {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		long items = prefs.getLong("SetItems", 0);
		return ((config & items) != 0);
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen mode
		if (isEnabled(8192L)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			Secret = extras.getBoolean(TAG_SECRET);
			Text = extras.getString(TAG_TEXT);
			// The extra is given in seconds and stored in milliseconds, so 5 becomes 5000; a
			// missing extra gives 0.
			TimeOut = extras.getInt(TAG_TIMEOUT) * 1000;

			try {
				// exit only calls finish, so onCreate still runs to its end and the activity
				// closes after it returns.
				if(extras.getBoolean(TAG_CLOSE))
					this.exit();
			} catch (Exception e) { }

			Log.w("TTS","onCreate called");
			// Engine setup is asynchronous, so the text is spoken only from onInit, after
			// setLanguage has accepted US English.
			tts = new TextToSpeech(TTSActivity.this.getApplicationContext(),
					new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					Log.w("TTS", "OnInit called");
					if (status == TextToSpeech.SUCCESS) {
						int result = tts.setLanguage(Locale.US);
						if (result == TextToSpeech.LANG_MISSING_DATA
								|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("error", "This Language is not supported");
						} else {
							ConvertTextToSpeech();
						}
					} else {
						Log.e("error", "Initilization Failed!");
					}
				}
			});
		}

		setContentView(R.layout.walkietalkie);
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Setting Speaker vs. Head
		audioManager.setSpeakerphoneOn(!Secret);

		// Programmatically setting bluetooth
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
		
		ToggleButton stateBt = (ToggleButton)findViewById(R.id.pushToTalk);
		stateBt.setOnTouchListener(this);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initializeManager();
	}

	private void ConvertTextToSpeech() {
		if(Text==null||"".equals(Text))
		{
			Text = "There is nothing to say";
		}
		// QUEUE_FLUSH drops any utterance that is still queued or playing before this one starts.
		tts.speak(Text, TextToSpeech.QUEUE_FLUSH, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		initializeManager();
	}

	public void initializeManager() {
	}

	public void onDestroy() {
		super.onDestroy();

		// Shutdown text to speech
		if (tts!=null)
		{
			ConvertTextToSpeech();
			tts.stop();
			tts.shutdown();
		}

		// These calls undo the routing set in onCreate: the speakerphone is turned off and SCO is
		// switched off and stopped.
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	@SuppressWarnings("rawtypes")
	public void Speaker(int config) {
		Class audioSystemClass = null;
		try {
			audioSystemClass = Class.forName("android.media.AudioSystem");
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (audioSystemClass == null)
			return;

		Method setForceUse = null; 
		try {
			setForceUse = audioSystemClass.getMethod("setForceUse", Integer.TYPE, Integer.TYPE);
		}catch(SecurityException e) {
			e.printStackTrace();
		}catch(NoSuchMethodException e) {
			e.printStackTrace();
		}

		if (setForceUse == null)
			return;

		try {
			// 1 = AudioSystem.FOR_MEDIA
			setForceUse.invoke(null, 1, config);
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}catch(IllegalAccessException e) {
			e.printStackTrace();
		}catch(InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the status icon.
	 * @param id The resource id of the new background to display.
	 */
	protected void updateStatus(int id) {
		ToggleButton stateBt = (ToggleButton)findViewById(R.id.pushToTalk);
		stateBt.setBackgroundDrawable(getResources().getDrawable(id));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the release finishes the activity. Returning false lets the toggle still handle the
		// touch as usual.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			exit();
		}
		return false;
	}

	public void exit() {
		finish();
	}
}
