/*
 * Plays one audio file at a time from a path given in a start intent, and stops it on a stop
 * intent. Each play request builds a fresh MediaPlayer and prepares it asynchronously; the
 * prepared, error and completion callbacks then start, retry or release it. mFile, mLooping and
 * mStopping are shared between the command handler and those callbacks, so the callbacks act on
 * the most recent request. mStopping lets onPrepared release a player instead of starting it once
 * a stop has been requested.
 */
package com.mk.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
													 MediaPlayer.OnCompletionListener {

	public static final String ACTION_PLAY = "com.mk.action.PLAY";
	public static final String ACTION_STOP = "com.mk.action.STOP";


	MediaPlayer mMediaPlayer = null;
	private boolean mLooping = false;
	private String mFile = "";
	/**
	 * Set true by a stop request and false by a play request; onPrepared and onCompletion check
	 * it.
	 */
	private boolean mStopping = false;

 	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent.getAction().equals(ACTION_PLAY)) {
				mStopping = false;
				// Releasing the previous player first means a new play request replaces the
				// current sound instead of playing alongside it.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnErrorListener(this);
				try {
					// LOOP defaults to false when absent; FILE is passed unchanged to
					// setDataSource.
					mLooping = intent.getBooleanExtra("LOOP",false);
					mFile = intent.getStringExtra("FILE");
					Log.d("AudioService", "PLAY:" + mFile + " Looping:" + mLooping);
					mMediaPlayer.setDataSource(mFile);
					mMediaPlayer.setLooping(mLooping);
				} catch (IOException e) {
					e.printStackTrace();
					mMediaPlayer.release();
					mMediaPlayer = null;
					return START_NOT_STICKY;
				}
				// prepareAsync returns at once, so playback begins only later in onPrepared.
				mMediaPlayer.prepareAsync();

			} else if (intent.getAction().equals(ACTION_STOP)) {
				mStopping = true;
				Log.d("AudioService", "STOP:" + mFile);
				mFile = "";
				mLooping = false;
				if(mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					if (mMediaPlayer.isLooping()) {
						mMediaPlayer.setLooping(false);
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return START_NOT_STICKY;
	}
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			if (mStopping) {
				mp.release();
				if (mMediaPlayer == mp) {
					mMediaPlayer = null;
				}
				return;
			}
			Log.e("AudioService", "START:" + mFile + " LOOP:" + mLooping);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			// reset returns the player to its idle state so it can take a data source again. With
			// looping requested it is re-prepared on the same path; otherwise it is released.
			// Returning true marks the error as handled, so the completion listener is not called
			// for it.
			mp.reset();
			Log.e("AudioService","ERROR PLAY:" + mFile + " LOOP:" + mLooping + " WHAT:" + what + " EXTRA:" + extra);
			if (mLooping && mp != null) {
				Log.e("AudioService", "RETRYING TO PLAY:" + mFile + " LOOP:" + mLooping + " WITH:" + mp.toString() + " ORIGINAL:" +
								(mMediaPlayer == null ? "NULL" : mMediaPlayer.toString()));
				try {
					mp.setDataSource(mFile);
					mp.setLooping(mLooping);
					mp.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mp.release();
				if (mMediaPlayer == mp) {
					mMediaPlayer = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			Log.d("AudioService", "FINISHED:" + mFile);
			// While looping is requested and no stop is pending, the player is kept. Otherwise the
			// shared state is cleared and the player released.
			if (mLooping && (!mStopping)) {
				Log.d("AudioService", "STILL SUPPOSED TO PLAY THE FILE:" + mFile);
			} else {
				mFile = "";
				mLooping = false;
				mp.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
