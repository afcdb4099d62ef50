/*
 * Plays the app's event sounds and spoken readouts, using SoundPool clips, custom files sent to
 * AudioService, ToneGenerator beeps and TextToSpeech. init must run before any playback call,
 * because it sets the context, audio manager, SoundPool and message-to-clip map that the play
 * methods read. init loads either a matching file from the sounds folder or a fallback clip for
 * each MSG_ id. playOnce and playLooped each call stop first, then prefer a custom file and
 * otherwise play the preloaded clip. The shared loop flag ties readout, the speech-completion
 * listeners and the MediaPlayer error listener together, so that a fare-offer alert keeps
 * repeating until stop clears it.
 */
package mkc.drivelinq.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.mk.services.AudioService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import mkc.drivelinq.R;
import mkc.drivelinq.support.Files;
import mkc.drivelinq.web;

public class sound 
{
	/**
	 * Message ids run from 1 to 9 with no gaps. playOnce and playLooped accept an id only when it
	 * is no larger than the map size, which is nine after init.
	 */
	public final static int MSG_FARE_OFFER = 1;
	public final static int MSG_DISCONNECT = 2;
	public final static int MSG_CONNECTING = 3;
	public final static int MSG_CONNECT    = 4;
	public final static int MSG_ERROR      = 5;
	public final static int MSG_UPDATE     = 6;
	public final static int MSG_CANCEL     = 7;
	public final static int MSG_MESSAGE    = 8;
	public final static int MSG_ZONE_POS   = 9;
	
	/**
	 * SoundPool stream of the clip now playing, or 0 when there is none. stop uses the 0 to skip
	 * the SoundPool stop call.
	 */
	private int streamID   = 0;
	private int streamVolume   = 0;
	private int streamMaxVolume = 0;
	/**
	 * Flag bits passed to init and kept so setToDefault can call init again with the same value.
	 * readout and playLooped test one bit of it.
	 */
	private long Flags = 0;
	/**
	 * True while a fare-offer alert should keep repeating. stop clears it, and readout and
	 * playLooped set it.
	 */
	private boolean loop = false;
	private web mParent = null;
	
	private ToneGenerator tg = null;
	private MediaPlayer mp = new MediaPlayer();
	private SoundPool mSoundPool;
	/**
	 * Maps each MSG_ id to the sound ID that SoundPool.load returned. It is rebuilt on every init.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
    private Context mContext;
    
    private TextToSpeech tts = null;
    HashMap<String,String> myHashAlarm = new HashMap<String,String> ();

    /**
     * On a successful engine start, sets US English, a higher pitch and normal rate, then speaks
     * an empty string with QUEUE_FLUSH. It uses the four-argument speak on Lollipop and later and
     * the deprecated three-argument form below that.
     */
    private TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() 
    { 
        @SuppressWarnings("deprecation")
		public void onInit(int status) 
        {
            try 
            {
            	// Check ttsInitialization was success
            	if (status == TextToSpeech.SUCCESS) 
            	{     // Set preferred language to US english.
            		int err = tts.setLanguage(Locale.US);
            		if (err == TextToSpeech.LANG_MISSING_DATA || err == TextToSpeech.LANG_NOT_SUPPORTED)
            			Log.e("TTS", "This Language is not supported");
            		else
            		{
            			tts.setPitch(1.3f);
            			tts.setSpeechRate(1.0f);
            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)    
            			{
            				int err2 = tts.speak("", TextToSpeech.QUEUE_FLUSH, null, "");
            				Log.d("TTS", "Speak return " + err2);
                		}
            			else
            				tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            		}
            	}
            	else
            		Log.e("TTS", "Initilization Failed!");
            }
            catch(Exception e)
            {
            	Log.e("DriveLinQ", "On Init err:" +e.getMessage());
            }
        }
    };
    
    /**
     * Pre-Lollipop completion callback, set by readout. When a fare-offer utterance finishes while
     * loop is still true, the looping alert starts.
     */
    private  TextToSpeech.OnUtteranceCompletedListener ttsSpeakListener =  new TextToSpeech.OnUtteranceCompletedListener() {
           @Override
           public void onUtteranceCompleted(String utteranceId) {
        	   if (utteranceId.contains("FareOffer") && loop)
        		   playLooped(MSG_FARE_OFFER);
                }
            };

    private Object ttsListener = null;
    
	/**
	 * Only the MediaPlayer and the tone generator are set up here. The context and SoundPool stay
	 * null until init.
	 */
	public sound(web parent) 
    {
		mParent = parent;
		
		if (mp != null)
			mp.setOnErrorListener(
			new MediaPlayer.OnErrorListener() 
			{
				// Returning true marks the error as handled. If the media server died during a
				// looping alert, the fare-offer loop is started again.
				public boolean onError(MediaPlayer mp, int what, int  extra) 
				{
					if (loop && (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED))
						playLooped(MSG_FARE_OFFER);
					return true;
				}
			});

		try 
	    {
			// If the tone generator cannot be built, tg stays null, and tone and the fallback
			// beeps then do nothing.
			tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		} 
	    catch (Exception e) 
	    {
			tg = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases everything through close, then rebuilds only the MediaPlayer and the tone
	 * generator. mSoundPool stays null afterwards, so playOnce and playLooped return at once until
	 * init runs again.
	 */
	public void reInit()
	{
		try
		{
			close();
			mp = null;
			mp = new MediaPlayer();
			if (mp != null)
				mp.setOnErrorListener(
				new MediaPlayer.OnErrorListener() 
				{
					public boolean onError(MediaPlayer mp, int what, int  extra) 
					{
						if (loop && (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED))
							playLooped(MSG_FARE_OFFER);
						return true;
					}
				});
			tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		} 
		catch (Exception e) 
		{
			tg = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the MediaPlayer, tone generator, speech engine and SoundPool. Only mSoundPool is
	 * set back to null, so the other fields still point at released objects.
	 */
	public void close()
	{
		if (mp != null)
			mp.release();
		if (tg != null)
			tg.release();
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		if (mSoundPool != null)
		{
    		mSoundPool.release();
    		mSoundPool = null;
    	}
	}

	/**
	 * On Lollipop and later, the pool is built with game-usage, sonification attributes and the
	 * builder's default stream count.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void createNewSoundPool()
	{
	    AudioAttributes attributes = new AudioAttributes.Builder()
	    .setUsage(AudioAttributes.USAGE_GAME)
	    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	    .build();
	    mSoundPool = new SoundPool.Builder()
	    .setAudioAttributes(attributes)
	    .build();
	}

	@SuppressWarnings("deprecation")
	protected void createOldSoundPool(int length)
	{
	    // For older versions, length is the maximum number of streams at once, and init passes 5.
	    mSoundPool = new SoundPool(length,AudioManager.STREAM_SYSTEM,0);
	}
	
	
	/**
	 * Drops the custom sounds folder, then reloads every clip through init, which now finds no
	 * folder and loads the built-in defaults. mContext must already be set by an earlier init.
	 */
	public void setToDefault()
	{
		if (mSoundPool != null)
		{
    		mSoundPool.release();
    		mSoundPool = null;
    	}
		
    	String sounds_pathname = mContext.getFilesDir().getAbsolutePath() + "/config/view/sounds";
		File sounds_path = new File(sounds_pathname);
    	if (sounds_path.exists())
    	{
    		try 
    		{
    			Files.delete(sounds_path);
			} 
    		catch (Exception e) 
    		{
				Log.e("setToDefault", "Deletingi files err:" + e.getMessage());
			}
    	}
    	
    	this.init(mContext, Flags);
	}

	@SuppressWarnings("deprecation")
	public void init(Context context, long flags)
	{
		// A new SoundPool replaces the old one without releasing it here. setToDefault releases it
		// first.
		Flags = flags;
		mContext = context;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    createNewSoundPool();
		else
		    createOldSoundPool(5);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
        	streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        	streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        }
        
        String sounds_pathname = context.getFilesDir().getAbsolutePath() + "/config/view/sounds";
		File sounds_path = new File(sounds_pathname);
		// When the custom folder exists, each id first tries a matching file there, then a given
		// fallback, as the add overloads below do. Without the folder, the fallbacks are loaded
		// directly.
		if (sounds_path.exists())
		{
			add(MSG_FARE_OFFER, sounds_pathname, "offer",  	 R.raw.sound);
	        add(MSG_DISCONNECT, sounds_pathname, "disconnect",   "/system/media/audio/alarms/Cesium.ogg");
	        add(MSG_CONNECTING, sounds_pathname, "connecting",   "/system/media/audio/ui/Undock.ogg");
	        add(MSG_CONNECT,    sounds_pathname, "connect",      "/system/media/audio/ui/Dock.ogg");
	        add(MSG_ERROR,      sounds_pathname, "error",        "/system/media/audio/ui/Effect_Tick.ogg");
	        add(MSG_UPDATE,     sounds_pathname, "update",       "/system/media/audio/ui/Dock.ogg");
	        add(MSG_CANCEL,     sounds_pathname, "cancel",       "/system/media/audio/ui/Dock.ogg");
	        add(MSG_MESSAGE,    sounds_pathname, "message",      "/system/media/audio/notifications/Europa.ogg");
	        add(MSG_ZONE_POS,   sounds_pathname, "zoneupdate",     "/system/media/audio/ui/Dock.ogg");
		}
		else
		{
			add(MSG_FARE_OFFER, R.raw.sound);
	        add(MSG_DISCONNECT, "/system/media/audio/alarms/Cesium.ogg");
	        add(MSG_CONNECTING, "/system/media/audio/ui/Undock.ogg");
	        add(MSG_CONNECT,    "/system/media/audio/ui/Dock.ogg");
	        add(MSG_ERROR,      "/system/media/audio/ui/Effect_Tick.ogg");
	        add(MSG_UPDATE,     "/system/media/audio/ui/Dock.ogg");
	        add(MSG_CANCEL,     "/system/media/audio/ui/Dock.ogg");
	        add(MSG_MESSAGE,    "/system/media/audio/notifications/Europa.ogg");
	        add(MSG_ZONE_POS,    "/system/media/audio/ui/Dock.ogg");
		}
	}
	
	/**
	 * A level of 0 or less leaves the volume as it is. The same computed value is set on both the
	 * system and notification streams, and nothing is written when it already equals the system
	 * volume.
	 */
	public void setLevel(long level)
	{
		try
		{
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	        if (mAudioManager != null)
	        {
	        	streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
	        	streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
	        	if (level > 0)
	        	{
	        		// level is a percentage of the maximum volume
	        		int vol = (int) (level * streamMaxVolume / 100);
	        		if (vol != streamVolume)
	        		{
		        		mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, vol, 0);
			            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, vol, 0);
	        		}
	        	}
	        }
		}
		catch (Exception e) 
        {
			e.printStackTrace();
		}
	}
	
/**
 * Loads a file by path. If the load yields no positive ID, the stock tick sound is stored for the
 * id instead.
 */
private void add(int index,String filename)
{
	int sID = mSoundPool.load(filename, 1);
	if (sID > 0)
		   mSoundPoolMap.put(index, sID);
	else 
	{
		sID = mSoundPool.load("/system/media/audio/ui/Effect_Tick.ogg", 1);
		mSoundPoolMap.put(index, sID);
	}
}

/**
 * Tries three sources in order: the custom file matched by sub, def_file, and the stock tick. The
 * returned ID is whichever load was stored last.
 */
private int add(int index, String pathname,String sub, String def_file)
{
    int sID = 0;
  
    // An empty name means no custom file matched, and that load then falls through to def_file.
    String file = getFileName(pathname, sub);
    Log.d("sounds", "adding " + file);
	sID = mSoundPool.load(file, 1);
	if (sID > 0)
	{
		Log.d("sounds", "added " + file);
		mSoundPoolMap.put(index, sID);
	}
	else
	{
		sID = mSoundPool.load(def_file, 1);
		if (sID > 0)
		{
			Log.d("sounds", "added default " + def_file);
			mSoundPoolMap.put(index, sID);
		}
		else
		{
			sID = mSoundPool.load("/system/media/audio/ui/Effect_Tick.ogg", 1);
			mSoundPoolMap.put(index, sID);
		}
	}
	return sID;
}

private String getFileName(String filename, String sub)
{
	String file = "";
	try
	{
		File f1 = new File(filename);
		if (f1.exists() && f1.isDirectory())
		{
 	    	// Matching is by substring, and the last listed match wins, except that "connect" skips
 	    	// files named for disconnect or connecting, and "update" skips zoneupdate. If the folder
 	    	// is missing, unreadable or has no match, the result is "", and callers treat that as
 	    	// "no custom file".
 	    	String files[] = f1.list();
	    	for (String file_name: files)
	    	{ 
	    		if (file_name.contains(sub) && !(sub.equals("connect") && (file_name.contains("disconnect") || file_name.contains("connecting")))
	    				&& !(sub.equals("update") && file_name.contains("zoneupdate")))
	    			file = filename + "/" + file_name;  
	    	}
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return file;
}

/**
 * Same lookup as the string overload, but the fallback is an app resource loaded through the
 * context. Its ID is stored without checking.
 */
private int add(int index, String pathname,String sub, int def_Id)
{
	int sID  = 0;
	
	String file = getFileName(pathname, sub);
	Log.d("sounds", "adding " + file);
	sID = mSoundPool.load(file, 1);
	if (sID > 0)
	{
		Log.d("sounds", "added " + file);
		mSoundPoolMap.put(index, sID);
	}
	else 
	{
		sID = mSoundPool.load(mContext, def_Id, 1);
		mSoundPoolMap.put(index, sID);
	}
	return sID;
}

/**
 * Stores the resource clip without checking the returned ID.
 */
private int add(int index, int def_Id)
{
	int sID  = 0;
	
	sID = mSoundPool.load(mContext, def_Id, 1);
	mSoundPoolMap.put(index, sID);
	return sID;
}

@SuppressWarnings("deprecation")
public void readout(String text, String utteranceId)
{
	try
	{
		// Any utterance id containing FareOffer starts a repeating alert. The listeners below
		// replay it when speech ends, as long as loop is still true.
		if (utteranceId.contains("FareOffer"))
		{
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			// raise to full volume when this flag is set
		    if ((Flags & 0x8000000L) != 0)
		    	mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, streamMaxVolume, 0);
		    loop = true;
		}
		else
			loop = false;
		
		if (tts != null)
		{
			// myHashAlarm is filled here but not passed to either speak call below.
			myHashAlarm.put("streamType", String.valueOf(8));
	        myHashAlarm.put("utteranceId", utteranceId);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)    
			{
				// A new progress listener is built and set on every call. Only onDone acts, and it
				// starts the looping alert for fare-offer utterances.
				ttsListener = new UtteranceProgressListener() 
				{
					@Override
					public void onDone(String utteranceId) 
					{
						if (utteranceId.contains("FareOffer") && loop)
				       		playLooped(MSG_FARE_OFFER);
					}

					@Override
					public void onError(String utteranceId) {}

					@Override
					public void onStart(String utteranceId) 
					{
					}
				};
				tts.setOnUtteranceProgressListener((UtteranceProgressListener) ttsListener);
				int err = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
				Log.d("TTS", "Speak return " + err);
			}
			else
			{
				tts.setOnUtteranceCompletedListener(ttsSpeakListener);
				HashMap<String,String> params = new HashMap<String,String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				int err = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
				Log.d("TTS", "Old Speak return " + err);
				// On the older API, a speak that returns ERROR is retried once with the same
				// arguments.
				if (err == TextToSpeech.ERROR)
				{
					err = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
					Log.d("TTS", "New Speak return " + err);
				}
			}
		}
		else
		{
			// Without a speech engine, a fare offer falls back to the looping alert and any other
			// text to the message sound.
			if (loop)
				playLooped(MSG_FARE_OFFER);
			else
				play(MSG_MESSAGE);
		}
	} 
    catch (Exception e) 
    {
		Log.e("DriveLinQ:sound", String.valueOf(e.getMessage()));
	}
}

public void tone(int tone)
{
	// Plays the given ToneGenerator tone type for 100 ms.
	if (tg != null)
	   tg.startTone(tone, 100);
}

public void play(int msg_id)
{
	playOnce(msg_id);
}

/**
 * Plays one sound for msg_id. A custom file in the sounds folder goes to AudioService, and
 * otherwise the clip preloaded in SoundPool is played.
 */
public void playOnce(int msg_id)
{
	if (mp != null)
	{
		// A looping MediaPlayer blocks one-shot sounds, so the request is dropped rather than
		// cutting off the loop.
		if (mp.isLooping())
		{
			Log.d("sound", "play once: " + msg_id + " ignored as it is looping");
			return;
		}
	}
	// stop also clears loop and ends any SoundPool stream or AudioService playback, so a one-shot
	// sound replaces a running fare-offer alert.
	stop();
	if (mSoundPool == null)
		return;
	
	streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    // The check only limits the upper end. Ids 1 to 9 are played, and larger ids get the fallback
    // tone.
    if (msg_id <= mSoundPoolMap.size())
	{
		try
		{
			String file = "";
			String sounds_pathname = mContext.getFilesDir().getAbsolutePath() + "/config/view/sounds";
			// The folder is searched again on each play, so files added after init still take
			// effect. Each case uses the same sub string that init used for that id.
			switch (msg_id)
			{
				case MSG_FARE_OFFER:
					file = getFileName(sounds_pathname, "offer");
					break;
				case MSG_DISCONNECT:
					file = getFileName(sounds_pathname, "disconnect");
					break;
				case MSG_CONNECTING:
					file = getFileName(sounds_pathname, "connecting");
					break;
				case MSG_CONNECT:
					file = getFileName(sounds_pathname, "connect");
					break;
				case MSG_ERROR:
					file = getFileName(sounds_pathname, "error");
					break;
				case MSG_UPDATE:
					file = getFileName(sounds_pathname, "update");
					break;
				case MSG_CANCEL:
					file = getFileName(sounds_pathname, "cancel");
					break;
				case MSG_MESSAGE:
					file = getFileName(sounds_pathname, "message");
					break;
				case MSG_ZONE_POS:
					file = getFileName(sounds_pathname, "zoneupdate");
					break;
				default:
					break;
			}
			if (file.length() > 0)
			  playAudio(file, false);
			else
			{
				streamID = mSoundPool.play(mSoundPoolMap.get(msg_id), streamMaxVolume, streamMaxVolume, 0, 0, 1f);
				Log.d("sound", "play once: " + msg_id + " Stream:" + streamID);
			}
			Log.d("sound", "play once: " + file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// After any error during lookup or playback, the preloaded clip is played instead,
			// with priority 0, no repeat and rate 1.
			streamID = mSoundPool.play(mSoundPoolMap.get(msg_id), streamMaxVolume, streamMaxVolume, 0, 0, 1f);
			Log.d("sound", "play once: " + msg_id + " Stream:" + streamID);
		}
	}
	else
	{
		if(tg != null)
		   tg.startTone(93, 300);
	}
}

/**
 * Sends the file path and loop flag in a PLAY intent to AudioService. Playback happens in that
 * service, not in this object's MediaPlayer or SoundPool.
 */
private void playAudio(String filename, boolean looped)
{
    Bundle bundle = new Bundle();
    bundle.putString("FILE", filename);
    bundle.putBoolean("LOOP", looped);
    Intent audioServiceIntent = new Intent(mParent.getApplicationContext(), AudioService.class);
    audioServiceIntent.setAction("com.mk.action.PLAY");
    audioServiceIntent.putExtras(bundle);
    mParent.startService(audioServiceIntent);
}

private void stopAudio()
{
    Intent audioServiceIntent = new Intent(mParent.getApplicationContext(), AudioService.class);
    audioServiceIntent.setAction("com.mk.action.STOP");
    mParent.startService(audioServiceIntent);
}

/**
 * Starts a sound that repeats until stop. The custom-file lookup is made only for MSG_FARE_OFFER,
 * so other ids always loop their preloaded SoundPool clip.
 */
public void playLooped(int msg_id)
{
	// stop sets loop to false, and the line after the playback block sets it back to true.
	// Callbacks that arrive while the alert runs therefore still see loop as true.
	stop();
	if (mSoundPool == null)
		return;
	
	streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
	mParent.Rec.log("Sound", "Volume:" + streamVolume);
	// raise to full volume when this flag is set
    if ((Flags & 0x8000000L) != 0)
    	mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, streamMaxVolume, 0);

    if (msg_id <= mSoundPoolMap.size())
	{
		try
		{
			String file = "";
			String sounds_pathname = mContext.getFilesDir().getAbsolutePath() + "/config/view/sounds";
			switch (msg_id)
			{
			case MSG_FARE_OFFER:
				file = getFileName(sounds_pathname, "offer");
				break;
			}
			if (file.length() > 0)
				playAudio(file, true);
			else
			{
				// A loop count of -1 makes SoundPool repeat the clip until it is stopped, and
				// setLoop repeats that setting on the returned stream.
				streamID = mSoundPool.play(mSoundPoolMap.get(msg_id), streamMaxVolume, streamMaxVolume, 0, -1, 1f);
				mSoundPool.setLoop(streamID, -1);
				Log.d("sound", "play looped: " + msg_id + " Stream:" + streamID);
			}
			   
			Log.d("sound", "play looped: " + file);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			streamID =mSoundPool.play(mSoundPoolMap.get(msg_id), streamMaxVolume, streamMaxVolume, 0, -1, 1f);
			mSoundPool.setLoop(streamID, -1);
			Log.d("sound", "play looped: " + msg_id + " Stream:" + streamID);
		}
		loop = true;
	}
	else
	{
		// Ids above the map size get a 300 ms tone instead.
		if(tg != null)
		   tg.startTone(93, 300);
	}
}

/**
 * Ends every kind of playback this class starts and clears loop. When mSoundPool is null the
 * method returns before the AudioService STOP intent is sent, so a file playing through the
 * service keeps going.
 */
public void stop()
{
	try
	{
		if (mp.isLooping())
			mp.setLooping(false);
		if (mp.isPlaying())
			mp.stop();
		loop = false;
		if (mSoundPool == null)
			return;
		if (streamID != 0)
		{
			mSoundPool.stop(streamID);
			streamID = 0;
		}
		stopAudio();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}


/**
 * Shuts down any current engine, then creates a new one bound to activity. The activity must
 * implement TextToSpeech.OnInitListener, or the cast fails and the error is logged.
 */
public void ttsInit(Activity activity)
{
	if (tts != null)
	 {
	   tts.stop();
	   tts.shutdown();
	 }
	try
	{
		tts = new TextToSpeech(activity, (TextToSpeech.OnInitListener) activity);
		Log.d("DriveLinQ", "TTS Reinit: " + tts.getDefaultEngine());
	}
	
	catch (Exception e) 
    {
		Log.e("DriveLinQ:sound", String.valueOf(e.getMessage()));
	}
  
}

/**
 * Sets the engine that readout and close use. With null, readout falls back to sounds.
 */
public void setTTS(TextToSpeech t)
{
	tts = t;
}

public TextToSpeech getTTS()
{
	return tts;
}

}
