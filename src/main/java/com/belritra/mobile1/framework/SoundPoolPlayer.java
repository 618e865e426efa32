/*
 * Plays short sound effects from a static SoundPool, created lazily or by initSounds. A map links
 * each raw resource id to the sound id that load returned.
 */
package com.belritra.mobile1.framework;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.belritra.mobile1.R;

import java.util.HashMap;

public class SoundPoolPlayer {


    public static final int ERROR_BEEP = R.raw.beep_error;
    public static final int SUCCESS_BEEP = R.raw.beep_success;
    public static final int CHAT_BEEP = R.raw.chat_notification;

    private static SoundPool soundPool;
    private static HashMap soundPoolMap;

    public static void initSounds(Context context) {
        // Allows at most two streams playing at once, on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap(2);
        soundPoolMap.put(R.raw.beep_error, soundPool.load(context, R.raw.beep_error, 1));
        soundPoolMap.put(R.raw.beep_success, soundPool.load(context, R.raw.beep_success, 2));
        soundPoolMap.put(R.raw.chat_notification, soundPool.load(context, R.raw.chat_notification, 3));
    }

    /**
     * sound_id must be one of the three constants. Any other id gets null from the map, and
     * unboxing it throws.
     */
    public static void playSound(Context context, int sound_id) {
        if (soundPool == null || soundPoolMap == null) {
            initSounds(context);
        }

        final AudioManager mgr = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        float streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Left and right volume are both the stream's maximum. Priority is 1, loop 0 means play
        // once, and rate 1f is normal speed.
        soundPool.play((Integer) soundPoolMap.get(sound_id), streamMaxVolume, streamMaxVolume, 1, 0, 1f);
    }

    private static final String TAG = SoundPoolPlayer.class.getSimpleName();

}
