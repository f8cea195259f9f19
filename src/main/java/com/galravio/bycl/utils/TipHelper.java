/*
 * Alerts the user by vibration and by a looping ringtone, and destroy stops both. All state is
 * static, and the constructor only stores the Context. A TipHelper must therefore be constructed
 * before Vibrate or playVoice is called.
 */
package com.galravio.bycl.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * 震动与铃声提醒
 */
public class TipHelper {
    private static Context context;
    private static Vibrator vibrator;
    private static MediaPlayer player;

    public TipHelper(Context context) {
        TipHelper.context = context;
    }

    /**
     * @param pattern  停、震交替的时长（毫秒）
     * @param isRepeat 是否一直重复
     */
    public static void Vibrate(long[] pattern, boolean isRepeat) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 1 loops from the second element, so the leading pause in pattern[0] happens
        // only once; -1 plays the pattern a single time.
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }

    /**
     * 循环播放铃声，0 为默认来电铃声
     */
    public static void playVoice(int type) {
        try {
            player = new MediaPlayer();
            // type 0 maps to TYPE_RINGTONE, and any other value goes to RingtoneManager unchanged
            // as a type constant.
            player.setDataSource(context, RingtoneManager.getDefaultUri(type == 0 ? RingtoneManager.TYPE_RINGTONE : type));
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("TAG", "TipHelper.playVoice", e);
        }
    }

    public static void destroy() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
