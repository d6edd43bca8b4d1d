package com.unity3d.player.platform;

//
//  Hears the music stream's new volume.
//
public interface VolumeListener {
    void onAudioVolumeChanged(int volume);
}
