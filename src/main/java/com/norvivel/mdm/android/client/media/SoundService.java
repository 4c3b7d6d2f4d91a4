package com.norvivel.mdm.android.client.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norvivel.mdm.android.client.R;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.logger.AppLog;
import com.norvivel.mdm.android.client.thirdparty.afw.SoundHelper;

/**
 * Plays the lost-mode alarm (R.raw.lost_mode) in a loop on the alarm stream at full volume.
 * SoundHelper.trigger starts it; SoundHelper.acceptClicked and PreferencesActivity stop it. It also
 * stops by itself, checking every few seconds, once SoundHelper.keepPlaying() is false (the
 * LOST_MODE flag was removed).
 */
public class SoundService extends Service {

    private static final String TAG = Constants.TAG_PREFFIX + "SNDS";
    private static final long CHECK_EVERY_MS = 5000;

    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!SoundHelper.keepPlaying()) {
                AppLog.i(TAG, "lost mode ended");
                stopSelf();
                return;
            }
            handler.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SoundHelper.keepPlaying()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (player == null) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            player = MediaPlayer.create(this, R.raw.lost_mode, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build(), audio.generateAudioSessionId());
            if (player == null) {
                AppLog.w(TAG, "lost_mode sound cannot be played");
            } else {
                player.setLooping(true);
                player.start();
                AppLog.i(TAG, "playing lost mode sound");
            }
            handler.postDelayed(check, CHECK_EVERY_MS);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
