/*
 * Plays one of two bundled warning sounds on request. The constructor loads both clips into a
 * SoundPool with two streams. A play broadcast picks the clip by its voiceType extra, and a
 * destroy broadcast releases the pool. Playback is skipped while the voice preference is off; a
 * preference that was never stored counts as on.
 */
package com.priravo.preventfraud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.priravo.preventfraud.R;
import com.priravo.preventfraud.config.Constants;
import com.priravo.preventfraud.config.MyApplication;
import com.priravo.preventfraud.contentProvider.PreferenceHelper;

import org.xutils.common.util.LogUtil;

public class VoiceHintReceiver extends BroadcastReceiver {

    private SoundPool soundPool;
    /**
     * Both IDs stay -1 until SoundPool.load returns the sample IDs in the constructor.
     */
    private int installSoundId = -1;
    private int openSoundId = -1;

    public VoiceHintReceiver() {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC,0);
        installSoundId = soundPool.load(MyApplication.getInstance(), R.raw.installwar, 1);
        openSoundId = soundPool.load(MyApplication.getInstance(), R.raw.openwar, 1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()){
            case Constants.ACTION_VOICE_PLAY:
                boolean voiceRemindAvailable = PreferenceHelper.getBoolean(Constants.VOICE_AVAILABLE, true);
                if (voiceRemindAvailable) {
                    try {
                        // voiceType 1 plays the install clip and 2 plays the open clip. Any other
                        // value, including the -1 used for a missing extra, plays nothing.
                        int voiceType = intent.getIntExtra("voiceType", -1);
                        if(voiceType == 1){
                            soundPool.play(installSoundId, 1, 1, 1, 0, 1);
                        }else if(voiceType == 2){
                            soundPool.play(openSoundId, 1, 1, 1, 0, 1);
                        }
                    } catch (Exception ex) {
                        LogUtil.e("语音播报出错");
                    }
                }
                break;
            case Constants.ACTION_DESTORY_VOICE:
                // Releasing frees the loaded clips. The field is then nulled, so a second destroy
                // broadcast does nothing.
                if (soundPool != null) {
                    soundPool.release();
                    soundPool = null;
                }
                break;
        }
    }
}
