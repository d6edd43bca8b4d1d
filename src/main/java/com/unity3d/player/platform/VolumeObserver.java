/*
 * Content observer that reports changes in music stream volume. The listener is called only when
 * the value differs from the one last seen.
 */
package com.unity3d.player.platform;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

public final class VolumeObserver extends ContentObserver {
    public final AudioManager audioManager;
    public final int streamType;
    public final VolumeListener listener;
    public int lastVolume;

    public VolumeObserver(Handler handler, AudioManager audioManager, VolumeListener listener) {
        super(handler);
        this.audioManager = audioManager;
        this.streamType = AudioManager.STREAM_MUSIC; // Observing the music stream
        this.listener = listener;
        // Seeding from the current volume means a first onChange that finds the same level reports
        // nothing.
        lastVolume = audioManager.getStreamVolume(streamType);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        if (audioManager != null && listener != null) {
            int currentVolume = audioManager.getStreamVolume(streamType);
            // onChange can run without a volume change, so this comparison filters such calls out.
            // For example, 5 then 5 reports nothing, while 5 then 7 reports 7 and stores it.
            if (currentVolume != lastVolume) {
                lastVolume = currentVolume;
                listener.onAudioVolumeChanged(currentVolume);
            }
        }
    }
}
