package com.mk.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Records voice messages from the microphone into files/voice (AMR in 3GP, about 1.6 kB a
 * second) and plays them back. One thing at a time: recording stops playback, and playback is
 * refused while recording. The newest MAX_MESSAGES files are kept.
 */
public class VoiceRecorder {

    private static final String TAG = "VoiceRecorder";
    private static final int MAX_MESSAGES = 20;

    /** FileName of the message picked on the voice page; "" when none. */
    public String selectedRecording = "";

    private final File folder;
    private MediaRecorder recorder = null;
    private File recordingFile = null;
    private MediaPlayer player = null;

    public VoiceRecorder(Context context) {
        folder = new File(context.getApplicationContext().getFilesDir(), "voice");
        folder.mkdirs();
    }

    public synchronized boolean recording() {
        return recorder != null;
    }

    public synchronized boolean listenning() {
        return player != null;
    }

    /**
     * Starts a new message, stopping any playback first. Returns false if the microphone could
     * not be opened (busy, or no RECORD_AUDIO permission). Calling it while recording keeps the
     * current recording and returns true.
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean record() {
        if (recorder != null)
            return true;
        stopPlayer();
        trim(MAX_MESSAGES - 1);

        folder.mkdirs();
        String name = "voice_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".3gp";
        File file = new File(folder, name);

        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "record " + name + ": " + e.getMessage());
            mr.release();
            file.delete();
            return false;
        }
        recorder = mr;
        recordingFile = file;
        Log.i(TAG, "Recording " + name);
        return true;
    }

    /**
     * Stops recording or playback. Returns the finished message file when a recording was
     * stopped, else null (also when the recording held no audio; its file is then removed).
     */
    public synchronized File stop() {
        stopPlayer();
        if (recorder == null)
            return null;

        File file = recordingFile;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured; the file is unusable.
            Log.w(TAG, "stop: nothing recorded in " + file.getName());
            file.delete();
            file = null;
        }
        recorder.release();
        recorder = null;
        recordingFile = null;
        return file;
    }

    /**
     * Plays the selected message, or the newest one when none is selected or the selected one is
     * gone. Any playback in progress restarts with it. Does nothing while recording or when there
     * are no messages.
     */
    public synchronized void listen() {
        if (recorder != null) {
            Log.i(TAG, "listen: busy recording");
            return;
        }
        ArrayList<VoiceMessage> messages = list();
        if (messages.isEmpty())
            return;

        VoiceMessage message = messages.get(0);
        if (selectedRecording != null && selectedRecording.length() > 0) {
            for (VoiceMessage m : messages) {
                if (selectedRecording.contains(m.FileName)) {
                    message = m;
                    break;
                }
            }
        }

        stopPlayer();
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(new File(folder, message.FileName).getAbsolutePath());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    done(p);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer p, int what, int extra) {
                    Log.e(TAG, "Playback error " + what + "/" + extra);
                    done(p);
                    return true;
                }
            });
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "listen " + message.FileName + ": " + e.getMessage());
            mp.release();
            return;
        }
        player = mp;
        Log.i(TAG, "Playing " + message.FileName);
    }

    /**
     * The finished messages, newest first. The file being recorded is not listed.
     */
    public synchronized ArrayList<VoiceMessage> list() {
        ArrayList<VoiceMessage> messages = new ArrayList<VoiceMessage>();
        for (File f : files())
            messages.add(new VoiceMessage(f));
        return messages;
    }

    /** Message files, newest first. */
    private ArrayList<File> files() {
        ArrayList<File> result = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all == null)
            return result;
        for (File f : all) {
            if (f.isFile() && !f.equals(recordingFile))
                result.add(f);
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long d = b.lastModified() - a.lastModified();
                return d < 0 ? -1 : (d > 0 ? 1 : b.getName().compareTo(a.getName()));
            }
        });
        return result;
    }

    /** Deletes the oldest messages until at most keep are left. */
    private void trim(int keep) {
        ArrayList<File> all = files();
        for (int i = all.size() - 1; i >= keep && i >= 0; i--) {
            if (!all.get(i).delete())
                Log.w(TAG, "Cannot delete " + all.get(i).getName());
        }
    }

    private void stopPlayer() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
            // Already stopped or in error; release below is still needed.
        }
        player.release();
        player = null;
    }

    /** Called when a player finishes or fails. A player stopPlayer already released is left alone. */
    private synchronized void done(MediaPlayer p) {
        if (p == player) {
            player = null;
            p.release();
        }
    }
}
